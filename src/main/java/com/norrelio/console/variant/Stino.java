/*
 * Sets startup defaults for one variant at application creation: demo mode off, an explicit player
 * activity as the app_start target, and an info title given as JSON with a default string and
 * per-model overrides.
 */
package com.norrelio.console.variant;

import android.app.Application;
import android.content.Intent;

import com.norrelio.console.SignageServiceApp;
import com.norrelio.console.VariantCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class Stino implements VariantCallback {

    private static final String STINO_PACKAGE_NAME = "com.stinova.player";

    private static final String STINO_CLASS_NAME =
            "com.stinova.lib.player.ui.activities.PlayerActivity";

    @Override
    public void onCreate(Application application) {
        SignageServiceApp app = (SignageServiceApp) application;

        app.defaultSettings.secondaryValues
                .put("demoModeEnabled", false);
        try {
            // app_start holds action, packageName and className, serialized to a JSON string.
            app.defaultSettings.tertiaryValues
                    .put("app_start",
                            new JSONObject()
                                    .put("action",
                                            Intent.ACTION_VIEW)
                                    .put("packageName",
                                            STINO_PACKAGE_NAME)
                                    .put("className",
                                            STINO_CLASS_NAME)
                                    .toString());
            // The title JSON holds a default entry plus a model object that maps four model codes
            // to display titles. It is stored as a string, and it is skipped along with app_start
            // if building the JSON throws.
            app.defaultSettings.uiValues
                    .put("advanced.info.title", new JSONObject()
                            .put("default", "Smart Player Cloud")
                            .put("model", new JSONObject()
                                    .put("XMP-6250", "Smart Player HD Cloud")
                                    .put("XMP-7300", "Smart Player 4K Cloud")
                                    .put("XDS-1078", "Smart Player 10 Cloud")
                                    .put("XDS-2288", "Smart Player 22 Cloud")
                            )
                            .toString());
        } catch (JSONException ignore) {
        }
    }
}
