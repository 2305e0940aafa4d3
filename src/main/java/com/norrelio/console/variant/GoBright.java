/*
 * Only replaces the default admin password at application creation, leaving the service policy and
 * other defaults untouched.
 */
package com.norrelio.console.variant;

import android.app.Application;

import com.norrelio.console.SignageServiceApp;
import com.norrelio.console.VariantCallback;

public class GoBright implements VariantCallback {

    @Override
    public void onCreate(Application application) {
        SignageServiceApp app = (SignageServiceApp) application;

        app.defaultSettings.adminPassword = "010101";
    }
}
