/*
 * Reacts to changes in a shared preferences file by recomputing the time settings, the reboot
 * schedule or both, depending on which key changed.
 */
package com.norrelio.console;

import android.content.SharedPreferences;

class SignageService$3 implements SharedPreferences.OnSharedPreferenceChangeListener
{
    public final SignageService signageService;
    
    public SignageService$3(final SignageService signageService) {
        this.signageService = signageService;
    }
    
    @Override
    public final void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        final String[] storagePermissions = SignageService.storagePermissions;
        final SignageService signageService = this.signageService;
        // A null key is reported when the preferences are cleared on newer Android versions, and
        // any value may have changed, so both updates run. Keys other than the two below are
        // ignored.
        if (key == null) {
            signageService.updateTimeSettings(true);
            signageService.scheduleReboot();
        }
        else if (key.equals("app_start")) {
            signageService.updateTimeSettings(true);
        }
        else if (key.equals("REBOOT_SCHEDULE")) {
            signageService.scheduleReboot();
        }
    }
}
