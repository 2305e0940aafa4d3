/*
 * Eddystone UID beacon whose frame bytes come from BleBeacon.create, keeping the UUID only for
 * display.
 */
package com.norrelio.ble;

import java.nio.ByteBuffer;
import java.util.UUID;

public class EddystoneUidBeacon extends EddystoneBeacon implements UuidBeacon {

    public final UUID uuid;

    public EddystoneUidBeacon(ByteBuffer data, int txPowerLevel, UUID uuid) {
        super(data, txPowerLevel);
        this.uuid = uuid;
    }

    @Override
    public final String toString() {
        return getClass().getSimpleName() + ": UUID=" + uuid;
    }
}
