package com.norrelio.admin;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;

/**
 * Device policy calls that exist from API 23 on; callers check the API level first.
 */
public abstract class DevicePolicyApi23 {

    /**
     * Disables or enables the status bar (no notification shade, quick settings or system
     * dialogs); the caller must be device owner.
     */
    public static boolean setDisabled(DevicePolicyManager manager, ComponentName admin, boolean disabled) {
        return manager.setStatusBarDisabled(admin, disabled);
    }
}
