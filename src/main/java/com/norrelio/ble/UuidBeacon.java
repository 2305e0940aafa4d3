package com.norrelio.ble;

import java.util.regex.Pattern;

/**
 * A beacon identified by a UUID, written as text in BleBeacon.create: the UUID, then optionally
 * ",major", ",minor" and ",mfgReserved", e.g. "f7826da6-4fa2-4e98-8024-bc5b71e0893e,1,2". Group 1
 * is the UUID and groups 2 to 4 the numbers; a field left out gives null, an empty one "".
 */
public interface UuidBeacon {
    Pattern dataPattern = Pattern.compile(
            "^(\\p{XDigit}{8}-\\p{XDigit}{4}-\\p{XDigit}{4}-\\p{XDigit}{4}-\\p{XDigit}{12})"
            + "(?:\\s*,\\s*(\\d*)(?:\\s*,\\s*(\\d*)(?:\\s*,\\s*(\\d*))?)?)?$");
}
