package com.norrelio.console;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

/**
 * Room data access for FileData rows, built on the FileDatabase_Impl it is created for.
 */
public final class FileAccess_Impl extends FileAccess {
    public static final int DEFAULT_VERSION = 0;

    public final FileDatabase_Impl database;

    public final EntityInsertionAdapter<FileData> __insertionAdapterOfFileData;

    public final SharedSQLiteStatement __preparedStmtOfUpdateFileById;

    public final SharedSQLiteStatement __preparedStmtOfResetTransferring;

    public FileAccess_Impl(FileDatabase_Impl __db) {
        this.database = __db;
        this.__insertionAdapterOfFileData = new EntityInsertionAdapter<FileData>(__db) {
            @Override
            public String createQuery() {
                // nullif(?, 0) stores NULL for key 0, so SQLite picks the key.
                return "INSERT OR REPLACE INTO `FileData` (`key`,`id`,`etag`,`mimeType`,`charset`,`createdDate`,`modifiedDate`,`downloadPath`,`fileSize`,`transferredSize`,`flags`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, FileData value) {
                stmt.bindLong(1, value.key);
                if (value.id == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.id);
                }
                if (value.etag == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.etag);
                }
                if (value.mimeType == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.mimeType);
                }
                if (value.charset == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.charset);
                }
                final byte[] _tmp = GenericConverters.instantToBytes(value.createdDate);
                if (_tmp == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindBlob(6, _tmp);
                }
                final byte[] _tmp_1 = GenericConverters.instantToBytes(value.modifiedDate);
                if (_tmp_1 == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindBlob(7, _tmp_1);
                }
                if (value.downloadPath == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.downloadPath);
                }
                stmt.bindLong(9, value.fileSize);
                stmt.bindLong(10, value.transferredSize);
                stmt.bindLong(11, value.flags);
            }
        };
        this.__preparedStmtOfUpdateFileById = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "UPDATE FileData SET etag = ? WHERE key = ?";
            }
        };
        this.__preparedStmtOfResetTransferring = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // More bytes than announced count as exactly the announced size.
                return "UPDATE FileData SET transferredSize = fileSize WHERE transferredSize > fileSize";
            }
        };
    }

    /**
     * Reads the row the cursor stands on. Columns are looked up by name, so any SELECT * over
     * FileData fits.
     */
    public static FileData fileDataFromCursor(Cursor cursor) {
        final int keyColumn = CursorUtil.getColumnIndexOrThrow(cursor, "key");
        final int idColumn = CursorUtil.getColumnIndexOrThrow(cursor, "id");
        final int etagColumn = CursorUtil.getColumnIndexOrThrow(cursor, "etag");
        final int mimeTypeColumn = CursorUtil.getColumnIndexOrThrow(cursor, "mimeType");
        final int charsetColumn = CursorUtil.getColumnIndexOrThrow(cursor, "charset");
        final int createdDateColumn = CursorUtil.getColumnIndexOrThrow(cursor, "createdDate");
        final int modifiedDateColumn = CursorUtil.getColumnIndexOrThrow(cursor, "modifiedDate");
        final int downloadPathColumn = CursorUtil.getColumnIndexOrThrow(cursor, "downloadPath");
        final int fileSizeColumn = CursorUtil.getColumnIndexOrThrow(cursor, "fileSize");
        final int transferredSizeColumn = CursorUtil.getColumnIndexOrThrow(cursor, "transferredSize");
        final int flagsColumn = CursorUtil.getColumnIndexOrThrow(cursor, "flags");
        final FileData file = new FileData(cursor.getLong(keyColumn), cursor.isNull(idColumn) ? null : cursor.getString(idColumn));
        file.etag = cursor.isNull(etagColumn) ? null : cursor.getString(etagColumn);
        file.mimeType = cursor.isNull(mimeTypeColumn) ? null : cursor.getString(mimeTypeColumn);
        file.charset = cursor.isNull(charsetColumn) ? null : cursor.getString(charsetColumn);
        file.createdDate = GenericConverters.bytesToInstant(cursor.isNull(createdDateColumn) ? null : cursor.getBlob(createdDateColumn));
        file.modifiedDate = GenericConverters.bytesToInstant(cursor.isNull(modifiedDateColumn) ? null : cursor.getBlob(modifiedDateColumn));
        file.downloadPath = cursor.isNull(downloadPathColumn) ? null : cursor.getString(downloadPathColumn);
        file.fileSize = cursor.getLong(fileSizeColumn);
        file.transferredSize = cursor.getLong(transferredSizeColumn);
        file.flags = cursor.getInt(flagsColumn);
        return file;
    }

    @Override
    public final long[] insertFiles(final FileData... files) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            final long[] _result = __insertionAdapterOfFileData.insertAndReturnIdsArray(files);
            database.setTransactionSuccessful();
            return _result;
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public final int updateDownloadPath(final String[] ids, final String downloadPath) {
        database.assertNotSuspendingTransaction();
        final StringBuilder _stringBuilder = new StringBuilder();
        _stringBuilder.append("UPDATE FileData SET downloadPath = ? WHERE id IN (");
        StringUtil.appendPlaceholders(_stringBuilder, ids == null ? 1 : ids.length);
        _stringBuilder.append(")");
        final SupportSQLiteStatement _stmt = database.compileStatement(_stringBuilder.toString());
        if (downloadPath == null) {
            _stmt.bindNull(1);
        } else {
            _stmt.bindString(1, downloadPath);
        }
        int _argIndex = 2;
        if (ids == null) {
            _stmt.bindNull(_argIndex);
        } else {
            for (String _item : ids) {
                if (_item == null) {
                    _stmt.bindNull(_argIndex);
                } else {
                    _stmt.bindString(_argIndex, _item);
                }
                _argIndex++;
            }
        }
        database.beginTransaction();
        try {
            final int _result = _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
            return _result;
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public final FileData findFile(final String id) {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM FileData WHERE id = ?", 1);
        if (id == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, id);
        }
        database.assertNotSuspendingTransaction();
        final Cursor _cursor = database.query(_statement, null);
        try {
            return _cursor.moveToFirst() ? fileDataFromCursor(_cursor) : null;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public final int updateFileById(final long id, final String etag) {
        database.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateFileById.acquire();
        if (etag == null) {
            _stmt.bindNull(1);
        } else {
            _stmt.bindString(1, etag);
        }
        _stmt.bindLong(2, id);
        try {
            database.beginTransaction();
            try {
                final int _result = _stmt.executeUpdateDelete();
                database.setTransactionSuccessful();
                return _result;
            } finally {
                database.endTransaction();
            }
        } finally {
            __preparedStmtOfUpdateFileById.release(_stmt);
        }
    }

    /**
     * Deletes the files whose transfer was left incomplete (fewer bytes than announced), their
     * backing files going through deleteByIds and deleteCallback.
     */
    @Override
    public final int deleteTransferred() {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT id FROM FileData WHERE transferredSize < fileSize", 0);
        database.assertNotSuspendingTransaction();
        final Cursor _cursor = database.query(_statement, null);
        final String[] ids;
        try {
            ids = new String[_cursor.getCount()];
            int _index = 0;
            while (_cursor.moveToNext()) {
                ids[_index++] = _cursor.getString(0);
            }
        } finally {
            _cursor.close();
            _statement.release();
        }
        return deleteByIds(ids);
    }

    @Override
    public final int resetTransferring() {
        database.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfResetTransferring.acquire();
        try {
            database.beginTransaction();
            try {
                final int _result = _stmt.executeUpdateDelete();
                database.setTransactionSuccessful();
                return _result;
            } finally {
                database.endTransaction();
            }
        } finally {
            __preparedStmtOfResetTransferring.release(_stmt);
        }
    }
}
