package com.norrelio.util;

import android.util.Log;

/**
 * The logger thread of an AdapiEventLogger: takes the queued entries in order and runs each once
 * LogManagerService has given a device logger. An entry that fails is logged and dropped. The
 * thread ends when destroy interrupts it.
 */
public class LogWorker implements Runnable {
    public final AdapiEventLogger logger;

    public LogWorker(final AdapiEventLogger logger) {
        this.logger = logger;
    }

    @Override
    public final void run() {
        try {
            while (true) {
                final AdapiEventLogger.LogRunnable logRunnable = (AdapiEventLogger.LogRunnable) logger.queue.take();
                // woken by onServiceConnected, also when it found no logger
                synchronized (logger) {
                    while (logger.deviceLogger == null) {
                        logger.wait();
                    }
                }
                try {
                    logRunnable.execute();
                } catch (Exception e) {
                    Log.e(logger.tag, "unable to log", e);
                }
            }
        } catch (InterruptedException e) {
            // destroyed
        }
    }
}
