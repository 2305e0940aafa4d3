package com.norrelio.console;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import java.util.concurrent.TimeUnit;

/**
 * Calls of API 26 and later that the console's classes make only behind an SDK check.
 */
public class NotificationHelper {

    /**
     * ProxyAuthenticatorService.AuthThread: waits up to 1000 units for the process to exit, as
     * the polling used before API 26 does.
     */
    public static boolean waitForProcess(Process process, TimeUnit unit) throws InterruptedException {
        return process.waitFor(1000, unit);
    }

    /**
     * ProxyAuthenticatorService.AuthThread: kills the process.
     */
    public static void destroyProcessForcibly(Process process) {
        process.destroyForcibly();
    }

    public static final String CHANNEL_ID = "SignageService";

    /**
     * SignageService, before its notification channel is made: nothing to prepare from API 26 on.
     */
    public static void prepare() {
    }

    /**
     * SignageService: the channel of its foreground notification.
     */
    public static NotificationChannel createChannel(String name) {
        return new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);
    }

    /**
     * SignageService: a builder on that channel.
     */
    public static Notification.Builder createBuilder(Context context) {
        return new Notification.Builder(context, CHANNEL_ID);
    }
}
