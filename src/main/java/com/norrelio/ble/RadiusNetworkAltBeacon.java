/*
 * AltBeacon whose 24-byte manufacturer payload comes from BleBeacon.create; the UUID, major, minor
 * and reserved byte are kept for display.
 */
package com.norrelio.ble;

import android.bluetooth.le.AdvertiseData;

import java.nio.ByteBuffer;
import java.util.UUID;

public class RadiusNetworkAltBeacon extends RadiusNetworkBeacon implements UuidBeacon {

    public final UUID uuid;
    public final int major;
    public final int minor;
    public final int mfgReserved;

    public RadiusNetworkAltBeacon(ByteBuffer data, int txPowerLevel,
                                  UUID uuid, int major, int minor, int mfgReserved) {
        super(buildAdvertiseData(data), txPowerLevel);
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.mfgReserved = mfgReserved;
    }

    /**
     * Consumes the buffer's remaining bytes and adds them as manufacturer data under id 0x0118.
     */
    private static AdvertiseData buildAdvertiseData(ByteBuffer data) {
        AdvertiseData.Builder builder = new AdvertiseData.Builder();
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        return builder.addManufacturerData(0x0118, bytes).build();
    }

    @Override
    public final String toString() {
        return String.format("%s: UUID=%s, major=%d, minor=%d, mfgReserved=%d",
                             getClass().getSimpleName(), uuid, major, minor, mfgReserved);
    }
}
