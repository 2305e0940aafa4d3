/*
 * Content provider that serves user files to other apps through FileManagerService. onCreate binds
 * to the service. FileManagerConnection publishes the binder and opens ready, and every read first
 * passes isServiceReady. query, getType and openFile each fetch the record as JSON with
 * getFileDataForUri and derive their answer from its fields, treating the text "null" as no
 * record. Inserts, updates and deletes are rejected, and shutdown unbinds.
 */
package com.norrelio.console;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ConditionVariable;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;

import com.norrelio.adapi.IFileManager;
import com.norrelio.compat.webkit.MimeTypeMapCompat;

import java.util.Arrays;

import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class FileProvider extends ContentProvider {
    /**
     * Only these columns are supported, and requested projections are cut down to them.
     */
    public static final String[] DEFAULT_PROJECTION = new String[] {
            OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE,
            MediaStore.MediaColumns.DATE_MODIFIED };
    /**
     * Opened when the service connects and closed when it disconnects.
     */
    public ConditionVariable ready;
    public IFileManager fileManager;
    public ServiceConnection connection;

    public FileProvider() {}

    /**
     * Waits up to 5000 ms for the binding, then up to 5000 ms for the service's own startup, so a
     * call can stall for about 10 s. Any remote failure counts as not ready.
     */
    public final boolean isServiceReady() {
        if (ready.block(5000)) {
            try {
                return fileManager.waitForReady(5000);
            } catch (Exception ex) {}
        }
        return false;
    }

    @Override
    public boolean onCreate() {
        ready = new ConditionVariable();
        fileManager = null;
        connection = new FileManagerConnection(this);
        try {
            Context context = getContext();
            Intent intent = new Intent(context, FileManagerService.class);
            // BIND_AUTO_CREATE starts the service if needed. A bind failure is only logged and
            // onCreate still reports success, so later calls wait in isServiceReady and give up.
            context.bindService(intent, connection,
                    Context.BIND_AUTO_CREATE |
                    Context.BIND_IMPORTANT);
        } catch (Exception ex) {
            Log.e("FileProvider", "unable to bind FileManagerService", ex);
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Selection, arguments and sort order are ignored, and the call is handled by the Bundle
        // overload.
        return query(uri, projection, null, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, CancellationSignal cancellationSignal) {
        return query(uri, projection, null, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, Bundle queryArgs, CancellationSignal cancellationSignal) {
        if (projection == null) {
            projection = DEFAULT_PROJECTION;
        } else {
            List<String> defaultProjection = Arrays.asList(DEFAULT_PROJECTION);
            // Unknown columns are dropped while order is kept: ["_display_name", "_data"] becomes
            // ["_display_name"].
            projection = Arrays.stream(projection).filter(col -> defaultProjection.contains(col)).toArray(String[]::new);
        }
        // When the service is not ready, the record is missing or anything throws, the cursor is
        // returned with no rows.
        MatrixCursor cursor = new MatrixCursor(projection, 1);
        if (isServiceReady()) {
            try {
                String json = fileManager.getFileDataForUri(uri);
                if (!json.equals("null")) {
                    JSONObject object = new JSONObject(json);
                    // getString throws when id is absent, which leaves the cursor empty.
                    String id = object.getString("id");
                    String downloadPath = object.optString("downloadPath", null);
                    long fileSize = object.optLong("fileSize", 0L);
                    boolean isTemplate = object.optBoolean("template", false);
                    String modifiedDate = object.optString("modifiedDate", null);
                    if (downloadPath == null) {
                        downloadPath = "";
                    } else {
                        // Keeps the last path segment: "/a/b/report.pdf" gives "report.pdf". A
                        // path without '/' is kept whole, and a trailing '/' gives "" and falls
                        // back to the id.
                        downloadPath = downloadPath.substring(downloadPath.lastIndexOf((int) '/') + 1);
                    }
                    if (downloadPath.isEmpty()) {
                        downloadPath = id;
                    }
                    String displayName = downloadPath;
                    cursor.addRow(Arrays.stream(projection).map(col -> {
                        switch (col) {
                            case OpenableColumns.DISPLAY_NAME:
                                return displayName;
                            case OpenableColumns.SIZE:
                                // Templates report size 0, since their content comes through a
                                // pipe rather than straight from the stored file.
                                return isTemplate ? 0L : fileSize;
                            case MediaStore.MediaColumns.DATE_MODIFIED:
                                return modifiedDate;
                        }
                        // Cannot be reached after the projection filtering above.
                        throw new IllegalArgumentException();
                    }).toArray(Object[]::new));
                }
            } catch (Exception ignore) {}
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Returns the record's mimeType, or a type guessed from downloadPath when that is empty,
        // or "application/octet-stream" when nothing matches. Returns null when the service is not
        // ready or there is no record.
        if (isServiceReady()) {
            try {
                String json = fileManager.getFileDataForUri(uri);
                if (!json.equals("null")) {
                    JSONObject object = new JSONObject(json);
                    String mimeType = object.optString("mimeType", null);
                    if ((mimeType == null) || mimeType.isEmpty()) {
                        // optString without a default yields "" when downloadPath is absent.
                        mimeType = MimeTypeMapCompat.getMimeType(object.optString("downloadPath"));
                        if (mimeType != null) {
                            return mimeType;
                        } else {
                            return "application/octet-stream";
                        }
                    }
                    return mimeType;
                }
            } catch (Exception ignore) {}
        }
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external deletes");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }

    /**
     * Passes the record's id, charset and template flag to the service. A missing record, a null
     * descriptor or any exception becomes FileNotFoundException.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (isServiceReady()) {
            try {
                String json = fileManager.getFileDataForUri(uri);
                if (!json.equals("null")) {
                    JSONObject object = new JSONObject(json);
                    String id = object.getString("id");
                    String charset = object.optString("charset", null);
                    boolean isTemplate = object.optBoolean("template", false);
                    ParcelFileDescriptor fd =
                            fileManager.openFileWithTemplate(id, mode, charset, isTemplate);
                    if (fd != null) {
                        return fd;
                    }
                }
            } catch (Exception ignore) {}
        }
        throw new FileNotFoundException();
    }

    @Override
    public void shutdown() {
        try {
            getContext().unbindService(connection);
        } catch (Exception ignore) {}
    }

    /**
     * Publishes the bound service to the provider and withdraws it on disconnect.
     */
    static class FileManagerConnection implements ServiceConnection {
        public final FileProvider provider;

        public FileManagerConnection(FileProvider provider) {
            this.provider = provider;
        }

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Log.d("FileProvider", "FileManagerService connected");
            IFileManager manager = IFileManager.Stub.asInterface(service);
            // fileManager is set before ready opens, so threads released from the wait see the
            // binder.
            provider.fileManager = manager;
            provider.ready.open();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Log.d("FileProvider", "FileManagerService disconnected");
            // ready is closed before fileManager is cleared, so new callers wait instead of
            // reaching a null binder.
            provider.ready.close();
            provider.fileManager = null;
        }
    }
}
