package com.norrelio.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.view.Gravity;
import android.view.WindowManager;

import com.norrelio.runner.Device;
import com.norrelio.runner.JobTest;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The screens the jobs open, opened as the program opens them. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends JobTest {
    public ScreensTest() {
        // a display of the television type, where the screensaver is the console's
        super(false, "android.hardware.type.television");
    }

    private static final String PAGE = "http://127.0.0.1:8080/launcher/basicsettings.html";

    /** The settings intent shows the launcher web app's settings page; no content plays, so the power save timer holds. */
    @Test
    public void settingsShowTheSettingsPage() {
        Device.command("am start -n com.norrelio.console/.MainActivity -a com.norrelio.console.action.SETTINGS");
        String dump = Device.dump();
        assertTrue(dump, dump.startsWith("com.norrelio.console/.MainActivity\n") && dump.contains("WebView <" + PAGE + ">"));
        assertEquals(1, ((ScreensaverManagerService) Device.services.get(ScreensaverManagerService.class)).mode);
    }

    /** The start content: a player app with an overlay and a screensaver. */
    private static void playContent() throws Exception {
        String content = "{\"packageName\":\"com.example.player\",\"className\":\"com.example.player.Main\","
                + "\"overlay\":{\"data\":\"http://127.0.0.1:8080/launcher/overlay.html\","
                + "\"styles\":[{\"right\":0,\"bottom\":0,\"width\":\"25%\",\"height\":\"25%\"}]},"
                + "\"screensaver\":{\"data\":\"http://127.0.0.1:8080/launcher/screensaver.html\",\"timeout\":120}}";
        assertEquals(200, Device.http("POST", "/v2/app/start", "application/json", content, token("")).code);
        Device.Response settings = Device.http("POST", "/v2/app/settings/com.norrelio.console/new", "application/json",
                "{\"settings\":[{\"name\":\"unlockRegion\",\"default\":\"topLeft\"}]}", token(""));
        assertEquals(settings.toString(), 200, settings.code);
        Device.command("am start -n com.norrelio.console/.MainActivity -a com.norrelio.console.action.PLAY");
        Device.run(1000);
    }

    /**
     * The session's AUTO_RECOVER starts the content through AutoRecover, telling it the
     * launch mode, and the content's overlay (in the bottom right quarter), the unlock corner and
     * the USB status indicator show in the accessibility overlay.
     */
    @Test
    public void contentPlaysUnderItsOverlay() throws Exception {
        playContent();
        assertTrue(printed(), printed().contains("> start activity #Intent;component=com.example.player/.Main;"
                + "S.com.norrelio.adapi.android.extra.launch_mode=start;end"));
        Device.command("am startservice -n com.norrelio.console/.SignageService -a com.norrelio.console.action.SHOW_STATUS_INDICATOR");
        String dump = Device.dump();
        // the player, another app, is in front of AutoRecover
        assertTrue(dump, dump.startsWith("no activity\n"));
        assertTrue(dump, dump.contains("window WebApp\n") && dump.contains("WebView <http://127.0.0.1:8080/launcher/overlay.html>"));
        assertTrue(dump, dump.contains("window AppUnlock\n") && dump.contains("window StatusIndicator\n"));
        WindowManager.LayoutParams overlay = (WindowManager.LayoutParams)
                ((SignageAccessibilityService) Device.services.get(SignageAccessibilityService.class)).webApp.getLayoutParams();
        assertEquals(Gravity.DISPLAY_CLIP_VERTICAL | Gravity.DISPLAY_CLIP_HORIZONTAL | Gravity.RIGHT | Gravity.BOTTOM, overlay.gravity);
        assertEquals(Device.app().getResources().getDisplayMetrics().widthPixels / 4, overlay.width);
    }

    /** When the device dreams, the screensaver shows the content's screensaver page, with the overlay hidden. */
    @Test
    public void screensaverShowsTheContentScreensaver() throws Exception {
        playContent();
        assertEquals("ok\n", Device.command("dream"));
        String dump = Device.dump();
        assertTrue(dump, dump.startsWith("com.norrelio.console/android.service.dreams.DreamActivity\n"));
        assertTrue(dump, dump.contains("WebApp #screensaver_webapp\n")
                && dump.contains("WebView <http://127.0.0.1:8080/launcher/screensaver.html>"));
        assertFalse(dump, dump.contains("overlay.html"));
        Device.command("wake");
        dump = Device.dump();
        assertTrue(dump, !dump.contains("DreamActivity") && dump.contains("overlay.html"));
    }

    /**
     * The system update settings intent (USBService's, for a remodel package) opens the update
     * screen with its status line and buttons; "Check online" checks the OTA server, and "Check
     * USB drive" lists the update packages on a USB drive.
     */
    @Test
    public void systemUpdateScreen() throws Exception {
        Device.command("am start -a android.settings.SYSTEM_UPDATE_SETTINGS");
        String dump = Device.dump();
        assertTrue(dump, dump.startsWith("com.norrelio.console/.SystemUpdateActivity\n"));
        assertTrue(dump, dump.contains("Button #system_update_button_usb_check \"Check USB drive\"")
                && dump.contains("Button #system_update_button_ota_check \"Check online\"")
                && !dump.contains("system_update_button_ota_update"));
        SystemUpdateActivity activity = (SystemUpdateActivity) Device.activities.resumed();

        assertEquals(200, Device.http("POST", "/v2/system/update/policy", "application/json",
                "{\"otaServer\":\"http://127.0.0.1:8009/firmwares.json\"}", token("")).code);
        activity.otaCheckButton.performClick();
        Device.run(2000);
        dump = Device.dump();
        assertTrue(dump, dump.contains("TextView #system_update_message \"Last checked: ")
                && dump.contains("Unable to check for updates.\""));

        File stick = Files.createTempDirectory("stick").toFile();
        Files.write(new File(stick, "update.zip").toPath(), new byte[] {'P', 'K', 5, 6});
        Device.command("am broadcast -a android.intent.action.MEDIA_MOUNTED -d file://" + stick);
        activity.usbCheckButton.performClick();
        Device.run(1000);
        dump = Device.dump();
        assertTrue(dump, dump.contains("\"Pick the update package to install.\"")
                && dump.contains("\"" + new File(stick, "update.zip") + "\""));
    }

    /** The web overlay activity shows its content, and closes when sent none. */
    @Test
    public void webAppActivityShowsItsContent() {
        Device.command("am start -n com.norrelio.console/.WebAppActivity --es OVERLAY_CONTENT '{\"data\":\"" + PAGE + "\"}'");
        String dump = Device.dump();
        assertTrue(dump, dump.startsWith("com.norrelio.console/.WebAppActivity\n") && dump.contains("WebView <" + PAGE + ">"));
        Device.command("am start -n com.norrelio.console/.WebAppActivity");
        assertFalse(Device.dump().contains("WebAppActivity"));
    }

    /**
     * The screens that hand over and close: provisioning asks for a fully managed
     * device, a provisioning that failed turns the signage launcher off, and the expansion
     * format opens the storage settings.
     */
    @Test
    public void provisioningAndFormatScreens() {
        Device.command("am start -a android.app.action.GET_PROVISIONING_MODE");
        assertTrue(printed(), printed().contains("> result com.norrelio.admin.DeviceAdmin$ActivityHandler -1")
                && printed().contains("android.app.extra.PROVISIONING_MODE=1"));

        Device.command("am start -n com.norrelio.console/.ProvisionActivity --ei FORWARD_RESULT 0");
        assertTrue(Device.app().getSharedPreferences("adapi_servlet", 0).getBoolean("disableDeviceManagement", false));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, Device.app().getPackageManager()
                .getComponentEnabledSetting(new ComponentName(Device.app(), Launcher.class)));

        Device.command("am start -n com.norrelio.console/.FormatExpansionActivity");
        assertTrue(printed(), printed().contains("> start activity #Intent;action=android.settings.MEMORY_CARD_SETTINGS;"));
    }
}
