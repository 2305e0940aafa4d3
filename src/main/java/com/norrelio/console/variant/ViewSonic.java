/*
 * Applies the OEM service policy when the application is created and sets nothing else; the cast
 * requires a SignageServiceApp.
 */
package com.norrelio.console.variant;

import android.app.Application;

import com.norrelio.console.SignageServiceApp;
import com.norrelio.console.VariantCallback;

public class ViewSonic implements VariantCallback {
    @Override
    public void onCreate(Application application) {
        SignageServiceApp app = (SignageServiceApp) application;

        app.servicePolicy.applyServicePolicy("OEM");
    }
}
