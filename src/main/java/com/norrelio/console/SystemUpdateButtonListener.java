package com.norrelio.console;

import android.util.Log;
import android.view.View;

/**
 * The buttons of SystemUpdateActivity, chosen by code: 0 USB check (picks an update package on a
 * USB drive), 1 OTA check (asks the update service to check the firmware collection now), 2 OTA
 * update (installs the update that waits for installation).
 */
public class SystemUpdateButtonListener implements View.OnClickListener {
    public final SystemUpdateActivity activity;
    public final int code;

    public SystemUpdateButtonListener(SystemUpdateActivity activity, int code) {
        this.activity = activity;
        this.code = code;
    }

    @Override
    public final void onClick(View view) {
        switch (code) {
            case 0:
                activity.showPackagePicker();
                break;
            case 1:
                try {
                    // ISystemUpdateManager.clearUpdateCache starts an update check.
                    activity.updateManager.clearUpdateCache();
                } catch (Exception e) {
                    Log.e("SystemUpdateActivity", "unable to check for updates", e);
                }
                break;
            case 2:
                activity.installUpdate(null);
                break;
        }
    }
}
