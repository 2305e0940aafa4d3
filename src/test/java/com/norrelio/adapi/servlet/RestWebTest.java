package com.norrelio.adapi.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norrelio.runner.Device;
import com.norrelio.runner.JobTest;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Local web UI and UPnP device description, through the runner. */
@RunWith(RobolectricTestRunner.class)
public class RestWebTest extends JobTest {
    public RestWebTest() {
        super(false, null);
    }

    /** Follows one redirect and gives the page it leads to. */
    private static Device.Response redirected(String path, String location) throws Exception {
        Device.Response redirect = Device.http("GET", path, null, null, null);
        assertEquals(302, redirect.code);
        assertEquals("http://127.0.0.1:8080" + location, redirect.headers.get("Location").get(0));
        return Device.http("GET", location, null, null, null);
    }

    /** / leads to the settings page, the favicon to the app's icon; the UI tailorings are listed. */
    @Test
    public void webUi() throws Exception {
        Device.Response page = redirected("/", "/launcher/basicsettings.html");
        assertEquals(200, page.code);
        assertTrue(page.headers.get("Content-Type").get(0).startsWith("text/html"));
        assertTrue(page.body.contains("<html"));
        Device.Response icon = redirected("/favicon.ico", "/launcher/image/favicon.png");
        assertEquals(200, icon.code);
        assertTrue(icon.headers.get("Content-Type").get(0).startsWith("image/png"));
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(icon.bytes));
        assertEquals(64, image.getWidth());
        assertEquals(64, image.getHeight());
        Device.Response tailorings = Device.http("POST", "/launcher/tailoring/list", "application/json", "{}", null);
        assertEquals(200, tailorings.code);
        assertEquals("{}", tailorings.body);
    }

    /** Unknown assets and tailoring functions, methods the launcher doesn't serve. */
    @Test
    public void webUiRefusals() throws Exception {
        assertEquals(404, Device.http("GET", "/launcher/nope.html", null, null, null).code);
        assertEquals(501, Device.http("POST", "/launcher/basicsettings.html", "application/json", "{}", null).code);
        assertEquals(501, Device.http("GET", "/launcher/tailoring/list", null, null, null).code);
        assertEquals(400, Device.http("POST", "/launcher/tailoring/nope", "application/json", "{}", null).code);
        assertEquals(400, Device.http("POST", "/launcher/tailoring/", "application/json", "{}", null).code);
    }

    /** The description names the player, the device's UUID and the address asked; POST is refused. */
    @Test
    public void upnpDescription() throws Exception {
        String token = token("");
        Device.http("POST", "/v2/system/playerInfo", "application/json", "{\"playerName\":\"Lobby\"}", token);
        String playerId = new JSONObject(Device.http("GET", "/v2/system/playerInfo", null, null, token).body).getString("playerId");
        Device.Response desc = Device.http("GET", "/upnphost/desc.xml", null, null, null);
        assertEquals(200, desc.code);
        assertTrue(desc.headers.get("Content-Type").get(0).startsWith("application/xml"));
        assertTrue(desc.body, desc.body.contains("<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major>"
                + "<minor>0</minor></specVersion><URLBase>http://127.0.0.1:8080</URLBase><device>"
                + "<deviceType>urn:schemas-upnp-org:device:basic:1</deviceType><friendlyName>robolectric (Lobby)</friendlyName>"));
        assertTrue(desc.body, desc.body.contains("<UDN>uuid:" + playerId + "</UDN>"));
        assertTrue(desc.body, desc.body.contains(":8443/launcher/basicsettings.html</presentationURL></device></root>"));
        Device.Response refused = Device.http("POST", "/upnphost/desc.xml", "application/json", "{}", null);
        assertEquals(403, refused.code);
        assertEquals("Post access forbidden.", refused.body);
    }
}
