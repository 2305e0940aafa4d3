/*
 * Chooses where the SQLite file database lives and wraps opening, writing and reading it.
 * selectFileDBPath stores its choice in the shared static sFileDBPath, which open can then take as
 * its path. update runs one statement in a transaction and query returns a raw cursor. The outer
 * methods lock on the DatabaseWrapper class, while selectFileDBPath locks on the nested class
 * instead.
 */
package com.norrelio.adapi.servlet;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.io.File;

public class DatabaseWrapper {
    private static final java.lang.String TAG = "DatabaseWrapper";

    public static class DBSelectUtils {
        /**
         * Stays null until selectFileDBPath runs.
         */
        public static String sFileDBPath = null;

        public synchronized static void selectFileDBPath(Context serverContext) {

            File db_ext_db_path = new File(serverContext.getExternalFilesDir(null) + "/databases/FileDB");
            File db_int_db_path = serverContext.getDatabasePath("FileDB");
            File db_int_db_journal_path = serverContext.getDatabasePath("FileDB-journal");

            // External DB exists: drop any internal copy and use the external one
            if (db_ext_db_path.exists()) {
                // Deleting the internal file and its journal leaves the external copy as the only
                // database.
                if (db_int_db_path.exists()) {
                    db_int_db_path.delete();
                }

                if (db_int_db_journal_path.exists()) {
                    db_int_db_journal_path.delete();
                }

                sFileDBPath = db_ext_db_path.getAbsolutePath();
            }
            else {
                // External DB missing: use the internal DB if present,
                // otherwise create the DB directory in external storage
                if (db_int_db_path.exists()) {
                    sFileDBPath = db_int_db_path.getAbsolutePath();
                }
                else {
                    // Only the directory is made here; open can later create the FileDB file
                    // inside it, since openOrCreateDatabase needs the parent directory to exist.
                    new File(serverContext.getExternalFilesDir(null), "databases").mkdir();
                    sFileDBPath = db_ext_db_path.getAbsolutePath();
                }
            }

            Log.d(DatabaseWrapper.TAG, "File DB Path : " + DatabaseWrapper.DBSelectUtils.sFileDBPath);
        }
    }

    public synchronized static SQLiteDatabase open(String databasepath) {
        try {
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(databasepath, null);
            return db;
        } catch (SQLiteException sqe) {
            sqe.printStackTrace();
        }
        // Returned when SQLite fails, so callers must check for null.
        return null;
    }

    public synchronized static void update(SQLiteDatabase db, String SQLString) throws SQLiteException {
        try {
            db.beginTransactionNonExclusive();
            db.execSQL(SQLString);
            db.setTransactionSuccessful();
        } catch (SQLiteException sqe) {
            // Rethrown unchanged; the finally block still ends the transaction, which rolls back
            // because it was never marked successful.
            throw sqe;
        } finally {
            db.endTransaction();
        }
    }

    public synchronized static Cursor query(SQLiteDatabase db, String SQLString) {
        // No bind arguments are passed, so the SQL must be complete; the caller owns and closes
        // the cursor.
        return db.rawQuery(SQLString, null);
    }
}
