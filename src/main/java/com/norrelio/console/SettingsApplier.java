package com.norrelio.console;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;

import java.util.function.BiConsumer;

/**
 * Applies one default setting entry; the code says which store.
 */
public final class SettingsApplier implements BiConsumer<Object, Object> {
    public final int code;
    public final Object target;

    public SettingsApplier(int code, Object target) {
        this.code = code;
        this.target = target;
    }

    @Override
    public void accept(Object key, Object value) {
        switch (code) {
            case 0:
                // PreferenceManagerService onCreate: the tracker of one type, from its factory.
                ((PreferenceManagerService) target).trackers.put((Integer) key,
                        ((TrackerFactory) value).apply((PreferenceManagerService) target));
                break;
            case 1: {
                // SignageService: a package's default app settings, into its settings store.
                SharedPreferences.Editor editor = ((Context) target)
                        .getSharedPreferences("adapi_app_settings_key_" + key, Context.MODE_PRIVATE).edit();
                for (String name : ((ContentValues) value).keySet()) {
                    Object v = ((ContentValues) value).get(name);
                    if (v instanceof Boolean) editor.putBoolean(name, (Boolean) v);
                    else if (v instanceof Integer) editor.putInt(name, (Integer) v);
                    else if (v instanceof Long) editor.putLong(name, (Long) v);
                    else if (v instanceof Float) editor.putFloat(name, (Float) v);
                    else if (v != null) editor.putString(name, v.toString());
                }
                editor.commit();
                break;
            }
            case 2:
                // SignageService: a stream's default volume index.
                ((AudioManager) target).setStreamVolume((Integer) key, (Integer) value, 0);
                break;
            default:
                throw new IllegalArgumentException("code " + code);
        }
    }
}
