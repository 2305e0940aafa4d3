/*
 * Applies the MINIMAL_SERVICE policy, removes the startup delay, and sets a device-owner component
 * and its provisioning extras in the default settings.
 */
package com.norrelio.console.variant;

import android.app.Application;
import android.content.ComponentName;
import android.os.Bundle;

import com.norrelio.console.SignageServiceApp;
import com.norrelio.console.VariantCallback;

public class Nimway implements VariantCallback {

    private static final String NIMWAY_DEVICE_OWNER_COMPONENT =
            "com.nimway.signage/.receiver.DeviceAdminReceiver";

    /**
     * Null, so deviceOwnerExtras below is set to null.
     */
    private static final Bundle NIMWAY_DEVICE_OWNER_PROVISION_EXTRAS = null;

    @Override
    public void onCreate(Application application) {
        SignageServiceApp app = (SignageServiceApp) application;

        app.servicePolicy.applyServicePolicy("MINIMAL_SERVICE");
        app.defaultSettings.startupDelay = 0L;

        Bundle extras = NIMWAY_DEVICE_OWNER_PROVISION_EXTRAS;
        // unflattenFromString reads the package/.class form, expanding the leading dot of the
        // class part against the package name.
        app.defaultSettings.deviceOwnerComponent = ComponentName.unflattenFromString(NIMWAY_DEVICE_OWNER_COMPONENT);
        app.defaultSettings.deviceOwnerExtras = extras;
    }
}
