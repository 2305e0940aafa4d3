/*
 * Chooses where the FileDB SQLite database lives, preferring a copy under the external files
 * directory, and offers static synchronized helpers to open a database, run one write statement in
 * a transaction, and run a raw query. sFileDBPath stays null until selectFileDBPath runs, so that
 * call must come first. Callers then pass the path to open and the returned handle to update and
 * query.
 */
package com.norrelio.console.usbd;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.io.File;

class DatabaseWrapper {

    private static final String TAG = "DatabaseWrapper";

    public static class DBSelectUtils {
        public static String sFileDBPath = null;
        public synchronized static void selectFileDBPath(Context serverContext) {
            File db_ext_db_path = new File(serverContext.getExternalFilesDir(null) + "/databases/FileDB");
            File db_int_db_path = serverContext.getDatabasePath("FileDB");
            File db_int_db_journal_path = serverContext.getDatabasePath("FileDB-journal");
            // An external copy wins: the internal database and its journal are deleted so only one
            // copy remains.
            if (db_ext_db_path.exists()) {
                if (db_int_db_path.exists())
                    db_int_db_path.delete();
                if (db_int_db_journal_path.exists())
                    db_int_db_journal_path.delete();
                sFileDBPath = db_ext_db_path.getAbsolutePath();
            }
            else {
                if (db_int_db_path.exists()) {
                    sFileDBPath = db_int_db_path.getAbsolutePath();
                }
                else {
                    // No database yet: place it under the external files directory
                    File databases_folder = new File(serverContext.getExternalFilesDir(null), "databases");
                    // Only the last folder level is made and the result is ignored; SQLite needs
                    // the folder to exist to create the file.
                    databases_folder.mkdir();
                    sFileDBPath = db_ext_db_path.getAbsolutePath();
                }
            }
            Log.d(TAG, "File DB Path : " + sFileDBPath);
        }
    }

    public static synchronized SQLiteDatabase open(String databasepath) {
        SQLiteDatabase database = null;
        try {
            // Returns null when opening fails, so callers must check the result.
            database = SQLiteDatabase.openOrCreateDatabase(databasepath, null);
        } catch (SQLiteException sqe) {
            sqe.printStackTrace();
        }
        return database;
    }

    public static synchronized void update(SQLiteDatabase db, String SQLString) throws SQLiteException {
            try {
                db.beginTransactionNonExclusive();
                db.execSQL(SQLString);
                db.setTransactionSuccessful();
            } catch (SQLiteException sqe) {
                // Rethrown after finally runs endTransaction without a success mark, which rolls
                // the statement back.
                throw sqe;
            } finally {
                db.endTransaction();
            }
    }

    public static synchronized Cursor query(SQLiteDatabase db, String SQLString) {
        // The caller owns and must close the cursor; the lock covers only creating it, since rows
        // are read as the caller moves it.
        Cursor cursor = db.rawQuery(SQLString, null);
        return cursor;
    }
}
