/*
 * Sets startup defaults for one variant: it applies the ENTERPRISE service policy and turns demo
 * mode off, then stores an explicit activity to start and a reboot schedule, each as a JSON
 * string. It then adjusts the banner logo and the banner and content switches in the UI values.
 */
package com.norrelio.console.variant;

import android.app.Application;
import android.content.Intent;

import com.norrelio.console.SignageServiceApp;
import com.norrelio.console.VariantCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Concierge implements VariantCallback {

    private static final String CONCIERGE_PACKAGE_NAME = "com.lumi.conciergeand";

    private static final String CONCIERGE_CLASS_NAME = "com.lumi.conciergeand.MainActivity";

    @Override
    public void onCreate(Application application) {
        SignageServiceApp app = (SignageServiceApp) application;

        app.servicePolicy.applyServicePolicy("ENTERPRISE");

        app.defaultSettings.secondaryValues
                .put("demoModeEnabled", false);
        try {
            // The start target names the action, package and activity class together, serialized
            // to a string in the same way as the reboot schedule below.
            app.defaultSettings.tertiaryValues
                    .put("app_start",
                            new JSONObject()
                                    .put("action",
                                            Intent.ACTION_VIEW)
                                    .put("packageName",
                                            CONCIERGE_PACKAGE_NAME)
                                    .put("className",
                                            CONCIERGE_CLASS_NAME)
                                    .toString());
            // The days value is an empty JSONArray and time is 04:00, and the whole object is
            // stored as a string.
            app.defaultSettings.tertiaryValues
                    .put("REBOOT_SCHEDULE",
                            new JSONObject()
                                    .put("days", new JSONArray())
                                    .put("time", "04:00")
                                    .toString());
            // Every put shares one try, so a JSONException in any of them skips all later puts in
            // the block, including these UI entries.
            app.defaultSettings.uiValues
                    .put("basic.banner.logo", "image/concierge_logo.png");

            app.defaultSettings.uiValues
                    .put("basic.banner.advanced", false);
            app.defaultSettings.uiValues.put("basic.content.set", false);
        } catch (JSONException ignore) {
        }
    }
}
