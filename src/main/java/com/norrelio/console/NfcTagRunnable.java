package com.norrelio.console;

import android.util.Log;

import com.norrelio.adapi.update.SystemUpdateInfoProto;

/**
 * Work posted to an activity's handler, chosen by code. 5 (SystemUpdateActivity's update
 * callback): shows the system update state that SystemUpdateManagerService reported.
 */
public class NfcTagRunnable implements Runnable {
    public final SystemUpdateActivity activity;
    public final int code;
    public final Object value;

    public NfcTagRunnable(SystemUpdateActivity activity, int code, Object value) {
        this.activity = activity;
        this.code = code;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (code) {
            case 5:
                activity.showUpdateInfo((SystemUpdateInfoProto) value);
                break;
            default:
                Log.e("NfcTagRunnable", "unknown code " + code);
                break;
        }
    }
}
