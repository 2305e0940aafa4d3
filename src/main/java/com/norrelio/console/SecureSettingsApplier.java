package com.norrelio.console;

import android.content.ContentResolver;
import android.provider.Settings;

import java.util.function.BiConsumer;

/**
 * Writes one default setting: table 0 is Settings.System, 1 Settings.Global, 2 Settings.Secure.
 */
public final class SecureSettingsApplier implements BiConsumer<String, String> {
    public final ContentResolver resolver;
    public final int table;

    public SecureSettingsApplier(ContentResolver resolver, int table) {
        this.resolver = resolver;
        this.table = table;
    }

    @Override
    public void accept(String name, String value) {
        switch (table) {
            case 0:
                Settings.System.putString(resolver, name, value);
                break;
            case 1:
                Settings.Global.putString(resolver, name, value);
                break;
            case 2:
                Settings.Secure.putString(resolver, name, value);
                break;
        }
    }
}
