package com.norrelio.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norrelio.runner.Device;
import com.norrelio.runner.JobTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * The variant names the device reports (ro.adapi.factoryDefaults, given as device.properties)
 * apply their service policy and defaults when the app is created. The app is created before a
 * test's @Before and BuildCompat reads the names once per sandbox, so each device gives its names
 * in @BeforeClass and has a sandbox of its own (a Config of its own). Variants whose defaults take
 * the same path with other values share a device and are read back once.
 */
@RunWith(Enclosed.class)
public class VariantsTest {
    abstract static class VariantDevice extends JobTest {
        VariantDevice() {
            super(false, null);
        }

        static void report(String names) {
            System.setProperty("device.properties", "ro.adapi.factoryDefaults=" + names);
        }

        @AfterClass
        public static void unreport() {
            System.clearProperty("device.properties");
        }

        static String log() {
            StringBuilder log = new StringBuilder();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SignageServiceApp")) log.append(item.msg).append('\n');
            return log.toString();
        }

        static void assertApplied(String... names) {
            for (String name : names) assertTrue(log(), log().contains("variant applied: " + name + "\n"));
        }

        JSONObject get(String path) throws Exception {
            return new JSONObject(Device.http("GET", path, null, null, token).body);
        }

        JSONObject post(String path) throws Exception {
            return new JSONObject(Device.http("POST", path, "application/json", "{}", token).body);
        }
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(instrumentedPackages = "com.norrelio.console.variant.Enterprise")
    public static class Enterprise extends VariantDevice {
        @BeforeClass
        public static void names() {
            report("Enterprise,Deloitte,EMS-Accenture,Concierge");
        }

        @Test
        public void enterprisePolicyAdminPasswordAndConciergeDefaults() throws Exception {
            assertApplied("Enterprise", "Deloitte", "EMS-Accenture", "Concierge");
            // EMS-Accenture's admin password replaces the empty one
            assertEquals(400, login("").code);
            token = token("4dm1n!");
            // ENTERPRISE sets no flag that a policy state reads: the states stay the standard ones
            JSONObject policy = get("/v2/service/policy");
            assertEquals("POLICY_STATE_ENFORCED", policy.getString("signageService"));
            assertEquals("POLICY_STATE_ENABLED", policy.getString("signageLauncher"));
            // Concierge's start content and reboot schedule, console setting and web UI tailoring
            assertEquals("com.lumi.conciergeand.MainActivity", get("/v2/app/start").getString("className"));
            assertEquals("04:00", get("/v2/schedule/reboot").getString("time"));
            assertFalse(post("/v2/system/prefs/list").getBoolean("demoModeEnabled"));
            assertEquals("image/concierge_logo.png", new JSONObject(Device.http("POST", "/launcher/tailoring/list",
                    "application/json", "{}", null).body).getString("basic.banner.logo"));
        }
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(instrumentedPackages = "com.norrelio.console.variant.CustomLauncher")
    public static class CustomLauncher extends VariantDevice {
        @BeforeClass
        public static void names() {
            report("CustomLauncher,Gogat,Scala,GoBright");
        }

        @Test
        public void customLauncherPolicy() throws Exception {
            assertApplied("CustomLauncher", "Gogat", "Scala", "GoBright");
            token = token("010101");
            JSONObject policy = get("/v2/service/policy");
            assertEquals("POLICY_STATE_FORBIDDEN", policy.getString("signageLauncher"));
            assertEquals("POLICY_STATE_FORBIDDEN", policy.getString("networkAccess"));
            assertEquals("POLICY_STATE_FORBIDDEN", policy.getString("usbConfig"));
        }
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(instrumentedPackages = "com.norrelio.console.variant.MinimalService")
    public static class MinimalService extends VariantDevice {
        @BeforeClass
        public static void names() {
            report("Meetio,MinimalService,Nimway,NoSuchVariant");
        }

        @Test
        public void minimalServicePolicyStartsNoService() {
            assertApplied("Meetio", "MinimalService", "Nimway");
            // this SKU is not "platform": the signage service is forbidden, so nothing is served
            SignageServiceApp app = (SignageServiceApp) Device.app();
            assertEquals(ServicePolicy.PolicyState.POLICY_STATE_FORBIDDEN, app.servicePolicy.getPolicyState("signageService"));
            assertFalse(Device.listening(8080));
            assertNull(Device.services.get(SignageService.class));
        }

        @Test
        public void unknownNameIsSkipped() {
            assertFalse(log(), log().contains("NoSuchVariant"));
        }
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(instrumentedPackages = "com.norrelio.console.variant.ViewSonic")
    public static class ViewSonic extends VariantDevice {
        @BeforeClass
        public static void names() {
            report("ViewSonic,Stino,Hitachi-Dual,XpacePlus");
        }

        @Test
        public void oemPolicyAndDefaultWifiNetwork() throws Exception {
            assertApplied("ViewSonic", "Stino", "Hitachi-Dual", "XpacePlus");
            token = token("");
            // OEM sets no flag that a policy state reads: the states stay the standard ones
            assertEquals("POLICY_STATE_ENFORCED", get("/v2/service/policy").getString("signageService"));
            // Hitachi-Dual's default network (no SSID given) is added on the first start
            JSONArray networks = new JSONArray(Device.http("GET", "/v2/android.net.wifi.WifiManager/getConfiguredNetworks", null, null, token).body);
            assertEquals(1, networks.length());
            assertTrue(networks.getJSONObject(0).getBoolean("hiddenSSID"));
        }
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(instrumentedPackages = "com.norrelio.console.variant.Schneider")
    public static class Schneider extends VariantDevice {
        @BeforeClass
        public static void names() {
            report("Schneider;ro.adapi.playerId=00000002-a1b2-4000-8000-00a1b2c3d4e5");
        }

        @Test
        public void playerNameAndWebPlayerSettings() throws Exception {
            assertApplied("Schneider");
            token = token("000000");
            // the model description and the low 48 bits of the player id
            assertTrue(get("/v2/system/playerInfo").getString("playerName").endsWith("-00a1b2c3d4e5"));
            String settings = post("/v2/app/settings/com.automatic.webplayer/all").getJSONArray("settings").toString();
            assertTrue(settings, settings.contains("{\"name\":\"username\",\"value\":\"admin\"}"));
        }
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(instrumentedPackages = "com.norrelio.console.variant.Appspace")
    public static class Appspace extends VariantDevice {
        @BeforeClass
        public static void names() {
            report("Appspace");
        }

        @Test
        public void builtinSolutionIsInstalled() throws Exception {
            assertApplied("Appspace");
            JSONArray solutions = new JSONArray(Device.http("POST", "/v2/app/solutions/list", "application/json", "{}", token("")).body);
            assertEquals("appspace-app", solutions.getJSONObject(0).getString("name"));
        }
    }
}
