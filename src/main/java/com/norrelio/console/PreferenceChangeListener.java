package com.norrelio.console;

import android.content.SharedPreferences;

/**
 * SessionManagerService's listener on the "adapi_servlet" preferences: a new app_start or
 * app_fallback content rebuilds the content list, which relaunches the content when the entry
 * playing now changed.
 */
public class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    public final SessionManagerService service;

    public PreferenceChangeListener(final SessionManagerService service) {
        this.service = service;
    }

    @Override
    public final void onSharedPreferenceChanged(final SharedPreferences prefs, final String key) {
        // a null key means the preferences were cleared
        final boolean cleared = key == null;
        synchronized (service.lock) {
            if (cleared || "app_start".equals(key)) {
                service.startContent = ContentUtil.parseIntentJson(prefs.getString("app_start", "{}"));
            }
            if (cleared || "app_fallback".equals(key)) {
                service.fallbackContent = ContentUtil.parseIntentJson(prefs.getString("app_fallback", "{}"));
            }
            if (cleared || "app_start".equals(key) || "app_fallback".equals(key)) {
                service.updateContentList();
            }
        }
    }
}
