package com.norrelio.runner;

import android.app.Activity;
import android.app.KeyguardManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowKeyguardManager;

/**
 * The device's keyguard: like the device, it dismisses a keyguard that needs no credential when
 * an activity asks, and prints that it did; a secure one waits for the user.
 */
@Implements(value = KeyguardManager.class, isInAndroidSdk = false)
public class DeviceKeyguardManager extends ShadowKeyguardManager {
    @Implementation
    @Override
    protected void requestDismissKeyguard(Activity activity, KeyguardManager.KeyguardDismissCallback callback) {
        super.requestDismissKeyguard(activity, callback);
        if (isKeyguardLocked() && !isKeyguardSecure()) {
            setKeyguardLocked(false);
            Device.print("> keyguard dismissed");
        }
    }
}
