/*
 * Bound service that owns the "File" Room database and the user-data directory under the app's
 * external files. onCreate opens the database, installs deleteUserFile as the record-deletion
 * hook, builds the content URI base from manifest metadata, and starts a handler thread. That
 * thread runs two startup cleanup calls and then opens the ready condition. Clients such as
 * FileProvider call waitForReady before anything else. The binder methods then delegate record
 * operations to FileFieldFunction or FileDataCallable through CallableRunner, and openDescriptor
 * serves file contents. Files live as flat, randomly named entries in the user-data directory.
 */
package com.norrelio.console;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.room.Room;

import com.norrelio.adapi.IFileManager;
import com.norrelio.util.AdapiStringSubstitutor;
import com.norrelio.util.CallableRunner;

import java.time.Instant;
import java.time.OffsetDateTime;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Random;

public class FileManagerService extends Service {
    public SignageServiceApp app = null;
    public String authority;
    /**
     * database and fileAccess stay null when opening the database throws in onCreate.
     */
    public FileDatabase database;
    public FileAccess fileAccess;
    public Random random;
    public Uri baseUri;
    public Handler handler;
    public HandlerThread handlerThread;
    /**
     * Opened on the handler thread only after the startup cleanup, and the binder's waitForReady
     * blocks on it.
     */
    public ConditionVariable ready;

    public static final int DEFAULT_FLAGS = 0;

    public FileManagerService() {}

    @Override
    public void onCreate() {
        super.onCreate();
        app = (SignageServiceApp) getApplication();
        try {
            database = Room.databaseBuilder(this, FileDatabase.class, "File").build();
            fileAccess = database.fileAccess();
            // Holds fileAccess.lock while installing the callback that lets FileAccess remove a
            // record's file through deleteUserFile.
            synchronized (fileAccess.lock) {
                fileAccess.deleteCallback = this::deleteUserFile;
            }
        } catch (Exception ex) {
            Log.e("FileManagerService", "database open: " + ex);
        }

        random = new Random();
        String packageName = null;
        String sku = null;
        try {
            // Each metadata read is guarded separately. A missing value stays null and becomes the
            // text "null" in the authority: with package "com.x" and no SKU, the authority is
            // "com.x.null.file_provider".
            packageName = app.appInfo.metaData.getString("com.norrelio.metadata.CANONICAL_PACKAGE_NAME");
        } catch (Exception ex) {}
        try {
            sku = app.appInfo.metaData.getString("com.norrelio.metadata.SKU");
        } catch (Exception ex) {}
        authority = packageName + "." + sku + ".file_provider";
        baseUri = new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(authority)
                .path("/v2/files/")
                .build();
        // One looper thread, so the work posted to it runs one task at a time in posting order.
        handlerThread = new HandlerThread("FileManagerService");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        ready = new ConditionVariable();

        // The looper runs posts in order, so ready opens only after both cleanup calls have
        // returned.
        handler.post(() -> fileAccess.deleteTransferred());
        handler.post(() -> fileAccess.resetTransferring());

        handler.post(ready::open);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // quitSafely lets messages that are already due run, then stops. It does not wait for
        // them.
        // The close is posted behind the cleanup tasks, so it runs only after they finish.
        handler.post(() -> {
            try {
                database.close();
            } catch (Exception ex) {
                Log.e("FileManagerService", "database close: " + ex);
            }
            fileAccess = null;
            database = null;
        });
        // Posted before quitSafely, so the close task is already queued and still runs.
        handlerThread.quitSafely();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // The service is not recreated after being killed; it lives through binding.
        return  START_NOT_STICKY;
    }

    /**
     * Returns a descriptor for the user file named by id, or null on any failure, which is logged.
     * A template is served as the read end of a pipe that TemplateWriter fills on its own thread
     * from the file, using the charset and an AdapiStringSubstitutor. A plain file is opened
     * directly.
     */
    public static ParcelFileDescriptor openDescriptor(FileManagerService service, String id, String mode,  String charsetName, boolean template) {
        ParcelFileDescriptor[] pipe = null;
        ParcelFileDescriptor fd = null;
        try {
            // getUserFile rejects null ids and paths that leave user-data. The
            // FileNotFoundException thrown here is caught below and turns into a null result.
            File file = service.getUserFile(id);
            if (file == null) {
                throw new FileNotFoundException();
            }
            // parseMode turns strings such as "r" or "rw" into mode bits and throws for an unknown
            // mode string.
            int amode = ParcelFileDescriptor.parseMode(mode);
            if (!template) {
                fd = ParcelFileDescriptor.open(file, amode);
            } else {
                // Templates are only readable.
                if ((amode & ParcelFileDescriptor.MODE_READ_WRITE) !=
                        ParcelFileDescriptor.MODE_READ_ONLY) {
                    // With "w" or "rw" the masked access bits differ from MODE_READ_ONLY, so the
                    // request is rejected.
                    throw new IllegalArgumentException();
                }
                Charset charset;
                // A null charset name means UTF-8. An unknown name makes Charset.forName throw,
                // which ends in a null result.
                if (charsetName == null) {
                    charset = StandardCharsets.UTF_8;
                } else {
                    charset = Charset.forName(charsetName);
                }
                AdapiStringSubstitutor ss =
                        new AdapiStringSubstitutor(service, null);
                // createPipe returns the read end at index 0 and the write end at index 1. The
                // writer thread gets the write end and the caller gets the read end.
                pipe = ParcelFileDescriptor.createPipe();
                ParcelFileDescriptor writePipe = pipe[1];
                new Thread(new TemplateWriter(writePipe, file, charset, ss)).start();
                fd = pipe[0];
            }
        } catch (Exception ex) {
            // Both pipe ends are closed only when the pipe was created but the call failed
            // afterwards, so no descriptor leaks.
            if (pipe != null) {
                try {
                    pipe[0].close();
                } catch (Exception ignore) {
                }
                try {
                    pipe[1].close();
                } catch (Exception ignore) {}
            }
            Log.e("FileManagerService", "unable to open file", ex);
        }
        return fd;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every client binds to the same binder instance.
        return binder;
    }

    public final IFileManager.Stub binder = new IFileManager.Stub() {
        public static final int DEFAULT_FLAGS = 0;

        @Override
        public Uri getUri(String id) {
            int defaultFlags = FileManagerService.DEFAULT_FLAGS;
            // getUserFile checks only the path, not that the file exists, so a Uri is returned for
            // any id that stays inside user-data.
            return FileManagerService.this.getUserFile(id) == null
                    ? null
                    : baseUri.buildUpon().appendPath(id).build();
        }

        @Override
        public ParcelFileDescriptor openFile(String id, String mode) {
            return openDescriptor(FileManagerService.this, id, mode, null, false);
        }

        @Override
        public ParcelFileDescriptor openFileWithTemplate(String id, String mode, String charset, boolean template) {
            return openDescriptor(FileManagerService.this, id, mode, charset, template);
        }

        @Override
        public boolean waitForReady(long millisTimeout) {
            // Math.max turns 0, which ConditionVariable.block treats as "wait forever", or a
            // negative value into a 1 ms wait.
            return ready.block(Math.max(1L, millisTimeout));
        }

        @Override
        public String insert(String id) {
            // The number passed to FileFieldFunction must stay paired with this method. The same
            // holds for the methods below.
            return CallableRunner.wrapFunction(new FileFieldFunction(FileManagerService.this, 0)).apply(id);
        }

        @Override
        public String update(String id) {
            return CallableRunner.wrapFunction(new FileFieldFunction(FileManagerService.this, 1)).apply(id);
        }

        @Override
        public String delete(String id) {
            return CallableRunner.wrapFunction(new FileFieldFunction(FileManagerService.this, 2)).apply(id);
        }

        @Override
        public String deleteAll(String id) {
            return CallableRunner.wrapFunction(new FileFieldFunction(FileManagerService.this, 3)).apply(id);
        }

        @Override
        public String query(String id) {
            return CallableRunner.wrapFunction(new FileFieldFunction(FileManagerService.this, 4)).apply(id);
        }

        @Override
        public String find(String id) {
            return CallableRunner.wrapFunction(new FileFieldFunction(FileManagerService.this, 5)).apply(id);
        }

        @Override
        public String findByPath(String path) {
            // The last argument tells which kind of key is passed: 1 here with a path, 0 below with
            // a Uri.
            return CallableRunner.wrapCallable(new FileDataCallable(FileManagerService.this, path, 1)).get();
        }

        @Override
        public String getFileDataForUri(Uri uri) {
            return CallableRunner.wrapCallable(new FileDataCallable(FileManagerService.this, uri, 0)).get();
        }
    };

    /**
     * Returns null when the column is absent, SQL NULL or empty, or when reading it throws.
     */
    public static String getColumnString(Cursor cursor, String columnName) {
        try {
            int index = cursor.getColumnIndex(columnName);
            if ((index >= 0) && !cursor.isNull(index)) {
                String columnValue = cursor.getString(index);
                if ((columnValue != null) && !columnValue.isEmpty()) {
                    return columnValue;
                }
            }
        } catch (Exception ex) {}
        return null;
    }

    /**
     * Parses the column as an ISO-8601 offset date-time text. Absent, NULL, empty or unparsable
     * values all give defaultValue.
     */
    public static Instant getColumnInstant(Cursor cursor, String columnName, Instant defaultValue) {
        try {
            int index = cursor.getColumnIndex(columnName);
            if ((index >= 0) && !cursor.isNull(index)) {
                String columnValue = cursor.getString(index);
                if ((columnValue != null) && !columnValue.isEmpty()) {
                    return OffsetDateTime.parse(columnValue).toInstant();
                }
            }
        } catch (Exception ex) {}
        return defaultValue;
    }

    /**
     * Creates a new empty file in user-data and returns its name, or null. It makes up to 100
     * attempts at a random name and stops at the first that createNewFile reports as newly
     * created.
     */
    public String createUserFile() {
        String fileName = null;
        File userDataDir = getExternalFilesDir("user-data");
        if (userDataDir != null) {
            for (int i = 0; i < 100; i++) {
                try {
                    // %08X prints the int as 8 uppercase hex digits, two's complement for
                    // negatives: -1 gives "id_FFFFFFFF".
                    fileName = String.format("id_%08X", random.nextInt());
                    File file = new File(userDataDir, fileName);
                    if (file.createNewFile()) {
                        break;
                    } else {
                        fileName = null;
                        // A name collision reseeds from the clock before the next attempt.
                        random.setSeed(System.currentTimeMillis());
                    }
                } catch (Exception ex) {
                    fileName = null;
                }
            }
        }
        if (fileName == null) {
            Log.e("FileManagerService", "unable to create file");
        }
        return fileName;
    }

    /**
     * The result of delete is not checked. Only an exception is logged, so a file that stays
     * behind goes unreported.
     */
    public void deleteUserFile(String id) {
        File file = getUserFile(id);
        if (file != null) {
            try {
                file.delete();
            } catch (Exception ex) {
                Log.e("FileManagerService", "unable to delete file, id = " + id);
            }
        }
    }

    /**
     * Resolves id inside user-data, or returns null. The check compares canonical paths with a
     * trailing separator, so "../x" or a sibling such as "user-data2/x" is rejected. The file need
     * not exist.
     */
    public File getUserFile(String id) {
        if (id != null) {
            File userDataDir = getExternalFilesDir("user-data");
            if (userDataDir != null) {
                File file = new File(userDataDir, id);
                try {
                    String basePath = userDataDir.getCanonicalPath() + File.separator;
                    if (file.getCanonicalPath().startsWith(basePath)) {
                        return file;
                    }
                } catch (Exception ex) {
                    Log.e("FileManagerService", "unable to resolve file, id = " + id);
                }
            }
        }
        return null;
    }

    /**
     * File.length gives 0 for a missing file, so defaultValue is returned only when the id is
     * null, escapes user-data or the directory is unavailable.
     */
    public Long getFileSize(String id, Long defaultValue) {
        File file = getUserFile(id);
        if (file != null) {
            try {
                return file.length();
            } catch (Exception ex) {
                return 0L;
            }
        }
        return defaultValue;
    }
}
