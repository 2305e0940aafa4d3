package com.norrelio.console;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.google.common.io.ByteStreams;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Function;

import org.json.JSONObject;

/**
 * Makes the PreferenceTracker of one PreferenceManagerService type; the code is the type: 0
 * playerInfo, 1 metadata, 2 systemSettings, 3 internalSettings, 4 uiTailorings. The tracker is
 * given the keys of the type's raw JSON defaults (rawResourceLists: default, then sku) and the
 * default values that are not null and not stored yet.
 */
public final class TrackerFactory implements Function<Context, PreferenceManagerService.PreferenceTracker> {
    private static final String TAG = "PreferenceManagerService";

    public final int code;

    public TrackerFactory(final int code) {
        this.code = code;
    }

    @Override
    public final PreferenceManagerService.PreferenceTracker apply(final Context context) {
        final PreferenceManagerService.PreferenceTracker tracker;
        switch (code) {
            case 0:
                // the public app settings: playerName, playGroup, playGroupMaster
                tracker = new PreferenceManagerService.PlayerInfoPreferenceTracker(context, "adapi_app_settings_key_public");
                break;
            case 1:
                tracker = new PreferenceManagerService.MetadataPreferenceTracker(context, "adapi_metadata");
                break;
            case 2:
                // the console's own settings
                tracker = new PreferenceManagerService.SystemSettingsPreferenceTracker(context, "adapi_app_settings_key_com.norrelio.console");
                break;
            case 3:
                tracker = new PreferenceManagerService.InternalSettingsPreferenceTracker(context, "adapi_servlet");
                break;
            case 4:
                tracker = new PreferenceManagerService.UiTailoringsPreferenceTracker(context, "adapi_ui_tailorings");
                break;
            default:
                throw new IllegalArgumentException("unknown code " + code);
        }

        // sku values replace default values of the same key
        final ContentValues defaults = new ContentValues();
        for (final Integer id : PreferenceManagerService.rawResourceLists.get(code)) {
            try (InputStream in = context.getResources().openRawResource(id)) {
                final JSONObject json = new JSONObject(new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8));
                defaults.putAll(PreferenceManagerService.toContentValues(json));
            } catch (Exception e) {
                Log.e(TAG, "unable to read the defaults of " + tracker.name, e);
            }
        }
        tracker.functions.registerFunctions(defaults.keySet().toArray(new String[0]));

        final ContentValues seeds = new ContentValues();
        for (final String key : defaults.keySet()) {
            if (defaults.get(key) != null && !tracker.prefs.contains(key)) {
                PreferenceManagerService.putValue(seeds, key, defaults.get(key));
            }
        }
        if (seeds.size() > 0) {
            tracker.applyValues(seeds, false);
        }
        return tracker;
    }
}
