package com.norrelio.runner;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.AdvertisingSetCallback;
import android.bluetooth.le.BluetoothLeAdvertiser;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The device's BLE radio, whose advertising Robolectric only records: the runner prints each
 * advertisement the device was asked to start, with its data, and each stop.
 */
@Implements(value = BluetoothLeAdvertiser.class, isInAndroidSdk = false)
public class DeviceLeAdvertiser extends ShadowBluetoothLeAdvertiser {
    @RealObject
    private BluetoothLeAdvertiser advertiser;

    @Implementation
    protected void startAdvertising(AdvertiseSettings settings, AdvertiseData advertiseData,
            AdvertiseData scanResponse, AdvertiseCallback callback) {
        reflector(AdvertiserReflector.class, advertiser).startAdvertising(settings, advertiseData, scanResponse, callback);
        Device.print("> BLE advertising start " + advertiseData);
    }

    @Implementation
    protected void stopAdvertisingSet(AdvertisingSetCallback callback) {
        Device.print("> BLE advertising stop");
    }

    @ForType(BluetoothLeAdvertiser.class)
    interface AdvertiserReflector {
        @Direct
        void startAdvertising(AdvertiseSettings settings, AdvertiseData advertiseData, AdvertiseData scanResponse,
                AdvertiseCallback callback);
    }
}
