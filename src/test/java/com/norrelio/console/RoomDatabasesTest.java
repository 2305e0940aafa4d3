package com.norrelio.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.room.Room;

import java.time.Instant;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import org.robolectric.RobolectricTestRunner;

/**
 * The file database, opened by name as its service opens it, stores a record through its access
 * object and reads back what no job's test reads: the creation time to the nanosecond and the
 * template flag (the job tests read the other databases back). Room refuses queries on the main
 * thread, so the calls run on a worker as in the services.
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
}
