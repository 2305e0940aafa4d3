package com.norrelio.console;

import android.content.ContentValues;

import java.util.function.BiConsumer;

/**
 * On first start, writes the default settings of each PreferenceManagerService type (player info,
 * system settings, internal settings, UI tailorings) into that type's store.
 */
public final class AppSettingsApplier implements BiConsumer<Integer, TrackerFactory> {
    public final SignageServiceApp app;
    public final DefaultSettings defaults;

    public AppSettingsApplier(SignageServiceApp app, DefaultSettings defaults) {
        this.app = app;
        this.defaults = defaults;
    }

    @Override
    public void accept(Integer type, TrackerFactory factory) {
        ContentValues values = defaults.getValues(type);
        if (values != null && values.size() > 0) {
            factory.apply(app).applyValues(values, false);
        }
    }
}
