package com.norrelio.admin;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

/**
 * Framework calls that exist from API 23 on; callers check the API level first.
 */
public abstract class AlarmHelper {

    /**
     * The output devices, e.g. the built-in speaker.
     */
    public static AudioDeviceInfo[] getDevices(AudioManager audioManager) {
        return audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
    }

    public static boolean isStreamMute(AudioManager audioManager) {
        return audioManager.isStreamMute(AudioManager.STREAM_MUSIC);
    }

    /**
     * The answer arrives in the activity's onRequestPermissionsResult with request code 1000.
     */
    public static void requestPermissions(Activity activity, String[] permissions) {
        activity.requestPermissions(permissions, 1000);
    }

    /**
     * Fires at triggerAt even in doze; type is the clock triggerAt is given in, e.g.
     * AlarmManager.RTC_WAKEUP.
     */
    public static void setExactAlarm(AlarmManager alarmManager, int type, long triggerAt, PendingIntent intent) {
        alarmManager.setExactAndAllowWhileIdle(type, triggerAt, intent);
    }
}
