package com.norrelio.runner;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;

import org.robolectric.shadows.ShadowContentResolver;

/**
 * The device's settings provider, where Robolectric has none: deleting
 * content://settings/{global,secure,system}/NAME removes that setting.
 */
public class DeviceSettingsProvider extends ContentProvider {
    static void register() {
        ShadowContentResolver.registerProviderInternal(Settings.AUTHORITY, new DeviceSettingsProvider());
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (uri.getPathSegments().size() != 2) return 0;
        String name = uri.getLastPathSegment();
        switch (uri.getPathSegments().get(0)) {
            case "global":
                return Settings.Global.putString(Device.app().getContentResolver(), name, null) ? 1 : 0;
            case "secure":
                return Settings.Secure.putString(Device.app().getContentResolver(), name, null) ? 1 : 0;
            case "system":
                return Settings.System.putString(Device.app().getContentResolver(), name, null) ? 1 : 0;
            default:
                return 0;
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
