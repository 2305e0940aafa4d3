/*
 * Turns a JSON reboot schedule, made of weekday names and an H:M[:S] time, into a single alarm at
 * the next matching moment. Also holds two jobs used around a reboot: an HTTP call to a local
 * endpoint and a Runnable that asks DeviceAdmin to reboot. The day table maps English full and
 * three-letter names to Calendar day-of-week numbers.
 */
package com.norrelio.console;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.norrelio.admin.AlarmHelper;
import com.norrelio.admin.DeviceAdmin;
import com.norrelio.compat.os.BuildCompat;

import java.util.Collections;
import java.util.Objects;

import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class RebootScheduler {
    public static final Set adapiSet = BuildCompat.ADAPI.factoryDefaultKeys;
    /**
     * Values follow Calendar.DAY_OF_WEEK, from Sunday 1 to Saturday 7, and are filled once at
     * class init.
     */
    public static final HashMap<String, Integer> dayOfWeekByName = new HashMap<>();

    static {
        Integer sunday = 1;
        Integer monday = 2;
        Integer tuesday = 3;
        Integer wednesday = 4;
        Integer thursday = 5;
        Integer friday = 6;
        Integer saturday = 7;
        Map.Entry[] fullNameEntries = {new AbstractMap.SimpleEntry<>("SUNDAY", sunday),
                new AbstractMap.SimpleEntry<>("MONDAY", monday), new AbstractMap.SimpleEntry<>("TUESDAY", tuesday),
                new AbstractMap.SimpleEntry<>("WEDNESDAY", wednesday),
                new AbstractMap.SimpleEntry<>("THURSDAY", thursday), new AbstractMap.SimpleEntry<>("FRIDAY", friday),
                new AbstractMap.SimpleEntry<>("SATURDAY", saturday)};
        HashMap fullNames = new HashMap<>(7);
        for (int i = 0; i < 7; i++) {
            Map.Entry entry = fullNameEntries[i];
            Object key = entry.getKey();
            Objects.requireNonNull(key);
            Object value = entry.getValue();
            Objects.requireNonNull(value);
            if (fullNames.put(key, value) != null) {
                throw new IllegalArgumentException("duplicate key: " + key);
            }
        }
        dayOfWeekByName.putAll(Collections.unmodifiableMap(fullNames));

        // The three-letter names use the same numbers, so "MON" and "MONDAY" both give 2.
        Map.Entry[] shortNameEntries = {new AbstractMap.SimpleEntry<>("SUN", sunday),
                new AbstractMap.SimpleEntry<>("MON", monday), new AbstractMap.SimpleEntry<>("TUE", tuesday),
                new AbstractMap.SimpleEntry<>("WED", wednesday), new AbstractMap.SimpleEntry<>("THU", thursday),
                new AbstractMap.SimpleEntry<>("FRI", friday), new AbstractMap.SimpleEntry<>("SAT", saturday)};
        HashMap shortNames = new HashMap<>(7);
        for (int i = 0; i < 7; i++) {
            Map.Entry entry = shortNameEntries[i];
            Object key = entry.getKey();
            Objects.requireNonNull(key);
            Object value = entry.getValue();
            Objects.requireNonNull(value);
            if (shortNames.put(key, value) != null) {
                throw new IllegalArgumentException("duplicate key: " + key);
            }
        }
        dayOfWeekByName.putAll(Collections.unmodifiableMap(shortNames));
    }

    /**
     * Sets one RTC_WAKEUP alarm for intent and returns whether the config was usable. A missing or
     * empty days array or time string means nothing is scheduled, and the method returns true
     * without an alarm. An unknown day name or an unparsable time returns false. Each call sets
     * only the next occurrence, and an alarm set with the same PendingIntent replaces any earlier
     * one.
     */
    public static boolean scheduleReboot(SignageService service, JSONObject config, PendingIntent intent) {
        JSONArray days = config.optJSONArray("days");
        if (days == null || days.length() <= 0) return true;

        String time = config.optString("time", null);
        if (time == null || time.length() <= 0) return true;

        Set<Integer> allowedDays = new HashSet<>();
        for (int i = 0; i < days.length(); i++) {
            String dayName = days.optString(i, "");
            // Matching ignores case. Non-string entries are read as their string form, so a number
            // such as 1 is rejected as an invalid name.
            Integer parsedDay = dayOfWeekByName.get(dayName.toUpperCase(Locale.ROOT));
            if (parsedDay == null) {
                String message = "scheduleReboot: invalid days[" + i + "] = " + dayName;
                Log.e("RebootScheduler", message);
                return false;
            }
            allowedDays.add(parsedDay);
        }

        // hour, minute and optional second
        int fields[];
        try {
            // The limit of 3 keeps extra colons inside the seconds part. For example, "3:30" gives
            // 03:30:00, "3:30:15:00" fails on "15:00", and "3" fails on a missing index; every
            // such failure lands in the catch. Ranges are not checked here.
            String[] timeComponents = time.split(":", 3);
            fields = new int[]{
                    Integer.parseInt(timeComponents[0], 10),
                    Integer.parseInt(timeComponents[1], 10),
                    timeComponents.length < 3 ? 0 : Integer.parseInt(timeComponents[2], 10)
            };
        } catch (Exception ignored) {
            Log.e("RebootScheduler", "scheduleReboot: invalid time = " + time);
            return false;
        }

        Calendar calendar = Calendar.getInstance();
        // Calendar is lenient by default, so out-of-range fields roll over; for example hour 25
        // becomes 01:00 the next day. Milliseconds keep their current value.
        calendar.set(Calendar.HOUR_OF_DAY, fields[0]);
        calendar.set(Calendar.MINUTE, fields[1]);
        calendar.set(Calendar.SECOND, fields[2]);
        // A time at or before now moves to the next day, so the alarm is always in the future.
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        // Steps forward at most seven days until the weekday is allowed. Example: allowed SAT, now
        // Wednesday 10:00, time 02:00. Today's 02:00 has passed, so the search starts at Thursday
        // 02:00 and lands on Saturday 02:00. Seven consecutive days include every weekday, so any
        // non-empty allowed set matches inside the loop.
        for (int i = 0; i < 7; i++) {
            if (allowedDays.contains(calendar.get(Calendar.DAY_OF_WEEK))) {
                AlarmManager alarmManager = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
                int sdkInt = Build.VERSION.SDK_INT;
                // From API 31, exact alarms need a permission that can be withheld. Without it an
                // inexact alarm is used, and the system may deliver it later than the chosen time.
                if (sdkInt >= 31 && !alarmManager.canScheduleExactAlarms()) {
                    Log.w("RebootScheduler", "schedule reboot using inexact alarm");
                    alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), intent);
                } else {
                    if (sdkInt >= 23) {
                        AlarmHelper.setExactAlarm(alarmManager, AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), intent);
                    } else {
                        alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), intent);
                    }
                }

                // Logs the local time with its numeric zone offset.
                DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                Log.i("RebootScheduler", "schedule reboot at " + format.format(calendar.getTime()));
                return true;
            }

            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        Log.e("RebootScheduler", "scheduleReboot: cannot match day of week");
        return false;
    }

    /**
     * Sends a GET to port 9090 on localhost, bypassing any proxy; the call to getResponseCode is
     * what performs the request. The response code is only logged. Any failure, such as nothing
     * listening on the port, is logged and not rethrown.
     */
    public static class ScalaCloseDBTask extends AsyncTask<Void, Void, Void> {
        @Override
        public final Void doInBackground(Void[] objects) {
            try {
                URL obj = new URL("http://localhost:9090/close_all_db");
                HttpURLConnection conn = (HttpURLConnection) obj.openConnection(Proxy.NO_PROXY);
                int responseCode = conn.getResponseCode();
                conn.disconnect();
                String tag = "RebootScheduler";
                String message = "Response Code : " + responseCode;
                Log.d(tag, message);
            } catch (Exception e) {
                String tag = "RebootScheduler";
                String message = "HttpGet exception: " + e + " " + e.getMessage();
                Log.e(tag, message);
            }
            return null;
        }
    }

    /**
     * Holds the given DeviceAdmin so the reboot can run as a Runnable; run asks it to reboot the
     * device.
     */
    static class RebootRunnable implements Runnable {
        public final DeviceAdmin deviceAdmin;

        public RebootRunnable(DeviceAdmin deviceAdmin) {
            this.deviceAdmin = deviceAdmin;
        }

        @Override
        public final void run() {
            deviceAdmin.rebootDevice();
        }
    }
}
