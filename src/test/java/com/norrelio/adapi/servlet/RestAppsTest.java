package com.norrelio.adapi.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.norrelio.console.MainActivity;
import com.norrelio.runner.Device;
import com.norrelio.runner.JobTest;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.zip.ZipFile;

import jdk.security.jarsigner.JarSigner;

import org.apache.commons.codec.digest.DigestUtils;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Solutions and packages, start and fallback app, per-app settings, through the runner. */
@RunWith(RobolectricTestRunner.class)
public class RestAppsTest extends JobTest {
    /** A web server on this machine that serves the given bytes at /file. */
    private static HttpServer serve(byte[] content) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/file", exchange -> {
            exchange.sendResponseHeaders(200, content.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(content);
            }
        });
        server.start();
        return server;
    }

    private static String link(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/file";
    }

    @Test
    public void solutionWithAMediaComponentIsDownloadedAndReady() throws Exception {
        byte[] content = "hello signage".getBytes(StandardCharsets.UTF_8);
        HttpServer server = serve(content);
        try {
            JSONObject inserted = new JSONObject(post("/v2/app/solutions/insert", "{\"name\":\"demo\",\"tasks\":{\"t1\":{\"at\":\"boot\"}},\"components\":"
                    + "{\"m1\":{\"type\":\"MEDIA\",\"link\":\"" + link(server) + "\",\"checksum\":\"3e7d9b5ac5bb3b2b9c8d26fbd0a2d9d1\"}}}").body);
            assertEquals("SYNCING", inserted.getString("state"));
            assertEquals("boot", inserted.getJSONObject("tasks").getJSONObject("t1").getString("at"));
            // a wrong checksum fails verification; the right one makes the solution ready
            JSONObject solution = awaitSolution("demo");
            assertEquals("ERROR", solution.getString("state"));
            assertEquals("VERIFY_FAILED_CHECKSUM", solution.getJSONObject("details").getJSONObject("componentStatus")
                    .getJSONObject("m1").getString("state"));
            // with the right checksum, and a calendar of content beside it
            byte[] ical = ("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nBEGIN:VEVENT\r\nUID:e1\r\n"
                    + "DTSTART:20200101T000000Z\r\nDTEND:20600101T000000Z\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n").getBytes(StandardCharsets.UTF_8);
            server.createContext("/cal.ics", exchange -> {
                exchange.sendResponseHeaders(200, ical.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(ical);
                }
            });
            post("/v2/app/solutions/update", "{\"name\":\"demo\",\"components\":"
                    + "{\"m1\":{\"type\":\"MEDIA\",\"link\":\"" + link(server) + "\",\"checksum\":\"" + DigestUtils.md5Hex(content) + "\"},"
                    + "\"cal\":{\"type\":\"CALENDAR\",\"link\":\"" + link(server).replace("/file", "/cal.ics") + "\"}}}");
            solution = awaitSolution("demo");
            assertEquals(solution.toString(), "READY", solution.getString("state"));
            JSONObject status = solution.getJSONObject("details").getJSONObject("componentStatus");
            assertEquals("INSTALLED", status.getJSONObject("m1").getString("state"));
            assertTrue(status.getJSONObject("m1").getString("contentUri").startsWith("content://downloads/all_downloads/"));
            assertEquals("INSTALLED", status.getJSONObject("cal").getString("state"));
            JSONArray list = new JSONArray(post("/v2/app/solutions/list", "{}").body);
            assertEquals("demo", list.getJSONObject(0).getString("name"));
            assertEquals("null", post("/v2/app/solutions/delete", "{\"name\":\"demo\"}").body);
            assertEquals("null", post("/v2/app/solutions/query", "{\"name\":\"demo\"}").body);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void solutionWithAnApkInstallsAndUninstallsThePackage() throws Exception {
        HttpServer server = serve(signedApk("com.example.signage", 3, "1.3"));
        try {
            post("/v2/app/solutions/insert", "{\"name\":\"apps\",\"components\":{\"app\":{\"type\":\"APK\","
                    + "\"packageName\":\"com.example.signage\",\"versionCode\":\"3\",\"allowUninstall\":true,"
                    + "\"link\":\"" + link(server) + "\"}}}");
            JSONObject solution = awaitSolution("apps");
            assertEquals(solution.toString(), "READY", solution.getString("state"));
            assertEquals("INSTALLED", solution.getJSONObject("details").getJSONObject("componentStatus")
                    .getJSONObject("app").getString("state"));
            String query = "{\"packageName\":\"com.example.signage\"}";
            JSONObject info = new JSONObject(post("/v2/android.content.pm.PackageManager/getPackageInfo", query).body);
            assertEquals("1.3", info.getString("versionName"));
            assertEquals(3, info.getInt("versionCode"));
            // the solution's package goes with it
            post("/v2/app/solutions/delete", "{\"name\":\"apps\"}");
            turnUntil(30000, () -> post("/v2/android.content.pm.PackageManager/getPackageInfo", query).body.equals("null"));
            assertEquals("null", post("/v2/android.content.pm.PackageManager/getPackageInfo", query).body);
        } finally {
            server.stop(0);
        }
    }

    /** An APK with only a manifest, built by aapt and signed (v1) with a new key. */
    public static byte[] signedApk(String packageName, int versionCode, String versionName) throws Exception {
        File dir = Files.createTempDirectory("apk").toFile();
        File manifest = new File(dir, "AndroidManifest.xml");
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                + packageName + "\" android:versionCode=\"" + versionCode + "\" android:versionName=\"" + versionName + "\">"
                + "<uses-sdk android:minSdkVersion=\"21\" android:targetSdkVersion=\"28\"/><application/></manifest>")
                .getBytes(StandardCharsets.UTF_8));
        File unsigned = new File(dir, "unsigned.apk");
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", unsigned.getPath()).inheritIO().start();
        assertEquals(0, aapt.waitFor());
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        X500Name name = new X500Name("CN=signer");
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                name, BigInteger.ONE, new Date(Device.now() - 86400000L), new Date(Device.now() + 86400000L), name,
                keys.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
        ByteArrayOutputStream signed = new ByteArrayOutputStream();
        try (ZipFile zip = new ZipFile(unsigned)) {
            new JarSigner.Builder(keys.getPrivate(), CertificateFactory.getInstance("X.509")
                    .generateCertPath(Collections.singletonList(certificate))).build().sign(zip, signed);
        }
        return signed.toByteArray();
    }

    @Test
    public void solutionErrors() throws Exception {
        assertError("ACCESSVIOLATION", Device.http("POST", "/v2/app/solutions/list", "application/json", "{}", null));
        assertError("Exception: SolutionManagerServlet does not support POST /nope", post("/v2/app/solutions/nope", "{}"));
        assertError("Exception: SolutionManagerServlet does not support GET /list",
                Device.http("GET", "/v2/app/solutions/list", null, null, token));
        // without a name, or with a reserved one, nothing is stored
        assertEquals("null", post("/v2/app/solutions/insert", "{}").body);
        assertEquals("null", post("/v2/app/solutions/insert", "{\"name\":\"adapi:x\"}").body);
        assertError("Exception: End of input at character 8 of {\"name\":", post("/v2/app/solutions/insert", "{\"name\":"));
        assertEquals("[]", post("/v2/app/solutions/list", "{}").body);
    }

    @Test
    public void packageInfoAndFeatures() throws Exception {
        // no token needed here
        JSONObject info = new JSONObject(Device.http("POST", "/v2/android.content.pm.PackageManager/getPackageInfo",
                "application/json", "{\"packageName\":\"com.norrelio.console\"}", null).body);
        assertEquals("com.norrelio.console", info.getString("packageName"));
        assertTrue(info.has("versionCode"));
        assertEquals("null", post("/v2/android.content.pm.PackageManager/getPackageInfo", "{\"packageName\":\"no.such\"}").body);
        assertEquals("null", post("/v2/android.content.pm.PackageManager/getPackageInfo", "{}").body);
        assertEquals("true", post("/v2/android.content.pm.PackageManager/hasSystemFeature",
                "{\"featureName\":\"android.software.device_admin\"}").body);
        assertEquals("false", post("/v2/android.content.pm.PackageManager/hasSystemFeature", "{}").body);
        assertError("Exception: PackageManagerServlet does not support POST /nope",
                post("/v2/android.content.pm.PackageManager/nope", "{}"));
    }

    @Test
    public void startAndFallbackAppAreStoredAndSwitchedTo() throws Exception {
        String spec = "{\"packageName\":\"com.norrelio.console\",\"className\":\"com.norrelio.console.MainActivity\","
                + "\"action\":\"com.norrelio.console.action.SETTINGS\"}";
        assertEquals(spec, post("/v2/app/fallback", spec).body);
        assertEquals(spec, post("/v2/app/switch", "{\"mode\":\"fallback\"}").body);
        Device.run(1000);
        // home is the console's settings page, in front also when the console was there before
        assertEquals(200, post("/v2/app/switch", "{\"mode\":\"home\"}").code);
        Device.run(1000);
        String dump = Device.dump();
        assertTrue(dump, dump.startsWith("com.norrelio.console/.MainActivity\n") && dump.contains("/launcher/basicsettings.html"));
        assertEquals(spec, post("/v2/app/start", spec).body);
        assertEquals(spec, Device.http("GET", "/v2/app/start", null, null, token).body);
        // empty attributes are dropped and a missing action becomes VIEW
        JSONObject fallback = new JSONObject(post("/v2/app/fallback", "{\"packageName\":\"com.norrelio.console\",\"uri\":\"\"}").body);
        assertEquals("android.intent.action.VIEW", fallback.getString("action"));
        assertFalse(new JSONObject(Device.http("GET", "/v2/app/fallback", null, null, token).body).has("uri"));

        assertEquals(spec, post("/v2/app/switch", "{\"mode\":\"start\"}").body);
        Device.run(1000);
        // the start app runs, kept running by the recovery activity in front of it
        Activity front = Device.activities.resumed();
        Intent shown = front.getIntent().getParcelableExtra("PROXIED_INTENT");
        if (shown == null) shown = front.getIntent();
        assertEquals(Device.dump(), "com.norrelio.console.action.SETTINGS", shown.getAction());
        assertEquals(MainActivity.class.getName(), shown.getComponent().getClassName());
        // exec starts the app at once
        post("/v2/app/exec", "{\"packageName\":\"com.norrelio.player\",\"className\":\"com.norrelio.player.SmilActivity\"}");
        Device.run(200);
        assertTrue(Device.printed.toString().contains("component=com.norrelio.player/.SmilActivity;S.com.norrelio.adapi.android.extra.launch_mode=exec"));
        // with a uri and a type the app gets both
        post("/v2/app/exec", "{\"packageName\":\"com.norrelio.player\",\"className\":\"com.norrelio.player.SmilActivity\","
                + "\"uri\":\"http://example.com/a.mp4\",\"type\":\"video/mp4\"}");
        Device.run(200);
        assertTrue(printed(), printed().contains("> start activity http://example.com/a.mp4#Intent;type=video/mp4;"));
    }

    @Test
    public void switchErrors() throws Exception {
        assertError("ACCESSVIOLATION", Device.http("POST", "/v2/app/switch", "application/json", "{\"mode\":\"start\"}", null));
        assertError("invalid parameter", post("/v2/app/switch", "{}"));
        assertError("not supported mode", post("/v2/app/switch", "{\"mode\":\"other\"}"));
        // a fallback not yet set names no activity
        assertError("INVALID_INTENT", post("/v2/app/switch", "{\"mode\":\"fallback\"}"));
        assertError("Exception: nope not supported.", post("/v2/app/nope", "{}"));
    }

    @Test
    public void perAppSettingsAreStoredAndReadBack() throws Exception {
        assertEquals("{}", post("/v2/app/settings/new", "{\"key\":\"com.example.app\"}").body);
        assertEquals("{\"settings\":[{\"name\":\"volume\",\"value\":0.5},{\"name\":\"title\",\"value\":\"Lobby\"}]}",
                post("/v2/app/settings/com.example.app/new",
                        "{\"settings\":[{\"name\":\"volume\",\"default\":0.5},{\"name\":\"title\",\"default\":\"Lobby\"}]}").body);
        assertEquals("{\"name\":\"volume\",\"value\":0.5}",
                Device.http("GET", "/v2/app/settings/com.example.app/volume", null, null, token).body);
        post("/v2/app/settings/com.example.app/update", "{\"settings\":[{\"name\":\"title\",\"value\":\"Hall\"}]}");
        assertEquals("Hall", new JSONObject(post("/v2/app/settings/com.example.app/title", "{}").body).getString("value"));
        assertEquals(2, new JSONObject(post("/v2/app/settings/com.example.app/all", "{}").body).getJSONArray("settings").length());
        assertTrue(post("/v2/app/settings/list", "{}").body.contains("{\"key\":\"com.example.app\"}"));
        // a key with a space is listed as it was given
        post("/v2/app/settings/new", "{\"key\":\"lobby screen\"}");
        String keys = post("/v2/app/settings/list", "{}").body;
        assertTrue(keys, keys.contains("{\"key\":\"lobby screen\"}"));
        post("/v2/app/settings/com.example.app/delete", "{\"name\":\"title\"}");
        assertEquals(404, post("/v2/app/settings/com.example.app/title", "{}").code);
        post("/v2/app/settings/delete", "{\"key\":\"com.example.app\"}");
        assertFalse(post("/v2/app/settings/list", "{}").body.contains("com.example.app\""));
    }

    @Test
    public void perAppSettingsErrors() throws Exception {
        assertError("ACCESSVIOLATION", Device.http("POST", "/v2/app/settings/list", "application/json", "{}", null));
        assertError("json format error", post("/v2/app/settings/new", "{}"));
        assertError("Key \"public\" can not be deleted", post("/v2/app/settings/delete", "{\"key\":\"public\"}"));
        assertError("function is not supported", post("/v2/app/settings/foo", "{}"));
        Device.Response unknownKey = post("/v2/app/settings/no.such.key/all", "{}");
        assertEquals(404, unknownKey.code);
        assertEquals("INVALID_NAME", new JSONObject(unknownKey.body).getString("error"));
        post("/v2/app/settings/new", "{\"key\":\"k\"}");
        JSONObject update = new JSONObject(post("/v2/app/settings/k/update", "{\"settings\":[{\"name\":\"absent\",\"value\":1}]}").body);
        assertEquals("INVALID_NAME", update.getJSONArray("settings").getJSONObject(0).getString("error"));
        JSONObject invalid = new JSONObject(post("/v2/app/settings/k/new", "{\"settings\":[{\"name\":\"n\",\"default\":[1]}]}").body);
        assertEquals("INVALID_VALUE", invalid.getJSONArray("settings").getJSONObject(0).getString("error"));
    }
}
