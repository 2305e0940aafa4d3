package com.norrelio.adapi.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.norrelio.runner.Device;
import com.norrelio.runner.JobTest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Content files, serve and browse content, through the runner. */
@RunWith(RobolectricTestRunner.class)
public class RestFilesTest extends JobTest {
    private static final String BOUNDARY = "r7r8boundary";

    /** POST /v2/files/new with a downloadPath field and a text file part. */
    private JSONObject upload(String downloadPath, String content) throws Exception {
        String body = "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"downloadPath\"\r\n\r\n" + downloadPath + "\r\n"
                + "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"mimeType\"\r\n\r\ntext/plain\r\n"
                + "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.txt\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n" + content + "\r\n--" + BOUNDARY + "--\r\n";
        Device.Response response = Device.http("POST", "/v2/files/new", "multipart/form-data; boundary=" + BOUNDARY, body, token);
        assertEquals(response.toString(), 200, response.code);
        return new JSONObject(response.body);
    }

    /** An uploaded file is listed, found by its download path and deleted. */
    @Test
    public void uploadListFindDelete() throws Exception {
        JSONObject record = upload("/user-data/ads/a.txt", "hello signage");
        String id = record.getString("id");
        assertEquals(13, record.getLong("fileSize"));
        assertTrue(record.getBoolean("completed"));
        assertEquals(id, new JSONObject(post("/v2/files/list", "{}").body).getJSONArray("items").getJSONObject(0).getString("id"));
        JSONObject found = new JSONObject(post("/v2/files/find", "{\"query\":\"downloadPath = '/user-data/ads/a.txt'\"}").body);
        assertEquals(id, found.getJSONArray("items").getJSONObject(0).getString("id"));
        assertEquals(0, new JSONObject(post("/v2/files/find", "{\"query\":\"downloadPath = '/user-data/b.txt'\"}").body)
                .getJSONArray("items").length());
        assertEquals(id, new JSONObject(post("/v2/files/delete", "{\"id\":\"" + id + "\"}").body).getString("id"));
        assertEquals(0, new JSONObject(post("/v2/files/list", "{}").body).getJSONArray("items").length());
    }

    /** An uploaded file is served back, a shared-storage file too, and a mounted stick is browsed. */
    @Test
    public void serveAndBrowseContent() throws Exception {
        upload("/user-data/ads/a.txt", "hello signage");
        Device.Response served = Device.http("GET", "/v2/user-data/ads/a.txt", null, null, null);
        assertEquals(served.toString(), 200, served.code);
        assertEquals("hello signage", served.body);
        assertTrue(served.headers.get("Content-Type").get(0).startsWith("text/plain"));
        // a plus sign in the name is a plus sign
        upload("/user-data/ads/a+b.txt", "plus");
        assertEquals("plus", Device.http("GET", "/v2/user-data/ads/a%2Bb.txt", null, null, null).body);

        File shared = new File(Environment.getExternalStorageDirectory(), "pics/p.txt");
        shared.getParentFile().mkdirs();
        Files.write(shared.toPath(), "picture".getBytes(StandardCharsets.UTF_8));
        assertEquals("picture", Device.http("GET", "/v2/ext-storage/pics/p.txt", null, null, null).body);

        File stick = Files.createTempDirectory("stick").toFile();
        new File(stick, "sub/deep").mkdirs();
        Files.write(new File(stick, "sub/f.txt").toPath(), new byte[1]);
        Device.command("am broadcast -a android.intent.action.MEDIA_MOUNTED -d file://" + stick.getAbsolutePath());
        // USBService's worker takes the mount from its queue in its own time
        JSONArray list = null;
        JSONObject media = null;
        for (int tries = 0; media == null && tries < 50; tries++, Device.run(100)) {
            list = new JSONObject(Device.http("GET", "/v2/media/list", null, null, null).body).getJSONArray("media");
            for (int i = 0; i < list.length(); i++) {
                if (stick.getAbsolutePath().equals(list.getJSONObject(i).optString("path"))) media = list.getJSONObject(i);
            }
        }
        assertNotNull(list.toString(), media);
        assertEquals("{\"files\":[\"f.txt\"],\"dirs\":[\"deep\"]}",
                Device.http("GET", "/v2/media/" + media.getString("id") + "/sub", null, null, null).body);
    }

    /** No token, an unknown path, a missing id; what is not there, or lies outside its root. */
    @Test
    public void errors() throws Exception {
        assertError("ACCESSVIOLATION", Device.http("POST", "/v2/files/list", "application/json", "{}", null));
        assertError("Exception: FileManagerServlet does not support POST /nope", post("/v2/files/nope", "{}"));
        assertError("org.json.JSONException: No value for id", post("/v2/files/delete", "{}"));
        assertEquals(404, Device.http("GET", "/v2/user-data/missing.txt", null, null, null).code);
        assertEquals(404, Device.http("GET", "/v2/ext-storage/..%2F..%2Fetc%2Fpasswd", null, null, null).code);
        assertEquals(404, Device.http("GET", "/v2/media/unknown/sub", null, null, null).code);
    }
}
