/*
 * Holds the current screensaver mode and content, turns them into a maximum time to lock on the
 * device admin, and broadcasts every change to the dream service. Writers call
 * setScreensaverState. The dream service reads a snapshot through the in-process binder's
 * getScreensaverState, and mode, content and timeout are read and written only under lock. A
 * preferences listener recomputes the power-save timeout while mode 1 is active. onCreate applies
 * an empty bundle, which gives mode 2 with no content and a 60000 ms timeout.
 */
package com.norrelio.console;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.norrelio.admin.DeviceAdmin;
import com.norrelio.admin.DeviceAdminFactory;

import org.json.JSONObject;

public class ScreensaverManagerService extends Service {

    public final IBinder binder = new ScreensaverManagerInternal();

    public final Object lock = new Object();

    public DeviceAdmin deviceAdmin;

    public Intent screensaverIntent;

    public SharedPreferences preferences;

    public SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;

    public boolean contentCleared;

    public int mode;

    public JSONObject content;

    public long timeoutMillis;

    /**
     * Returns 0 when the timer is disabled; otherwise the stored minutes are clamped to 1..300.
     * For example, a stored 0 becomes 1 and 500 becomes 300.
     */
    public final long getPowerSaveTimeoutMinutes() {
        return preferences.getBoolean("disablePowerSaveTimer", false) ? 0 : Math.min(Math.max(
            preferences.getLong("powerSaveTimerTimeoutMinutes", 10), 1), 300);
    }

    /**
     * Only holders of norrelio.permission.SIGNAGE_SERVICE receive this. Content is sent as null while
     * contentCleared is set.
     */
    public final void broadcastState() {
        sendBroadcast(new Intent(screensaverIntent)
            .putExtra("adapi:screensaver.mode", mode)
            .putExtra("adapi:screensaver.content",
                contentCleared || content == null ? null : content.toString()),
            "norrelio.permission.SIGNAGE_SERVICE");
    }

    /**
     * A bundle without a mode gets mode 2. Empty or unparsable content becomes null rather than
     * failing the update.
     */
    public final void setScreensaverState(final Bundle screensaverState) {
        final int mode = screensaverState.getInt("adapi:screensaver.mode", 2);

        JSONObject content = null;
        final String contents = screensaverState.getString("adapi:screensaver.content");
        try {
            if (!TextUtils.isEmpty(contents)) {
                content = new JSONObject(contents);
            }
        } catch (Exception e) {
            /* Ignore */
        }

        final long timeoutMillis;
        switch (mode) {
            // power save timer
            case 1:
                // For example, the default 10 minutes gives 600000 ms, and a disabled timer gives
                // 0.
                timeoutMillis = 60000 * getPowerSaveTimeoutMinutes();
                break;

            case 2:
                timeoutMillis = 60000;
                break;

            // content screensaver, timeout given in seconds
            case 3:
                // The content timeout is in seconds, defaults to 60 and is clamped to 1..0x15180.
                // So 0 gives 1000 ms and a missing value gives 60000 ms. Without content, the case
                // falls through to default and the timeout is 0.
                if (content != null) {
                    timeoutMillis = 1000 * Math.min(Math.max(1,
                        content.optLong("timeout", 60)), 0x15180);
                    break;
                }

            default:
                timeoutMillis = 0;
                break;
        }

        // All fields change together under lock, so getScreensaverState never pairs a new mode
        // with old content. Each call clears contentCleared before broadcasting, still inside the
        // lock.
        synchronized (lock) {
            this.mode = mode;
            this.content = content;
            this.timeoutMillis = timeoutMillis;
            this.contentCleared = false;

            deviceAdmin.setMaximumTimeToLock(timeoutMillis);

            broadcastState();
        }
    }

    public class ScreensaverManagerInternal extends Binder implements IScreensaverManagerInternal {
        public final ScreensaverManagerService getService() {
            return ScreensaverManagerService.this;
        }

        /**
         * Builds a new Bundle on each call, using the same two keys that applyScreensaverBundle
         * reads. Content is sent as its JSON text.
         */
        public final Bundle getScreensaverState() {
            final Bundle screensaverState = new Bundle();

            synchronized (lock) {
                screensaverState.putInt("adapi:screensaver.mode", mode);

                screensaverState.putString("adapi:screensaver.content",
                    content == null ? null : content.toString());

                return screensaverState;
            }
        }

        /**
         * Returning itself lets a client in the same process cast the IBinder from
         * onServiceConnected back to this class.
         */
        @Override
        public final IBinder asBinder() {
            return this;
        }
    }

    @Override
    public final IBinder onBind(final Intent intent) {
        return binder;
    }

    @Override
    public final void onCreate() {
        super.onCreate();

        deviceAdmin = DeviceAdminFactory.DEFAULT_INSTANCE.getDeviceAdmin(this);

        final Handler handler = new Handler();

        screensaverIntent = new Intent("com.norrelio.console.action.SCREENSAVER_CHANGED");

        preferences = getSharedPreferences("adapi_app_settings_key_com.norrelio.console", Context.MODE_PRIVATE);
        preferences.registerOnSharedPreferenceChangeListener(
            preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(final SharedPreferences preferences,
                final String key)
            {
                // A null key, which the framework sends when the preferences are cleared, passes
                // the filter as well. Changes to any other key are ignored.
                if (key != null) {
                    switch (key) {
                        case "disablePowerSaveTimer":
                        case "powerSaveTimerTimeoutMinutes":
                        case "powerSaveTimerTimeoutAction":
                            break;

                        default:
                            return;
                    }
                }

                synchronized (lock) {
                    // Only mode 1 uses the power-save timeout. In other modes, new settings take
                    // effect when setScreensaverState next selects mode 1.
                    if (mode == 1) {
                        deviceAdmin.setMaximumTimeToLock(getPowerSaveTimeoutMinutes() * 60000);
                        broadcastState();
                    }
                }
            }
        });

        setScreensaverState(new Bundle());
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener);
    }
}
