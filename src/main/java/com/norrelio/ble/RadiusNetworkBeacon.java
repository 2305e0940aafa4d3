/*
 * Shared base for AltBeacon-style beacons; it only passes arguments to BleBeacon.
 */
package com.norrelio.ble;

import android.bluetooth.le.AdvertiseData;

public abstract class RadiusNetworkBeacon extends BleBeacon {

    public RadiusNetworkBeacon(AdvertiseData advertiseData, int txPowerLevel) {
        super(advertiseData, txPowerLevel);
    }
}
