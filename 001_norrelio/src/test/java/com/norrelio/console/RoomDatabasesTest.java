package com.norrelio.console;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.norrelio.adapi.logging.DeviceLogProto;

import androidx.room.Room;

import java.time.Instant;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import org.robolectric.RobolectricTestRunner;

/**
 * Each Room database, opened by name as its service opens it, stores a record through its access
 * object and reads it back. Room refuses queries on the main thread, so the calls run on a worker
 * as in the services.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomDatabasesTest {
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void stopWorker() {
        worker.shutdownNow();
    }

    private <T> T onWorker(Callable<T> call) throws Exception {
        return worker.submit(call).get();
    }

    @Test
    public void calendarStoresCalendarAndReadsItBack() throws Exception {
        CalendarDatabase database = Room.databaseBuilder(context, CalendarDatabase.class, "Calendar").build();
        CalendarAccess_Impl access = (CalendarAccess_Impl) database.getCalendarAccess();
        JSONObject request = new JSONObject()
                .put("name", "lobby")
                .put("ical", "BEGIN:VCALENDAR\r\nEND:VCALENDAR\r\n")
                .put("event", new JSONObject().put("defaultPriority", 3));

        CalendarData stored = onWorker(() -> {
            assertNotNull(CalendarAccess_Impl.insertFromJson(access, request, false));
            return access.findByName("lobby");
        });

        assertEquals("BEGIN:VCALENDAR\r\nEND:VCALENDAR\r\n", stored.ical);
        assertEquals(Integer.valueOf(3), stored.event.defaultPriority);
        // a new calendar waits for its first snapshot
        assertTrue(stored.snapshot.aged);
        assertEquals(1, onWorker(() -> access.queryEvents(new java.util.Date(1000), new java.util.Date(5000))).length);
        database.close();
    }

    @Test
    public void fileStoresFileAndReadsItBack() throws Exception {
        FileDatabase database = Room.databaseBuilder(context, FileDatabase.class, "File").build();
        FileAccess access = database.fileAccess();
        FileData file = new FileData(0, "id_0000002A");
        file.mimeType = "text/html";
        file.createdDate = Instant.parse("2024-05-01T10:00:00.123456789Z");
        file.downloadPath = "/user-data/index.html";
        file.fileSize = 10;
        file.transferredSize = 10;
        file.flags = FileData.FLAG_TEMPLATE;

        FileData stored = onWorker(() -> {
            assertTrue(access.insertFiles(file)[0] > 0);
            return access.findFile("id_0000002A");
        });

        assertEquals("text/html", stored.mimeType);
        assertEquals(Instant.parse("2024-05-01T10:00:00.123456789Z"), stored.createdDate);
        assertEquals("/user-data/index.html", stored.downloadPath);
        FileData[] templates = onWorker(() -> access.queryFiles("template = true and completed = true", null, 10));
        assertEquals(1, templates.length);
        assertEquals("id_0000002A", templates[0].id);
        database.close();
    }

    @Test
    public void solutionStoresSolutionAndReadsItBack() throws Exception {
        SolutionDatabase database = Room.databaseBuilder(context, SolutionDatabase.class, "Solution").build();
        SolutionAccess_Impl access = (SolutionAccess_Impl) database.getSolutionAccess();
        JSONObject request = new JSONObject()
                .put("name", "signage")
                .put("version", "1.2")
                .put("components", new JSONObject().put("player",
                        new JSONObject().put("type", "MEDIA").put("link", "https://example.test/player.zip")));

        SolutionData stored = onWorker(() -> {
            assertNotNull(SolutionAccess_Impl.insertFromJson(access, request, false));
            return access.getSolutionByName("signage");
        });

        assertEquals("1.2", stored.version);
        assertEquals(SolutionData.SolutionState.SYNCING, stored.state);
        assertNotNull(stored.refreshTime);
        SolutionComponent[] components = onWorker(() -> access.getComponents(stored.id));
        assertEquals(1, components.length);
        assertEquals("player", components[0].name);
        assertEquals("https://example.test/player.zip", components[0].params.getString("link"));
        assertEquals(SolutionComponent.ComponentState.PENDING, components[0].state);
        database.close();
    }

    @Test
    public void certificateStoresCertificateAndReadsItBack() throws Exception {
        CertificateDatabase database = Room.databaseBuilder(context, CertificateDatabase.class, "Certificate").build();
        CertificateAccess_Impl access = (CertificateAccess_Impl) database.certificateAccess();
        JSONObject request = new JSONObject().put("name", "wifi").put("renewalDaysBeforeExpiration", 30)
                .put("usages", new JSONArray().put("TRUST").put("TRUST-WIFI"));

        CertificateData stored = onWorker(() -> {
            assertNotNull(CertificateAccess_Impl.createCertificate(access, request, false));
            return access.findCertificateByName("wifi");
        });

        assertEquals(Float.valueOf(30), stored.renewalDays);
        assertTrue(stored.usages.contains("TRUST-WIFI"));
        assertArrayEquals(new long[] {stored.rowId}, onWorker(() -> access.findIdsByUsage("TRUST-WIFI")));
        database.close();
    }

    @Test
    public void deviceLogStoresEventAndReadsItBack() throws Exception {
        DeviceLogDatabase database = Room.databaseBuilder(context, DeviceLogDatabase.class, "DeviceLog").build();
        DeviceLogAccess_Impl access = (DeviceLogAccess_Impl) database.getDeviceLogAccess();

        DeviceLogProto log = onWorker(() -> {
            DeviceLogAccess_Impl.initAdapiEventLog(access, context);
            access.insertEvents(new DeviceLogData.AdapiEventLogData(0,
                    DeviceLogData.createEvent(null, 5, "hello", null).toByteArray()));
            return access.buildLog(DeviceLogProto.LogType.ADAPI_EVENT_LOG, null, null, true, 0);
        });

        assertEquals(1, log.getEventsCount());
        assertEquals("hello", log.getEvents(0).getStringValue());
        assertEquals(5, log.getEvents(0).getCategory());
        database.close();
    }

    @Test
    public void userStoresUserAndReadsItBack() throws Exception {
        UserDatabase database = Room.databaseBuilder(context, UserDatabase.class, "User").build();
        UserAccess access = database.userAccess();
        UserData user = new UserData("operator");
        user.authColumns.reset("s3cret", new Date());

        UserData stored = onWorker(() -> {
            access.addUsers(user);
            return access.getUserByName("operator");
        });

        assertEquals("operator", stored.userName);
        assertTrue(stored.authColumns.verifyPassword("s3cret", new Date()));
        assertFalse(stored.authColumns.verifyPassword("wrong", new Date()));
        database.close();
    }
}
