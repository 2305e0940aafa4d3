package com.norrelio.runner;

import android.app.AlarmManager;
import android.app.PendingIntent;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The device's alarm clock. Robolectric's schedules every alarm on the uptime clock, so an alarm
 * set for a wall-clock time (RTC) never falls due: fireDue, called after each turn, fires those
 * whose time has come by the real clock, which is the device's. Setting the clock is printed.
 */
@Implements(value = AlarmManager.class, isInAndroidSdk = false)
public class DeviceAlarmManager extends ShadowAlarmManager {
    private static final Set<DeviceAlarmManager> managers = Collections.newSetFromMap(new WeakHashMap<>());

    @Implementation
    @Override
    protected void set(int type, long triggerAtTime, PendingIntent operation) {
        register();
        super.set(type, triggerAtTime, operation);
    }

    @Implementation
    @Override
    protected void setExact(int type, long triggerAtTime, PendingIntent operation) {
        register();
        super.setExact(type, triggerAtTime, operation);
    }

    @Implementation
    @Override
    protected void setExactAndAllowWhileIdle(int type, long triggerAtTime, PendingIntent operation) {
        register();
        super.setExactAndAllowWhileIdle(type, triggerAtTime, operation);
    }

    /** Keeps this manager among those whose alarms fireDue looks at. */
    private void register() {
        synchronized (managers) {
            managers.add(this);
        }
    }

    @Implementation
    protected void setTime(long millis) {
        Device.print("> set time " + Instant.ofEpochMilli(millis));
    }

    /** Like the device, an empty zone changes nothing and one that isn't an Olson ID is refused. */
    @Implementation
    @Override
    protected void setTimeZone(String timeZone) {
        if (timeZone == null || timeZone.isEmpty()) return;
        if (!Arrays.asList(TimeZone.getAvailableIDs()).contains(timeZone)) {
            throw new IllegalArgumentException("Timezone: " + timeZone + " is not an Olson ID");
        }
        super.setTimeZone(timeZone);
    }

    @Resetter
    public static void reset() {
        ShadowAlarmManager.reset();
        synchronized (managers) {
            managers.clear();
        }
    }

    /** Fires the wall-clock alarms that are due by the real clock; on the main thread. */
    static void fireDue() {
        List<DeviceAlarmManager> all;
        synchronized (managers) {
            all = new ArrayList<>(managers);
        }
        long now = System.currentTimeMillis();
        for (DeviceAlarmManager manager : all) {
            for (ScheduledAlarm alarm : new ArrayList<>(manager.getScheduledAlarms())) {
                if ((alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP) && alarm.triggerAtTime <= now) {
                    manager.fireAlarm(alarm);
                }
            }
        }
    }
}
