/*
 * Holds pending mobile-data settings (APN name, user, password, SIM PIN, preferred network) in
 * static fields and writes them to the telephony carriers provider and to persistent system
 * properties. Callers set the fields, may call isConfigChanged to compare them with what
 * getCurrentApnValues reads back, then call applyConfig, which writes each non-null field and
 * clears them all through reset. The static lock and context must be assigned before any method
 * runs. The write lock guards the pending fields, and because it is reentrant, applyConfig can
 * call reset while already holding it.
 */
package com.norrelio.adapi.config;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.norrelio.compat.os.SystemPropertiesCompat;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class ConfigMobile
{
    public static ReentrantReadWriteLock lock;

    public static Context context;

    public static final Uri carriersUri = Uri.parse("content://telephony/carriers");
    public static final Uri preferApnUri = Uri.parse("content://telephony/carriers/preferapn");

    /**
     * Pending values: null leaves that setting untouched, while an empty string is still written
     * and so clears the stored value.
     */
    public static String apn = null;
    public static String user = null;
    public static String password = null;
    public static String pin = null;
    public static String preferredNetwork = null;

    public static TelephonyManager telephonyManager;

    public static void applyConfig()
    {
        ContentValues apnValues = null;

        lock.writeLock().lock();

        try
        {
            // A PIN that is not exactly four digits makes the method write nothing, but the
            // finally block still clears every pending field, so the caller must set them again.
            if(!isPinValid())
            {
                return;
            }

            if(apn != null || user != null || password != null)
            {
                apnValues = new ContentValues();
                long apnId = -1;

                if (apn != null)
                {
                    apnValues.put("apn", apn);
                }

                if (user != null)
                {
                    apnValues.put("user", user);
                }

                if (password != null)
                {
                    apnValues.put("password", password);
                }

                // The authentication type is set only when a non-empty user or password is given;
                // empty strings clear the credentials without setting it.
                if((user != null && !user.isEmpty()) || (password != null && !password.isEmpty()))
                {
                    apnValues.put("authtype", new Integer(3));
                }

                // Only the first row named DEFAULT is used; its id selects the row to update.
                Cursor cursor = context.getContentResolver().query(carriersUri,
                        new String[]{"_id"},
                        "name = 'DEFAULT'",
                        null, null);

                if (cursor != null && cursor.moveToFirst())
                {
                    try
                    {
                        apnId = cursor.getLong(0);
                    }
                    catch (Exception error) {
                    }
                }

                if(cursor != null)
                {
                    cursor.close();
                }

                // apnId = -1 if we have no DEFAULT apn.
                Uri uri = carriersUri;

                // With no DEFAULT row, a new one is inserted with fixed name, numeric, mcc, mnc
                // and type values and marked current; if the insert returns null, apnId stays -1
                // and that value is written as the preferred id.
                if (apnId < 0)
                {
                    apnValues.put("name", "DEFAULT");
                    apnValues.put("numeric", "**");
                    apnValues.put("mcc", "*");
                    apnValues.put("mnc", "*");
                    apnValues.put("type", "default");
                    apnValues.put("current", new Integer(1));

                    Uri newUri = context.getContentResolver().insert(uri, apnValues);

                    if (newUri != null)
                    {
                        apnId = ContentUris.parseId(newUri);
                    }
                }
                else
                {
                    // An existing row is updated in place, so APN fields that are not pending keep
                    // their stored values.
                    uri = ContentUris.withAppendedId(uri, apnId);
                    context.getContentResolver().update(uri, apnValues, null, null);
                }

                ContentValues values = new ContentValues();
                values.put("apn_id", new Integer((int) apnId));

                // The preferred entry is deleted before the new id is inserted, so the inserted id
                // replaces whatever was preferred before.
                context.getContentResolver().delete(preferApnUri, null, null);
                context.getContentResolver().insert(preferApnUri, values);
            }

            if(preferredNetwork != null)
            {
                SystemPropertiesCompat.setProperty("persist.norrelio.mobile_network", preferredNetwork);
            }

            if(pin != null)
            {
                SystemPropertiesCompat.setProperty("persist.norrelio.sim_pin", pin);

                // The daemon is restarted only when the SIM reports that a PIN is required;
                // otherwise the PIN is only stored.
                if(telephonyManager != null && telephonyManager.getSimState() == TelephonyManager.SIM_STATE_PIN_REQUIRED)
                {
                    SystemPropertiesCompat.setProperty("ctl.restart", "ril-daemon");
                }
            }
        }
        catch (Exception error)
        {
            // Failures are only logged; writes already made are not rolled back.
            error.printStackTrace();
        }
        finally
        {
            reset();
            unlockWrite();
        }
    }

    /**
     * Returns true as soon as one non-null pending field differs from its stored value, and
     * returns false for an invalid PIN. A missing DEFAULT row reads as empty strings. For example,
     * a pending apn "internet" against a stored "web" returns true.
     */
    public static boolean isConfigChanged()
    {
        ContentValues values;

        if(!isPinValid())
        {
            return false;
        }

        values = getCurrentApnValues();

        if(pin != null && !pin.equals(values.getAsString("pin")))
        {
            return true;
        }

        if(preferredNetwork != null && !preferredNetwork.equals(values.getAsString("preferredNetwork")))
        {
            return true;
        }

        if(apn != null && !apn.equals(values.getAsString("apn")))
        {
            return true;
        }

        if(user != null && !user.equals(values.getAsString("user")))
        {
            return true;
        }

        if(password != null && !password.equals(values.getAsString("password")))
        {
            return true;
        }

        return false;
    }

    /**
     * Accepts no PIN, an empty PIN, or exactly four ASCII digits, so "12345" and "12a4" fail.
     */
    public static boolean isPinValid()
    {
        return pin == null || pin.isEmpty() || pin.matches("^\\d{4}$");
    }

    /**
     * A missing row, column or null value becomes an empty string; the PIN property defaults to
     * null and the network property to AUTO.
     */
    public static ContentValues getCurrentApnValues()
    {
        String[] projection = new String[]{"apn", "user", "password"};
        ContentValues values = new ContentValues();
        Cursor cursor;

        values.put("pin", SystemPropertiesCompat.getProperty("persist.norrelio.sim_pin", null));
        values.put("preferredNetwork", SystemPropertiesCompat.getProperty("persist.norrelio.mobile_network", "AUTO"));

        cursor = context.getContentResolver().query(carriersUri,
                projection,
                "name = 'DEFAULT'",
                null, null);

        if (cursor != null && cursor.moveToFirst())
        {
            for (int idx = 0; idx < projection.length; idx++)
            {
                String value = null;

                try
                {
                    int column = cursor.getColumnIndex(projection[idx]);

                    if (column >= 0)
                    {
                        value = cursor.getString(column);
                    }
                }
                catch (Exception error)
                {
                }

                values.put(projection[idx], value != null ? value:"");
            }
        }
        else
        {
            for(int idx = 0; idx < projection.length; idx++)
            {
                values.put(projection[idx], "");
            }
        }

        if(cursor != null)
        {
            cursor.close();
        }

        return values;
    }

    public static void reset()
    {
        lockWrite();
        apn = null;
        user = null;
        password = null;
        pin = null;
        preferredNetwork = null;
        unlockWrite();
    }

    public static void lockWrite()
    {
        lock.writeLock().lock();
    }

    public static void unlockWrite()
    {
        lock.writeLock().unlock();
    }
}
