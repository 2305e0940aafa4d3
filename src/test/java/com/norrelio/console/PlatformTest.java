package com.norrelio.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.content.Intent;
import android.provider.Settings;

import com.norrelio.runner.Device;
import com.norrelio.runner.JobTest;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

/** The platform jobs through the runner, started as the device starts them. */
@RunWith(RobolectricTestRunner.class)
public class PlatformTest extends JobTest {
    private static SignageService signage() {
        return (SignageService) Device.services.get(SignageService.class);
    }

    private static ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(Device.app().getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) return alarm;
        }
        return null;
    }

    /** Sets console settings as the REST API does; the service watches them. */
    private void consoleSettings(String settings) throws Exception {
        Device.Response response = post("/v2/app/settings/com.norrelio.console/new", "{\"settings\":" + settings + "}");
        assertEquals(response.toString(), 200, response.code);
        Device.run(300);
    }

    /** The foreground notification opens the console's settings when tapped. */
    @Test
    public void notificationOpensTheSettings() throws Exception {
        assertEquals(4000, shadowOf(signage()).getLastForegroundNotificationId());
        Notification notification = shadowOf(signage()).getLastForegroundNotification();
        assertEquals(Device.app().getString(R.string.tap_to_settings), shadowOf(notification).getContentText());
        notification.contentIntent.send();
        Device.run(300);
        Activity front = Device.activities.resumed();
        assertEquals(MainActivity.class, front.getClass());
        assertEquals("com.norrelio.console.action.SETTINGS", front.getIntent().getAction());
    }

    /** STOP_WATCHDOG stops the watchdog and its keep-alive alarm. */
    @Test
    public void stopWatchdogCancelsTheKeepAlive() {
        Device.command("am broadcast -a com.norrelio.console.action.STOP_WATCHDOG");
        assertNull(signage().watchdog);
        assertNull(alarm("com.norrelio.console.action.KEEPALIVE"));
    }

    static final String PLAYER = "{\"packageName\":\"com.norrelio.player\",\"className\":\"com.norrelio.player.SmilActivity\","
            + "\"action\":\"android.intent.action.VIEW\",\"uri\":\"http://127.0.0.1:8080/v2/user-data/index.smil\"}";

    /** The home activity starts the configured start app. */
    @Test
    public void homeStartsTheStartApp() throws Exception {
        assertEquals(200, post("/v2/app/start", PLAYER).code);
        Device.command("am start -a android.intent.action.MAIN -c android.intent.category.HOME");
        Device.run(2000);
        assertTrue(printed(), printed().contains("> start activity") && printed().contains("component=com.norrelio.player/.SmilActivity"));
        assertFalse(printed(), printed().contains("> reboot"));
    }

    /**
     * The session keeps the start app running: when it ends, it is started again. Here the
     * start content is a solution's menu, which the player shows.
     */
    @Test
    public void sessionRecoversTheStartApp() throws Exception {
        post("/v2/app/solutions/insert", "{\"name\":\"menu\",\"contents\":{\"start\":"
                + "{\"data\":\"http://127.0.0.1:8080/v2/user-data/menu.smil\"}}}");
        assertEquals("READY", awaitSolution("menu").getString("state"));
        assertEquals(200, post("/v2/app/start", "{\"data\":\"adapi::v2/app/solutions#menu\"}").code);
        Device.command("am start -n com.norrelio.console/.MainActivity -a com.norrelio.console.action.PLAY");
        Device.run(2000);
        assertEquals(printed(), 1, count(printed(), "> start activity http://127.0.0.1:8080/v2/user-data/menu.smil#Intent;"));
        Device.command("am force-stop com.norrelio.player");
        Device.run(4000);
        assertEquals(printed(), 2, count(printed(), "> start activity http://127.0.0.1:8080/v2/user-data/menu.smil#Intent;"));
    }

    /** A time server named in the console's time settings sets the device's clock. */
    @Test
    public void timeServerSetsTheClock() throws Exception {
        try (DatagramSocket server = ntpServer(Duration.ofHours(1))) {
            consoleSettings("[{\"name\":\"autoTimeEnabled\",\"default\":true},"
                    + "{\"name\":\"autoTimeServer\",\"default\":\"ntp://127.0.0.2:" + server.getLocalPort() + "\"}]");
            Device.run(1000);
        }
        assertEquals("127.0.0.2", Settings.Global.getString(Device.app().getContentResolver(), "ntp_server"));
        assertTrue(printed(), printed().contains("> set time " + Instant.now().plus(Duration.ofHours(1)).toString().substring(0, 13)));
    }

    /**
     * The console's own host is no time server and one that doesn't answer is passed over:
     * the next one named, here a web server's Date, sets the clock.
     */
    @Test
    public void timeServersAreAskedInOrder() throws Exception {
        Settings.Global.putInt(Device.app().getContentResolver(), "ntp_timeout", 500);
        try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getByName("127.0.0.2"));
             ServerSocket web = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.2"))) {
            Thread server = new Thread(() -> {
                try (Socket client = web.accept()) {
                    client.getInputStream().read(new byte[4096]);
                    client.getOutputStream().write(("HTTP/1.1 204 No Content\r\nDate: " + DateTimeFormatter.RFC_1123_DATE_TIME.format(
                            ZonedDateTime.now(ZoneOffset.UTC).plusHours(2)) + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                } catch (Exception e) {
                    // closed
                }
            });
            server.setDaemon(true);
            server.start();
            consoleSettings("[{\"name\":\"autoTimeServer\",\"default\":\"ntp://localhost,ntp://127.0.0.2:" + silent.getLocalPort()
                    + ",http://127.0.0.2:" + web.getLocalPort() + "\"}]");
            Device.run(2000);
        }
        assertEquals("127.0.0.2", Settings.Global.getString(Device.app().getContentResolver(), "ntp_server"));
        assertTrue(printed(), printed().contains("> set time " + Instant.now().plus(Duration.ofHours(2)).toString().substring(0, 13)));
    }

    /** An NTP server on this machine whose clock is ahead by the given time. */
    private static DatagramSocket ntpServer(Duration ahead) throws Exception {
        DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.2"));
        Thread thread = new Thread(() -> {
            try {
                byte[] buffer = new byte[48];
                DatagramPacket packet = new DatagramPacket(buffer, 48);
                socket.receive(packet);
                long now = System.currentTimeMillis() + ahead.toMillis();
                System.arraycopy(buffer, 40, buffer, 24, 8);
                buffer[0] = 4 << 3 | 4;
                buffer[1] = 2;
                // receive and transmit time: seconds since 1900, no fraction
                ByteBuffer.wrap(buffer, 32, 16).putInt((int) (now / 1000 + 2208988800L)).putInt(0)
                        .putInt((int) (now / 1000 + 2208988800L)).putInt(0);
                socket.send(new DatagramPacket(buffer, 48, packet.getSocketAddress()));
            } catch (Exception e) {
                // closed
            }
        });
        thread.setDaemon(true);
        thread.start();
        return socket;
    }

    /** The player name is the device name, and stays so. */
    @Test
    public void playerNameIsTheDeviceName() throws Exception {
        assertEquals(200, post("/v2/system/playerInfo", "{\"playerName\":\"Lobby\"}").code);
        Device.run(300);
        assertEquals("Lobby", Settings.Global.getString(Device.app().getContentResolver(), "device_name"));
        Settings.Global.putString(Device.app().getContentResolver(), "device_name", "Other");
        Device.run(300);
        assertEquals("Lobby", Settings.Global.getString(Device.app().getContentResolver(), "device_name"));
    }

    /** A global proxy with a user name runs Debian's cntlm on localhost:3128 in front of it. */
    @Test
    public void globalProxyAuthenticatesThroughCntlm() throws Exception {
        try (ServerSocket upstream = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            consoleSettings("[{\"name\":\"recommendedGlobalProxy\",\"default\":\"{\\\"host\\\":\\\"127.0.0.1\\\",\\\"port\\\":"
                    + upstream.getLocalPort() + ",\\\"username\\\":\\\"signage\\\",\\\"password\\\":\\\"s3cret\\\","
                    + "\\\"domain\\\":\\\"CORP\\\"}\"}]");
            assertTrue(printed(), printed().contains("> global proxy localhost:3128"));
            String request = Device.await(() -> {
                upstream.setSoTimeout(10000);
                // cntlm listens once it has started
                for (int i = 0; i < 100 && !Device.listening(3128); i++) Thread.sleep(100);
                try (Socket client = new Socket("127.0.0.1", 3128)) {
                    client.getOutputStream().write("GET http://example.test/ HTTP/1.1\r\nHost: example.test\r\n\r\n"
                            .getBytes(StandardCharsets.UTF_8));
                    try (Socket proxied = upstream.accept()) {
                        byte[] buffer = new byte[4096];
                        int n = proxied.getInputStream().read(buffer);
                        return new String(buffer, 0, Math.max(n, 0), StandardCharsets.ISO_8859_1);
                    }
                }
            }, 20000);
            assertTrue(request, request.startsWith("GET http://example.test/"));
            assertTrue(request, request.contains("Proxy-Authorization: NTLM "));
        }
        // no global proxy: cntlm stops
        consoleSettings("[{\"name\":\"recommendedGlobalProxy\",\"default\":\"\"}]");
        assertTrue(printed(), printed().endsWith("> global proxy none\n"));
        assertTrue(!Device.listening(3128));
    }

    /**
     * A global proxy without a user name, or with options the authenticator refuses (a privileged
     * local port), is used as it is, without cntlm.
     */
    @Test
    public void globalProxyWithoutUserIsUsedDirectly() throws Exception {
        consoleSettings("[{\"name\":\"recommendedGlobalProxy\",\"default\":\"{\\\"host\\\":\\\"127.0.0.1\\\",\\\"port\\\":3130}\"}]");
        assertTrue(printed(), printed().contains("> global proxy 127.0.0.1:3130 exclusions localhost,127.0.0.1,"));
        consoleSettings("[{\"name\":\"recommendedGlobalProxy\",\"default\":\"{\\\"host\\\":\\\"127.0.0.1\\\",\\\"port\\\":3131,"
                + "\\\"username\\\":\\\"signage\\\",\\\"password\\\":\\\"s3cret\\\",\\\"localPort\\\":80}\"}]");
        assertTrue(printed(), printed().contains("> global proxy 127.0.0.1:3131 exclusions localhost,127.0.0.1,"));
        assertTrue(!Device.listening(3128) && !Device.listening(80));
    }

    /** The app lock turns on the unlock region and the overlay, and STOP_APP_LOCK turns them off. */
    @Test
    public void appLockSetsTheOverlay() throws Exception {
        consoleSettings("[{\"name\":\"unlockRegion\",\"default\":\"topLeft\"}]");
        Device.command("am startservice -n com.norrelio.console/.SignageService -a com.norrelio.console.action.START_APP_LOCK"
                + " --es OVERLAY_CONTENT '{\"data\":\"http://127.0.0.1:8080/\"}' --es GLOBAL_SETTINGS_POLICY_CONTROL immersive.full=*");
        SignageAccessibilityService overlay = (SignageAccessibilityService) Device.services.get(SignageAccessibilityService.class);
        assertTrue(signage().appLocked);
        assertTrue(overlay.serviceConnected);
        assertTrue(overlay.unlockRegionEnabled);
        assertEquals("http://127.0.0.1:8080/", overlay.config.getString("data"));
        assertEquals("immersive.full=*", Settings.Global.getString(Device.app().getContentResolver(), "policy_control"));
        Device.command("am startservice -n com.norrelio.console/.SignageService -a com.norrelio.console.action.SHOW_STATUS_INDICATOR");
        assertTrue(overlay.statusEnabled);
        Device.command("am startservice -n com.norrelio.console/.SignageService -a com.norrelio.console.action.STOP_APP_LOCK");
        assertTrue(!signage().appLocked && !overlay.unlockRegionEnabled && overlay.config == null);
        assertNull(Settings.Global.getString(Device.app().getContentResolver(), "policy_control"));
        // an overlay that isn't JSON shows nothing
        Device.command("am startservice -n com.norrelio.console/.SignageService -a com.norrelio.console.action.START_APP_LOCK"
                + " --es OVERLAY_CONTENT 'not json'");
        assertTrue(signage().appLocked && overlay.config == null && overlay.webApp == null);
    }

    /**
     * A start app that keeps ending is given up on for the fallback app; when that keeps ending
     * too, with no other content, the device reboots.
     */
    @Test
    public void sessionFallsBackThenRebootsWhenContentKeepsFailing() throws Exception {
        assertEquals(200, post("/v2/app/start", PLAYER).code);
        assertEquals(200, post("/v2/app/fallback", PLAYER.replace("index.smil", "fallback.smil")).code);
        Device.command("am start -n com.norrelio.console/.MainActivity -a com.norrelio.console.action.PLAY");
        for (int i = 0; i < 6; i++) {
            Device.run(1000);
            Device.command("am force-stop com.norrelio.player");
            Device.run(3000);
        }
        assertEquals(printed(), 3, count(printed(), "index.smil#Intent;component=com.norrelio.player/.SmilActivity"));
        assertEquals(printed(), 3, count(printed(), "fallback.smil#Intent;component=com.norrelio.player/.SmilActivity"));
        // the fallback app is told it is the fallback
        assertEquals(printed(), 3, count(printed(), "launch_mode=fallback;"));
        assertTrue(printed(), printed().indexOf("fallback.smil") > printed().lastIndexOf("index.smil#"));
        assertTrue(printed(), printed().lastIndexOf("> reboot") > printed().lastIndexOf("SmilActivity"));
    }

    /** Where the policy keeps the signage launcher off, the home activity starts nothing. */
    @Test
    public void homeWithoutSignageLauncherStartsNothing() throws Exception {
        assertEquals(200, post("/v2/app/start", PLAYER).code);
        ((SignageServiceApp) Device.app()).servicePolicy.applyServicePolicy("CUSTOM_LAUNCHER");
        Device.command("am start -a android.intent.action.MAIN -c android.intent.category.HOME");
        Device.run(1000);
        assertEquals(Launcher.class, Device.activities.resumed().getClass());
        assertEquals(printed(), 0, count(printed(), "> start activity"));
    }

    private static int count(String text, String part) {
        int n = 0;
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) n++;
        return n;
    }

    /** A reboot schedule set through the REST API reboots the device when it falls due. */
    @Test
    public void rebootScheduleRebootsWhenDue() throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10)); // up for ten minutes
        Calendar at = Calendar.getInstance();
        at.add(Calendar.SECOND, 3);
        String body = "{\"days\":[\"" + new SimpleDateFormat("EEE", Locale.US).format(at.getTime()).toUpperCase()
                + "\"],\"time\":\"" + new SimpleDateFormat("HH:mm:ss").format(at.getTime()) + "\"}";
        assertEquals(200, post("/v2/schedule/reboot", body).code);
        assertNotNull(alarm("com.norrelio.console.action.REBOOT"));
        Device.run(5000);
        assertTrue(printed(), printed().contains("> reboot\n"));
        assertNotNull("the next one", alarm("com.norrelio.console.action.REBOOT"));
    }

    /**
     * Before ten minutes of uptime the device doesn't reboot; a day that doesn't exist sets no
     * alarm; STOP_REBOOT cancels the schedule.
     */
    @Test
    public void rebootScheduleErrors() throws Exception {
        Calendar at = Calendar.getInstance();
        at.add(Calendar.SECOND, 2);
        String body = "{\"days\":[\"" + new SimpleDateFormat("EEE", Locale.US).format(at.getTime()).toUpperCase()
                + "\"],\"time\":\"" + new SimpleDateFormat("HH:mm:ss").format(at.getTime()) + "\"}";
        assertEquals(200, post("/v2/schedule/reboot", body).code);
        Device.run(3000);
        assertTrue(printed(), !printed().contains("> reboot"));
        assertNotNull("the next one", alarm("com.norrelio.console.action.REBOOT"));
        assertEquals(200, post("/v2/schedule/reboot", "{\"days\":[\"SOMEDAY\"],\"time\":\"04:00\"}").code);
        Device.run(300);
        assertNull(alarm("com.norrelio.console.action.REBOOT"));
        assertEquals(200, post("/v2/schedule/reboot", body).code);
        Device.run(300);
        assertNotNull(alarm("com.norrelio.console.action.REBOOT"));
        Device.command("am broadcast -a com.norrelio.console.action.STOP_REBOOT");
        assertNull(alarm("com.norrelio.console.action.REBOOT"));
    }

    /** The keep-alive alarm fires every 15 minutes and feeds the watchdog. */
    @Test
    public void keepAliveAlarmFeedsTheWatchdog() {
        ShadowAlarmManager.ScheduledAlarm first = alarm("com.norrelio.console.action.KEEPALIVE");
        assertNotNull(first);
        assertNotNull(signage().watchdog);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(15));
        Device.run(300);
        ShadowAlarmManager.ScheduledAlarm next = alarm("com.norrelio.console.action.KEEPALIVE");
        assertNotNull(next);
        assertTrue(next.triggerAtTime >= first.triggerAtTime + Duration.ofMinutes(15).toMillis());
    }
}
