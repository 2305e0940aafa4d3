/*
 * Reaches the hidden android.os.SystemProperties get and set methods by reflection and wraps them
 * so that failures never throw. Both handles are resolved once in the static initializer and stay
 * null when unavailable, and getProperty, setProperty and getPropertyAsSet all go through them.
 */
package com.norrelio.compat.os;

import android.os.Build;

import java.util.Collections;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public abstract class SystemPropertiesCompat {
    public static final Method getMethod;
    public static final Method setMethod;

    static {
        Method getter = null;
        Method setter = null;
        try {
            getter = Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class, String.class);
        } catch (Exception ignored) {
        }
        getMethod = getter;
        try {
            setter = Class.forName("android.os.SystemProperties")
                    .getMethod("set", String.class, String.class);
        } catch (Exception ignored) {
        }
        setMethod = setter;
        Pattern.compile("1|y|yes|true|on", Pattern.CASE_INSENSITIVE);
        Pattern.compile("0|n|no|false|off", Pattern.CASE_INSENSITIVE);
    }

    /**
     * Returns def, or an empty string when def is null, whenever the call throws, including when
     * getMethod is null.
     */
    public static String getProperty(String key, String def) {
        try {
            return (String) getMethod.invoke(null, key, def);
        } catch (Exception e) {
        }
        return def != null ? def : "";
    }

    /**
     * Any failure, a null setMethod included, is ignored, and there is no result to check.
     */
    public static void setProperty(String key, String value) {
        try {
            setMethod.invoke(null, key, value);
        } catch (Exception e) {
        }
    }

    /**
     * Splits a comma-separated property, trimming whitespace around each item and dropping empty
     * items: " a , b,,c " gives {a, b, c}, and an unset property gives an empty set. From API 24
     * the set is unmodifiable.
     */
    public static Set getPropertyAsSet(String key) {
        Set features = new HashSet(Arrays
                .asList(getProperty(key, null).trim().split("\\s*,\\s*")));
        features.remove("");
        return Build.VERSION.SDK_INT >= 24 ? Collections.unmodifiableSet(features) : features;
    }
}
