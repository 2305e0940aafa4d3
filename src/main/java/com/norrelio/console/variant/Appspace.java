/*
 * Registers startup defaults for one product variant when the application is created: a bundled
 * solution resource, demo mode turned off, and an app_start target stored as a JSON string.
 */
package com.norrelio.console.variant;

import android.app.Application;

import com.norrelio.console.R;
import com.norrelio.console.SignageServiceApp;
import com.norrelio.console.VariantCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class Appspace implements VariantCallback {

    @Override
    public void onCreate(Application application) {
        SignageServiceApp app = (SignageServiceApp) application;

        app.defaultSettings.builtinSolutions.add(R.raw.appspace_app_solution);
        app.defaultSettings.secondaryValues
                .put("demoModeEnabled", false);
        try {
            // The start target is serialized with toString before it is stored, and the empty
            // catch leaves app_start unset if building the JSON throws.
            app.defaultSettings.tertiaryValues
                    .put("app_start",
                            new JSONObject()
                                    .put("data", "adapi::v2/app/solutions#appspace-app")
                                    .toString());
        } catch (JSONException ignore) {
        }
    }
}
