/*
 * Adds one ConfigItem, constructed with the argument 1, to the default settings entries when the
 * application is created; nothing else is changed.
 */
package com.norrelio.console.variant;

import android.app.Application;

import com.norrelio.adapi.config.ConfigItem;
import com.norrelio.console.SignageServiceApp;
import com.norrelio.console.VariantCallback;

public class XpacePlus implements VariantCallback {

    @Override
    public void onCreate(Application application) {
        SignageServiceApp app = (SignageServiceApp) application;

        ConfigItem item = new ConfigItem(1);
        app.defaultSettings.entries.add(item);
    }
}
