package com.norrelio.adapi.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.norrelio.runner.Device;
import com.norrelio.runner.JobTest;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * Licence, logs, system update, events, service policy, cloud agent,
 * through the runner.
 */
@RunWith(RobolectricTestRunner.class)
public class RestServiceTest extends JobTest {
    private JSONObject get(String path) throws Exception {
        Device.Response response = Device.http("GET", path, null, null, token);
        assertEquals(response.toString(), 200, response.code);
        return new JSONObject(response.body);
    }

    /** Turns the device until the condition holds, for at most 20 s. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        assertTrue("timed out", turnUntil(20000, condition));
    }

    /** Status and signature; an activation asks the licence server, which refuses: still in trial. */
    @Test
    public void licence() throws Exception {
        File requests = File.createTempFile("licence", ".log");
        Process server = new ProcessBuilder("python3", "stubs/licence-server/licence_server.py", "8095")
                .redirectError(requests).start();
        try {
            new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            assertEquals("TRIAL", get("/v2/service/license/status").getString("state"));
            JSONObject signature = get("/v2/service/license/deviceSignature");
            assertEquals("robolectric", signature.getString("modelName"));
            assertEquals(new JSONObject(Device.http("GET", "/v2/system/playerInfo", null, null, token).body).getString("playerId"),
                    signature.getString("playerId"));
            assertEquals("ACTIVATING", new JSONObject(post("/v2/service/license/activate", "{}").body).getString("state"));
            waitFor(() -> !"ACTIVATING".equals(get("/v2/service/license/status").getString("state")));
            assertEquals("TRIAL", get("/v2/service/license/status").getString("state"));
            String log = new String(Files.readAllBytes(requests.toPath()), StandardCharsets.UTF_8);
            assertTrue(log, log.contains("\"POST /license/token HTTP/1.1\" 403"));
        } finally {
            server.destroy();
            requests.delete();
        }
    }

    /** Renewal of a licence that isn't active, other methods, no token. */
    @Test
    public void licenceRefusals() throws Exception {
        assertError("java.lang.IllegalStateException: licence is not active", post("/v2/service/license/renew", "{}"));
        assertError("Exception: LicenseManagerServlet does not support GET /activate",
                Device.http("GET", "/v2/service/license/activate", null, null, token));
        assertError("ACCESSVIOLATION", Device.http("GET", "/v2/service/license/status", null, null, null));
    }

    /** The event log holds the log service's start, and the log list names it. */
    @Test
    public void logs() throws Exception {
        JSONObject log = new JSONObject(post("/v2/system/logs/query", "{\"type\":\"ADAPI_EVENT_LOG\"}").body);
        JSONArray events = log.getJSONArray("events");
        assertEquals(1, events.getJSONObject(0).getInt("category"));
        JSONObject listed = new JSONObject(post("/v2/system/logs/list", "{}").body).getJSONArray("logs").getJSONObject(0);
        assertEquals("ADAPI_EVENT_LOG", listed.getString("type"));
        assertEquals(log.getString("tag"), listed.getString("tag"));
        assertEquals(log.toString(), post("/v2/system/logs/query", "{\"tag\":\"" + log.getString("tag") + "\"}").body);
    }

    /** An unknown type or tag, another method. */
    @Test
    public void logQueriesThatFindNothing() throws Exception {
        assertError("java.lang.IllegalArgumentException: No enum constant com.norrelio.adapi.logging.DeviceLogProto.LogType.NOPE",
                post("/v2/system/logs/query", "{\"type\":\"NOPE\"}"));
        assertEquals("null", post("/v2/system/logs/query", "{\"tag\":\"nope\"}").body);
        assertError("Exception: LogManagerServlet does not support GET /list", Device.http("GET", "/v2/system/logs/list", null, null, token));
    }

    /**
     * The policy names the OTA server; its collection gives a newer firmware, which is
     * downloaded and installed, and the device reboots into it.
     */
    @Test
    public void systemUpdate() throws Exception {
        File collection = Files.createTempDirectory("ota").toFile();
        new File(collection, "pkg").mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(new File(collection, "pkg/update.zip").toPath()))) {
            zip.putNextEntry(new ZipEntry("payload.bin"));
            zip.write("payload".getBytes(StandardCharsets.UTF_8));
        }
        Files.write(new File(collection, "firmwares.json").toPath(), ("{\"firmwares\":[{\"modelName\":\"robolectric\","
                + "\"firmwareVersion\":\"9.9.9\",\"releaseTime\":\"2026-01-01T00:00:00Z\",\"link\":\"pkg/update.zip\"}]}")
                .getBytes(StandardCharsets.UTF_8));
        List<String> served = Collections.synchronizedList(new ArrayList<>());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            File file = new File(collection, exchange.getRequestURI().getPath());
            served.add(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, file.isFile() ? file.length() : -1);
            if (file.isFile()) Files.copy(file.toPath(), exchange.getResponseBody());
            exchange.close();
        });
        server.start();
        try {
            String otaServer = "http://127.0.0.1:" + server.getAddress().getPort() + "/firmwares.json";
            assertEquals(otaServer, new JSONObject(post("/v2/system/update/policy", "{\"otaServer\":\"" + otaServer + "\"}").body)
                    .getString("otaServer"));
            assertEquals(otaServer, get("/v2/system/update/policy").getString("otaServer"));
            waitFor(() -> "WAITING_INSTALL".equals(get("/v2/system/update/info").optString("updateStatus")));
            assertEquals("9.9.9", get("/v2/system/update/info").getJSONObject("firmware").getString("firmwareVersion"));
            assertEquals("DOWNLOADING", new JSONObject(post("/v2/system/update/install", "{}").body).getString("updateStatus"));
            waitFor(() -> "WAITING_REBOOT".equals(get("/v2/system/update/info").optString("updateStatus")));
            assertEquals(List.of("/firmwares.json", "/pkg/update.zip"), served);
            String printed = printed();
            assertTrue(printed, printed.contains("> install system update file:") && printed.contains("> reboot"));
        } finally {
            server.stop(0);
        }
    }

    /** Install with nothing to install, a file link, another model's firmware; check without a source. */
    @Test
    public void systemUpdateRefusals() throws Exception {
        assertError("java.lang.IllegalStateException: This operation is illegal for the current state of system update service",
                post("/v2/system/update/install", "{}"));
        assertError("java.lang.IllegalArgumentException: The firmware link is invalid",
                post("/v2/system/update/install", "{\"updatePackage\":\"file:///sdcard/update.zip\"}"));
        assertError("java.lang.IllegalArgumentException: This firmware is not compatible",
                post("/v2/system/update/install", "{\"firmware\":{\"modelName\":\"other\",\"link\":\"http://127.0.0.1:1/u.zip\"}}"));
        assertEquals("{}", post("/v2/system/update/check", "{}").body);
        assertError("Exception: SystemUpdateManagerServlet does not support GET /check",
                Device.http("GET", "/v2/system/update/check", null, null, token));
    }

    /** Reads an event stream to its end, on another thread. */
    private static Future<String> stream(String path) {
        FutureTask<String> task = new FutureTask<>(() -> {
            HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:8080" + path).openConnection();
            conn.setReadTimeout(30000);
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                in.transferTo(bytes);
                return conn.getContentType() + "\n" + bytes.toString(StandardCharsets.UTF_8);
            }
        });
        Thread thread = new Thread(task, "event stream");
        thread.setDaemon(true);
        thread.start();
        return task;
    }

    /**
     * A subscribed channel's stream (no token) receives the event posted to it and ends when
     * the channel is deleted; a notify goes to the player.
     */
    @Test
    public void events() throws Exception {
        String id = new JSONObject(post("/v2/events/subscribe", "{\"ttl\":120}").body).getString("id");
        Future<String> stream = stream("/v2/events/" + id + "?mode=sse");
        waitFor(() -> new JSONObject(post("/v2/events/query", "{\"id\":\"" + id + "\"}").body).optInt("connections") == 1);
        assertEquals("true", post("/v2/events/" + id, "{\"type\":\"hello\",\"data\":{\"x\":\"y\"}}").body);
        assertTrue(post("/v2/events/list", "{}").body.contains("\"id\":\"" + id + "\""));
        assertEquals("null", post("/v2/events/delete", "{\"id\":\"" + id + "\"}").body);
        String text = Device.await(stream::get, 20000);
        assertTrue(text, text.startsWith("text/event-stream"));
        assertTrue(text, text.contains("retry: 5000\n\nid: 1\nevent: hello\ndata: {\ndata:   \"x\": \"y\"\ndata: }\n\n"));
        assertEquals("null", post("/v2/events/query", "{\"id\":\"" + id + "\"}").body);

        Device.Response notify = Device.http("POST", "/v2/task/notify", "application/json", "{\"messageId\":\"m1\",\"smilEvent\":\"start\"}", null);
        assertEquals(200, notify.code);
        Intent sent = shadowOf(Device.app()).getBroadcastIntents().stream()
                .filter(intent -> "com.norrelio.player.ACTION_NOTIFY".equals(intent.getAction())).findFirst().orElse(null);
        assertNotNull(sent);
        assertEquals("{\"messageId\":\"m1\",\"smilEvent\":\"start\"}", sent.getStringExtra("params"));
    }

    /** The default stream needs a token; unknown channel, mode or function; notify for another player or twice. */
    @Test
    public void eventRefusals() throws Exception {
        assertError("ACCESSVIOLATION", Device.http("GET", "/v2/events/default", null, null, null));
        assertEquals(404, Device.http("GET", "/v2/events/id_nope", null, null, null).code);
        assertError("Exception: null", Device.http("GET", "/v2/events/id_nope?mode=x", null, null, null));
        assertEquals("false", post("/v2/events/id_nope", "{\"type\":\"hello\"}").body);
        assertEquals("false", post("/v2/events/default", "{\"type\":\"\"}").body);
        assertError("Exception: NotificationManagerServlet does not support POST /nope", post("/v2/events/nope", "{}"));
        assertEquals(400, Device.http("POST", "/v2/task/notify", "application/json", "{\"playerId\":\"other\"}", null).code);
        for (int i = 0; i < 2; i++) {
            assertEquals(200, Device.http("POST", "/v2/task/notify", "application/json", "{\"messageId\":\"m2\"}", null).code);
        }
        assertEquals(1, shadowOf(Device.app()).getBroadcastIntents().stream()
                .filter(intent -> "com.norrelio.player.ACTION_NOTIFY".equals(intent.getAction())).count());
    }

    /** The service policy's states as the device gives them; only GET. */
    @Test
    public void servicePolicy() throws Exception {
        JSONObject policy = get("/v2/service/policy");
        assertEquals("POLICY_STATE_ENABLED", policy.getString("systemUpdate"));
        assertEquals("POLICY_STATE_ENFORCED", policy.getString("signageService"));
        assertEquals("POLICY_STATE_FORBIDDEN", policy.getString("screensaver"));
        assertEquals(28, policy.length());
        assertError("Exception: Method POST not supported.", post("/v2/service/policy", "{}"));
        assertError("ACCESSVIOLATION", Device.http("GET", "/v2/service/policy", null, null, null));
    }

    /** The cloud agent's state, and the intents that switch it on and off. */
    @Test
    public void cloudAgent() throws Exception {
        assertFalse(get("/v2/service/icare").getBoolean("enabled"));
        for (boolean enabled : new boolean[] {true, false}) {
            Device.Response response = post("/v2/service/icare", "{\"enabled\":" + enabled + "}");
            assertEquals(200, response.code);
            assertEquals(enabled, new JSONObject(response.body).getBoolean("enabled"));
        }
        List<Intent> sent = shadowOf(Device.app()).getBroadcastIntents();
        List<String> actions = new ArrayList<>();
        for (Intent intent : sent) {
            if (intent.getAction() != null && intent.getAction().startsWith("norrelio.cloud.intent.action.")) {
                actions.add(intent.getAction());
                assertEquals("com.norrelio.icareservice", intent.getPackage());
                assertTrue((intent.getFlags() & Intent.FLAG_INCLUDE_STOPPED_PACKAGES) != 0);
            }
        }
        assertEquals(List.of("norrelio.cloud.intent.action.ENABLE_SERVICE", "norrelio.cloud.intent.action.DISABLE_SERVICE"), actions);
    }

    /** Id tokens while the agent is off, and while it is on but not there; no token. */
    @Test
    public void cloudAgentTokens() throws Exception {
        assertError("access_denied", Device.http("GET", "/v2/service/icare/id_token?audience=x", null, null, null));
        assertError("ACCESSVIOLATION", Device.http("GET", "/v2/service/icare", null, null, null));
        ShadowSystemProperties.override("persist.sys.icare.enabled", "true");
        try {
            assertTrue(get("/v2/service/icare").getBoolean("enabled"));
            assertError("temporarily_unavailable", Device.http("POST", "/v2/service/icare/keys", "application/json", "{}", null));
        } finally {
            ShadowSystemProperties.override("persist.sys.icare.enabled", "false");
        }
    }
}
