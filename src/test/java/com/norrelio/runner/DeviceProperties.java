package com.norrelio.runner;

import android.os.SystemProperties;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * The device's system properties: those given in the Java property device.properties
 * ("ro.adapi.factoryDefaults=Scala;ro.adapi.options=OPS") come before Robolectric's.
 */
@Implements(value = SystemProperties.class, isInAndroidSdk = false)
public class DeviceProperties extends ShadowSystemProperties {
    private static Map<String, String> given() {
        Map<String, String> values = new HashMap<>();
        for (String entry : System.getProperty("device.properties", "").split(";")) {
            int eq = entry.indexOf('=');
            if (eq > 0) {
                values.put(entry.substring(0, eq).trim(), entry.substring(eq + 1).trim());
            }
        }
        return values;
    }

    @Implementation
    protected static String native_get(String key) {
        String value = given().get(key);
        if (value == null) value = ShadowSystemProperties.native_get(key);
        // A device gives "" for a property it doesn't have.
        return value != null ? value : "";
    }

    /** Each test is a new device: the properties set on the last one are gone. */
    @Resetter
    public static void reset() {
        ShadowSystemProperties.reset();
    }

    /** Setting a property asks the device to act on it (ctl.start, sys.usb.config): printed. */
    @Implementation
    protected static void native_set(String key, String value) {
        ShadowSystemProperties.native_set(key, value);
        Device.print("> setprop " + key + " " + value);
    }

    @Implementation
    protected static String native_get(String key, String def) {
        String value = given().get(key);
        return value != null ? value : ShadowSystemProperties.native_get(key, def);
    }
}
