/*
 * Collects pending LED settings, full brightness and master brightness, and writes them to the
 * device. Full brightness goes to a system property and a /proc file, on device family ordinal 2
 * only. Master brightness goes to Settings.System when settingsExVersion is at least 20220104.
 * readCurrentValues reads the same sources back into ContentValues, which getSettings reports as
 * name/value JSON and hasPendingChanges compares with the pending fields. apply() always clears
 * the pending fields afterwards.
 */
package com.norrelio.adapi.config;

import android.content.ContentValues;
import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.norrelio.adapi.servlet.AdapiServlet;
import com.norrelio.compat.os.SystemPropertiesCompat;
import com.norrelio.compat.provider.SettingsCompat;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ConfigLED {

    public static ReentrantReadWriteLock lock;
    public static Context context;

    /**
     * Null means no change requested. Both fields are cleared by reset() after every apply().
     */
    public static Boolean fullBrightness = null;

    public static Float masterBrightness = null;

    static public void apply() {

        lock.writeLock().lock();

        try {
            if (fullBrightness != null) {

                // the LED bar settings exist only on the device family with ordinal 2
                if (AdapiServlet.family.ordinal() == 2) {
                    SystemPropertiesCompat.setProperty("persist.sys.ledbar.fullbright", fullBrightness.toString());

                    // The /proc write follows the property: "0" when full brightness is on, "1"
                    // when it is off.
                    if (fullBrightness) {
                        writeCurrentProtect("0");
                    } else {
                        writeCurrentProtect("1");
                    }
                }
            }

            if (masterBrightness != null) {
                final int settingsExVersion = SettingsCompat.settingsExVersion;

                // Devices whose settings extension version is below 20220104 silently ignore a
                // master brightness request.
                if (settingsExVersion >= 20220104) {
                    Settings.System.putFloat(context.getContentResolver(), "named_light_master_brightness", masterBrightness);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Runs even after a failure, so pending values are dropped whether or not they were
            // written. reset() takes the write lock again, which the reentrant lock allows.
            reset();
            unlockWrite();
        }
    }

    /**
     * Each setting is reported only when it could be read. On a family other than 2, for example,
     * the full-brightness entry is omitted. An exception makes the method return null rather than
     * a partial array.
     */
    public static JSONArray getSettings() {

        lock.writeLock().lock();

        try {
            final ContentValues values = readCurrentValues();

            final Boolean enabled = (Boolean) values.get("led.fullBrightness.enabled");
            final Float masterBrightness = (Float) values.get("hardware.light.masterBrightness");

            final JSONArray settingsArray = new JSONArray();

            if (enabled != null) {
                settingsArray.put(new JSONObject()
                        .put("name", "led.fullBrightness.enabled")
                        .put("value", enabled));
            }

            if (masterBrightness != null) {
                settingsArray.put(new JSONObject()
                        .put("name", "hardware.light.masterBrightness")
                        .put("value", masterBrightness));
            }

            return settingsArray;

        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        } finally {
            unlockWrite();
        }
    }

    /**
     * Reads without taking the lock. A pending value compared with an unreadable (null) current
     * value always counts as pending, so a pending full-brightness request on another family
     * always reports a change.
     */
    static public boolean hasPendingChanges() {

        final ContentValues values = readCurrentValues();

        final Boolean enabled = (Boolean) values.get("led.fullBrightness.enabled");

        if (ConfigLED.fullBrightness != null && !ConfigLED.fullBrightness.equals(enabled)) {
            return true;
        }

        final Float masterBrightness = (Float) values.get("hardware.light.masterBrightness");

        if (ConfigLED.masterBrightness != null && !ConfigLED.masterBrightness.equals(masterBrightness)) {
            return true;
        }


        return false;
    }

    /**
     * Any exception leaves the remaining values null, so both keys are always present in the
     * result, possibly holding null.
     */
    static public ContentValues readCurrentValues() {

        Boolean fullBrightnessEnabled = null;
        Float masterBrightness = null;
        try {
            if (AdapiServlet.family.ordinal() != 2) {
                fullBrightnessEnabled = null;
            } else {
                fullBrightnessEnabled = Boolean.parseBoolean(SystemPropertiesCompat.getProperty("persist.sys.ledbar.fullbright", "false"));
            }

            final int settingsExVersion = SettingsCompat.settingsExVersion;

            if (settingsExVersion >= 20220104) {
                // Falls back to 1.0 when the setting has never been written.
                masterBrightness = Settings.System.getFloat(context.getContentResolver(), "named_light_master_brightness", 1.0f);
            }
        } catch (Exception ex) {
        }

        final ContentValues values = new ContentValues();

        values.put("led.fullBrightness.enabled", fullBrightnessEnabled);

        values.put("hardware.light.masterBrightness", masterBrightness);

        return values;
    }

    /**
     * Takes the write lock so a concurrent apply() or getSettings() never sees one field cleared
     * and the other not.
     */
    static public void reset() {

        lock.writeLock().lock();

        fullBrightness = null;
        masterBrightness = null;

        unlockWrite();
    }

    /**
     * Write failures are ignored; only a failure while closing the stream is logged.
     */
    public static void writeCurrentProtect(String val) {
        OutputStream s = null;
        try {
            s = new FileOutputStream("/proc/lightbar/current_protect");
            s.write(val.getBytes("utf-8"));
        } catch (IOException e) {
        } finally {
            if (s != null) {
                try {
                    s.close();
                } catch (IOException e) {
                    Log.e("ConfigLED", "write /proc/lightbar/current_protect failed: " + e);
                }
            }
        }
    }


    public static void unlockWrite() {
        lock.writeLock().unlock();
    }
}
