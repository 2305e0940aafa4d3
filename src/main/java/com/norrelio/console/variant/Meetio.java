/*
 * Applies the MINIMAL_SERVICE policy at application creation and changes nothing else; the cast
 * requires a SignageServiceApp application.
 */
package com.norrelio.console.variant;

import android.app.Application;

import com.norrelio.console.SignageServiceApp;
import com.norrelio.console.VariantCallback;

public class Meetio implements VariantCallback {

    @Override
    public void onCreate(Application application) {
        SignageServiceApp app = (SignageServiceApp) application;

        app.servicePolicy.applyServicePolicy("MINIMAL_SERVICE");
    }
}
