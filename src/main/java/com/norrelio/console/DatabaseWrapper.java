/*
 * Opens SQLite databases by path, runs single-statement writes inside a non-exclusive transaction,
 * runs raw queries, and chooses where the FileDB database file lives. The three wrapper methods
 * share one lock on DatabaseWrapper, while the path chooser locks on its nested class. sFileDBPath
 * starts null and is only set once selectFileDBPath has run.
 */
package com.norrelio.console;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.File;

class DatabaseWrapper {

    private static final String TAG = "DatabaseWrapper";
    private static final boolean DEBUG = false;

    /**
     * Returns null rather than throwing when the database cannot be opened or created, so callers
     * must check the result.
     */
    public static synchronized SQLiteDatabase open(String databasepath) {
        SQLiteDatabase database = null;
        try {
            database = SQLiteDatabase.openOrCreateDatabase(databasepath, null);
        } catch (SQLiteException sqe) {
            sqe.printStackTrace();
        }

        return database;
    }

    /**
     * The transaction is committed only if execSQL succeeds; otherwise endTransaction in the
     * finally block rolls it back and the SQLiteException still reaches the caller.
     */
    public static synchronized void update(SQLiteDatabase db, String SQLString) throws SQLiteException {

        try {
            db.beginTransactionNonExclusive();
            db.execSQL(SQLString);
            db.setTransactionSuccessful();
        } catch (SQLiteException sqe) {
            throw sqe;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * No selection arguments are passed, so the whole statement must be in SQLString; the caller
     * must close the returned Cursor.
     */
    public static synchronized Cursor query(SQLiteDatabase db, String SQLString) {
        return db.rawQuery(SQLString, null);
    }

    public static class DBSelectUtils {
        public static final String DB_FILE = "databases/FileDB";
        public static String sFileDBPath = null;

        // Utility function to choose internal or external for sqlite database.
        public static synchronized void selectFileDBPath(Context serverContext) {

            File ext_db_path = new File(serverContext.getExternalFilesDir(null), DB_FILE);
            File int_db_path = serverContext.getDatabasePath("FileDB");
            File int_db_journal_path = serverContext.getDatabasePath("FileDB-journal");

            // The external copy wins, and the internal database and its journal are deleted so
            // that only one copy remains.
            if (ext_db_path.exists()) {
                // if external exists, use external
                if (int_db_path.exists()) {
                    int_db_path.delete();
                }
                if (int_db_journal_path.exists()) {
                    int_db_journal_path.delete();
                }
                sFileDBPath = ext_db_path.getAbsolutePath();
            } else if (int_db_path.exists()) {
				// internal exists, use internal
                sFileDBPath = int_db_path.getAbsolutePath();
            } else {
				// neither exists, create dir for external, and this will be used.
                (new File(serverContext.getExternalFilesDir(null), "databases")).mkdir();
                // mkdir only creates the folder; the database file itself is created when this
                // path is passed to openOrCreateDatabase.
                sFileDBPath = ext_db_path.getAbsolutePath();
            }
        }
    }
}
