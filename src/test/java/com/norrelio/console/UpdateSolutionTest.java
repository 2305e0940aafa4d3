package com.norrelio.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.norrelio.adapi.servlet.RestAppsTest;
import com.norrelio.runner.Device;
import com.norrelio.runner.JobTest;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * System update screen, OTA system update, solutions, calendar-driven schedule,
 * through the runner.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateSolutionTest extends JobTest {
    private HttpServer ota;
    private File collection;

    @After
    @Override
    public void shutdown() {
        super.shutdown();
        if (ota != null) ota.stop(0);
    }

    /** The OTA server: a static file server for the collection folder on 127.0.0.1. */
    private String startOtaServer(String firmwares) throws Exception {
        collection = Files.createTempDirectory("ota").toFile();
        Files.write(new File(collection, "firmwares.json").toPath(), firmwares.getBytes(StandardCharsets.UTF_8));
        ota = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        ota.createContext("/", exchange -> {
            File file = new File(collection, exchange.getRequestURI().getPath());
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, file.length());
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), out);
                }
            }
            exchange.close();
        });
        ota.start();
        return "http://127.0.0.1:" + ota.getAddress().getPort() + "/firmwares.json";
    }

    private static String firmware(String model, String version, String link) {
        return "{\"modelName\":\"" + model + "\",\"firmwareVersion\":\"" + version + "\",\"releaseTime\":\"2030-01-01T00:00:00Z\","
                + "\"link\":\"" + link + "\"}";
    }

    /** An update package: a zip file. */
    private static File updatePackage(File dir, String name) throws Exception {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("payload.bin"));
            zip.write("payload".getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    private JSONObject updateInfo() throws Exception {
        return new JSONObject(Device.http("GET", "/v2/system/update/info", null, null, token).body);
    }

    /** Turns until the update status is the given one (or 30 s pass). */
    private JSONObject awaitStatus(String status) throws Exception {
        long end = Device.now() + 30000;
        JSONObject info = updateInfo();
        while (!status.equals(info.optString("updateStatus")) && Device.now() < end) {
            Device.run(200);
            info = updateInfo();
        }
        assertEquals(info.toString(), status, info.optString("updateStatus"));
        return info;
    }

    private static View view(Activity activity, int id) {
        return activity.findViewById(id);
    }

    @Test
    public void systemUpdateScreenChecksAndInstalls() throws Exception {
        String url = startOtaServer("{\"firmwares\":[" + firmware("robolectric", "99.0.0", "pkg/update.zip") + "]}");
        updatePackage(collection, "pkg/update.zip");
        post("/v2/system/update/policy", "{\"otaServer\":\"" + url + "\"}");
        awaitStatus("WAITING_INSTALL");
        // the device opens the screen with the system update settings intent
        Device.command("am start -a android.settings.SYSTEM_UPDATE_SETTINGS");
        Activity screen = Device.activities.resumed();
        assertEquals(SystemUpdateActivity.class, screen.getClass());
        assertTrue(((TextView) view(screen, R.id.system_update_message)).getText().toString().contains("99.0.0"));
        // check online: the collection is read again
        view(screen, R.id.system_update_button_ota_check).performClick();
        awaitStatus("WAITING_INSTALL");
        Device.run(200);
        assertEquals(View.VISIBLE, view(screen, R.id.system_update_button_ota_update).getVisibility());
        // update: downloaded, then installed, and the device reboots into it
        view(screen, R.id.system_update_button_ota_update).performClick();
        awaitStatus("WAITING_REBOOT");
        assertTrue(printed(), printed().contains("> install system update file:"));
        assertTrue(printed().contains("> reboot"));
        assertFalse(view(screen, R.id.system_update_button_ota_check).isEnabled());
    }

    @Test
    public void usbCheckInstallsAPackageFromTheStick() throws Exception {
        File stick = Files.createTempDirectory("stick").toFile();
        File update = updatePackage(stick, "firmware/update.zip");
        Device.command("am broadcast -a android.intent.action.MEDIA_MOUNTED -d file://" + stick.getPath());
        Device.command("am start -a android.settings.SYSTEM_UPDATE_SETTINGS");
        Activity screen = Device.activities.resumed();
        view(screen, R.id.system_update_button_usb_check).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView packages = (ListView) ((ViewGroup) picker.findViewById(android.R.id.custom)).getChildAt(0);
        turnUntil(10000, () -> packages.getCount() > 0);
        assertEquals(update, packages.getItemAtPosition(0));
        packages.performItemClick(null, 0, 0);
        awaitStatus("WAITING_REBOOT");
        assertTrue(printed(), printed().contains("> install system update file://" + update.getPath()));
    }

    @Test
    public void packageGivenToTheScreenIsInstalled() throws Exception {
        File update = updatePackage(Files.createTempDirectory("usb").toFile(), "update.zip");
        Device.command("am start -a android.settings.SYSTEM_UPDATE_SETTINGS --es url " + update.getPath());
        awaitStatus("WAITING_REBOOT");
        assertTrue(printed(), printed().contains("> install system update file://" + update.getPath()));
    }

    @Test
    public void otaUpdateIsCheckedDownloadedAndInstalledByPolicy() throws Exception {
        String url = startOtaServer("{\"firmwares\":[" + firmware("other-model", "100.0.0", "pkg/other.zip") + ","
                + firmware("robolectric", "99.0.0", "pkg/update.zip") + "]}");
        updatePackage(collection, "pkg/update.zip");
        // automatic installation: check, download and install without asking
        post("/v2/system/update/policy", "{\"policyType\":\"AUTOMATIC_INSTALL_POLICY\",\"otaServer\":\"" + url + "\"}");
        JSONObject info = awaitStatus("WAITING_REBOOT");
        assertEquals("99.0.0", info.getJSONObject("firmware").getString("firmwareVersion"));
        assertTrue(printed(), printed().contains("> install system update file:"));
        assertTrue(printed().contains("ota-"));
    }

    @Test
    public void updateErrors() throws Exception {
        // only the build the device runs: nothing to install
        String url = startOtaServer("{\"firmwares\":[{\"modelName\":\"robolectric\",\"link\":\"pkg/same.zip\","
                + "\"metadata\":{\"post-build\":\"" + android.os.Build.FINGERPRINT + "\"}}]}");
        post("/v2/system/update/policy", "{\"otaServer\":\"" + url + "\"}");
        assertFalse(awaitStatus("WAITING_CHECK").has("firmware"));
        // a scheme the device doesn't download from (RestServiceTest has a file link, another model)
        assertError("java.lang.IllegalArgumentException: The firmware link is invalid",
                post("/v2/system/update/install", "{\"updatePackage\":\"ftp://127.0.0.1/u.zip\"}"));
        // a package the server doesn't have
        post("/v2/system/update/install", "{\"updatePackage\":\"" + url.replace("firmwares.json", "none.zip") + "\"}");
        awaitStatus("DOWNLOAD_FAILED");
        // a package that isn't one: the device refuses it
        post("/v2/system/update/install", "{\"updatePackage\":\"" + url + "\"}");
        awaitStatus("INSTALL_FAILED");
        assertFalse(printed().contains("> install system update"));
        // only a build older than the device's: nothing to install either
        Files.write(new File(collection, "firmwares.json").toPath(), ("{\"firmwares\":[{\"modelName\":\"robolectric\",\"link\":\"pkg/old.zip\","
                + "\"metadata\":{\"post-timestamp\":\"" + (android.os.Build.TIME / 1000 - 86400) + "\"}}]}").getBytes(StandardCharsets.UTF_8));
        post("/v2/system/update/check", "{}");
        assertFalse(awaitStatus("WAITING_CHECK").has("firmware"));
        // the OTA server gone
        ota.stop(0);
        ota = null;
        // (the check fails at once: its answer may already say so)
        post("/v2/system/update/check", "{}");
        awaitStatus("CHECK_FAILED");
    }

    /** An iCalendar text with one event from an hour ago to a day ahead, with the description. */
    private static String ical(String uid, String description) {
        java.text.SimpleDateFormat utc = new java.text.SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        utc.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nBEGIN:VEVENT\r\nUID:" + uid
                + "\r\nDTSTART:" + utc.format(new java.util.Date(Device.now() - 3600000L))
                + "\r\nDTEND:" + utc.format(new java.util.Date(Device.now() + 86400000L)) + "\r\nDESCRIPTION:"
                + description.replace("\\", "\\\\").replace(",", "\\,").replace(";", "\\;")
                + "\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";
    }

    @Test
    public void calendarEventPlaysItsContent() throws Exception {
        // the device's home: the console plays its start content, which the calendar replaces
        Device.command("am start -a android.intent.action.MAIN -c android.intent.category.HOME");
        JSONObject calendar = new JSONObject().put("name", "lobby").put("ical", ical("news",
                "@content={\"action\":\"android.intent.action.VIEW\",\"packageName\":\"com.example.news\"}"));
        assertEquals("lobby", new JSONObject(post("/v2/schedule/calendars/insert", calendar.toString()).body).getString("name"));
        awaitPrinted("com.example.news");
        // (an intent's VIEW action goes without saying in its printed form)
        assertTrue(printed(), printed().contains("> start activity #Intent;package=com.example.news;"));
    }

    @Test
    public void apkBundleIsUpdated() throws Exception {
        startOtaServer("{}");
        String base = "http://127.0.0.1:" + ota.getAddress().getPort() + "/";
        Files.write(new File(collection, "v3.apk").toPath(), RestAppsTest.signedApk("com.example.signage", 3, "1.3"));
        Files.write(new File(collection, "v4.apk").toPath(), RestAppsTest.signedApk("com.example.signage", 4, "1.4"));
        String bundle = "{\"name\":\"apps\",\"components\":{\"app\":{\"type\":\"APK\",\"packageName\":\"com.example.signage\","
                + "\"allowUninstall\":true,\"versionCode\":\"%s\",\"link\":\"" + base + "v%s.apk\"}}}";
        post("/v2/app/solutions/insert", String.format(bundle, 3, 3));
        assertEquals("READY", awaitSolution("apps").getString("state"));
        // a newer version replaces the installed one
        post("/v2/app/solutions/update", String.format(bundle, 4, 4));
        JSONObject solution = awaitSolution("apps");
        assertEquals(solution.toString(), "READY", solution.getString("state"));
        assertEquals(4, Device.app().getPackageManager().getPackageInfo("com.example.signage", 0).getLongVersionCode());
        // an older one needs the package uninstalled first, which the bundle allows
        post("/v2/app/solutions/update", String.format(bundle, 3, 3));
        solution = awaitSolution("apps");
        assertEquals(solution.toString(), "READY", solution.getString("state"));
        assertEquals("1.3", Device.app().getPackageManager().getPackageInfo("com.example.signage", 0).versionName);
    }

    private static String componentState(JSONObject solution, String component) throws Exception {
        return solution.getJSONObject("details").getJSONObject("componentStatus").getJSONObject(component).getString("state");
    }

    @Test
    public void solutionErrors() throws Exception {
        startOtaServer("{}");
        String base = "http://127.0.0.1:" + ota.getAddress().getPort() + "/";
        Files.write(new File(collection, "v2.apk").toPath(), RestAppsTest.signedApk("com.example.kiosk", 2, "2"));
        Files.write(new File(collection, "v1.apk").toPath(), RestAppsTest.signedApk("com.example.kiosk", 1, "1"));
        Files.write(new File(collection, "none.apk").toPath(), "not an apk".getBytes(StandardCharsets.UTF_8));
        String bundle = "{\"name\":\"kiosk\",\"components\":{\"app\":{\"type\":\"APK\",\"packageName\":\"com.example.kiosk\","
                + "\"versionCode\":\"%s\",\"link\":\"" + base + "%s\"%s}}}";
        // a file that isn't an APK (first, while the sync threads are idle: a solution they read
        // between the writes of its row and of its components counts as ready, then as UNREADY)
        post("/v2/app/solutions/insert", String.format(bundle, 2, "none.apk", "").replace("kiosk", "other"));
        JSONObject other = awaitSolution("other");
        assertEquals(other.toString(), "ERROR", other.getString("state"));
        assertEquals("VERIFY_FAILED_INVALID", componentState(other, "app"));
        post("/v2/app/solutions/insert", String.format(bundle, 2, "v2.apk", ""));
        assertEquals("READY", awaitSolution("kiosk").getString("state"));
        // an older version without leave to uninstall, another signer than the bundle names: each
        // fails verification (a later recheck of the installed package reports any mismatch as
        // VERIFY_FAILED_INVALID), and version 2 stays
        post("/v2/app/solutions/update", String.format(bundle, 1, "v1.apk", ""));
        assertTrue(componentState(awaitSolution("kiosk"), "app").startsWith("VERIFY_FAILED_"));
        post("/v2/app/solutions/update", String.format(bundle, 2, "v2.apk", ",\"fingerprint\":\"00\""));
        assertTrue(componentState(awaitSolution("kiosk"), "app").startsWith("VERIFY_FAILED_"));
        assertEquals(2, Device.app().getPackageManager().getPackageInfo("com.example.kiosk", 0).getLongVersionCode());
    }

    @Test
    public void scheduleErrors() throws Exception {
        Device.command("am start -a android.intent.action.MAIN -c android.intent.category.HOME");
        // content that isn't JSON schedules nothing
        post("/v2/schedule/calendars/insert", new JSONObject().put("name", "bad").put("ical", ical("x", "@content={nope")).toString());
        post("/v2/schedule/calendars/insert", new JSONObject().put("name", "lobby").put("ical", ical("news",
                "@content={\"packageName\":\"com.example.news\",\"className\":\"com.example.news.Main\"}")).toString());
        awaitPrinted("com.example.news");
        assertTrue(printed(), printed().contains("component=com.example.news/.Main"));
        // the calendar gone, the start content plays again
        mark = Device.printed.length();
        post("/v2/schedule/calendars/delete", "{\"name\":\"lobby\"}");
        awaitPrinted("> start activity");
        assertTrue(printed(), printed().contains("launch_mode=start"));
        assertFalse(printed().contains("com.example.news"));
        // an event without a UID is skipped: the one after it still plays
        post("/v2/schedule/calendars/insert", new JSONObject().put("name", "hall").put("ical", ical("hall",
                "@content={\"packageName\":\"com.example.hall\",\"className\":\"com.example.hall.Main\"}").replace("BEGIN:VEVENT",
                "BEGIN:VEVENT\r\nDTSTART:20200101T000000Z\r\nEND:VEVENT\r\nBEGIN:VEVENT")).toString());
        awaitPrinted("com.example.hall");
    }
}
