package com.norrelio.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemProperties;
import android.webkit.WebView;

import com.norrelio.runner.Device;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * P31 expansion storage format, P32 web overlay activity, P33 discovery, P35 player-launched flag,
 * P36 cloud agent switch, through the runner.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceSetupTest {
    private String token;
    private int mark;

    @Before
    public void boot() throws Exception {
        Device.boot();
        token = StartTest.token("");
        mark = Device.printed.length();
    }

    @After
    public void shutdown() {
        Device.shutdown();
    }

    private Device.Response post(String path, String body) throws Exception {
        return Device.http("POST", path, "application/json", body, token);
    }

    private String printed() {
        return Device.printed.substring(mark);
    }

    /** Turns the device until the text is printed, for at most 20 s. */
    private void awaitPrinted(String text) {
        for (long end = Device.now() + 20000; !printed().contains(text) && Device.now() < end; ) Device.run(100);
        assertTrue(printed(), printed().contains(text));
    }

    @Test
    public void p31FormatExpansionOpensTheStorageSettings() throws Exception {
        // without the vendor's storage extension the device's memory card settings format the card
        Device.command("am startservice -n com.norrelio.console/.USBService -a com.norrelio.console.action.FORMAT_EXPANSION");
        assertTrue(printed(), printed().contains("> start activity #Intent;action=android.settings.MEMORY_CARD_SETTINGS;"));
        mark = Device.printed.length();
        Device.command("am start -n com.norrelio.console/.FormatExpansionActivity");
        assertTrue(printed(), printed().contains("> start activity #Intent;action=android.settings.MEMORY_CARD_SETTINGS;"));
    }

    @Test
    public void p31StickIsNotFormattedWhenItCantBeAdopted() throws Exception {
        Device.app().getSharedPreferences("adapi_app_settings_key_com.norrelio.console", 0).edit().putBoolean("autoformat", true).commit();
        File stick = Files.createTempDirectory("stick").toFile();
        Device.command("am broadcast -a android.intent.action.MEDIA_MOUNTED -d file://" + stick.getPath());
        // the stick becomes the default media instead
        awaitPrinted("> broadcast #Intent;action=com.norrelio.adapi.android.action.defaultMediaChanged");
        assertFalse(printed(), printed().contains("MEMORY_CARD_SETTINGS"));
    }

    @Test
    public void p32WebOverlayShowsItsContent() throws Exception {
        Device.command("am start -n com.norrelio.console/.WebAppActivity --es OVERLAY_CONTENT "
                + "'{\"data\":\"http://127.0.0.1:8080/launcher/\"}' --ei BACKGROUND_COLOR 0");
        Activity overlay = Device.activities.resumed();
        assertEquals(WebAppActivity.class, overlay.getClass());
        WebView page = ((WebAppActivity) overlay).webApp.webView;
        assertEquals("http://127.0.0.1:8080/launcher/", shadowOf(page).getLastLoadedUrl());
        // no content: the overlay closes
        Device.command("am start -n com.norrelio.console/.WebAppActivity");
        assertTrue(overlay.isFinishing());
    }

    @Test
    public void p33DiscoveryAdvertisesNothingOnLoopbackOnly() throws Exception {
        UPnPService discovery = (UPnPService) Device.services.get(UPnPService.class);
        assertTrue(discovery.running);
        // SSDP and mDNS go out on each interface's IPv4 address, and this device has only loopback
        assertTrue(discovery.ssdpHandlers.isEmpty());
        assertTrue(discovery.jmdnsInstances.isEmpty());
        // a network change starts them again, with the same result
        Device.command("am broadcast -a android.net.conn.CONNECTIVITY_CHANGE");
        assertTrue(discovery.running);
        assertTrue(discovery.ssdpHandlers.isEmpty());
        assertTrue(Device.http("GET", "/upnphost/desc.xml", null, null, null).body.contains("<UDN>uuid:"));
    }

    @Test
    public void p35PlayerReportsItsLaunch() throws Exception {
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
    public void p36ConfigurationSwitchesTheCloudAgent() throws Exception {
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
        // the REST switch names the agent's package
        mark = Device.printed.length();
        post("/v2/service/icare", "{\"enabled\":true}");
        Device.run(200);
        assertTrue(printed(), printed().contains("> broadcast #Intent;action=norrelio.cloud.intent.action.ENABLE_SERVICE;"));
        assertTrue(printed().contains(";package=com.norrelio.icareservice;"));
    }
}
