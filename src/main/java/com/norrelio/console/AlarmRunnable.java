package com.norrelio.console;

import android.util.Log;

import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Worker loops and delayed tasks of the console's services, chosen by code; the target is the
 * service or activity that created it. 0: LicenseManagerService's worker thread (LicenseTask.runWorker),
 * 1: LogManagerService's (DeviceLogTask.runWorker), 7: CalendarManagerService's worker thread,
 * 10: the Launcher's delayed end when it did not hand off to the console.
 */
public class AlarmRunnable implements Runnable {
    private static final String TAG = "AlarmRunnable";

    /** Calendars are snapshotted this far ahead, and again once less than a day of it is left. */
    public static final long CALENDAR_SNAPSHOT_MILLIS = TimeUnit.DAYS.toMillis(2);
    public static final long CALENDAR_RENEW_MILLIS = TimeUnit.DAYS.toMillis(1);
    public static final long CALENDAR_RETRY_MILLIS = TimeUnit.MINUTES.toMillis(1);

    public final int code;
    public final Object target;

    public AlarmRunnable(final int code, final Object target) {
        this.code = code;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (code) {
            case 0:
                // LicenseManagerService's worker thread
                LicenseTask.runWorker((LicenseManagerService) target);
                break;
            case 1:
                // LogManagerService's worker thread
                DeviceLogTask.runWorker((LogManagerService) target);
                break;
            case 7:
                runCalendarWorker((CalendarManagerService) target);
                break;
            case 10:
                // Launcher: the home screen closes, and the device's home starts it again.
                ((Launcher) target).finish();
                break;
            default:
                Log.e(TAG, "unknown code " + code);
                break;
        }
    }

    /**
     * Takes a new snapshot of every calendar whose snapshot is aged (changed, or floating in a
     * zone that is no longer the default) or ends within a day, publishes the events active now
     * (nextRecheckTime) and sleeps until the next recheck or until wakeWorker. Ends once the
     * service is stopped.
     */
    public static void runCalendarWorker(final CalendarManagerService service) {
        while (true) {
            synchronized (service.lock) {
                if (service.stopped) {
                    return;
                }
            }
            long nextFireTime;
            boolean failed = false;
            try {
                final long now = System.currentTimeMillis();
                service.access.markAgedOtherTimeZone(TimeZone.getDefault().getID());
                CalendarData[] calendars;
                // queryEvents gives at most four calendars at a time; each snapshot leaves its
                // calendar out of the next query
                while ((calendars = service.access.queryEvents(new Date(now), new Date(now + CALENDAR_RENEW_MILLIS))).length > 0) {
                    for (final CalendarData calendar : calendars) {
                        service.takeSnapshot(calendar, new Date(now), new Date(now + CALENDAR_SNAPSHOT_MILLIS));
                    }
                    synchronized (service.lock) {
                        if (service.stopped) {
                            return;
                        }
                    }
                }
                nextFireTime = service.nextRecheckTime(now);
            } catch (Exception e) {
                Log.e(TAG, "calendar worker", e);
                nextFireTime = System.currentTimeMillis() + CALENDAR_RETRY_MILLIS;
                failed = true;
            }
            synchronized (service.lock) {
                if (service.stopped) {
                    return;
                }
                service.pendingState = service.activeEvents.length();
                // A wakeWorker after the events were published has closed the signal: go round
                // again at once.
                if (!failed && !service.wakeSignal.block(1)) {
                    continue;
                }
                final long waitMillis = nextFireTime - System.currentTimeMillis();
                if (waitMillis > 0) {
                    try {
                        service.lock.wait(waitMillis);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }
    }
}
