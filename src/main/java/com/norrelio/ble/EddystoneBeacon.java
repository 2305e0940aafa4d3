/*
 * Wraps Eddystone frame bytes as advertise data: the service UUID is listed in the packet, and the
 * frame is added as that service's data.
 */
package com.norrelio.ble;

import android.bluetooth.le.AdvertiseData;
import android.os.ParcelUuid;

import java.nio.ByteBuffer;

public abstract class EddystoneBeacon extends BleBeacon {

    public EddystoneBeacon(ByteBuffer data, int txPowerLevel) {
        super(buildAdvertiseData(data), txPowerLevel);
    }

    /**
     * Consumes the buffer from its position to its limit; create leaves it flipped, so only the
     * written bytes are copied.
     */
    private static AdvertiseData buildAdvertiseData(ByteBuffer data) {
        AdvertiseData.Builder builder =
                new AdvertiseData.Builder().
                addServiceUuid(ParcelUuid.fromString("0000FEAA-0000-1000-8000-00805F9B34FB"));
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        return builder.addServiceData(
                       ParcelUuid.fromString("0000FEAA-0000-1000-8000-00805F9B34FB"), bytes).
                       build();
    }
}
