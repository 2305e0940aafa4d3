package com.norrelio.runner;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/**
 * The device's Bluetooth radio: turning it on is printed and, as on the device, announced with
 * ACTION_STATE_CHANGED once it is on.
 */
@Implements(value = BluetoothAdapter.class, isInAndroidSdk = false)
public class DeviceBluetoothAdapter extends ShadowBluetoothAdapter {
    @Implementation
    @Override
    protected boolean enable() {
        int previous = getState();
        boolean result = super.enable();
        Device.print("> bluetooth on");
        new Handler(Looper.getMainLooper()).post(() -> Device.app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, previous).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON)));
        return result;
    }
}
