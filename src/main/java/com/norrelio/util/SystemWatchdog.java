package com.norrelio.util;

import android.content.Context;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.norrelio.console.SignageService;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Two-level watchdog: a thread feeds /dev/watchdog while the software deadline set by feed() lies
 * ahead, and calls fire() once it has passed.
 */
public class SystemWatchdog
{
    private static final String TAG = "SystemWatchdog";

    public final PowerManager powerManager;
    public final FileOutputStream watchdogStream;
    public final Thread watchdogThread;

    // Constants
    public final long timeoutMs;
    public long deadline;  // current unfeed interval could be longer than timeout

    // Internal status flag: watchdog has fired
    public boolean fired;

    // For additional external control of current running status, general application do not need to use
    public boolean armed;

    /**
     * Escalates in order: close the hardware device, else reboot through PowerManager, else exit
     * the process. Only a zero byte, never 'V', is written before closing, so the hardware timer
     * is left running.
     */
    public final void fire()
    {
        // Change internal status to timed down, and wake up the thread
        synchronized (this) {
            // If already timed down, return directly
            if (fired)
                return;
            // Set under the lock before anything else, so later calls return at once and the woken
            // thread leaves its loop.
            fired = true;
            notify();
        }

        Log.e(TAG, "fired");
        synchronized (this) {
            if (watchdogStream != null) {
                // Feed hardware watchdog once more and close the device interface
                try {
                    watchdogStream.write(0);
                } catch (Exception ex) {
                }
                try {
                    watchdogStream.close();
                } catch (Exception ex) {
                }
                return;
            }
        }

        // Try reboot the system via power manager
        if (powerManager != null) {
            try {
                powerManager.reboot(TAG);
                return;
            } catch (Exception ex) {
            }
        }

        // All hardware watchdog & software api attempts failed, force exit
        Log.e(TAG, "panic");
        System.exit(-1);
    }

    // Called by application
    public final synchronized void disarm()
    {
        // Set flag, the thread writes the magic close character from now on
        armed = false;
    }

    // The Feed method, notifies the watchdog that the application is running
    // If software watchdog expires, fire() is called
    public final void feed(long interval)
    {
        // The first call starts the thread; later calls move the deadline and wake the thread so
        // the hardware is fed at once. Example: timeoutMs 5000 and interval 20000 give now+20000,
        // while interval 1000 gives now+5000.
        synchronized (this) {
            // If already timed down, do nothing, and return directly
            synchronized (this) {
                // Returning here also keeps start() from being called on a thread that has already
                // exited.
                if (fired)
                    return;
                // Deadline for software watchdog only -- hardware watchdog will be fed as soon as possible
                deadline = SystemClock.elapsedRealtime() + Math.max(timeoutMs, interval);

                // Wake up the thread
                if (watchdogThread.isAlive())
                    notify();
                else
                    watchdogThread.start();
            }
        }
    }

    public SystemWatchdog(SignageService service)
    {   // Initialize
        // Without the device this stays Long.MAX_VALUE, so now + timeout wraps, but deadline - now
        // in the thread wraps back to Long.MAX_VALUE and the deadline never passes.
        long expiredMs = Long.MAX_VALUE;  // disable timed down by default

        // Open hardware watchdog device interface
        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(new File("/dev/watchdog"));
            // If open successful, reset default unfeed time limit 5 seconds.
            expiredMs = 5000;
        } catch (Exception ex) {
            // /dev/watchdog can not be opened, just ignore
        }

        // Initialize references
        PowerManager pm = (PowerManager)service.getSystemService(Context.POWER_SERVICE);
        watchdogStream = stream;
        powerManager = pm;
        timeoutMs = expiredMs;

        // Default hardware watchdog has not fired
        deadline = Long.MAX_VALUE;  // disable timed down by default
        fired = false;

        // Flag defaulted to true
        armed = true;

        watchdogThread = new Thread(){
            public void run()
            {
                // predicted latches once the deadline has passed, and the hardware is not fed
                // after that.
                for (boolean predicted = false;;) {
                    // Thread wake up, if any of succeed state or failed determine is reached, exit thread
                    boolean failed = false;
                    synchronized (SystemWatchdog.this) {
                        if (fired)   // exit condition 1
                            break;
                        if (predicted)  // exit condition 2
                            failed = true;
                        else {
                            // Feed hardware watchdog directly
                            if (watchdogStream != null)
                                try { watchdogStream.write(armed ? 0 : 'V'); } catch (Exception ex) {}

                            // Wait until the next feed or the deadline, whichever comes first
                            long now = SystemClock.elapsedRealtime();
                            // Example: timeoutMs 5000 with the deadline 2000 ms away waits 2000
                            // ms; with it 20000 ms away it waits 5000 ms, feeds, then recomputes.
                            long wakeupAt = Math.min(timeoutMs, deadline - now);
                            if (wakeupAt > 0) {
                                // Regular feed timer not timed down yet
                                try { SystemWatchdog.this.wait(wakeupAt); } catch (Exception ex) {}
                            } else
                                failed = predicted = true;
                        }
                    }
                    // Called after leaving the monitor because fire() takes the lock itself and
                    // may block on I/O, reboot or exit.
                    if (failed)
                        fire();
                }
            }
        };
    }
}
