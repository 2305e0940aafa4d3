package com.norrelio.runner;

import android.os.PowerManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * The device's power calls, which Robolectric only records: the runner prints the reboot or
 * shutdown the device was asked for.
 */
@Implements(value = PowerManager.class, isInAndroidSdk = false)
public class DevicePowerManager extends ShadowPowerManager {
    @Implementation
    @Override
    protected void reboot(String reason) {
        super.reboot(reason);
        Device.print("> reboot" + (reason != null ? " " + reason : ""));
    }

    @Implementation
    protected void shutdown(boolean confirm, String reason, boolean wait) {
        Device.print("> shutdown" + (reason != null ? " " + reason : ""));
    }
}
