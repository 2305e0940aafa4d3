package com.norrelio.runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.security.MessageDigest;
import java.util.concurrent.Callable;

import org.apache.commons.codec.binary.Hex;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;

import scepserver.ScepServer;

/**
 * What the job tests share: each test boots the device (with the features the class names) and
 * shuts it down after; the admin's token from the password grant; REST calls with it; what the
 * device printed during the test; the REST API's error replies.
 */
public abstract class JobTest {
    private final boolean logIn;
    private final String features;
    /** The admin's token, from the password grant with the empty password at boot. */
    protected String token;
    /** Where printed() begins: at boot, or where a test sets it. */
    protected int mark;

    /** Each test logs in as the admin, with the empty password, once the device has booted. */
    protected JobTest() {
        this(true, null);
    }

    /** Each test logs in once the device has booted, or not; the device has the features (device.features) given, if any. */
    protected JobTest(boolean logIn, String features) {
        this.logIn = logIn;
        this.features = features;
    }

    @Before
    public void boot() throws Exception {
        if (features != null) System.setProperty("device.features", features);
        Device.boot();
        if (logIn) token = token("");
        mark = Device.printed.length();
    }

    @After
    public void shutdown() {
        Device.shutdown();
        if (features != null) System.clearProperty("device.features");
    }

    /** The password grant for the admin. */
    protected static Device.Response login(String password) throws Exception {
        return Device.http("POST", "/v2/oauth2/token", "application/x-www-form-urlencoded",
                "grant_type=password&username=admin&password=" + password, null);
    }

    protected static String token(String password) throws Exception {
        Device.Response response = login(password);
        assertEquals(response.toString(), 200, response.code);
        return new JSONObject(response.body).getString("access_token");
    }

    /** dpm set-device-owner: the console becomes the device owner, as provisioning makes it. */
    protected static void provision() {
        Device.command("dpm set-device-owner com.norrelio.console/com.norrelio.admin.DeviceAdmin$Receiver");
    }

    /**
     * The SCEP stand-in on a free port, with the challenge password given (or none), answering
     * PENDING first or not: its URL and the SHA-256 fingerprint of its CA.
     */
    protected static String[] startScep(Server[] server, String password, boolean pending) throws Exception {
        server[0] = ScepServer.start(0, password, pending, 365, null);
        ScepServer scep = (ScepServer) ((ServletContextHandler) server[0].getHandler()).getServletHandler()
                .getServlets()[0].getServlet();
        return new String[] {"http://127.0.0.1:" + ((ServerConnector) server[0].getConnectors()[0]).getLocalPort() + "/scep",
                Hex.encodeHexString(MessageDigest.getInstance("SHA-256").digest(scep.caCertificate.getEncoded()))};
    }

    protected Device.Response post(String path, String body) throws Exception {
        return Device.http("POST", path, "application/json", body, token);
    }

    /** What the device printed since the test began. */
    protected String printed() {
        return Device.printed.substring(mark);
    }

    /** Turns the device until the condition holds, for at most the given time; whether it holds. */
    protected static boolean turnUntil(long millis, Callable<Boolean> condition) throws Exception {
        for (long end = Device.now() + millis; !condition.call(); Device.run(100)) {
            if (Device.now() >= end) return false;
        }
        return true;
    }

    /** Turns the device until the text is printed, for at most 20 s. */
    protected void awaitPrinted(String text) throws Exception {
        assertTrue(printed(), turnUntil(20000, () -> printed().contains(text)));
    }

    /** Queries the named item at the path every 200 ms while its state matches the given ones, for at most 30 s. */
    protected JSONObject awaitState(String path, String name, String states) throws Exception {
        long end = Device.now() + 30000;
        JSONObject item;
        do {
            Device.run(200);
            item = new JSONObject(post(path, "{\"name\":\"" + name + "\"}").body);
        } while (item.getString("state").matches(states) && Device.now() < end);
        return item;
    }

    /** The named solution once it has synced. */
    protected JSONObject awaitSolution(String name) throws Exception {
        return awaitState("/v2/app/solutions/query", name, "SYNCING");
    }

    protected static void assertError(String error, Device.Response response) throws Exception {
        assertEquals(response.toString(), 400, response.code);
        assertEquals(response.toString(), error, new JSONObject(response.body).getString("error"));
    }
}
