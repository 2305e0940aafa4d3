/*
 * Sets one variant's startup defaults: demo mode off, an explicit activity as the app_start target
 * serialized to a JSON string, and the content set UI value set to scalaConfig.
 */
package com.norrelio.console.variant;

import android.app.Application;
import android.content.Intent;

import com.norrelio.console.SignageServiceApp;
import com.norrelio.console.VariantCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class Scala implements VariantCallback {

    private static final String SCALA_PACKAGE_NAME = "com.scala.player";

    private static final String SCALA_CLASS_NAME = "com.scala.player.InstallActivity";

    @Override
    public void onCreate(Application application) {
        SignageServiceApp app = (SignageServiceApp) application;

        app.defaultSettings.secondaryValues
                .put("demoModeEnabled", false);
        try {
            // The JSON carries action, packageName and className, the same shape other variants
            // use for app_start.
            app.defaultSettings.tertiaryValues
                    .put("app_start",
                            new JSONObject()
                                    .put("action",
                                            Intent.ACTION_VIEW)
                                    .put("packageName",
                                            SCALA_PACKAGE_NAME)
                                    .put("className",
                                            SCALA_CLASS_NAME)
                                    .toString());
            // This sits inside the try after app_start, so a JSONException while building the
            // start target also leaves this value unset.
            app.defaultSettings.uiValues
                    .put("basic.content.set", "scalaConfig");
        } catch (JSONException ignore) {
        }
    }
}
