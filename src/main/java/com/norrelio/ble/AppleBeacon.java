/*
 * Shared base for beacons sent as manufacturer data; adds nothing to BleBeacon.
 */
package com.norrelio.ble;

import android.bluetooth.le.AdvertiseData;

public abstract class AppleBeacon extends BleBeacon {

    public AppleBeacon(AdvertiseData advertiseData, int txPowerLevel) {
        super(advertiseData, txPowerLevel);
    }
}
