package com.norrelio.console;

import android.content.SharedPreferences;

class SignageAccessibilityService$2 implements SharedPreferences.OnSharedPreferenceChangeListener {
    public final SignageAccessibilityService service;

    public SignageAccessibilityService$2(SignageAccessibilityService service) {
        this.service = service;
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // A null key means the preferences were cleared. When the region is disabled,
        // setUnlockRegionEnabled has already removed the helpers.
        if ((key == null || key.equals("unlockRegion"))
                && service.unlockRegionEnabled) {
            service.updateUnlockHelpers();
        }
    }
}
