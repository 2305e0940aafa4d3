package com.norrelio.adapi.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.IpPrefix;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.RouteInfo;
import android.net.wifi.ScanResult;

import com.android.internal.app.LocalePicker;
import com.norrelio.runner.Device;
import com.norrelio.runner.DeviceWifiManager;
import com.norrelio.runner.JobTest;

import java.net.InetAddress;
import java.util.Collections;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Content calendars, Wi-Fi, Ethernet, connectivity, mobile, time, time zone, locale. */
@RunWith(RobolectricTestRunner.class)
public class RestScheduleNetworkTest extends JobTest {
    private static final String ICAL = "BEGIN:VCALENDAR\\r\\nVERSION:2.0\\r\\nPRODID:-//test//EN\\r\\nBEGIN:VEVENT\\r\\n"
            + "UID:e1\\r\\nDTSTART:20200101T000000Z\\r\\nDTEND:20600101T000000Z\\r\\nEND:VEVENT\\r\\nEND:VCALENDAR\\r\\n";
    private static final String WIFI = "/v2/android.net.wifi.WifiManager/";

    private final TimeZone zone = TimeZone.getDefault();
    private final Locale locale = Locale.getDefault();

    @After
    @Override
    public void shutdown() {
        DeviceWifiManager.inRange.clear();
        super.shutdown();
        TimeZone.setDefault(zone);
        Locale.setDefault(locale);
    }

    @Test
    public void calendarsAreStoredListedAndRemoved() throws Exception {
        JSONObject inserted = new JSONObject(post("/v2/schedule/calendars/insert",
                "{\"name\":\"lobby\",\"ical\":\"" + ICAL + "\",\"event\":{\"defaultPriority\":3}}").body);
        assertEquals("lobby", inserted.getString("name"));
        assertEquals("lobby", new JSONArray(post("/v2/schedule/calendars/list", "{}").body).getJSONObject(0).getString("name"));
        JSONObject stored = new JSONObject(post("/v2/schedule/calendars/query", "{\"name\":\"lobby\"}").body);
        assertTrue(stored.getString("ical").contains("UID:e1"));
        assertEquals(3, stored.getJSONObject("event").getInt("defaultPriority"));
        post("/v2/schedule/calendars/update", "{\"name\":\"lobby\",\"event\":{\"defaultPriority\":7}}");
        assertEquals(7, new JSONObject(post("/v2/schedule/calendars/query", "{\"name\":\"lobby\"}").body)
                .getJSONObject("event").getInt("defaultPriority"));
        assertEquals("null", post("/v2/schedule/calendars/delete", "{\"name\":\"lobby\"}").body);
        assertEquals("[]", post("/v2/schedule/calendars/list", "{}").body);
    }

    @Test
    public void calendarErrors() throws Exception {
        assertError("ACCESSVIOLATION", Device.http("POST", "/v2/schedule/calendars/list", "application/json", "{}", null));
        assertError("Exception: CalendarManagerServlet does not support POST /nope", post("/v2/schedule/calendars/nope", "{}"));
        assertError("Exception: CalendarManagerServlet does not support GET /list",
                Device.http("GET", "/v2/schedule/calendars/list", null, null, token));
        // no name, a reserved name or an unknown one: nothing stored or found
        assertEquals("null", post("/v2/schedule/calendars/insert", "{\"ical\":\"\"}").body);
        assertEquals("null", post("/v2/schedule/calendars/insert", "{\"name\":\"adapi:x\"}").body);
        assertEquals("null", post("/v2/schedule/calendars/query", "{\"name\":\"none\"}").body);
        assertEquals("null", post("/v2/schedule/calendars/update", "{\"name\":\"none\"}").body);
    }

    @Test
    public void wifiNetworksAreAddedScannedAndRemoved() throws Exception {
        int netId = Integer.parseInt(post(WIFI + "addNetwork", "{\"SSID\":\"\\\"Office\\\"\",\"preSharedKey\":\"\\\"secret\\\"\","
                + "\"allowedKeyManagement\":6,\"wepKeys\":[\"\\\"wep01\\\"\"]}").body);
        JSONObject network = new JSONArray(post(WIFI + "getConfiguredNetworks", "{}").body).getJSONObject(0);
        assertEquals("\"Office\"", network.getString("SSID"));
        assertEquals(netId, network.getInt("networkId"));
        // flags and WEP keys read back under the names they are given by
        assertEquals(6, network.getInt("allowedKeyManagement"));
        assertEquals("\"wep01\"", network.getJSONArray("wepKeys").getString(0));
        assertEquals("true", post(WIFI + "enableNetwork", "{\"netId\":" + netId + ",\"disableOthers\":true}").body);
        assertEquals(String.valueOf(netId), post(WIFI + "updateNetwork",
                "{\"SSID\":\"\\\"Office\\\"\",\"networkId\":" + netId + ",\"priority\":4}").body);
        assertEquals(4, new JSONArray(post(WIFI + "getConfiguredNetworks", "{}").body).getJSONObject(0).getInt("priority"));
        // a committed configuration that names another network adds it beside the first
        String commitId = new JSONObject(post("/v2/task/importConfiguration", "{\"userPref\":{\"net.wifi.ssid\":\"Lobby\"}}").body)
                .getString("commitId");
        post("/v2/task/commitConfiguration", "{\"commitId\":\"" + commitId + "\"}");
        assertTrue("commitId: " + commitId, turnUntil(5000, () -> new JSONArray(post(WIFI + "getConfiguredNetworks", "{}").body).length() == 2));
        JSONObject lobby = new JSONArray(post(WIFI + "getConfiguredNetworks", "{}").body).getJSONObject(1);
        assertEquals("\"Lobby\"", lobby.getString("SSID"));
        assertEquals("true", post(WIFI + "removeNetwork", "{\"netId\":" + lobby.getInt("networkId") + "}").body);

        ScanResult office = new ScanResult();
        office.SSID = "Office";
        office.BSSID = "02:00:00:00:00:01";
        office.capabilities = "[WPA2-PSK-CCMP][ESS]";
        office.frequency = 2412;
        office.level = -50;
        DeviceWifiManager.inRange.add(office);
        assertEquals("true", post(WIFI + "startScan", "{}").body);
        JSONObject found = new JSONArray(post(WIFI + "getScanResults", "{}").body).getJSONObject(0);
        assertEquals("Office", found.getString("SSID"));
        assertEquals(-50, found.getInt("level"));
        assertEquals("4", post(WIFI + "calculateSignalLevel", "{\"rssi\":-50,\"numLevel\":5}").body);

        assertEquals("true", post(WIFI + "removeNetwork", "{\"netId\":" + netId + "}").body);
        assertEquals("[]", post(WIFI + "getConfiguredNetworks", "{}").body);
        assertEquals("true", post(WIFI + "setWifiEnabled", "{\"enabled\":false}").body);
        assertEquals("false", post(WIFI + "isWifiEnabled", "{}").body);
        assertEquals(0, new JSONObject(post(WIFI + "getDhcpInfo", "{}").body).getInt("ipAddress"));
    }

    @Test
    public void wifiErrors() throws Exception {
        assertError("ACCESSVIOLATION", Device.http("POST", WIFI + "isWifiEnabled", "application/json", "{}", null));
        assertError("Exception: No value for SSID", post(WIFI + "addNetwork", "{}"));
        assertError("Exception: No value for netId", post(WIFI + "enableNetwork", "{}"));
        assertError("Exception: nope not supported.", post(WIFI + "nope", "{}"));
    }

    @Test
    public void ethernetConnectivityAndMobileStatus() throws Exception {
        // the device's one Ethernet port
        assertEquals("[\"eth0\"]", post("/v2/android.net.ethernet.EthernetManager/getAvailableInterfaces", "{}").body);
        assertEquals("true", post("/v2/android.net.ethernet.EthernetManager/isAvailable", "{}").body);
        assertEquals("false", post("/v2/android.net.ethernet.EthernetManager/isAvailable", "{\"name\":\"eth1\"}").body);
        JSONObject active = new JSONObject(post("/v2/android.net.ConnectivityManager/getActiveNetworkInfo", "{}").body);
        assertTrue(active.getBoolean("connected"));
        assertEquals(active.getInt("type"), new JSONObject(post("/v2/android.net.ConnectivityManager/getNetworkInfo",
                "{\"networkType\":" + active.getInt("type") + "}").body).getInt("type"));
        assertEquals("true", post("/v2/android.net.ConnectivityManager/isNetworkTypeValid", "{\"networkType\":1}").body);
        JSONObject loopback = new JSONObject(post("/v2/android.net.ConnectivityManager/getNetworkInterface", "{\"name\":\"lo\"}").body);
        assertTrue(loopback.getBoolean("up"));
        assertTrue(post("/v2/android.net.ConnectivityManager/getAllNetworkInterfaces", "{}").body.contains("\"name\":\"lo\""));
        // the active network runs on the loopback interface, the one this device has
        ConnectivityManager manager = Device.app().getSystemService(ConnectivityManager.class);
        LinkProperties link = new LinkProperties();
        link.setInterfaceName("lo");
        link.setLinkAddresses(Collections.singletonList(new LinkAddress("127.0.0.1/8")));
        link.addRoute(new RouteInfo(new IpPrefix("0.0.0.0/0"), InetAddress.getByName("127.0.0.1"), "lo"));
        link.setDnsServers(Collections.singletonList(InetAddress.getByName("127.0.0.1")));
        shadowOf(manager).setLinkProperties(manager.getActiveNetwork(), link);
        JSONObject network = new JSONArray(post("/v2/android.net.ConnectivityManager/getAllNetworks", "{}").body)
                .getJSONObject(0);
        assertEquals(active.getInt("type"), network.getJSONObject("networkInfo").getInt("type"));
        JSONObject properties = network.getJSONObject("linkProperties");
        assertEquals("{\"address\":\"127.0.0.1\",\"prefixLength\":8,\"linkLocal\":false}",
                properties.getJSONArray("linkAddresses").getString(0));
        assertEquals("{\"destination\":\"0.0.0.0\\/0\",\"gateway\":\"127.0.0.1\",\"default\":true}",
                properties.getJSONArray("routes").getString(0));
        assertEquals("[\"127.0.0.1\"]", properties.getJSONArray("dnsServers").toString());
        assertEquals("lo", network.getJSONObject("networkInterface").getString("name"));
        assertEquals("lo", new JSONObject(post("/v2/android.net.ConnectivityManager/getLinkProperties",
                "{\"networkType\":" + active.getInt("type") + "}").body).getString("interfaceName"));
        assertEquals("5", post("/v2/android.telephony.TelephonyManager/getSimState", "{}").body);
        assertEquals("0", post("/v2/android.telephony.TelephonyManager/getDataState", "{}").body);
    }

    @Test
    public void networkStatusErrors() throws Exception {
        assertError("ACCESSVIOLATION", Device.http("POST", "/v2/android.net.ethernet.EthernetManager/isAvailable",
                "application/json", "{}", null));
        assertError("Exception: EthernetManagerServlet does not support GET /isAvailable",
                Device.http("GET", "/v2/android.net.ethernet.EthernetManager/isAvailable", null, null, token));
        assertError("ACCESSVIOLATION", Device.http("POST", "/v2/android.net.ConnectivityManager/getAllNetworks",
                "application/json", "{}", null));
        assertError("Exception: No value for networkType", post("/v2/android.net.ConnectivityManager/getNetworkInfo", "{}"));
        assertEquals("null", post("/v2/android.net.ConnectivityManager/getNetworkInterface", "{\"name\":\"none0\"}").body);
        assertError("ACCESSVIOLATION", Device.http("POST", "/v2/android.telephony.TelephonyManager/getSimState",
                "application/json", "{}", null));
        assertError("Exception: nope not supported.", post("/v2/android.telephony.TelephonyManager/nope", "{}"));
    }

    @Test
    public void timeZoneIsSetAndReadBack() throws Exception {
        assertEquals("null", post("/v2/android.app.AlarmManager/setTimeZone", "{\"timeZone\":\"Asia/Tokyo\"}").body);
        assertEquals("Asia/Tokyo", new JSONObject(post("/v2/java.util.TimeZone/getDefault", "{}").body).getString("ID"));
        JSONObject now = new JSONObject(post("/v2/java.util.Calendar/getInstance", "{}").body);
        assertEquals("Asia/Tokyo", now.getJSONObject("timeZone").getString("ID"));
        assertEquals(32400000, now.getJSONObject("fields").getInt("ZONE_OFFSET"));
        assertEquals(0, new JSONObject(post("/v2/java.util.Calendar/getInstance", "{\"timezone\":\"UTC\"}").body)
                .getJSONObject("fields").getInt("ZONE_OFFSET"));
        assertEquals(3600000, new JSONObject(post("/v2/java.util.TimeZone/getTimeZone", "{\"ID\":\"Europe/Paris\"}").body)
                .getInt("rawOffset"));
        assertTrue(post("/v2/java.util.TimeZone/getAvailableIDs", "{}").body.contains("\"Europe\\/Paris\""));
        assertEquals("null", post("/v2/android.app.AlarmManager/setTime", "{\"millis\":1767225600000}").body);
        assertTrue(Device.printed.toString().contains("> set time 2026-01-01T00:00:00Z"));

        JSONObject locale = new JSONObject(post("/v2/java.util.Locale/getInstance", "{}").body);
        assertEquals("en-US", locale.getString("id"));
        JSONObject french = new JSONObject(post("/v2/java.util.Locale/getInstance",
                "{\"id\":\"fr_FR\",\"nativeDisplay\":true,\"titledDisplay\":true}").body);
        assertEquals("fr-FR", french.getString("id"));
        assertEquals("Français", french.getString("displayLanguage"));
        // a new system locale is read back
        LocalePicker.updateLocale(Locale.GERMANY);
        assertEquals("de-DE", new JSONObject(post("/v2/java.util.Locale/getInstance", "{}").body).getString("id"));
    }

    @Test
    public void timeErrors() throws Exception {
        assertError("ACCESSVIOLATION", Device.http("POST", "/v2/android.app.AlarmManager/setTimeZone",
                "application/json", "{\"timeZone\":\"UTC\"}", null));
        assertError("Exception: No value for timeZone", post("/v2/android.app.AlarmManager/setTimeZone", "{}"));
        assertError("Exception: Timezone: Nowhere/City is not an Olson ID",
                post("/v2/android.app.AlarmManager/setTimeZone", "{\"timeZone\":\"Nowhere/City\"}"));
        assertError("Exception: nope not supported.", post("/v2/android.app.AlarmManager/nope", "{}"));
        assertError("Exception: No value for timezone", post("/v2/java.util.Calendar/getInstance", "{\"tz\":\"UTC\"}"));
        assertError("Exception: No value for ID", post("/v2/java.util.TimeZone/getTimeZone", "{}"));
        assertError("ACCESSVIOLATION", Device.http("POST", "/v2/java.util.Locale/getInstance", "application/json", "{}", null));
        assertEquals("null", post("/v2/java.util.Locale/getInstance", "{\"id\":\"not a tag\"}").body);
    }
}
