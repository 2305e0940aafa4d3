package com.norrelio.runner;

import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;
import android.os.SystemProperties;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's part of a system locale change, which Robolectric's activity manager drops: the
 * locale is persisted (persist.sys.locale) and becomes the configuration's, on the main thread.
 */
@Implements(className = "com.android.internal.app.LocalePicker", isInAndroidSdk = false)
public class DeviceLocalePicker {
    @Implementation
    protected static void updateLocales(LocaleList locales) {
        if (locales == null || locales.isEmpty()) return;
        String tag = locales.get(0).toLanguageTag();
        SystemProperties.set("persist.sys.locale", tag);
        new Handler(Looper.getMainLooper()).post(() -> RuntimeEnvironment.setQualifiers("+b+" + tag.replace('-', '+')));
    }
}
