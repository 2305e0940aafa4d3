/*
 * Holds pending NFC keyboard settings in static fields and writes them to secure system settings.
 * It also reads them back as key/value pairs and reports them as a JSON array of name/value
 * objects. Callers set the fields, may call isChanged, then call apply, which writes each non-null
 * field and then clears both through reset. Reads return nothing unless the enabled flag is set.
 */
package com.norrelio.adapi.config;

import android.content.ContentValues;
import android.content.Context;
import android.provider.Settings;

import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ConfigNFC
{
    public static ReentrantReadWriteLock lock;

    public static Context context;
    public static boolean enabled;

    /**
     * Null means no pending change for that setting.
     */
    public static Boolean keyboardEnabled = null;
    public static String keyboardOptions  = null;

    public static void apply()
    {
        lock.writeLock().lock();

        try
        {
            if(keyboardEnabled != null)
            {
                Settings.Secure.putInt(context.getContentResolver(), "nfc_keyboard_enabled", keyboardEnabled ? 1:0);
            }

            if(keyboardOptions != null)
            {
                Settings.Secure.putString(context.getContentResolver(), "nfc_keyboard_options", keyboardOptions);
            }
        }
        catch (Exception error)
        {
            error.printStackTrace();
        }
        finally
        {
            reset();
            unlockWrite();
        }
    }

    /**
     * Entries with null values are skipped. When NFC is disabled the result is an empty array, and
     * a JSON error returns null.
     */
    public static JSONArray toJsonArray()
    {
        ContentValues values;
        JSONArray json;

        lock.writeLock().lock();

        try
        {
            values = getCurrentValues();
            json  = new JSONArray();

            for (Map.Entry<String, Object> entry : values.valueSet())
            {
                String key   = entry.getKey();
                Object value = entry.getValue();

                if ( value != null)
                {
                    json.put(new JSONObject().put("name", key).put("value", value));
                }
            }

            return json;
        }
        catch (Exception error)
        {
            error.printStackTrace();
        }
        finally
        {
            unlockWrite();
        }

        return null;
    }

    public static boolean isChanged()
    {
        ContentValues values;

        values = getCurrentValues();

        // If NFC is disabled these keys are absent, so any pending value counts as a change; for
        // example, keyboardEnabled TRUE against a missing entry returns true.
        if(keyboardEnabled != null && !keyboardEnabled.equals(values.getAsBoolean("nfc.keyboard.enabled")))
        {
            return true;
        }

        if(keyboardOptions != null && !keyboardOptions.equals(values.getAsString("nfc.keyboard.options")))
        {
            return true;
        }

        return false;
    }

    public static ContentValues getCurrentValues()
    {
        ContentValues values = new ContentValues();

        if(enabled)
        {
            // A missing flag reads as 0, meaning disabled, and missing options become an empty
            // string.
            Boolean keyboardEnabled = Settings.Secure.getInt(context.getContentResolver(), "nfc_keyboard_enabled", 0) != 0;
            String keyboardOptions = Settings.Secure.getString(context.getContentResolver(), "nfc_keyboard_options");

            values.put("nfc.keyboard.enabled", new Boolean(keyboardEnabled));
            values.put("nfc.keyboard.options", keyboardOptions == null ? "":keyboardOptions);
        }

        return values;
    }

    public static void reset()
    {
        // The lock is reentrant, so apply can call this while it already holds the write lock.
        lock.writeLock().lock();
        keyboardEnabled = null;
        keyboardOptions = null;
        unlockWrite();
    }

    public static void unlockWrite()
    {
        lock.writeLock().unlock();
    }
}
