/*
 * Runs on a broadcast and, if no enabled setup wizard activity resolves and the service policy
 * allows it, starts the signage service and, unless the action is boot completed, opens the home
 * screen. Otherwise it starts the system update manager service, but only when the platform key id
 * is not "unknown". Both services get the same boot-completed action string whatever broadcast
 * arrived.
 */
package com.norrelio.console;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class BootCompletedReceiver extends BroadcastReceiver
{
    @Override
    public final void onReceive(Context context, Intent intent)
    {
        // Any exception, such as an application context that is not a SignageServiceApp, ends the
        // receiver without effect.
        try
        {
            SignageServiceApp app = (SignageServiceApp) context.getApplicationContext();
            ServicePolicy servicePolicy = app.servicePolicy;
            PackageManager packageManager = app.getPackageManager();
            // A missing or unreadable metadata entry leaves the component null.
            ComponentName setupWizardComponentName = null;
            try
            {
                setupWizardComponentName = new ComponentName(app, app.appInfo.metaData.getString("com.norrelio.metadata.SETUP_WIZARD"));
            }
            catch (Exception ex)
            {
            }

            // The signage service starts only when no enabled setup wizard exists and the policy
            // allows it.
            if
            (
                (new Intent().setComponent(setupWizardComponentName).resolveActivityInfo(packageManager, 0) == null ||
                    packageManager.getComponentEnabledSetting(setupWizardComponentName) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED)
                    && servicePolicy.isPolicyEnabled("signageService")
            )
            {
                context.startService(new Intent(context, SignageService.class).setAction("com.norrelio.console.action.BOOT_COMPLETED"));
                // For ACTION_BOOT_COMPLETED only the service is started; any other action also
                // opens the home screen.
                switch (intent.getAction())
                {
                    case Intent.ACTION_BOOT_COMPLETED:
                        return;
                }
                // The home intent is copied, so the application's own intent object is not
                // modified here.
                context.startActivity(new Intent(app.homeIntent));
            }
            else if (!(app.getPlatformKeyId().equals("unknown")))
                context.startService(new Intent(context, SystemUpdateManagerService.class).setAction("com.norrelio.console.action.BOOT_COMPLETED"));
        }
        catch (Exception ex)
        {
        }
    }
}
