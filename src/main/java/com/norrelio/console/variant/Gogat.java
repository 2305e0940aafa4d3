/*
 * Applies the CUSTOM_LAUNCHER service policy at application creation and sets nothing else; a
 * non-SignageServiceApp application fails the cast.
 */
package com.norrelio.console.variant;

import android.app.Application;

import com.norrelio.console.SignageServiceApp;
import com.norrelio.console.VariantCallback;

public class Gogat implements VariantCallback {

    @Override
    public void onCreate(Application application) {
        SignageServiceApp app = (SignageServiceApp) application;

        app.servicePolicy.applyServicePolicy("CUSTOM_LAUNCHER");
    }
}
