package com.norrelio.ble;

import android.bluetooth.le.AdvertiseCallback;

/**
 * Reports a failed start to the callback, as the advertiser would.
 */
public class AdvertiseFailureRunnable implements Runnable {
    public final AdvertiseCallback callback;
    public final int errorCode;

    public AdvertiseFailureRunnable(AdvertiseCallback callback, int errorCode) {
        this.callback = callback;
        this.errorCode = errorCode;
    }

    @Override
    public final void run() {
        callback.onStartFailure(errorCode);
    }
}
