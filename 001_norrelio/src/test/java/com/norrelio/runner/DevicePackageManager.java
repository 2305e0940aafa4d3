package com.norrelio.runner;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * The device's package manager where Robolectric's differs: the device has the device admin
 * feature, and an intent that names nothing resolves to no activity.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class DevicePackageManager extends ShadowApplicationPackageManager {
    @Implementation
    protected boolean hasSystemFeature(String name) {
        return PackageManager.FEATURE_DEVICE_ADMIN.equals(name) || super.hasSystemFeature(name);
    }

    @Implementation
    protected ResolveInfo resolveActivity(Intent intent, int flags) {
        if (intent.getComponent() == null && intent.getAction() == null && intent.getData() == null
                && intent.getType() == null && intent.getPackage() == null && intent.getSelector() == null) {
            return null;
        }
        return super.resolveActivity(intent, flags);
    }
}
