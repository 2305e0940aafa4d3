package com.norrelio.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemProperties;

import com.norrelio.runner.Device;
import com.norrelio.runner.JobTest;

import java.io.File;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.stream.Stream;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Expansion storage format, discovery, player-launched flag, cloud agent switch,
 * through the runner (the web overlay activity is ScreensTest's).
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceSetupTest extends JobTest {
    @Test
    public void formatExpansionOpensTheStorageSettings() throws Exception {
        // without the vendor's storage extension the device's memory card settings format the card
        // (ScreensTest has FormatExpansionActivity, which does the same)
        Device.command("am startservice -n com.norrelio.console/.USBService -a com.norrelio.console.action.FORMAT_EXPANSION");
        assertTrue(printed(), printed().contains("> start activity #Intent;action=android.settings.MEMORY_CARD_SETTINGS;"));
    }

    @Test
    public void stickIsNotFormattedWhenItCantBeAdopted() throws Exception {
        Device.app().getSharedPreferences("adapi_app_settings_key_com.norrelio.console", 0).edit().putBoolean("autoformat", true).commit();
        File stick = Files.createTempDirectory("stick").toFile();
        Device.command("am broadcast -a android.intent.action.MEDIA_MOUNTED -d file://" + stick.getPath());
        // the stick becomes the default media instead
        awaitPrinted("> broadcast #Intent;action=com.norrelio.adapi.android.action.defaultMediaChanged");
        assertFalse(printed(), printed().contains("MEMORY_CARD_SETTINGS"));
    }

    /** Runs ip in the test's own network namespace (only loopback, root there). */
    private static void ip(String... args) throws Exception {
        assertEquals(0, new ProcessBuilder(Stream.concat(Stream.of("ip"), Stream.of(args)).toArray(String[]::new))
                .inheritIO().start().waitFor());
    }

    /** Sends an SSDP search from the address until an answer comes, for at most 10 s. */
    private static String search(InetAddress address) throws Exception {
        byte[] search = "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\nST: ssdp:all\r\n\r\n"
                .getBytes(StandardCharsets.US_ASCII);
        try (MulticastSocket socket = new MulticastSocket(new InetSocketAddress(address, 0))) {
            socket.setNetworkInterface(NetworkInterface.getByInetAddress(address));
            socket.setSoTimeout(1000);
            DatagramPacket answer = new DatagramPacket(new byte[2048], 2048);
            for (int i = 0; i < 10; i++) {
                socket.send(new DatagramPacket(search, search.length, new InetSocketAddress("239.255.255.250", 1900)));
                try {
                    socket.receive(answer);
                    return new String(answer.getData(), 0, answer.getLength(), StandardCharsets.US_ASCII);
                } catch (SocketTimeoutException e) {
                    // the responder is not listening yet
                }
            }
            return "";
        }
    }

    @Test
    public void discoveryAnswersOnEachNetworkAddress() throws Exception {
        UPnPService discovery = (UPnPService) Device.services.get(UPnPService.class);
        // an IPv4 address of the machine's own; in a network namespace with only loopback (as CI
        // runs the tests), the test gives loopback one (TEST-NET-1) and takes it back after
        InetAddress address = Collections.list(NetworkInterface.getNetworkInterfaces()).stream()
                .filter(n -> !n.getName().equals("lo")).flatMap(n -> Collections.list(n.getInetAddresses()).stream())
                .filter(a -> a instanceof Inet4Address).findFirst().orElse(null);
        boolean given = address == null;
        if (given) {
            // loopback is not advertised
            assertTrue(discovery.running && discovery.ssdpHandlers.isEmpty());
            address = InetAddress.getByName("192.0.2.1");
            ip("addr", "add", "192.0.2.1/32", "dev", "lo");
            ip("link", "set", "lo", "multicast", "on");
        }
        try {
            // the network change starts SSDP and mDNS on the address
            Device.command("am broadcast -a android.net.conn.CONNECTIVITY_CHANGE");
            String desc = Device.http("GET", "/upnphost/desc.xml", null, null, null).body;
            String udn = desc.substring(desc.indexOf("<UDN>") + 5, desc.indexOf("</UDN>"));
            String answer = search(address);
            assertTrue(answer, answer.contains("LOCATION: http://" + address.getHostAddress() + ":8080/upnphost/desc.xml\r\n"));
            assertTrue(answer, answer.contains("USN: " + udn + "::upnp:rootdevice\r\n"));
            try (JmDNS mdns = JmDNS.create(address)) {
                ServiceInfo[] found = mdns.list("_adapi-https._tcp.local.");
                assertEquals(1, found.length);
                assertEquals(8443, found[0].getPort());
            }
        } finally {
            // (the adverts stop while the address is there: without it, they take long to stop)
            Device.shutdown();
            if (given) {
                ip("link", "set", "lo", "multicast", "off");
                ip("addr", "del", "192.0.2.1/32", "dev", "lo");
            }
        }
    }

    @Test
    public void playerReportsItsLaunch() throws Exception {
        Device.command("am broadcast -n com.norrelio.console/.NorreLioPlayerLaunchedReceiver --ez launched true");
        assertEquals("true", SystemProperties.get("sys.disable_contentvideoview"));
        Device.command("am broadcast -n com.norrelio.console/.NorreLioPlayerLaunchedReceiver --ez launched false");
        assertEquals("false", SystemProperties.get("sys.disable_contentvideoview"));
        // a broadcast without the flag counts as not launched
        Device.command("am broadcast -n com.norrelio.console/.NorreLioPlayerLaunchedReceiver --ez launched true");
        Device.command("am broadcast -n com.norrelio.console/.NorreLioPlayerLaunchedReceiver");
        assertEquals("false", SystemProperties.get("sys.disable_contentvideoview"));
    }

    private void importConfiguration(String userPref) throws Exception {
        JSONObject imported = new JSONObject(post("/v2/task/importConfiguration", "{\"userPref\":" + userPref + "}").body);
        post("/v2/task/commitConfiguration", "{\"commitId\":\"" + imported.getString("commitId") + "\"}");
        Device.run(500);
    }

    @Test
    public void configurationSwitchesTheCloudAgent() throws Exception {
        importConfiguration("[{\"name\":\"service.icare.enabled\",\"value\":\"true\"},"
                + "{\"name\":\"service.icare.server.host\",\"value\":\"care.example\"},"
                + "{\"name\":\"service.icare.server.port\",\"value\":\"443\"}]");
        assertTrue(printed(), printed().contains("> broadcast #Intent;action=norrelio.cloud.intent.action.ENABLE_SERVICE;"));
        // the agent reads its server from the console's settings store for it
        assertEquals("care.example", Device.app().getSharedPreferences("adapi_app_settings_key_com.norrelio.icareservice", 0)
                .getString("host", null));
        assertEquals(443, Device.app().getSharedPreferences("adapi_app_settings_key_com.norrelio.icareservice", 0)
                .getInt("port", 0));
        // the agent, once on, reports so in persist.sys.icare.enabled; switching it off is a change
        SystemProperties.set("persist.sys.icare.enabled", "true");
        mark = Device.printed.length();
        importConfiguration("[{\"name\":\"service.icare.enabled\",\"value\":\"false\"}]");
        assertTrue(printed(), printed().contains("> broadcast #Intent;action=norrelio.cloud.intent.action.DISABLE_SERVICE;"));
        // (RestServiceTest has the REST switch)
    }
}
