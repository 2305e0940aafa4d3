package com.norrelio.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.os.ParcelUuid;

import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * BLE beacon advertising: the bytes each beacon type advertises, as BleBeacon.create builds
 * them from the text of a beacon entry.
 */
@RunWith(RobolectricTestRunner.class)
public class BleBeaconTest {
    private static final String UUID = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";
    private static final byte[] UUID_BYTES = bytes(0xf7, 0x82, 0x6d, 0xa6, 0x4f, 0xa2, 0x4e, 0x98,
            0x80, 0x24, 0xbc, 0x5b, 0x71, 0xe0, 0x89, 0x3e);
    private static final ParcelUuid EDDYSTONE = ParcelUuid.fromString("0000FEAA-0000-1000-8000-00805F9B34FB");

    @Before
    public void unsetMeasuredPowerProperty() {
        // An unset property reads as "" on a device.
        ShadowSystemProperties.override("ro.ble.measured_tx_power", "");
    }

    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    private static BleBeacon create(String data, String type) {
        return BleBeacon.create(AdvertiseSettings.ADVERTISE_TX_POWER_LOW, -59, data, type);
    }

    @Test
    public void appleIBeaconAdvertisesUuidMajorMinorAndPowerUnderApple() {
        BleBeacon beacon = create(UUID + ",1,70000", "apple-ibeacon");
        assertTrue(beacon instanceof AppleIBeacon);
        // minor 70000 keeps its low 16 bits (0x1170); -59 is 0xc5
        assertArrayEquals(concat(bytes(0x02, 0x15), UUID_BYTES, bytes(0x00, 0x01, 0x11, 0x70, 0xc5)),
                beacon.advertiseData.getManufacturerSpecificData().get(0x4C));
    }

    @Test
    public void altBeaconIsInferredFromFourFieldsAndAdvertisesUnderRadiusNetworks() {
        BleBeacon beacon = create(UUID + ",1,2,300", "");
        assertTrue(beacon instanceof RadiusNetworkAltBeacon);
        // mfgReserved 300 keeps its low byte (0x2c)
        assertArrayEquals(concat(bytes(0xbe, 0xac), UUID_BYTES, bytes(0x00, 0x01, 0x00, 0x02, 0xc5, 0x2c)),
                beacon.advertiseData.getManufacturerSpecificData().get(0x0118));
    }

    @Test
    public void eddystoneUidIsInferredFromBareUuidAndAdvertisesServiceData() {
        BleBeacon beacon = create(UUID, "");
        assertTrue(beacon instanceof EddystoneUidBeacon);
        AdvertiseData data = beacon.advertiseData;
        assertEquals(1, data.getServiceUuids().size());
        assertEquals(EDDYSTONE, data.getServiceUuids().get(0));
        // frame 0x00, power -59 + 41 = -18 (0xee), the UUID as namespace and instance, 2 zero bytes
        assertArrayEquals(concat(bytes(0x00, 0xee), UUID_BYTES, bytes(0x00, 0x00)),
                data.getServiceData().get(EDDYSTONE));
    }

    @Test
    public void eddystoneUrlEncodesPrefixAndDomainSuffix() {
        BleBeacon beacon = create("https://www.example.com/x", "");
        assertTrue(beacon instanceof EddystoneUrlBeacon);
        // frame 0x10, power 0xee, "https://www." is 0x01, ".com/" is 0x00
        assertArrayEquals(concat(bytes(0x10, 0xee, 0x01), "example".getBytes(), bytes(0x00), "x".getBytes()),
                beacon.advertiseData.getServiceData().get(EDDYSTONE));
    }
}
