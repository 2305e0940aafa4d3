package com.norrelio.util;

import android.content.Context;

import com.norrelio.compat.os.BuildCompat;

/**
 * The entries of AdapiStringLookup that read their argument: 0 firmwareVersion and 1
 * softwareVersion take a version supplement ("${firmwareVersion:major}"), 2 metadata takes the
 * metadata name ("${metadata:site}").
 */
public class PropertyLookup implements AdapiStringLookup.ContextStringLookup {
    /**
     * The preferences file of PreferenceManagerService's metadata tracker (type 1), where every
     * value is a string.
     */
    public static final String METADATA_PREFERENCES = "metadata";

    public final int code;

    public PropertyLookup(final int code) {
        this.code = code;
    }

    @Override
    public final String lookup(final Context context, final String value) {
        switch (code) {
            case 0:
                return AdapiStringLookup.supplementVersion(BuildCompat.ADAPI.firmwareVersion, value);
            case 1:
                // the console's version, as system/firmwareInfo reports it
                return AdapiStringLookup.supplementVersion(BuildCompat.ADAPI.getPackageVersionName(context, "com.norrelio.console", "2.0"), value);
            case 2:
                return value == null ? null : context.getSharedPreferences(METADATA_PREFERENCES, Context.MODE_PRIVATE).getString(value, null);
            default:
                return null;
        }
    }
}
