/*
 * Turns beacon descriptions (type name, data text, power settings) into ready-to-advertise BLE
 * payloads and tracks each beacon's advertising state. createAll reads a JSON array, resolves
 * power level names and measured power, then calls create for each entry and for its optional scan
 * response. create picks a byte layout from the type or, when the type is empty, from the fields
 * the data text carries, and hands the buffer to a concrete subclass. Each instance holds
 * non-connectable, low-latency settings with no timeout, and its Callback moves the state when the
 * platform reports the start result.
 */
package com.norrelio.ble;

import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.util.Log;

import com.norrelio.compat.os.SystemPropertiesCompat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BleBeacon {

    private static final String TAG = "BleBeacon";

    /**
     * Maps the JSON names "ultralow" to "high" onto the platform tx power level constants.
     */
    public static final HashMap<String, Integer> txPowerLevelByName =
            new HashMap<String, Integer>();
    /**
     * Default measured power in dBm for each tx power level, used when a JSON entry gives no
     * measuredTxPower.
     */
    public static final HashMap<Integer, Integer> measuredTxPowerByLevel =
            new HashMap<Integer, Integer>();
    static {
        txPowerLevelByName.put("ultralow", AdvertiseSettings.ADVERTISE_TX_POWER_ULTRA_LOW);
        txPowerLevelByName.put("low", AdvertiseSettings.ADVERTISE_TX_POWER_LOW);
        txPowerLevelByName.put("medium", AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM);
        txPowerLevelByName.put("high", AdvertiseSettings.ADVERTISE_TX_POWER_HIGH);
        measuredTxPowerByLevel.put(AdvertiseSettings.ADVERTISE_TX_POWER_ULTRA_LOW, -86);
        measuredTxPowerByLevel.put(AdvertiseSettings.ADVERTISE_TX_POWER_LOW, -76);
        measuredTxPowerByLevel.put(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM, -66);
        measuredTxPowerByLevel.put(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH, -56);
        // comma separated measured powers, indexed by tx power level
        String overridden = SystemPropertiesCompat.getProperty("ro.ble.measured_tx_power", null);
        String[] powers = overridden.split(",");
        // Entry i of the property overrides level i, so "-80,,-60" sets level 0 to -80 and level 2
        // to -60 and keeps the defaults for the others. Empty entries are skipped and unparsable
        // ones are ignored.
        for (int level = 0; level < powers.length; level++) {
            try {
                if (!powers[level].isEmpty())
                    measuredTxPowerByLevel.put(level, Integer.parseInt(powers[level]));
            } catch (Exception ignored) {
            }
        }
    }

    public final AdvertiseData advertiseData;
    public final AdvertiseSettings advertiseSettings;
    /**
     * One callback per beacon, so the start result updates exactly this beacon's state.
     */
    public final Callback callback = new Callback();

    public enum State { STOPPED, STARTING, STARTED, ERROR_STOPPED }
    /**
     * Starts STOPPED so BleAdvertiser will try to start it; only the Callback moves it afterwards.
     */
    public State state = State.STOPPED;
    /**
     * Optional second payload, filled by createAll from a scanResponse entry's advertise data.
     */
    public AdvertiseData scanResponse = null;

    /**
     * A timeout of 0 keeps advertising until it is stopped, and beacons are never connectable.
     */
    public BleBeacon(AdvertiseData advertiseData, int txPowerLevel) {
        this.advertiseData = advertiseData;
        advertiseSettings = new AdvertiseSettings.Builder().
                setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY).
                setConnectable(false).setTimeout(0).
                setTxPowerLevel(txPowerLevel).build();
    }

    /**
     * Returns null when the type is unknown, the data fails the matching pattern, or building the
     * payload throws, for example on bad UUID text or a URL too long for its buffer.
     */
    public static BleBeacon create(int txPowerLevel, int measuredTxPower,
                                   String data, String type) {
        BleBeacon beacon = null;
        switch (type) {
        // When the data does not match, control falls through to default, and only an empty type
        // then goes on to the URL check.
        case "": case "apple-ibeacon": case "eddystone-uid": case "alt-beacon":
            Matcher matcher = UuidBeacon.dataPattern.matcher(data);
            if (matcher.matches()) {
                String uuidText = matcher.group(1);
                String majorText = matcher.group(2);
                String minorText = matcher.group(3);
                String mfgReservedText = matcher.group(4);
                // infer the beacon type from the fields present
                if (type.isEmpty()) {
                    if (mfgReservedText != null) {
                        type = "alt-beacon";
                    } else if (majorText != null || minorText != null) {
                        type = "apple-ibeacon";
                    } else {
                        type = "eddystone-uid";
                    }
                }
                Log.d(TAG, String.format("create BLE beacon: type = %s, data = %s",
                                         type, data));
                // The 24-byte layout is 0xbeac, then the 16 UUID bytes, then major, minor,
                // measured power and the reserved byte.
                if (type.equals("alt-beacon")) {
                    int major = parseIntOrZero(majorText);
                    int minor = parseIntOrZero(minorText);
                    int mfgReserved = parseIntOrZero(mfgReservedText);
                    try {
                        UUID uuid = UUID.fromString(uuidText);
                        // The masks keep the low 16 bits, so major 70000 becomes 4464 when written
                        // as a short.
                        major &= 0xffff;
                        minor &= 0xffff;
                        // The clamp keeps the power inside the signed byte range before it is cast
                        // to a byte.
                        measuredTxPower = Math.max(-128, measuredTxPower);
                        measuredTxPower = Math.min(127, measuredTxPower);
                        ByteBuffer mfgData = (ByteBuffer) ByteBuffer.allocate(24).
                                             order(ByteOrder.BIG_ENDIAN).putShort((short) 0xbeac).
                                             putLong(uuid.getMostSignificantBits()).
                                             putLong(uuid.getLeastSignificantBits()).
                                             putShort((short) major).putShort((short) minor).
                                             put((byte) measuredTxPower).put((byte) mfgReserved).
                                             flip();
                        beacon = new RadiusNetworkAltBeacon(mfgData, txPowerLevel, uuid,
                                                            major, minor, mfgReserved);
                    } catch (Throwable e2) {
                        // An invalid UUID ends here, and beacon stays null.
                        Log.d("RadiusNetworkAltBeacon", "", e2);
                    }
                } else if (type.equals("apple-ibeacon")) {
                    int major = parseIntOrZero(majorText);
                    int minor = parseIntOrZero(minorText);
                    try {
                        UUID uuid = UUID.fromString(uuidText);
                        major &= 0xffff;
                        minor &= 0xffff;
                        measuredTxPower = Math.max(-128, measuredTxPower);
                        measuredTxPower = Math.min(127, measuredTxPower);
                        // The 23-byte layout is 0x02, 0x15, then the UUID, major, minor and
                        // measured power; toString shows the masked values.
                        ByteBuffer mfgData = (ByteBuffer) ByteBuffer.allocate(23).
                                             order(ByteOrder.BIG_ENDIAN).
                                             put((byte) 0x02).put((byte) 0x15).
                                             putLong(uuid.getMostSignificantBits()).
                                             putLong(uuid.getLeastSignificantBits()).
                                             putShort((short) major).putShort((short) minor).
                                             put((byte) measuredTxPower).flip();
                        beacon = new AppleIBeacon(mfgData, txPowerLevel, uuid, major, minor);
                    } catch (Throwable e2) {
                        Log.d("AppleIBeacon", "", e2);
                    }
                } else if (type.equals("eddystone-uid")) {
                    try {
                        UUID uuid = UUID.fromString(uuidText);
                        // The stored power is measured power plus 41, clamped to -100..20, so the
                        // default -66 becomes -25.
                        measuredTxPower += 41;
                        measuredTxPower = Math.max(-100, measuredTxPower);
                        measuredTxPower = Math.min(20, measuredTxPower);
                        // The 20 bytes are 0x00, the power, the 16 UUID bytes and two zero bytes.
                        ByteBuffer serviceData = (ByteBuffer) ByteBuffer.allocate(20).
                                                 order(ByteOrder.BIG_ENDIAN).
                                                 put((byte) 0x00).
                                                 put((byte) measuredTxPower).
                                                 putLong(uuid.getMostSignificantBits()).
                                                 putLong(uuid.getLeastSignificantBits()).
                                                 putShort((short) 0).flip();
                        beacon = new EddystoneUidBeacon(serviceData, txPowerLevel, uuid);
                    } catch (Throwable e2) {
                        Log.d("EddystoneUidBeacon", "", e2);
                    }
                } else {
                    break;
                }
                // A null result is returned as it is; a matched UUID beacon never falls back to
                // the URL layout.
                return beacon;
            }
        default:
            break;
        }

        // An empty type reaches here only when the UUID pattern did not match, so URL data is
        // tried next.
        if (type.equals("") || type.equals("eddystone-url")) {
            Pattern pattern = EddystoneUrlBeacon.urlPattern;
            if (pattern.matcher(data).matches()) {
                if (type.isEmpty())
                    type = "eddystone-url";
                Log.d(TAG, String.format("create BLE beacon: type = %s, data = %s",
                                         type, data));
                if (type.equals("eddystone-url")) {
                    try {
                        Matcher matcher = pattern.matcher(data);
                        if (matcher.matches()) {
                            String prefix = matcher.group(1);
                            String urlBody = matcher.group(2);
                            // The buffer has 20 bytes; a longer encoding throws an overflow, which
                            // the catch below turns into a null result.
                            ByteBuffer serviceData = ByteBuffer.allocate(20);
                            serviceData.put((byte) 0x10).
                                        put((byte) Math.min(Math.max(-100, measuredTxPower + 41), 20)).
                                        put(EddystoneUrlBeacon.urlPrefixCodes.get(prefix));
                            // replace known domain suffixes with their one byte codes
                            matcher = EddystoneUrlBeacon.tldPattern.matcher(urlBody);
                            int start = 0;
                            // Each match writes the literal text before it, then the one-byte
                            // code; "example.com/path" becomes "example", 0x00, "path".
                            while (matcher.find(start)) {
                                serviceData.put(urlBody.
                                                substring(start, matcher.start()).
                                                getBytes(StandardCharsets.US_ASCII));
                                serviceData.put(EddystoneUrlBeacon.urlSuffixCodes.
                                                get(matcher.group()));
                                start = matcher.end();
                            }
                            serviceData.put(urlBody.substring(start).
                                            getBytes(StandardCharsets.US_ASCII));
                            // Flipping sets the limit to the bytes written, so the subclass copies
                            // only the encoded URL.
                            serviceData.flip();
                            beacon = new EddystoneUrlBeacon(serviceData, txPowerLevel, data);
                        }
                    } catch (Throwable e2) {
                        Log.d("EddystoneUrlBeacon", "", e2);
                    }
                    return beacon;
                }
            }
        }
        // Reached for unknown types and for data that no pattern for the type accepts.
        Log.e(TAG, String.format("malformed BLE beacon: type = %s, data = %s",
                                 type, data));
        return null;
    }

    /**
     * Returns only the entries that built, in input order. Non-object elements and entries that
     * throw are dropped, and one bad entry does not stop the others.
     */
    public static BleBeacon[] createAll(JSONArray beacons) {
        ArrayList<BleBeacon> beaconArray = new ArrayList<BleBeacon>();
        for (int i = 0; i < beacons.length(); i++) {
            JSONObject beacon = beacons.optJSONObject(i);
            if (beacon != null) {
                BleBeacon bm;
                try {
                    String data = beacon.optString("data");
                    String type = beacon.optString("type");
                    // Unknown or missing level names fall back to the LOW level.
                    int txPowerLevel = txPowerLevelByName.getOrDefault(
                                                        beacon.optString("txPowerLevel"),
                                                        AdvertiseSettings.ADVERTISE_TX_POWER_LOW);
                    // Without a measuredTxPower field, the default is the level's entry in
                    // measuredTxPowerByLevel.
                    int measuredTxPower = beacon.optInt("measuredTxPower",
                                                        measuredTxPowerByLevel.
                                                        get(txPowerLevel));
                    bm = BleBeacon.create(txPowerLevel, measuredTxPower, data, type);
                    if (bm != null) {
                        JSONObject scanResponse = beacon.optJSONObject("scanResponse");
                        if (scanResponse != null) {
                            // The scan response is built with the same power values, and only its
                            // advertise data is kept; if it fails, the main beacon is still added
                            // without it.
                            BleBeacon beaconSE = BleBeacon.
                                                 create(txPowerLevel, measuredTxPower,
                                                        scanResponse.optString("data"),
                                                        scanResponse.optString("type"));
                            if (beaconSE != null)
                                bm.scanResponse = beaconSE.advertiseData;
                        }
                    }
                } catch (Throwable e) {
                    Log.d(TAG, "", e);
                    bm = null;
                }
                if (bm != null)
                    beaconArray.add(bm);
            }
        }
        return beaconArray.toArray(new BleBeacon[beaconArray.size()]);
    }

    /**
     * Bound to the enclosing beacon, so each result updates that beacon's state, which
     * BleAdvertiser reads on its next pass.
     */
    public class Callback extends AdvertiseCallback {

        @Override
        public final void onStartFailure(int errorCode) {
            Log.d(TAG, String.format("%s: onStartFailure: errorCode = %d",
                                     BleBeacon.this, errorCode));
            state = State.ERROR_STOPPED;
        }

        @Override
        public final void onStartSuccess(AdvertiseSettings settingsInEffect) {
            Log.d(TAG, String.format("%s: onStartSuccess", BleBeacon.this));
            state = State.STARTED;
        }
    }

    /**
     * Null, empty or non-numeric text gives 0, so a missing major or minor is encoded as 0.
     */
    public static Integer parseIntOrZero(String value) {
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return Integer.valueOf(0);
        }
    }
}
