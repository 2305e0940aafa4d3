/*
 * Applies the ENTERPRISE service policy at application creation and also replaces the default
 * admin password; the cast requires a SignageServiceApp.
 */
package com.norrelio.console.variant;

import android.app.Application;

import com.norrelio.console.SignageServiceApp;
import com.norrelio.console.VariantCallback;

public class EMS_Accenture implements VariantCallback {

    @Override
    public void onCreate(Application application) {
        SignageServiceApp app = (SignageServiceApp) application;

        app.servicePolicy.applyServicePolicy("ENTERPRISE");
        app.defaultSettings.adminPassword = "4dm1n!";
    }
}
