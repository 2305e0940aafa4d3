package com.norrelio.console;

import android.app.PendingIntent;
import android.util.Log;

/**
 * Runnable posted to a handler; the code says what it does.
 */
public final class KeepAliveTask implements Runnable {
    public final int code;
    public final Object target;

    public KeepAliveTask(int code, Object target) {
        this.code = code;
        this.target = target;
    }

    @Override
    public void run() {
        switch (code) {
            case 13:
                // SignageService.scheduleKeepAlive without exact alarms: fires the keep-alive
                // intent that the alarm would have fired.
                try {
                    ((PendingIntent) target).send();
                } catch (PendingIntent.CanceledException e) {
                    Log.w("SignageService", "keep-alive intent canceled");
                }
                break;
        }
    }
}
