package com.norrelio.runner;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * The device's download service, whose queue Robolectric only records: each enqueued request is
 * fetched into its destination file, its status and sizes are set, the downloaded file is served
 * at content://downloads/all_downloads/ID, and ACTION_DOWNLOAD_COMPLETE goes to the app.
 */
@Implements(value = DownloadManager.class, isInAndroidSdk = false)
public class DeviceDownloadManager extends ShadowDownloadManager {
    private static final Uri ALL_DOWNLOADS = Uri.parse("content://downloads/all_downloads");

    @Implementation
    @Override
    protected long enqueue(DownloadManager.Request request) {
        long id = super.enqueue(request);
        ShadowRequest shadow = Shadow.extract(request);
        shadow.setStatus(DownloadManager.STATUS_PENDING);
        Thread thread = new Thread(() -> fetch(id, shadow), "download " + id);
        thread.setDaemon(true);
        thread.start();
        return id;
    }

    private static void fetch(long id, ShadowRequest shadow) {
        File file = new File(shadow.getDestination().getPath());
        int status = DownloadManager.STATUS_FAILED;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(shadow.getUri().toString()).openConnection();
            for (Pair<String, String> header : shadow.getRequestHeaders()) {
                conn.setRequestProperty(header.first, header.second);
            }
            shadow.setStatus(DownloadManager.STATUS_RUNNING);
            if (conn.getResponseCode() / 100 == 2) {
                shadow.setTotalSize(conn.getContentLengthLong());
                file.getParentFile().mkdirs();
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[64 * 1024];
                    long total = 0;
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        total += n;
                        shadow.setBytesSoFar(total);
                    }
                    shadow.setTotalSize(total);
                }
                status = DownloadManager.STATUS_SUCCESSFUL;
            }
            conn.disconnect();
        } catch (Exception e) {
            Device.print("! download " + shadow.getUri() + ": " + e);
        }
        int done = status;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (done == DownloadManager.STATUS_SUCCESSFUL) {
                shadowOf(Device.app().getContentResolver()).registerInputStreamSupplier(
                        ContentUris.withAppendedId(ALL_DOWNLOADS, id), () -> open(file));
            }
            shadow.setStatus(done);
            Device.app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .setPackage(Device.app().getPackageName())
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        });
    }

    private static InputStream open(File file) {
        try {
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            throw new UncheckedIOException(e);
        }
    }
}
