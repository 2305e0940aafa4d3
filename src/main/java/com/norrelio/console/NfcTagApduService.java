/*
 * Emulates an NFC Forum Type 4 tag through Android host card emulation: a reader selects the NDEF
 * application by AID, selects a file by ID, then reads it with READ BINARY, all answered by
 * processCommandApdu from the applications map. Selection state lives in selectedApplication and
 * selectedFile, which must be set in that order and which onDeactivated clears between reader
 * sessions. onCreate obtains a CardEmulation handle when the device supports HCE and drops any
 * dynamic AID registration; registerAids and unregisterAids toggle it and track the outcome in
 * aidsRegistered. createNdefRecord turns a JSON object with data and type fields into an
 * NdefRecord, loading the payload from a data URI, a content URI or literal text.
 */
package com.norrelio.console;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.cardemulation.CardEmulation;
import android.nfc.cardemulation.HostApduService;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;

import com.norrelio.admin.DeviceAdmin;
import com.norrelio.admin.DeviceAdminFactory;

import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.commons.codec.binary.Hex;
import org.json.JSONObject;

public class NfcTagApduService extends HostApduService {
    /**
     * Two-byte content stored as file 0xE104 by the constructor; being static, the same array is
     * shared by every instance of the service.
     */
    public static final byte[] emptyFile = { 0, 0 };

    /**
     * Served as file 0xE103; READ BINARY returns slices of this 15-byte array, so its length
     * bounds what a reader can fetch from it.
     */
    public final byte[] capabilityContainer = {
            0x00, 0x0F, // CCLEN
            0x20, // Mapping Version
            0x00, 0x00, // MLe
            0x00, (byte)0x80, // MLc
            // File Control TLV
            0x04, 0x06, (byte)0xE1, 0x04, (byte)0xFF, (byte)0xFE, 0x00, (byte)0x80
    };

    /**
     * Keys are upper-case hex AIDs, because SELECT by name hex-encodes the 7 AID bytes and
     * upper-cases them before the lookup; registerAids registers every key.
     */
    public final HashMap<String, SparseArray<byte[]>> applications = new HashMap<>();

    /**
     * File table of the NDEF application, keyed by the 16-bit file ID that SELECT by file ID
     * assembles from its two data bytes.
     */
    public final SparseArray<byte[]> files = new SparseArray<>();

    public Handler handler;

    /**
     * Created in onCreate and passed to SignageService when the service-connected action arrives.
     */
    public IBinder internalBinder;

    public DeviceAdmin deviceAdmin;

    public NfcManager nfcManager;

    /**
     * Stays null when there is no NfcManager, no HCE feature, no default adapter or setup throws;
     * registerAids and unregisterAids then return without doing anything.
     */
    public CardEmulation cardEmulation;

    /**
     * Set by SELECT by name, to null when the AID is unknown; SELECT by file ID requires it to be
     * non-null.
     */
    public SparseArray<byte[]> selectedApplication = null;

    /**
     * Refers to the array held in the file table, not a copy; READ BINARY answers from it and
     * reports 0x9400 while it is null.
     */
    public byte[] selectedFile = null;

    /**
     * Changed only when the CardEmulation call returns true, so a refused or throwing call leaves
     * the previous value.
     */
    public boolean aidsRegistered = false;

    public NfcTagApduService() {
        // NDEF tag application with its capability container and NDEF file
        applications.put("D2760000850101", files);
        // 0xE103 is the capability container ID defined for Type 4 tags; the NDEF file gets
        // 0xE104.
        files.put(0xE103, capabilityContainer);
        files.put(0xE104, emptyFile);
    }

    /**
     * Binder whose getService returns the enclosing service, so in-process code holding this
     * binder can call the service directly; asBinder returns the object itself.
     */
    public class NfcTagManagerInternal extends Binder implements INfcTagManagerInternal {
        public final NfcTagApduService getService() {
            return NfcTagApduService.this;
        }

        @Override
        public final IBinder asBinder() {
            return this;
        }
    }

    /**
     * Returns null instead of throwing on every failure: a missing data field makes data null and
     * startsWith throws, a non-string value fails the cast, and the outer catch turns both into a
     * logged null.
     */
    public final NdefRecord createNdefRecord(JSONObject ndefRecordJson) {
        try {
            String data = (String)ndefRecordJson.opt("data");
            String type = (String)ndefRecordJson.opt("type");
            String mimeType = null;
            byte[] payload = null;
            // For "data:image/png;base64,..." the comma is found after index 5, the header splits
            // into ["image/png", "base64"], the MIME type becomes image/png and the rest is
            // Base64-decoded.
            if (data.startsWith("data:")) {
                int offset = data.indexOf(",", 5);
                if (offset < 0) {
                    Log.e("NfcTagApduService", "invalid data URI: " + data);
                    return null;
                } else {
                    String[] temp = data.substring(5, offset).split(";");
                    boolean encoded = false;
                    // Starting at index 1 keeps the first header part as the MIME type, so only
                    // later parameters can switch on Base64 decoding.
                    for (int i = 1; i < temp.length; ++i) {
                        if (temp[i].equals("base64")) {
                            encoded = true;
                            break;
                        }
                    }
                    // split always yields at least one element, so "data:,hello" gives an empty
                    // MIME type, which the type inference below treats like no MIME type.
                    if (temp.length >= 1) {
                        mimeType = temp[0];
                    }
                    if (encoded) {
                        // Percent-escapes are undone before Base64 decoding, so an escaped Base64
                        // body still decodes.
                        payload = Base64.decode(Uri.decode(data.substring(offset + 1)), Base64.DEFAULT);
                    } else {
                        payload = Uri.decode(data.substring(offset + 1)).getBytes(StandardCharsets.UTF_8);
                    }
                }
            } else if (data.startsWith("content://")) {
                Uri dataUri = Uri.parse(data);
                ContentResolver contentResolver = getContentResolver();
                // The resolver may return null here, which leaves the type to be inferred from the
                // payload text.
                mimeType = contentResolver.getType(dataUri);
                // Up to 65534 bytes, read until the end of the stream, are taken as the whole
                // content. Any further byte means the content is too large. An empty stream makes
                // count -1, so copyOfRange throws and the method returns null.
                try (InputStream inputStream = contentResolver.openInputStream(dataUri)) {
                    byte[] buffer = new byte[65534];
                    int count = inputStream.read(buffer);
                    while (count >= 0 && count < buffer.length) {
                        int n = inputStream.read(buffer, count, buffer.length - count);
                        if (n < 0) {
                            break;
                        }
                        count += n;
                    }
                    if (inputStream.read() >= 0) {
                        Log.e("NfcTagApduService", "content too large: " + data);
                        return null;
                    }
                    payload = Arrays.copyOfRange(buffer, 0, count);
                }
            } else {
                payload = data.getBytes(StandardCharsets.UTF_8);
            }
            // Inference happens only without an explicit type: with no MIME type, a payload that
            // parses as an absolute URI (it has a scheme) becomes a URI record, while plain text
            // such as "hello" has no scheme and becomes a text record.
            if (type == null || type.isEmpty()) {
                if (mimeType == null || mimeType.isEmpty()) {
                    try {
                        Uri uri = Uri.parse(new String(payload, StandardCharsets.UTF_8));
                        if (uri.isAbsolute()) {
                            type = "urn:nfc:wkt:U";
                        } else {
                            type = "urn:nfc:wkt:T";
                        }
                    } catch (Exception e) {
                        type = "urn:nfc:wkt:T";
                    }
                } else {
                    // "text" and "text/plain" map to a text record; any other MIME type, for
                    // example image/png, becomes "urn:nfc:mime:image/png" and so a MIME record.
                    switch (mimeType) {
                        case "text":
                        case "text/plain":
                            type = "urn:nfc:wkt:T";
                            break;
                        default:
                            type = "urn:nfc:mime:" + mimeType;
                            break;
                    }
                }
            }
            Log.d("NfcTagApduService", "create NDEF record: type = " + type
                    + ", data = " + data);
            // Matching is exact and case-sensitive; text, URI and package records take the payload
            // as UTF-8 text, and a null language makes createTextRecord use the device's default
            // locale.
            switch (type) {
                case "urn:nfc:wkt:T":
                    return NdefRecord.createTextRecord(null,
                            new String(payload, StandardCharsets.UTF_8));
                case "urn:nfc:wkt:U":
                    return NdefRecord.createUri(new String(payload, StandardCharsets.UTF_8));
                case "urn:nfc:ext:android.com:pkg":
                    return NdefRecord.createApplicationRecord(
                            new String(payload, StandardCharsets.UTF_8));
                default:
                    if (type.startsWith("urn:nfc:mime:")) {
                        // substring(13) drops the 13-character "urn:nfc:mime:" prefix, leaving the
                        // MIME type itself.
                        return NdefRecord.createMime(type.substring(13), payload);
                    } else if (type.startsWith("urn:nfc:ext:")) {
                        // The search for the domain/type separator starts after the 12-character
                        // "urn:nfc:ext:" prefix, so "urn:nfc:ext:d:t" gives domain "d" and type
                        // "t", and a type with no further colon gets an empty external type.
                        int offset = type.indexOf(":", 12);
                        return NdefRecord.createExternal(
                                offset < 0 ? type.substring(12) : type.substring(12, offset),
                                offset < 0 ? "" : type.substring(offset + 1),
                                payload);
                    }
                    Log.e("NfcTagApduService", "unknown NDEF record type: " + type);
                    return null;
            }
        } catch (Exception e) {
            Log.e("NfcTagApduService", "", e);
            return null;
        }
    }

    /**
     * Registers every AID key of applications for this service component under CATEGORY_OTHER; any
     * exception is logged and leaves aidsRegistered as it was.
     */
    public final void registerAids() {
        try {
            if (cardEmulation == null) {
                return;
            }
            ComponentName serviceName = new ComponentName(this, getClass());
            ArrayList<String> aids = new ArrayList<>(applications.keySet());
            if (cardEmulation.registerAidsForService(serviceName,
                    CardEmulation.CATEGORY_OTHER, aids)) {
                aidsRegistered = true;
            }
        } catch (Exception e) {
            Log.e("NfcTagApduService", "", e);
        }
    }

    /**
     * Removes this component's CATEGORY_OTHER AIDs and clears aidsRegistered only when the system
     * reports success.
     */
    public final void unregisterAids() {
        try {
            if (cardEmulation == null) {
                return;
            }
            ComponentName serviceName = new ComponentName(this, getClass());
            if (cardEmulation.removeAidsForService(serviceName,
                    CardEmulation.CATEGORY_OTHER)) {
                aidsRegistered = false;
            }
        } catch (Exception e) {
            Log.e("NfcTagApduService", "", e);
        }
    }

    /**
     * handler, binder and deviceAdmin are set before the NFC try block, so they exist even when
     * NFC setup fails; unregisterAids then starts the service with no dynamic AIDs until
     * registerAids is called.
     */
    @Override
    public final void onCreate() {
        super.onCreate();
        handler = new Handler();
        internalBinder = new NfcTagManagerInternal();
        deviceAdmin = DeviceAdminFactory.DEFAULT_INSTANCE.getDeviceAdmin(this);
        try {
            PackageManager pm = getPackageManager();
            nfcManager = (NfcManager)getSystemService(NFC_SERVICE);
            NfcAdapter nfcAdapter = null;
            if (nfcManager != null
                    && pm.hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION)) {
                nfcAdapter = nfcManager.getDefaultAdapter();
            }
            cardEmulation = nfcAdapter != null ? CardEmulation.getInstance(nfcAdapter) : null;
            unregisterAids();
        } catch (Exception e) {
            Log.e("NfcTagApduService", "", e);
        }
    }

    /**
     * Clearing both selections makes every new reader session start again with SELECT by name
     * before it can read a file.
     */
    @Override
    public final void onDeactivated(int reason) {
        Log.d("NfcTagApduService", "onDeactivated: reason = " + reason);
        selectedApplication = null;
        selectedFile = null;
    }

    /**
     * START_NOT_STICKY tells the system not to recreate the service after it is killed merely to
     * redeliver a start.
     */
    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        if (intent != null) {
            if ("com.norrelio.console.action.INTERNAL_SERVICE_CONNECTED".equals(intent.getAction())) {
                SignageService.sendServiceConnected(this, "NFC_TAG_MANAGER", (Binder)internalBinder);
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Builds the reply in a big-endian buffer, payload first and the two-byte status word last,
     * then flips it and copies out exactly the written bytes; a command shorter than the four
     * header bytes gets 0x6700 at once.
     */
    @Override
    public final byte[] processCommandApdu(byte[] commandApdu, Bundle extras) {
        ByteBuffer response = ByteBuffer.allocate(65536).order(ByteOrder.BIG_ENDIAN);
        if (commandApdu.length < 4) {
            Log.e("NfcTagApduService",
                    "malformed C-APDU: total length = " + commandApdu.length);
            response.putShort((short)0x6700);
            ((Buffer)response).flip();
            byte[] responseArray = new byte[response.remaining()];
            response.get(responseArray);
            return responseArray;
        }

        // Only class 0x00 is handled (others get 0x6E00), and within it only READ BINARY 0xB0 and
        // SELECT 0xA4 (others get 0x6D00).
        int commandClass = commandApdu[0] & 0xFF;
        int instruction = commandApdu[1] & 0xFF;
        switch (commandClass) {
            case 0x00:
                switch (instruction) {
                    case 0x00B0: {
                        // P1 and P2 form a big-endian offset, so P1 = 0x00 and P2 = 0x02 start
                        // reading at byte 2.
                        int offset = (commandApdu[2] & 0xFF) << 8 | (commandApdu[3] & 0xFF);
                        int responseLength = 65536;
                        // A 5-byte command carries a short Le where 0 means 256; a 7-byte command
                        // whose byte 4 is 0 carries an extended Le where 0 means 65536; any other
                        // length, including one without Le, is answered with 0x6700.
                        if (commandApdu.length == 5) {
                            responseLength = commandApdu[4] & 0xFF;
                            if (responseLength == 0) {
                                responseLength = 256;
                            }
                        } else if (commandApdu.length == 7 && commandApdu[4] == 0x00) {
                            responseLength = (commandApdu[5] & 0xFF) << 8 | (commandApdu[6] & 0xFF);
                            if (responseLength == 0) {
                                responseLength = 65536;
                            }
                        } else {
                            Log.e("NfcTagApduService",
                                    "malformed C-APDU: command = READ_BINARY, total length = "
                                            + commandApdu.length);
                            response.putShort((short)0x6700);
                            break;
                        }
                        if (selectedFile == null) {
                            Log.w("NfcTagApduService", "file not selected");
                            response.putShort((short)0x9400);
                            break;
                        }
                        // The reply is the file bytes from offset, capped by Le: the 15-byte
                        // container read at offset 2 with Le 15 returns 13 bytes, while an offset
                        // past the end returns only 0x9000 with no data.
                        int length = Math.max(selectedFile.length - offset, 0);
                        length = Math.min(length, responseLength);
                        if (length > 0) {
                            response.put(selectedFile, offset, length);
                        }
                        response.putShort((short)0x9000);
                        Log.i("NfcTagApduService", "file read: offset = "
                                + offset + ", expected length = " + responseLength
                                + ", response length = " + length);
                        break;
                    }
                    // Lc is byte 4 and must be non-zero, and after the data at most one byte (Le)
                    // may follow: a 13-byte SELECT with a 7-byte AID leaves one byte for Le. A
                    // 4-byte SELECT keeps dataLength 0 and is rejected with 0x6A80 below.
                    case 0x00A4: {
                        int parameter = (commandApdu[2] & 0xFF) << 8 | (commandApdu[3] & 0xFF);
                        int dataLength = 0;
                        int responseLength = -1;
                        if (commandApdu.length >= 5) {
                            dataLength = commandApdu[4] & 0xFF;
                            if (dataLength == 0) {
                                Log.e("NfcTagApduService",
                                        "malformed C-APDU: data length = " + dataLength);
                                response.putShort((short)0x6700);
                                break;
                            }
                            int remaining = commandApdu.length - 5 - dataLength;
                            if (remaining == 1) {
                                responseLength = commandApdu[5 + dataLength] & 0xFF;
                            } else if (remaining != 0) {
                                Log.e("NfcTagApduService",
                                        "malformed C-APDU: total length = " + commandApdu.length
                                                + ", data length = " + dataLength);
                                response.putShort((short)0x6700);
                                break;
                            }
                        }
                        // P1/P2 0x0400 selects by AID and 0x000C selects an elementary file by ID
                        // without response data; any other pair gets 0x6A00.
                        switch (parameter) {
                            case 0x0400: {
                                String aid;
                                if (dataLength != 7) {
                                    Log.e("NfcTagApduService",
                                            "malformed C-APDU: command = SELECT, parameter ="
                                                    + " BY_NAME, data length = " + dataLength);
                                    response.putShort((short)0x6A80);
                                    break;
                                }
                                // An Le of 0 is accepted because the check is for a value above
                                // zero, while any positive Le is refused with 0x6C00 since SELECT
                                // returns no data.
                                if (responseLength > 0) {
                                    Log.e("NfcTagApduService",
                                            "malformed C-APDU: command = SELECT, parameter ="
                                                    + " BY_NAME, expected response length = "
                                                    + responseLength);
                                    response.putShort((short)0x6C00);
                                    break;
                                }
                                // Upper-casing the hex form matches the key format of
                                // applications; an unknown AID leaves selectedApplication null, so
                                // later file selects fail with 0x6A82.
                                aid = new String(Hex.encodeHex(Arrays.copyOfRange(
                                        commandApdu, 5, 5 + dataLength))).toUpperCase();
                                selectedApplication = applications.get(aid);
                                if (selectedApplication == null) {
                                    Log.w("NfcTagApduService", "application not found: aid = " + aid);
                                    response.putShort((short)0x6A82);
                                } else {
                                    Log.i("NfcTagApduService", "application selected: aid = " + aid);
                                    response.putShort((short)0x9000);
                                }
                                break;
                            }
                            case 0x000C: {
                                if (dataLength != 2) {
                                    Log.e("NfcTagApduService",
                                            "malformed C-APDU: command = SELECT, parameter ="
                                                    + " BY_NAME, data length = " + dataLength);
                                    response.putShort((short)0x6A80);
                                    break;
                                }
                                if (responseLength > 0) {
                                    Log.e("NfcTagApduService",
                                            "malformed C-APDU: command = SELECT, parameter ="
                                                    + " BY_NAME, expected response length = "
                                                    + responseLength);
                                    response.putShort((short)0x6C00);
                                    break;
                                }
                                if (selectedApplication == null) {
                                    Log.w("NfcTagApduService", "application not selected");
                                    response.putShort((short)0x6A82);
                                    break;
                                }
                                // Two data bytes E1 03 combine to file ID 0xE103.
                                int fileID = (commandApdu[5] & 0xFF) << 8 | (commandApdu[6] & 0xFF);
                                // A failed lookup stores null, so READ BINARY reports 0x9400 until
                                // a file is selected successfully again.
                                selectedFile = selectedApplication.get(fileID);
                                if (selectedFile == null) {
                                    Log.w("NfcTagApduService", "file not found: file id = "
                                            + String.format("0x%04X", fileID));
                                    response.putShort((short)0x6A82);
                                } else {
                                    Log.i("NfcTagApduService", "file selected: file id = "
                                            + String.format("0x%04X", fileID));
                                    response.putShort((short)0x9000);
                                }
                                break;
                            }
                            default:
                                Log.e("NfcTagApduService",
                                        "malformed C-APDU: command = SELECT, parameter = "
                                                + parameter);
                                response.putShort((short)0x6A00);
                                break;
                        }
                        break;
                    }
                    default:
                        Log.e("NfcTagApduService", "malformed C-APDU: instruction = " + instruction);
                        response.putShort((short)0x6D00);
                        break;
                }
                break;
            default:
                Log.e("NfcTagApduService", "malformed C-APDU: command class = " + commandClass);
                response.putShort((short)0x6E00);
                break;
        }
        // Every branch above writes a status word, so an empty buffer here means a path broke
        // without one, and 0x6F00 keeps the reply from being empty.
        if (response.position() == 0) {
            Log.e("NfcTagApduService", "internal error: no response");
            response.putShort((short)0x6F00);
        }
        ((Buffer)response).flip();
        byte[] responseArray = new byte[response.remaining()];
        response.get(responseArray);
        return responseArray;
    }
}
