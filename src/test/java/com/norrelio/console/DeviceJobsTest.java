package com.norrelio.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.KeyguardManager;
import android.os.SystemProperties;
import android.provider.Settings;

import com.norrelio.admin.DeviceAdmin;
import com.norrelio.runner.Device;
import com.norrelio.runner.JobTest;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The device jobs through the runner, on a television-type display with NFC and BLE,
 * started as the device starts them.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest extends JobTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    public DeviceJobsTest() {
        super(false, "android.hardware.type.television,android.hardware.nfc,"
                + "android.hardware.nfc.hce,android.hardware.bluetooth_le");
    }

    private static SignageService signage() {
        return (SignageService) Device.services.get(SignageService.class);
    }

    private static String appLock(String extras) {
        return Device.command("am startservice -n com.norrelio.console/.SignageService -a com.norrelio.console.action.START_APP_LOCK " + extras);
    }

    /** The app lock's BLE beacons are advertised, Bluetooth turned on first. */
    @Test
    public void bleBeaconIsAdvertised() {
        appLock("--es BLE_ADVERTISING '{\"beacons\":[{\"data\":\"f7826da6-4fa2-4e98-8024-bc5b71e0893e,1,2\"}],\"allowEnableBluetooth\":true}'");
        Device.run(500);
        assertTrue(printed(), printed().contains("> BLE advertising start"));
        Device.command("am startservice -n com.norrelio.console/.SignageService -a com.norrelio.console.action.STOP_APP_LOCK");
        assertTrue(printed(), printed().contains("> BLE advertising stop"));
    }

    /** Beacons that can't be built, or Bluetooth off and not to be turned on: nothing is advertised. */
    @Test
    public void bleErrors() {
        appLock("--es BLE_ADVERTISING '{\"beacons\":[{\"data\":\"not a beacon\"}],\"allowEnableBluetooth\":true}'");
        appLock("--es BLE_ADVERTISING '{\"beacons\":[{\"data\":\"https://example.test/\"}]}'");
        BleManagerService ble = (BleManagerService) Device.services.get(BleManagerService.class);
        assertEquals(com.norrelio.ble.BleBeacon.State.ERROR_STOPPED, ble.beacons[0].state);
        assertTrue(printed(), !printed().contains("> bluetooth on") && !printed().contains("> BLE advertising start"));
    }

    /** The app lock's NFC tag is emulated: its application is routed here and a reader reads the NDEF file. */
    @Test
    public void nfcTagIsEmulated() {
        appLock("--es NFC_TAG '{\"records\":[{\"data\":\"https://example.test/\"}]}'");
        Device.run(300);
        assertTrue(printed(), printed().contains("> NFC AIDs [D2760000850101] routed to com.norrelio.console/.NfcTagApduService"));
        NfcTagApduService tag = (NfcTagApduService) Device.services.get(NfcTagApduService.class);
        assertEquals("9000", hex(tag.processCommandApdu(bytes("00A4040007D2760000850101"), null)));
        assertEquals("9000", hex(tag.processCommandApdu(bytes("00A4000C02E104"), null)));
        String file = hex(tag.processCommandApdu(bytes("00B0000000"), null));
        assertTrue(file, file.endsWith(hex("example.test/".getBytes(StandardCharsets.UTF_8)) + "9000"));
    }

    /** A reader that selects what isn't there, or reads before selecting; the lock's end removes the tag. */
    @Test
    public void nfcErrors() {
        appLock("--es NFC_TAG '{\"records\":[{\"data\":\"hello\"}]}'");
        NfcTagApduService tag = (NfcTagApduService) Device.services.get(NfcTagApduService.class);
        assertEquals("9400", hex(tag.processCommandApdu(bytes("00B0000000"), null)));
        assertEquals("6A82", hex(tag.processCommandApdu(bytes("00A4040007D2760000850102"), null)));
        assertEquals("6A82", hex(tag.processCommandApdu(bytes("00A4000C02E104"), null)));
        assertEquals("6E00", hex(tag.processCommandApdu(bytes("80A4000C02E104"), null)));
        Device.command("am startservice -n com.norrelio.console/.SignageService -a com.norrelio.console.action.STOP_APP_LOCK");
        assertTrue(printed(), printed().lastIndexOf("> NFC AIDs of com.norrelio.console/.NfcTagApduService removed\n")
                > printed().lastIndexOf("> NFC AIDs [D2760000850101] routed"));
    }

    private static byte[] bytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) hex.append(String.format("%02X", b));
        return hex.toString();
    }

    /**
     * The power-save timer sets the screen's timeout and tells the screensaver; when the
     * screen times out (the runner's dream), the screensaver shuts the device down.
     */
    @Test
    public void powerSaveTimerShutsDownWhenTheScreenTimesOut() throws Exception {
        assertEquals("com.norrelio.console/com.norrelio.console.ScreensaverDreamService",
                Settings.Secure.getString(Device.app().getContentResolver(), "screensaver_components"));
        assertEquals(200, Device.http("POST", "/v2/app/settings/com.norrelio.console/new", "application/json",
                "{\"settings\":[{\"name\":\"powerSaveTimerTimeoutAction\",\"default\":\"shutdown\"}]}", token("")).code);
        appLock("--ei SCREENSAVER_MODE 1");
        assertEquals(600000, Settings.System.getInt(Device.app().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1));
        assertTrue(printed(), printed().contains("SCREENSAVER_CHANGED;i.adapi%3Ascreensaver.mode=1;"));
        Device.command("dream");
        assertTrue(printed(), printed().contains("> shutdown\n"));
    }

    /** With no timeout action set, the power-save timer locks the device: the screen blanks. */
    @Test
    public void powerSaveTimerLocksByDefault() {
        appLock("--ei SCREENSAVER_MODE 1");
        Device.command("dream");
        assertTrue(DeviceAdmin.screenBlanked);
        assertTrue(printed(), !printed().contains("> shutdown"));
    }

    /** A content screensaver's timeout in seconds; the power-save timer switched off. */
    @Test
    public void screensaverTimeouts() throws Exception {
        appLock("--ei SCREENSAVER_MODE 3 --es SCREENSAVER_CONTENT '{\"data\":\"http://127.0.0.1:8080/\",\"timeout\":90}'");
        assertEquals(90000, Settings.System.getInt(Device.app().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1));
        assertEquals(200, Device.http("POST", "/v2/app/settings/com.norrelio.console/new", "application/json",
                "{\"settings\":[{\"name\":\"disablePowerSaveTimer\",\"default\":true}]}", token("")).code);
        appLock("--ei SCREENSAVER_MODE 1");
        assertEquals(Integer.MAX_VALUE, Settings.System.getInt(Device.app().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1));
    }

    /** LOCK_DEVICE blanks the screen until another activity comes to the front. */
    @Test
    public void lockDeviceBlanksTheScreen() {
        Device.command("am start -n com.norrelio.console/.MainActivity -a com.norrelio.console.action.LOCK_DEVICE");
        assertTrue(DeviceAdmin.screenBlanked);
        assertEquals(1, Settings.System.getInt(Device.app().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1));
        Device.command("am start -n com.norrelio.console/.MainActivity -a com.norrelio.console.action.SETTINGS");
        assertTrue(!DeviceAdmin.screenBlanked);
        assertTrue(Settings.System.getInt(Device.app().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1) > 1);
    }

    /**
     * With the console the device owner, LOCK_DEVICE locks the device and turns the screen
     * off until the settings turn it on; an insecure keyguard is dismissed before content plays.
     */
    @Test
    public void lockAndKeyguardDismiss() throws Exception {
        provision();
        Device.command("am start -n com.norrelio.console/.MainActivity -a com.norrelio.console.action.LOCK_DEVICE");
        assertTrue(printed(), printed().contains("> lock screen\n> screen off\n"));
        assertTrue(Device.app().getSystemService(KeyguardManager.class).isKeyguardLocked());
        Device.command("am start -n com.norrelio.console/.MainActivity -a com.norrelio.console.action.SETTINGS");
        assertTrue(printed(), printed().indexOf("> screen on\n") > printed().indexOf("> screen off\n"));
        Device.http("POST", "/v2/app/start", "application/json", PlatformTest.PLAYER, token(""));
        Device.command("am start -n com.norrelio.console/.MainActivity -a com.norrelio.console.action.PLAY");
        Device.run(1000);
        assertTrue(printed(), printed().indexOf("> keyguard dismissed") > 0
                && printed().indexOf("> keyguard dismissed") < printed().indexOf("component=com.norrelio.player/.SmilActivity"));
    }

    /** disableTouchScreen reaches the input device monitor. */
    @Test
    public void disableTouchScreenReachesTheMonitor() throws Exception {
        String token = token("");
        assertEquals(200, Device.http("POST", "/v2/app/settings/com.norrelio.console/new", "application/json",
                "{\"settings\":[{\"name\":\"disableTouchScreen\",\"default\":true}]}", token).code);
        Device.run(300);
        assertEquals(Boolean.TRUE, signage().inputMonitor.enabled);
    }

    private File stick(String name) throws Exception {
        return folder.newFolder(name);
    }

    private static void mount(File stick) {
        Device.command("am broadcast -a android.intent.action.MEDIA_MOUNTED -d file://" + stick.getAbsolutePath());
    }

    /** A USB stick's config.xml is imported and committed after the countdown. */
    @Test
    public void usbConfigIsImported() throws Exception {
        File stick = stick("config");
        Files.write(new File(stick, "config.xml").toPath(), ("<config><userPref>"
                + "<prop name=\"info.playerName\" value=\"Lobby\"/></userPref></config>").getBytes(StandardCharsets.UTF_8));
        mount(stick);
        Device.run(3000);
        for (int i = 0; i < 3; i++) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(13));
            Device.run(2000);
        }
        assertEquals("Lobby", Device.app().getSharedPreferences("adapi_app_settings_key_public", 0).getString("playerName", null));
    }

    /** A USB stick's SMIL folder is copied and the player started on its index.smil. */
    @Test
    public void usbSmilIsCopiedAndPlayed() throws Exception {
        String token = token("");
        Device.http("POST", "/v2/app/start", "application/json", PlatformTest.PLAYER, token);
        File stick = stick("smil");
        File smil = new File(stick, "SMIL");
        smil.mkdir();
        Files.write(new File(smil, "index.smil").toPath(), "<smil/>".getBytes(StandardCharsets.UTF_8));
        mount(stick);
        Device.run(3000);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(13));
        Device.run(6000);
        assertEquals("<smil/>", Device.http("GET", "/v2/user-data/usbdata/index.smil", null, null, token).body);
        assertTrue(printed(), printed().contains("> start activity http://localhost:8080/v2/user-data/usbdata/index.smil#Intent;")
                && printed().contains("component=com.norrelio.player/.SmilActivity"));
    }

    /** A USB stick's DEBUG folder receives the bug report and the player's logs. */
    @Test
    public void usbDebugWritesTheBugReport() throws Exception {
        provision();
        File stick = stick("debug");
        File debug = new File(stick, "DEBUG");
        debug.mkdir();
        // the player's logs, in its external files
        File logs = new File(Device.app().getExternalFilesDir(null).getPath().replace("com.norrelio.console", "com.norrelio.player"), "var/log");
        logs.mkdirs();
        Files.write(new File(logs, "player.log").toPath(), "played".getBytes(StandardCharsets.UTF_8));
        mount(stick);
        Device.run(8000);
        File[] devices = debug.listFiles();
        assertEquals(1, devices.length);
        File report = new File(devices[0].listFiles()[0], "ADAPI.txt");
        assertTrue(new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8).contains("modelName"));
        assertEquals("played", new String(Files.readAllBytes(new File(report.getParentFile(), "player.log").toPath()), StandardCharsets.UTF_8));
        assertTrue(new File(report.getParentFile(), "bugreport.zip").length() > 0);
    }

    /**
     * With USB configuration off, a stick's config.xml and DEBUG folder are left alone;
     * a SMIL folder without index.smil is not copied; the app that plays is left as it is.
     */
    @Test
    public void usbErrors() throws Exception {
        String token = token("");
        Device.http("POST", "/v2/app/start", "application/json", PlatformTest.PLAYER, token);
        File stick = stick("nosmil");
        new File(stick, "SMIL").mkdir();
        mount(stick);
        Device.run(2000);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(13));
        Device.run(3000);
        assertEquals(404, Device.http("GET", "/v2/user-data/usbdata/index.smil", null, null, null).code);
        assertEquals(new JSONObject(PlatformTest.PLAYER).getString("uri"),
                new JSONObject(Device.http("GET", "/v2/app/start", null, null, token).body).getString("uri"));

        assertEquals(200, Device.http("POST", "/v2/app/settings/com.norrelio.console/new", "application/json",
                "{\"settings\":[{\"name\":\"disableUsbConfig\",\"default\":true}]}", token).code);
        File other = stick("off");
        Files.write(new File(other, "config.xml").toPath(), ("<config><userPref>"
                + "<prop name=\"info.playerName\" value=\"Lobby\"/></userPref></config>").getBytes(StandardCharsets.UTF_8));
        new File(other, "DEBUG").mkdir();
        mount(other);
        Device.run(3000);
        assertNull(Device.app().getSharedPreferences("adapi_app_settings_key_public", 0).getString("playerName", null));
        assertEquals(0, new File(other, "DEBUG").list().length);
    }

    /** Production-test markers on a USB stick switch the device to production test. */
    @Test
    public void productionTestMarkersAreSet() throws Exception {
        File stick = stick("prodtest");
        new File(stick, "_tpv_production_test").mkdir();
        new File(stick, "_norrelio.prodtest.$$$").mkdir();
        mount(stick);
        Device.run(2000);
        assertEquals("1", SystemProperties.get("sys.factory.production_test"));
        assertEquals("1", SystemProperties.get("sys.factory.production_test_tpv"));
        assertEquals("adb", SystemProperties.get("sys.usb.config"));
        assertTrue(printed(), printed().contains("> setprop sys.usb.config adb\n"));
    }

    /** A firmware remodel package opens the system update only on the family it is made for. */
    @Test
    public void remodelPackageOnOtherFamilyIsIgnored() throws Exception {
        File stick = stick("remodel");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(stick, "update.pkg")))) {
            zip.putNextEntry(new ZipEntry("magic_remodel"));
            zip.closeEntry();
        }
        mount(stick);
        Device.run(2000);
        assertNull(Device.activities.resumed());
    }
}
