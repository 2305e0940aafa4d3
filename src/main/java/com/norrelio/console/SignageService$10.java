/*
 * Keeps a stored power-save timeout in step with the system screen-off timeout. When the setting
 * changes from outside this observer, the value in milliseconds is converted to whole minutes and
 * saved in the service's preferences, and the device-admin settings are then reapplied.
 */
package com.norrelio.console;

import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

class SignageService$10
    extends ContentObserver
{
    public final SignageService signageService;
    
    public SignageService$10(final SignageService signageService, final Handler handler) {
        super(handler);
        this.signageService = signageService;
    }
    
    /**
     * Only values above zero and up to 86,400,000 ms (24 hours) are stored. For example, 90,000 ms
     * becomes (90,000 + 59,999) / 60,000 = 2 minutes. reapplyDeviceAdmin still runs when the value
     * is out of range, and any exception is only logged.
     */
    @Override
    public final void onChange(final boolean selfChange) {
        final String[] storagePermissions = SignageService.storagePermissions;
        if (selfChange) {
            return;
        }
        final SignageService signageService = this.signageService;
        signageService.getClass();
        try {
            final int timeout = Settings.System.getInt(signageService.resolver, "screen_off_timeout", -1);
            if (timeout > 0 && timeout <= 86400_000) {
                // stored in minutes, rounded up
                signageService.getSharedPreferences("adapi_app_settings_key_com.norrelio.console", 0).edit().putLong("powerSaveTimerTimeoutMinutes", (long)(timeout + 59999) / 60_000L).commit();
            }
            signageService.reapplyDeviceAdmin();
        }
        catch (Exception ex) {
            Log.e("SignageService", "unable to update screen-off-timeout system settings", (Throwable)ex);
        }
    }
    
    @Override
    public final boolean deliverSelfNotifications() {
        return false;
    }
}
