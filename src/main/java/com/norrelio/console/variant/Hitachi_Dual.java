/*
 * Trims the console UI for one variant at application creation. Demo mode is off; the banner,
 * network and time titles are hidden; Ethernet is shown but Wi-Fi is hidden; the wall clock shows
 * seconds and the content set is off. One default Wi-Fi network entry is then added.
 */
package com.norrelio.console.variant;

import android.app.Application;

import com.norrelio.console.DefaultSettings;
import com.norrelio.console.SignageServiceApp;
import com.norrelio.console.VariantCallback;

public class Hitachi_Dual implements VariantCallback {

    private static final String SCALA_PACKAGE_NAME = "com.scala.player";

    private static final String SCALA_CLASS_NAME = "com.scala.player.InstallActivity";

    @Override
    public void onCreate(Application application) {
        SignageServiceApp app = (SignageServiceApp) application;

        app.defaultSettings.secondaryValues
                .put("demoModeEnabled", false);
        // The catch takes any Exception, so a failure on one UI put skips the rest but execution
        // still reaches the Wi-Fi entry below.
        try {
            app.defaultSettings.uiValues
                    .put("basic.banner.title", false);
            app.defaultSettings.uiValues
                    .put("basic.banner.locale", false);
            app.defaultSettings.uiValues
                    .put("basic.network.title", false);
            app.defaultSettings.uiValues
                    .put("basic.network.ethernet", true);
            app.defaultSettings.uiValues
                    .put("basic.network.wifi", false);
            app.defaultSettings.uiValues
                    .put("basic.time.title", false);
            app.defaultSettings.uiValues
                    .put("basic.time.wallclock", "seconds");
            app.defaultSettings.uiValues.put("basic.content.set", false);
        } catch (Exception ignore) {
        }

        // Adds a WifiNetwork made with its no-argument constructor to the list of default
        // networks, outside the try.
        app.defaultSettings.wifiNetworks
                .add(new DefaultSettings.WifiNetwork());
    }
}
