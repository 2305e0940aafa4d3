/*
 * Holds pending time settings (time zone, automatic-time flag and server) in static fields. It
 * reads the live values from the default time zone and the app's private shared preferences, and
 * reports them as a JSON array or as a change flag. apply writes each non-null field, the zone
 * through AlarmManager and the others into the same preferences file that getCurrentValues reads,
 * then clears the pending fields. Each method that touches the fields takes the reentrant write
 * lock, so the lock and context must be assigned first.
 */
package com.norrelio.adapi.config;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;

import java.util.Hashtable;
import java.util.TimeZone;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ConfigTime
{
    public static final Hashtable cache = new Hashtable();

    public static ReentrantReadWriteLock lock;
    public static Context context;
    public static String timeZone = null;
    public static Boolean autoTimeEnabled = null;
    public static String autoTimeServer = null;

    public static void apply()
    {
        lockWrite();

        try
        {
            if(timeZone != null)
            {
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                alarmManager.setTimeZone(timeZone);
            }

            if(autoTimeEnabled != null)
            {
                // apply() commits the preference edit to disk asynchronously.
                context.getSharedPreferences("adapi_app_settings_key_com.norrelio.console", Context.MODE_PRIVATE).edit().putBoolean("autoTimeEnabled", autoTimeEnabled).apply();
            }

            if(autoTimeServer != null)
            {
                context.getSharedPreferences("adapi_app_settings_key_com.norrelio.console", Context.MODE_PRIVATE).edit().putString("autoTimeServer", autoTimeServer).apply();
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
     * Reports live values, not pending ones. When nothing is stored, the flag reads as false and
     * the server as "default"; only a value whose read threw is left out, and a JSON error returns
     * null.
     */
    public static JSONArray toJsonArray()
    {
        ContentValues values;
        JSONArray json;

        lockWrite();

        try
        {
            values = getCurrentValues();
            String timeZone = (String) values.get("time.timeZone");
            Boolean autoTimeEnabled = (Boolean) values.get("time.autoTime.enabled");
            String autoTimeServer = (String) values.get("time.autoTime.server");
            json  = new JSONArray();

            if(timeZone != null)
            {
                json.put(new JSONObject().put("name", "time.timeZone").put("value", timeZone));
            }

            if(autoTimeEnabled != null)
            {
                json.put(new JSONObject().put("name", "time.autoTime.enabled").put("value", autoTimeEnabled.booleanValue()));
            }

            if(autoTimeServer != null)
            {
                json.put(new JSONObject().put("name", "time.autoTime.server").put("value", autoTimeServer));
            }
        }
        catch (Exception error)
        {
            error.printStackTrace();
            return null;
        }
        finally
        {
            unlockWrite();
        }

        return json;
    }

    public static boolean isChanged()
    {
        lockWrite();

        try
        {
            ContentValues values = getCurrentValues();

            // For example, pending autoTimeEnabled TRUE against nothing stored, which reads as
            // false, reports a change.
            if(timeZone != null && !timeZone.equals(values.get("time.timeZone")))
            {
                return true;
            }

            if(autoTimeEnabled != null && !autoTimeEnabled.equals(values.get("time.autoTime.enabled")))
            {
                return true;
            }

            if(autoTimeServer != null && !autoTimeServer.equals(values.get("time.autoTime.server")))
            {
                return true;
            }

            return false;
        }
        finally
        {
            unlockWrite();
        }
    }

    public static ContentValues getCurrentValues()
    {
        String timeZone = null;

        try
        {
            timeZone = TimeZone.getDefault().getID();
        }
        catch (Exception error)
        {
        }

        Boolean autoTimeEnabled = null;

        try
        {
            // Each read is caught separately, so one failure leaves only that value null.
            autoTimeEnabled = context.getSharedPreferences("adapi_app_settings_key_com.norrelio.console", Context.MODE_PRIVATE).getBoolean("autoTimeEnabled", false);
        }
        catch (Exception error)
        {
        }

        String autoTimeServer = null;

        try
        {
            autoTimeServer = context.getSharedPreferences("adapi_app_settings_key_com.norrelio.console", Context.MODE_PRIVATE).getString("autoTimeServer", "default");
        }
        catch (Exception error)
        {
        }

        ContentValues values = new ContentValues();
        values.put("time.timeZone", timeZone);
        values.put("time.autoTime.enabled", autoTimeEnabled);
        values.put("time.autoTime.server", autoTimeServer);

        return values;
    }

    /**
     * Also called from apply's finally block, so staged values are dropped even when applying
     * fails.
     */
    public static void reset()
    {
        lockWrite();
        timeZone = null;
        autoTimeEnabled = null;
        autoTimeServer = null;
        unlockWrite();
    }

    public static boolean setAutoTimeServer(String mode, String server)
    {
        boolean success = true;

        lockWrite();

        if(mode.equals("content") || mode.equals("default") || mode.equals("system"))
        {
            autoTimeServer = mode;
        }
        else if((mode.equals("ntp") || mode.equals("sntp") || mode.equals("http")) && server != null && !server.isEmpty())
        {
            autoTimeServer = mode + "://" + server;
        }
        else
        {
            success = false;
        }

        unlockWrite();

        return success;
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
