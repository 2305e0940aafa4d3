/*
 * Holds an iBeacon-style beacon. The payload bytes are built by BleBeacon.create, and this class
 * stores the UUID, major and minor only for display.
 */
package com.norrelio.ble;

import android.bluetooth.le.AdvertiseData;

import java.nio.ByteBuffer;
import java.util.UUID;

public class AppleIBeacon extends AppleBeacon implements UuidBeacon {

    public final UUID uuid;
    public final int major;
    public final int minor;

    public AppleIBeacon(ByteBuffer data, int txPowerLevel,
                        UUID uuid, int major, int minor) {
        super(buildAdvertiseData(data), txPowerLevel);
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
    }

    /**
     * Copies the bytes from the buffer's position to its limit, which consumes the buffer, and
     * adds them as manufacturer data under id 0x4C.
     */
    private static AdvertiseData buildAdvertiseData(ByteBuffer data) {
        AdvertiseData.Builder builder = new AdvertiseData.Builder();
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        return builder.addManufacturerData(0x4C, bytes).build();
    }

    @Override
    public final String toString() {
        return String.format("%s: UUID=%s, major=%d, minor=%d",
                             getClass().getSimpleName(), uuid, major, minor);
    }
}
