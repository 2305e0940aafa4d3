package com.norrelio.compat.content;

import android.os.Build;

public abstract class IntentCompat {
    /**
     * Activity action of the platform's shutdown confirmation (Intent.ACTION_REQUEST_SHUTDOWN,
     * hidden). Starting it needs android.permission.SHUTDOWN. Its value changed in API 24.
     */
    public static final String ACTION_SHUTDOWN = Build.VERSION.SDK_INT >= 24
            ? "com.android.internal.intent.action.REQUEST_SHUTDOWN"
            : "android.intent.action.ACTION_REQUEST_SHUTDOWN";
}
