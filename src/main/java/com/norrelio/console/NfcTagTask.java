package com.norrelio.console;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Work of NfcTagApduService posted to its handler, chosen by code. 6 (SignageService:
 * START_APP_LOCK, STOP_APP_LOCK and unbinding): sets the emulated tag from the NFC_TAG extra,
 * {"records":[{"data":..., "type":...}, ...]} as IntentUtil.sanitizeNfcTag leaves it. The
 * records become the NDEF message of file E104 and the tag's AID is registered; null, or no
 * record that builds, empties the file and removes the AID.
 */
public class NfcTagTask implements Runnable {
    public final NfcTagApduService service;
    public final int code;
    public final String value;

    public NfcTagTask(NfcTagApduService service, int code, String value) {
        this.service = service;
        this.code = code;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (code) {
            case 6:
                setTag(service, value);
                break;
            default:
                Log.e("NfcTagApduService", "unknown task code " + code);
                break;
        }
    }

    public static void setTag(NfcTagApduService service, String nfcTag) {
        ArrayList<NdefRecord> records = new ArrayList<>();
        if (nfcTag != null) {
            try {
                JSONArray array = new JSONObject(nfcTag).optJSONArray("records");
                for (int i = 0; array != null && i < array.length(); i++) {
                    NdefRecord record = service.createNdefRecord(array.optJSONObject(i));
                    if (record != null) {
                        records.add(record);
                    }
                }
            } catch (Exception e) {
                Log.e("NfcTagApduService", "invalid NFC tag: " + nfcTag, e);
            }
        }
        byte[] file = NfcTagApduService.emptyFile;
        if (!records.isEmpty()) {
            byte[] message = new NdefMessage(records.toArray(new NdefRecord[0])).toByteArray();
            // The capability container gives 0xFFFE as the file's size, the 2-byte NLEN included.
            if (message.length > 0xFFFC) {
                Log.e("NfcTagApduService", "NDEF message too large: " + message.length);
            } else {
                file = ByteBuffer.allocate(2 + message.length)
                        .putShort((short) message.length).put(message).array();
            }
        }
        service.files.put(0xE104, file);
        if (file == NfcTagApduService.emptyFile) {
            service.unregisterAids();
        } else {
            service.registerAids();
        }
    }
}
