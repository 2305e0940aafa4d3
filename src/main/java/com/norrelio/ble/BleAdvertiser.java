/*
 * Starts advertising a set of beacons on the adapter's LE advertiser. When no advertiser is
 * available, each eligible beacon gets a failure runnable posted to the handler instead, so
 * failures are reported off the calling stack.
 */
package com.norrelio.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.os.Handler;

/**
 * Advertise BLE beacons.
 */
public class BleAdvertiser {

    public final Handler handler;
    public final BluetoothAdapter adapter;

    public BleAdvertiser(Handler handler, BluetoothAdapter adapter) {
        this.handler = handler;
        this.adapter = adapter;
    }

    public final void advertise(BleBeacon... beacons) {
        BluetoothLeAdvertiser advertiser;
        try {
            // The advertiser is null when Bluetooth is off or the lookup throws, and that sends
            // every eligible beacon down the failure path.
            advertiser = adapter.isEnabled()?
                         adapter.getBluetoothLeAdvertiser() : null;
        } catch (Exception e) {
            advertiser = null;
        }

        for (BleBeacon beacon : beacons) {
            BleBeacon.Callback callback = beacon.callback;
            // Only STOPPED and ERROR_STOPPED beacons are started, so STARTING or STARTED beacons
            // are skipped; this method does not change state itself.
            switch (beacon.state) {
            case STOPPED:
            case ERROR_STOPPED:
                if (advertiser != null) {
                    advertiser.startAdvertising(beacon.advertiseSettings,
                                                beacon.advertiseData,
                                                beacon.scanResponse,
                                                beacon.callback);
                } else {
                    // The runnable carries the beacon's callback and code 1.
                    handler.post(new AdvertiseFailureRunnable(callback, 1));
                }
                break;
            }
        }
    }
}
