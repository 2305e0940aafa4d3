package com.norrelio.time;

import android.app.AlarmManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;

/**
 * Keeps the system clock set from the configured time servers, on its own thread. Message 1 with
 * a list of TrustedTime sets the servers and polls them at once; the servers are asked in order
 * until one answers. After a fix the next poll is a day later, after a failure a minute later
 * (three times, then a day); a network that comes up polls too when no fix is recent.
 */
public class NetworkTimeUpdateService {

    private static final String TAG = "NetworkTimeUpdateService";

    public static final int MSG_SET_TIME_SOURCES = 1;
    public static final int MSG_POLL = 2;
    public static final int MSG_NETWORK_AVAILABLE = 3;

    public static final long POLL_INTERVAL_MILLIS = 24 * 60 * 60 * 1000L;
    public static final long RETRY_INTERVAL_MILLIS = 60 * 1000L;
    public static final int MAX_RETRIES = 3;
    /**
     * The clock is set only when it is off by more than this.
     */
    public static final long TIME_ERROR_THRESHOLD_MILLIS = 5000L;

    /**
     * A time server. forceRefresh asks it and, on success, keeps its time with the
     * elapsedRealtime it belongs to, from which currentTimeMillis counts on.
     */
    public abstract static class TrustedTime {
        public final Context context;
        public boolean hasCache;
        public long cachedTime;
        public long cachedTimeReference;

        public TrustedTime(Context context) {
            this.context = context;
        }

        public abstract boolean forceRefresh();

        /**
         * The "ntp_timeout" global setting, 5 s when unset.
         */
        public final int getTimeout() {
            try {
                return Settings.Global.getInt(context.getContentResolver(), "ntp_timeout", 5000);
            } catch (Exception e) {
                return 5000;
            }
        }

        public final void setCache(long time, long timeReference) {
            cachedTime = time;
            cachedTimeReference = timeReference;
            hasCache = true;
        }

        public final long getCacheAge() {
            return hasCache ? SystemClock.elapsedRealtime() - cachedTimeReference : Long.MAX_VALUE;
        }

        public final long currentTimeMillis() {
            if (!hasCache) {
                throw new IllegalStateException("no time from " + this);
            }
            return cachedTime + SystemClock.elapsedRealtime() - cachedTimeReference;
        }
    }

    public final Context context;
    public final HandlerThread thread;
    public final Handler handler;
    public final ConnectivityManager connectivityManager;
    public final ConnectivityManager.NetworkCallback networkCallback;

    public ArrayList<TrustedTime> timeSources = new ArrayList<>();
    public long lastFixReference = -1L;
    public int retries = 0;
    public boolean started = false;

    public NetworkTimeUpdateService(Context context) {
        this.context = context;
        thread = new HandlerThread(TAG);
        thread.start();
        handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_SET_TIME_SOURCES:
                        timeSources = (ArrayList<TrustedTime>) msg.obj;
                        retries = 0;
                        lastFixReference = -1L;
                        poll();
                        break;
                    case MSG_POLL:
                        poll();
                        break;
                    case MSG_NETWORK_AVAILABLE:
                        if (lastFixReference < 0 ||
                                SystemClock.elapsedRealtime() - lastFixReference >= POLL_INTERVAL_MILLIS) {
                            poll();
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                handler.sendEmptyMessage(MSG_NETWORK_AVAILABLE);
            }
        };
    }

    public final synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        try {
            connectivityManager.registerDefaultNetworkCallback(networkCallback, handler);
        } catch (Exception e) {
            Log.e(TAG, "unable to watch the default network", e);
        }
    }

    public final synchronized void stop() {
        if (started) {
            started = false;
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } catch (Exception e) {
            }
        }
        handler.removeCallbacksAndMessages(null);
        thread.quitSafely();
    }

    /**
     * Runs on the service thread.
     */
    public final void poll() {
        handler.removeMessages(MSG_POLL);
        if (timeSources == null || timeSources.isEmpty()) {
            return;
        }
        for (TrustedTime timeSource : timeSources) {
            if (timeSource.forceRefresh()) {
                retries = 0;
                lastFixReference = timeSource.cachedTimeReference;
                long time = timeSource.currentTimeMillis();
                long error = time - System.currentTimeMillis();
                if (Math.abs(error) > TIME_ERROR_THRESHOLD_MILLIS) {
                    try {
                        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setTime(time);
                        Log.i(TAG, "clock set from " + timeSource + ", off by " + error + " ms");
                    } catch (Exception e) {
                        Log.e(TAG, "unable to set the clock from " + timeSource, e);
                    }
                }
                handler.sendEmptyMessageDelayed(MSG_POLL, POLL_INTERVAL_MILLIS);
                return;
            }
        }
        Log.w(TAG, "no time server answered");
        if (++retries <= MAX_RETRIES) {
            handler.sendEmptyMessageDelayed(MSG_POLL, RETRY_INTERVAL_MILLIS);
        } else {
            retries = 0;
            handler.sendEmptyMessageDelayed(MSG_POLL, POLL_INTERVAL_MILLIS);
        }
    }
}
