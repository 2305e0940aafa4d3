package com.norrelio.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.norrelio.runner.Device;
import com.norrelio.runner.JobTest;
import com.norrelio.util.AdapiEventLogger;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Date;

import org.eclipse.jetty.server.Server;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Certificates, user files, preferences, events and logs, licence,
 * provisioning, USB dock, clearing an app's cache or data, through the runner.
 */
@RunWith(RobolectricTestRunner.class)
public class ManagersTest extends JobTest {
    // certificates

    private JSONObject awaitCertificate(String name) throws Exception {
        return awaitState("/v2/security/certs/query", name, "ENROLLING|RENEWING|SYNCING");
    }

    private static String scepCertificate(String name, String[] scep, String usages) {
        return "{\"name\":\"" + name + "\",\"usages\":" + usages + ",\"provider\":{\"type\":\"SCEP\",\"url\":\"" + scep[0]
                + "\",\"fingerprint\":\"" + scep[1] + "\",\"fingerprintAlgorithm\":\"SHA-256\"}}";
    }

    @Test
    public void scepEnrolmentInstallsTheKeyPair() throws Exception {
        provision();
        Server[] server = new Server[1];
        // the CA answers PENDING first; the console polls until it issues the certificate
        String[] scep = startScep(server, null, true);
        try {
            post("/v2/security/certs/insert", scepCertificate("vpn", scep, "[\"VPN\"]"));
            post("/v2/security/certs/enroll", "{\"name\":\"vpn\"}");
            JSONObject certificate = awaitCertificate("vpn");
            assertEquals(certificate.toString(), "ENROLLED", certificate.getString("state"));
            JSONObject details = certificate.getJSONObject("details");
            assertEquals("CN=SCEP stand-in CA", details.getJSONArray("keystore").getJSONObject(0).getString("issuer"));
            assertTrue(details.getJSONObject("lastSyncState").getBoolean("userKeyPairInstalled"));
            assertTrue(details.getBoolean("syncCompleted"));
            assertTrue(printed().contains("> install key pair vpn"));
            // the CA's own certificate is installed as a trusted CA
            post("/v2/security/certs/insert", scepCertificate("ca", new String[] {scep[0] + "?operation=GetCACert", scep[1]}, "[\"TRUST\"]")
                    .replace("\"SCEP\"", "\"CERT\""));
            post("/v2/security/certs/enroll", "{\"name\":\"ca\"}");
            certificate = awaitCertificate("ca");
            assertTrue(certificate.toString(), certificate.getJSONObject("details").getJSONObject("lastSyncState").getBoolean("userCaCertInstalled"));
            assertTrue(post("/v2/system/keystore/list", "{\"usage\":\"TRUST\",\"fingerprintAlgorithm\":\"SHA-256\"}").body.contains(scep[1]));
        } finally {
            server[0].stop();
        }
    }

    @Test
    public void certificateErrors() throws Exception {
        Server[] server = new Server[1];
        String[] scep = startScep(server, null, false);
        try {
            // not the device owner: the certificate is enrolled, its key pair can't be installed
            post("/v2/security/certs/insert", scepCertificate("app", scep, "[\"APP\"]"));
            post("/v2/security/certs/enroll", "{\"name\":\"app\"}");
            JSONObject certificate = awaitCertificate("app");
            assertEquals("ENROLLED", certificate.getString("state"));
            assertFalse(certificate.getJSONObject("details").getJSONObject("lastSyncState").getBoolean("userKeyPairInstalled"));
            assertFalse(certificate.getJSONObject("details").getBoolean("syncCompleted"));
            // a CA that is not the one the fingerprint names
            post("/v2/security/certs/insert", scepCertificate("other", new String[] {scep[0], "00" + scep[1].substring(2)}, "[]"));
            post("/v2/security/certs/enroll", "{\"name\":\"other\"}");
            assertEquals("ERROR", awaitCertificate("other").getString("state"));
        } finally {
            server[0].stop();
        }
        // the CA gone
        post("/v2/security/certs/insert", scepCertificate("gone", scep, "[]"));
        post("/v2/security/certs/enroll", "{\"name\":\"gone\"}");
        JSONObject gone = awaitCertificate("gone");
        assertEquals("ERROR", gone.getString("state"));
        assertTrue(gone.getJSONObject("details").getJSONObject("taskState").has("error"));
        assertFalse(printed().contains("> install key pair"));
    }

    // user files

    private static final String BOUNDARY = "p24boundary";

    private JSONObject upload(String downloadPath, String mimeType, String content) throws Exception {
        String body = "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"downloadPath\"\r\n\r\n" + downloadPath + "\r\n"
                + "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"mimeType\"\r\n\r\n" + mimeType + "\r\n"
                + "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"f\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n" + content + "\r\n--" + BOUNDARY + "--\r\n";
        Device.Response response = Device.http("POST", "/v2/files/new", "multipart/form-data; boundary=" + BOUNDARY, body, token);
        assertEquals(response.toString(), 200, response.code);
        return new JSONObject(response.body);
    }

    private static Uri fileUri(String id) {
        return Uri.parse("content://com.norrelio.console.standard.file_provider/v2/files/" + id);
    }

    @Test
    public void userFileIsReadThroughTheContentProvider() throws Exception {
        String id = upload("/user-data/news/today.txt", "text/plain", "today's news").getString("id");
        // another app (the player) reads the file by its content URI
        Object[] row = Device.await(() -> {
            try (Cursor cursor = Device.app().getContentResolver().query(fileUri(id), null, null, null, null)) {
                cursor.moveToFirst();
                return new Object[] {cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)),
                        cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE))};
            }
        }, 20000);
        assertEquals("today.txt", row[0]);
        assertEquals(12L, row[1]);
        // (another app's calls reach the provider on a binder thread, not the main one)
        assertEquals("text/plain", Device.await(() -> Device.app().getContentResolver().getType(fileUri(id)), 20000));
        String content = Device.await(() -> {
            try (InputStream in = Device.app().getContentResolver().openInputStream(fileUri(id))) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }, 20000);
        assertEquals("today's news", content);
    }

    @Test
    public void contentProviderErrors() throws Exception {
        Uri unknown = fileUri("nope");
        assertEquals(0, (int) Device.await(() -> {
            try (Cursor cursor = Device.app().getContentResolver().query(unknown, null, null, null, null)) {
                return cursor.getCount();
            }
        }, 20000));
        assertNull(Device.await(() -> Device.app().getContentResolver().getType(unknown), 20000));
        assertTrue(Device.await(() -> {
            try {
                Device.app().getContentResolver().openInputStream(unknown);
                return false;
            } catch (FileNotFoundException e) {
                return true;
            }
        }, 20000));
        // the provider is read-only
        try {
            Device.app().getContentResolver().delete(unknown, null, null);
            assertTrue("deleted", false);
        } catch (UnsupportedOperationException e) {
            // as the provider says
        }
    }

    // preferences

    @Test
    public void preferencesTakeTheKeysOfTheirRawJson() throws Exception {
        // default_system_settings.json names autoTimeEnabled and disableTouchScreen, not colour
        assertEquals("{\"autoTimeEnabled\":false,\"disableTouchScreen\":true}", post("/v2/system/prefs/update",
                "{\"autoTimeEnabled\":false,\"disableTouchScreen\":true,\"colour\":\"red\"}").body);
        JSONObject prefs = new JSONObject(post("/v2/system/prefs/list", "{}").body);
        assertFalse(prefs.getBoolean("autoTimeEnabled"));
        assertFalse(prefs.has("colour"));
        // default_player_info.json names playerName and playGroup
        post("/v2/system/playerInfo", "{\"playerName\":\"Lobby\",\"playGroup\":\"hall\",\"floor\":2}");
        JSONObject info = new JSONObject(Device.http("GET", "/v2/system/playerInfo", null, null, token).body);
        assertEquals("Lobby", info.getString("playerName"));
        assertEquals("hall", info.getString("playGroup"));
        assertFalse(info.has("floor"));
    }

    // events and logs

    @Test
    public void anAppLogsAdapiEventsToTheDeviceLog() throws Exception {
        // the player logs through the console's LogManagerService, as AdapiEventLogger does
        AdapiEventLogger logger = new AdapiEventLogger(Device.app(), "Player");
        logger.enqueue(() -> logger.deviceLogger.logString(7, "content started", "{\"content\":\"index.smil\"}"));
        JSONArray events = null;
        for (long end = Device.now() + 20000; Device.now() < end; Device.run(200)) {
            events = new JSONObject(post("/v2/system/logs/query", "{\"type\":\"ADAPI_EVENT_LOG\"}").body).getJSONArray("events");
            if (events.toString().contains("content started")) break;
        }
        JSONObject event = events.getJSONObject(0);
        assertEquals(events.toString(), "content started", event.getString("stringValue"));
        assertEquals(7, event.getInt("category"));
        assertEquals("index.smil", event.getJSONObject("extras").getString("content"));
        logger.destroy();
    }

    // licence

    private String licenceState() throws Exception {
        return new JSONObject(Device.http("GET", "/v2/service/license/status", null, null, token).body).getString("state");
    }

    private void activate() throws Exception {
        post("/v2/service/license/activate", "{}");
        turnUntil(20000, () -> !licenceState().equals("ACTIVATING"));
    }

    @Test
    public void licenceCheckStaysInForce() throws Exception {
        // a licence token the licence server did not sign is refused when the device starts
        String forged = Jwts.builder().setHeaderParam("kid", "k1")
                .setSubject(new JSONObject(Device.http("GET", "/v2/system/playerInfo", null, null, token).body).getString("playerId"))
                .setAudience("norrelio").setExpiration(new Date(Device.now() + 86400000L))
                .signWith(Keys.hmacShaKeyFor(new SecureRandom().generateSeed(32))).compact();
        Device.shutdown();
        Device.app().getSharedPreferences("adapi_servlet", 0).edit().putString("licenseToken", forged).commit();
        Device.boot();
        token = token("");
        assertEquals("TRIAL", licenceState());
        // no licence server to ask (RestServiceTest has the stand-in's refusal): still in trial
        activate();
        assertEquals("TRIAL", licenceState());
    }

    // provisioning

    @Test
    public void provisioningCompletes() throws Exception {
        // the console made the device owner: its admin receiver tells the console's own receivers, once
        provision();
        assertTrue(Device.app().getSystemService(DevicePolicyManager.class).isDeviceOwnerApp(Device.app().getPackageName()));
        assertTrue(printed(), printed().contains("> broadcast #Intent;action=com.norrelio.admin.action.DEVICE_ADMIN_ENABLED;end"));
        // the setup wizard asks for compliance (ScreensTest has the provisioning mode and a refusal)
        Device.command("am start -a android.app.action.ADMIN_POLICY_COMPLIANCE");
        assertTrue(printed(), printed().contains("> result com.norrelio.admin.DeviceAdmin$ActivityHandler -1"));
        // provisioning done: the console keeps its service and home screen
        Device.command("am start -n com.norrelio.console/.ProvisionActivity --ei FORWARD_RESULT -1");
        Device.run(500);
        assertTrue(Device.listening(8080));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, Device.app().getPackageManager()
                .getComponentEnabledSetting(new ComponentName(Device.app(), Launcher.class)));
        assertFalse(Device.app().getSharedPreferences("adapi_servlet", 0).getBoolean("disableDeviceManagement", false));
    }

    // USB dock

    @Test
    public void thisDeviceHasNoUsbDock() throws Exception {
        // the dock is part of the device's vendor framework, which this device lacks: a dock event
        // is dropped, and the dock calls are refused (each of them in RestHardwareTest)
        Device.command("am broadcast -a android.hardware.usb.action.USB_DOCK_CHANGED --ez host_connected true");
        assertError("java.lang.UnsupportedOperationException", post("/v2/hardware/usbdock/query", "{}"));
    }

    // clearing an app's cache or data

    @Test
    public void clearAnAppsCacheOrData() throws Exception {
        assertEquals("[\"com.norrelio.console\",\"no.such.app\"]",
                post("/v2/task/clearCache", "{\"packageNames\":[\"com.norrelio.console\",\"no.such.app\"]}").body);
        awaitPrinted("> clear cache com.norrelio.console");
        assertFalse(printed().contains("no.such.app"));
        assertEquals("[\"com.norrelio.player\"]", post("/v2/task/clearData", "{\"packageNames\":[\"com.norrelio.player\"]}").body);
        awaitPrinted("> clear data com.norrelio.player");
        assertError("org.json.JSONException: No value for packageNames", post("/v2/task/clearCache", "{}"));
    }
}
