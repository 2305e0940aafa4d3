package com.norrelio.compat.app;

import java.lang.reflect.Method;
import java.util.Locale;

public abstract class LocalePickerCompat {
    /**
     * The hidden static LocalePicker.updateLocale(Locale), which sets the system locale and needs
     * CHANGE_CONFIGURATION. Null when it cannot be found.
     */
    public static final Method updateLocaleMethod;

    static {
        Method method = null;
        try {
            method = Class.forName("com.android.internal.app.LocalePicker").getMethod("updateLocale", Locale.class);
        } catch (Exception ignored) {
        }
        updateLocaleMethod = method;
    }
}
