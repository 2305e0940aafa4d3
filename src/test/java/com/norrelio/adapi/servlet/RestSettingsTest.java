package com.norrelio.adapi.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.admin.DevicePolicyManager;

import com.norrelio.runner.Device;
import com.norrelio.runner.JobTest;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Player identity and settings, bulk configuration, power and capture, reboot
 * schedule, through the runner.
 */
@RunWith(RobolectricTestRunner.class)
public class RestSettingsTest extends JobTest {
    private JSONObject postJson(String path, String body) throws Exception {
        Device.Response response = post(path, body);
        assertEquals(response.toString(), 200, response.code);
        return new JSONObject(response.body);
    }

    /** The value of the named entry of an exported userPref list. */
    private static Object pref(JSONObject config, String name) throws Exception {
        JSONArray prefs = config.getJSONArray("userPref");
        for (int i = 0; i < prefs.length(); i++) {
            if (name.equals(prefs.getJSONObject(i).getString("name"))) return prefs.getJSONObject(i).opt("value");
        }
        return null;
    }

    /** The player's name, console settings, metadata and Android settings are stored and read back. */
    @Test
    public void playerIdentityAndSettings() throws Exception {
        assertEquals("Lobby", postJson("/v2/system/playerInfo", "{\"playerName\":\"Lobby\"}").getString("playerName"));
        JSONObject info = new JSONObject(Device.http("GET", "/v2/system/playerInfo", null, null, token).body);
        assertEquals("Lobby", info.getString("playerName"));
        assertNotNull(info.getString("playerId"));
        assertEquals(true, postJson("/v2/system/prefs/update", "{\"hideIpAddress\":true}").get("hideIpAddress"));
        assertEquals("{\"hideIpAddress\":true}", postJson("/v2/system/prefs/list", "{\"names\":[\"hideIpAddress\"]}").toString());
        postJson("/v2/system/metadata/update", "{\"room\":\"A1\",\"floor\":2}");
        assertEquals("{\"room\":\"A1\"}", postJson("/v2/system/metadata/list", "{\"globs\":[\"r.*\"]}").toString());
        for (String table : new String[] {"System", "Secure", "Global"}) {
            String settings = "/v2/android.provider.Settings." + table;
            assertEquals("true", post(settings + "/putString", "{\"name\":\"screen_brightness\",\"value\":\"128\"}").body);
            assertEquals("\"128\"", post(settings + "/getString", "{\"name\":\"screen_brightness\"}").body);
        }
    }

    /** An imported configuration is applied on commit and exported again; the old password no longer opens. */
    @Test
    public void bulkConfiguration() throws Exception {
        JSONObject imported = postJson("/v2/task/importConfiguration",
                "{\"userPref\":{\"info.playerName\":\"Hall\",\"time.timeZone\":\"Europe/Paris\",\"system.locale\":\"fr_FR\","
                + "\"security.users.admin.password\":\"s3cret\"}}");
        String commitId = imported.getString("commitId");
        assertFalse(commitId.isEmpty());
        assertEquals(commitId, postJson("/v2/task/commitConfiguration", "{\"commitId\":\"" + commitId + "\"}").getString("commitId"));
        JSONObject exported = postJson("/v2/task/exportConfiguration", "{}");
        assertEquals("Hall", pref(exported, "info.playerName"));
        assertEquals("Europe/Paris", pref(exported, "time.timeZone"));
        assertEquals("fr-FR", pref(exported, "system.locale"));
        assertEquals("fr-FR", Device.app().getResources().getConfiguration().getLocales().get(0).toLanguageTag());
        assertEquals("Hall", new JSONObject(Device.http("GET", "/v2/system/playerInfo", null, null, token).body).getString("playerName"));
        assertEquals(200, login("s3cret").code);
        assertError("invalid_client", login(""));
    }

    /** Reboot, power off and factory reset ask the device; a screenshot comes back in the asked size and type. */
    @Test
    public void powerAndCapture() throws Exception {
        assertEquals("{}", post("/v2/task/reboot", "{}").body);
        assertTrue(printed(), printed().contains("> reboot"));
        assertEquals("{}", post("/v2/task/powerOff", "{}").body);
        assertTrue(printed(), printed().contains("> shutdown"));
        assertEquals("{}", post("/v2/task/factoryReset", "{}").body);
        assertTrue(printed(), printed().contains("action=android.intent.action.FACTORY_RESET")
                || shadowOf(Device.app().getSystemService(DevicePolicyManager.class)).getWipeCalledTimes() > 0);

        Device.Response shot = post("/v2/task/screenshot", "{\"width\":64,\"height\":36,\"quality\":80}");
        assertEquals(shot.toString(), 200, shot.code);
        assertTrue(shot.headers.get("Content-Type").get(0).startsWith("image/jpeg"));
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(shot.bytes));
        assertEquals(64, image.getWidth());
        assertEquals(36, image.getHeight());
        Device.Response png = post("/v2/task/screenshot", "{\"type\":\"image/png\"}");
        assertEquals("\u0089PNG", new String(png.bytes, 0, 4, StandardCharsets.ISO_8859_1));
    }

    /** A reboot schedule is stored, read back, and sets the alarm for its next day and time. */
    @Test
    public void rebootSchedule() throws Exception {
        String schedule = "{\"days\":[\"MON\",\"THU\"],\"time\":\"04:00\"}";
        assertEquals("null", post("/v2/schedule/reboot", schedule).body);
        assertEquals(schedule, Device.http("GET", "/v2/schedule/reboot", null, null, token).body);
        Device.run(200);
        ShadowAlarmManager.ScheduledAlarm alarm = null;
        for (ShadowAlarmManager.ScheduledAlarm scheduled : shadowOf(Device.app().getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if ("com.norrelio.console.action.REBOOT".equals(shadowOf(scheduled.operation).getSavedIntent().getAction())) alarm = scheduled;
        }
        assertNotNull(alarm);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertTrue(at.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY || at.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY);
        assertEquals(4, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));
        assertTrue(alarm.triggerAtTime > Device.now() && alarm.triggerAtTime - Device.now() <= 7 * 24 * 3600 * 1000L);
    }

    /** Without a token, or with one that was never given. */
    @Test
    public void refusedWithoutAToken() throws Exception {
        for (String path : new String[] {"/v2/system/playerInfo", "/v2/system/prefs/list", "/v2/system/metadata/list",
                "/v2/android.provider.Settings.System/getString", "/v2/task/exportConfiguration", "/v2/task/reboot",
                "/v2/task/screenshot", "/v2/schedule/reboot"}) {
            assertError("ACCESSVIOLATION", Device.http("POST", path, "application/json", "{}", null));
            assertError("ACCESSVIOLATION", Device.http("POST", path, "application/json", "{}", "0123ABCD"));
        }
        assertFalse(printed(), printed().contains("> reboot"));
    }

    /** Unknown paths, and empty, malformed or wrong fields. */
    @Test
    public void unknownPathsAndBadFields() throws Exception {
        assertError("Exception: SystemPrefsServlet does not support POST /nope", post("/v2/system/prefs/nope", "{}"));
        assertError("Exception: nope not supported.", post("/v2/android.provider.Settings.Secure/nope", "{}"));
        assertError("Exception: nope not supported.", post("/v2/task/nope", "{}"));
        assertError("Exception: nope not supported.", post("/v2/schedule/nope", "{}"));
        assertError("Exception: No value for name", post("/v2/android.provider.Settings.System/getString", "{}"));
        assertError("parameters missed", post("/v2/task/importConfiguration", "{}"));
        assertError("Exception: End of input at character 12 of {\"userPref\":", post("/v2/task/importConfiguration", "{\"userPref\":"));
        assertError("parameters missed", post("/v2/task/commitConfiguration", "{}"));
        assertError("commit id not valid", post("/v2/task/commitConfiguration", "{\"commitId\":\"0123\"}"));
    }
}
