package com.norrelio.adapi.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Starts activities and services and sends broadcasts on a context held by code that is not a
 * component itself (servlets, receivers). Exceptions of the context call reach the caller.
 */
public class ContextWrapper {

    public static void startActivity(Context context, Intent intent) {
        context.startActivity(intent);
    }

    public static void sendBroadcast(Context context, Intent intent) {
        context.sendBroadcast(intent);
    }

    public static ComponentName startService(Context context, Intent intent) {
        return context.startService(intent);
    }

    public static boolean stopService(Context context, Intent intent) {
        return context.stopService(intent);
    }
}
