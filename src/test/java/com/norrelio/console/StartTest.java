package com.norrelio.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.norrelio.runner.Device;
import com.norrelio.runner.JobTest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start and the first REST jobs, through the runner. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends JobTest {
    public StartTest() {
        super(false, null);
    }

    @Test
    public void bootBindsTheManagersAndServesTheWebApps() throws Exception {
        for (Class<?> manager : new Class<?>[] {PreferenceManagerService.class, UserManagerService.class,
                LicenseManagerService.class, SessionManagerService.class, SolutionManagerService.class,
                FileManagerService.class, HttpService.class}) {
            assertNotNull(manager.getSimpleName(), Device.services.get((Class) manager));
        }
        Device.Response noToken = Device.http("GET", "/v2/system/modelInfo", null, null, null);
        assertEquals(400, noToken.code);
        assertTrue(noToken.body.contains("ACCESSVIOLATION"));
        assertEquals(302, Device.http("GET", "/", null, null, null).code);
        assertTrue(Device.http("GET", "/upnphost/desc.xml", null, null, null).body.contains("<UDN>uuid:"));
    }

    @Test
    public void modelInfo() throws Exception {
        Device.Response response = Device.http("GET", "/v2/system/modelInfo", null, null, token(""));
        assertEquals(200, response.code);
        JSONObject info = new JSONObject(response.body);
        assertEquals("robolectric", info.getString("modelName"));
        assertTrue(info.has("options"));
    }
}
