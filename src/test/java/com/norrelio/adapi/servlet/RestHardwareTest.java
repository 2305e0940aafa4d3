package com.norrelio.adapi.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.media.AudioManager;
import android.provider.Settings;

import com.norrelio.runner.Device;
import com.norrelio.runner.JobTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Hardware (audio, video out, display, lights, serial) and USB dock, USB, storage,
 * Bluetooth LE, through the runner. The device's hardware is Robolectric's and the vendor
 * framework's stand-ins: no named lights, no USB dock, no driver manager.
 */
@RunWith(RobolectricTestRunner.class)
public class RestHardwareTest extends JobTest {
    /** The one entry of a hardware reply, as the local client (no token) gets it. */
    private static JSONObject entry(String method, String function, String body) throws Exception {
        Device.Response response = Device.http(method, "/v2/hardware/" + function, body != null ? "application/json" : null, body, null);
        assertEquals(response.toString(), 200, response.code);
        JSONArray array = new JSONArray(response.body);
        assertEquals(response.body, 1, array.length());
        return array.getJSONObject(0);
    }

    /** Sound level and mute, rotation and display brightness are set on the device and read back; no lights. */
    @Test
    public void hardware() throws Exception {
        AudioManager audio = Device.app().getSystemService(AudioManager.class);
        assertEquals(0.4, entry("POST", "audioOut", "{\"id\":0,\"masterSoundLevel\":\"40%\"}").getDouble("masterSoundLevel"), 0);
        assertEquals(Math.round(0.4 * audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(false, entry("GET", "audioOut", null).getBoolean("mute"));
        assertEquals(true, entry("POST", "audioOut", "{\"id\":0,\"masterSoundLevel\":\"mute\"}").getBoolean("mute"));
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));

        ContentResolver settings = Device.app().getContentResolver();
        assertEquals("90", entry("POST", "videoOut", "{\"id\":0,\"rotation\":\"90\"}").getString("rotation"));
        assertEquals(1, Settings.System.getInt(settings, Settings.System.USER_ROTATION));
        assertEquals("90", entry("GET", "videoOut", null).getString("rotation"));

        JSONObject display = entry("POST", "display", "{\"id\":0,\"brightness\":0.5}");
        assertEquals(128, Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(128 / 255.0, display.getDouble("brightness"), 1e-9);
        assertEquals("on", entry("GET", "display", null).getString("power"));

        assertEquals("[]", Device.http("GET", "/v2/hardware/light", null, null, null).body);
        assertEquals("[]", Device.http("POST", "/v2/hardware/light", "application/json",
                "{\"name\":\"status\",\"color\":\"#00ff00\",\"mode\":\"on\"}", null).body);
    }

    /** Missing ids, values out of range, and what this device family doesn't have. */
    @Test
    public void hardwareRefusals() throws Exception {
        assertError("id is not specified", post("/v2/hardware/audioOut", "{\"masterSoundLevel\":0.5}"));
        assertError("Value of\"Rotation\" is invalid", post("/v2/hardware/videoOut", "{\"id\":0,\"rotation\":\"45\"}"));
        assertError("Value of \"format\" is invalid", post("/v2/hardware/videoOut", "{\"id\":0,\"format\":\"1080p60\"}"));
        assertError("no display with id 1", post("/v2/hardware/display", "{\"id\":1}"));
        assertError("brightness out of range", post("/v2/hardware/display", "{\"id\":0,\"brightness\":2}"));
        assertError("neither id nor name is specified", post("/v2/hardware/light", "{}"));
        assertError("Exception: serial not supported.", Device.http("GET", "/v2/hardware/serial", null, null, token));
        assertError("Exception: rs232 not supported.", post("/v2/hardware/rs232", "{\"control\":\"on\"}"));
    }

    /** Without a dock, vendor USB functions or LE advertising, each call gives what the code computes. */
    @Test
    public void usbDockUsbStorageBluetooth() throws Exception {
        for (String function : new String[] {"query", "update", "attachCdromMedia", "detachCdromMedia"}) {
            assertError("java.lang.UnsupportedOperationException", post("/v2/hardware/usbdock/" + function, "{}"));
        }
        assertEquals("null", post("/v2/android.hardware.usb.UsbManager/setCurrentFunction", "{\"function\":\"mtp\",\"makeDefault\":true}").body);
        assertEquals("null", post("/v2/android.os.storage.StorageManager/enableUsbMassStorage", "{}").body);
        assertEquals("null", post("/v2/android.os.storage.StorageManager/disableUsbMassStorage", "{}").body);
        assertEquals("false", post("/v2/android.bluetooth.BluetoothAdapter/isEnabled", "{}").body);
        assertEquals("false", post("/v2/android.bluetooth.BluetoothAdapter/startLeAdvertising",
                "{\"interval\":1,\"data\":\"0201061B16F0FE3015000426366DE288D8E12E253FD34B3D\"}").body);
        assertEquals("false", post("/v2/android.bluetooth.BluetoothAdapter/stopLeAdvertising", "{}").body);
    }

    /** No token, unknown functions, another method. */
    @Test
    public void usbDockUsbStorageBluetoothRefusals() throws Exception {
        for (String path : new String[] {"/v2/hardware/usbdock/query", "/v2/android.hardware.usb.UsbManager/setCurrentFunction",
                "/v2/android.os.storage.StorageManager/enableUsbMassStorage", "/v2/android.bluetooth.BluetoothAdapter/isEnabled"}) {
            assertError("ACCESSVIOLATION", Device.http("POST", path, "application/json", "{}", null));
        }
        assertError("Exception: UsbDockManagerServlet does not support GET /query", Device.http("GET", "/v2/hardware/usbdock/query", null, null, token));
        assertError("Exception: getCurrentFunction not supported.", post("/v2/android.hardware.usb.UsbManager/getCurrentFunction", "{}"));
        assertError("Exception: mount not supported.", post("/v2/android.os.storage.StorageManager/mount", "{}"));
        assertError("Exception: enable not supported.", post("/v2/android.bluetooth.BluetoothAdapter/enable", "{}"));
    }
}
