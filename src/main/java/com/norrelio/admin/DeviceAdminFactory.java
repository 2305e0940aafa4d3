package com.norrelio.admin;

import android.content.Context;
import android.util.Log;

/**
 * Factory for creating DeviceAdmin instance.
 */
public abstract class DeviceAdminFactory {

    private static final String TAG = "DeviceAdminFactory";

    // default factory instance
    public static final DefaultDeviceAdminFactory DEFAULT_INSTANCE =
            new DefaultDeviceAdminFactory();

    // instance of standard device admin
    public StandardDeviceAdmin deviceAdmin;

    /*
     * create implementation of DeviceAdmin
     */
    public final synchronized DeviceAdmin getDeviceAdmin(Context context) {
        // Synchronized lazy creation yields one shared instance per factory.
        try {
            if (deviceAdmin == null)
                deviceAdmin = new StandardDeviceAdmin(context);
            return deviceAdmin;
        } catch (Throwable e) {
            Log.e(TAG, "failed to create instance of DeviceAdmin", e);
        }
        // A failed construction leaves the field null, so the next call tries again.
        return null;
    }
}
