/*
 * Room implementation of DeviceLogAccess over an AdapiEventLogData table of ids and event blobs.
 * Row 1 holds a header event whose string value is the log's tag. initAdapiEventLog reads that
 * header. If it is missing or empty, the method clears the events and inserts a new header tagged
 * with a time-based UUID, then registers the log in metadataByType. buildLog can find the log only
 * after this registration.
 */
package com.norrelio.console;

import android.content.Context;
import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.norrelio.adapi.logging.DeviceLogProto;
import com.norrelio.adapi.logging.DeviceLogProto.LogType;
import com.norrelio.compat.os.BuildCompat;

import java.util.Date;
import java.util.UUID;

@SuppressWarnings({"unchecked", "deprecation"})
public final class DeviceLogAccess_Impl extends DeviceLogAccess {
    public final DeviceLogDatabase_Impl database;
    public final EntityInsertionAdapter __insertionAdapterOfAdapiEventLogData;
    public final SharedSQLiteStatement __preparedStmtOfDeleteEvents;

    public DeviceLogAccess_Impl(DeviceLogDatabase_Impl __db) {
        database = __db;
        __insertionAdapterOfAdapiEventLogData = new EntityInsertionAdapter<DeviceLogData.AdapiEventLogData>(__db) {
            @Override
            public String createQuery() {
                // nullif maps an id of 0 to NULL so SQLite assigns a new row id; a nonzero id
                // replaces the row that already holds it.
                return "INSERT OR REPLACE INTO `AdapiEventLogData` (`id`,`event`) VALUES (nullif(?, 0),?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, DeviceLogData.AdapiEventLogData value) {
                stmt.bindLong(1, value.id);
                if (value.event == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindBlob(2, value.event);
                }
            }
        };
        __preparedStmtOfDeleteEvents = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Keeps the newest count ids and never touches row 1. With a max id of 500 and a
                // count of 100, ids 2 to 400 are deleted. A count of 0 removes every event; on an
                // empty table MAX is NULL and nothing is deleted.
                return "DELETE FROM AdapiEventLogData WHERE id BETWEEN 2 AND ( SELECT MAX(id) FROM AdapiEventLogData ) - ?";
            }
        };
    }

    // Any failure while reading the header is ignored and treated as no header.
    public static void initAdapiEventLog(DeviceLogAccess_Impl impl, Context context) {
        try {
            DeviceLogData.AdapiEventLogData firstEvent = impl.getFirstEvent();
            if (firstEvent != null) {
                String tag = firstEvent.parseEvent().getStringValue();
                if (!tag.isEmpty()) {
                    impl.metadataByType.put(LogType.ADAPI_EVENT_LOG, new DeviceLogAccess.LogMetadata(LogType.ADAPI_EVENT_LOG, tag, impl.countEvents()));
                }
            }
        } catch (Exception e) {
            // ignore exceptions
        }

        if (!impl.metadataByType.containsKey(LogType.ADAPI_EVENT_LOG)) {
            long timeHigh;

            // Clears old events so they are not reported under a new tag.
            impl.deleteEvents(0);

            DeviceLogProto.Event event = null;

            Date now = new Date();
            long clockSeq;

            clockSeq = (DeviceLogAccess.sequence++ & 0x3FFF);

            // See RFC4122
            long timeLow = (now.getTime() * 10000 + 0x01B21DD213814000L) & 0xFFFFFFFFL;
            // Milliseconds times 10000 give 100-nanosecond units. After the RFC 4122 offset is
            // added, bits 0-31, 32-47 and 48-59 of that count become the low, mid and high time
            // fields.
            long timeMid = ((now.getTime() * 10000 + 0x01B21DD213814000L) >> 32) & 0xFFFFL;

            timeHigh = ((now.getTime() * 10000 + 0x01B21DD213814000L) >> 48) & 0xFFFL;

            // Adding 4096 sets the version nibble to 1; 0x8000 sets the variant bits above the
            // 14-bit clock sequence.
            long timeHiAndVersion = timeHigh | 4096L;
            long timeLowAndVersion = clockSeq | 0x8000L;

            long hardwareId = 0L;

            try {
                // The node is the last group of the device's default UUID, kept to 48 bits; if
                // that group is missing or not hex, the node stays 0.
                String nodeString = BuildCompat.ADAPI.getDefaultUuid(context).split("-")[4];
                hardwareId = Long.parseLong(nodeString, 16) & 0xFFFFFFFFFFFFL;
            } catch (Exception e) {
                // ignore exceptions
            }

            // The high half packs time low, mid, and high with version. The low half puts the
            // clock sequence with variant in its top 16 bits and the node in its low 48.
            UUID uuid = new UUID((timeLow << 32) | (timeMid << 16) | timeHiAndVersion,
                    (timeLowAndVersion << 48) | hardwareId);

            String tag = uuid.toString().toLowerCase();
            tag = "uuid:" + tag;

            event = DeviceLogData.createEvent(now, 0, tag, null);
            long[] insertedEventIds = impl.insertEvents(new DeviceLogData.AdapiEventLogData(event));
            // Registered only when the insert reports a positive row id; otherwise buildLog finds
            // no ADAPI event log.
            if (insertedEventIds[0] > 0) {
                impl.metadataByType.put(LogType.ADAPI_EVENT_LOG, new DeviceLogAccess.LogMetadata(LogType.ADAPI_EVENT_LOG, tag, impl.countEvents()));
            }
        }
    }

    @Override
    public long[] insertEvents(DeviceLogData.AdapiEventLogData... events) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            long[] _result = __insertionAdapterOfAdapiEventLogData.insertAndReturnIdsArray(events);
            database.setTransactionSuccessful();
            return _result;
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public int deleteEvents(int count) {
        database.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteEvents.acquire();
        _stmt.bindLong(1, count);
        try {
            database.beginTransaction();
            try {
                int _result = _stmt.executeUpdateDelete();
                database.setTransactionSuccessful();
                return _result;
            } finally {
                database.endTransaction();
            }
        } finally {
            __preparedStmtOfDeleteEvents.release(_stmt);
        }
    }

    // Counts event rows only, leaving out the header in row 1.
    public int countEvents() {
        final String _sql = "SELECT COUNT(id) FROM AdapiEventLogData WHERE id >= 2";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        database.assertNotSuspendingTransaction();
        final Cursor _cursor = database.query(_statement, null);
        try {
            return _cursor.moveToFirst() ? _cursor.getInt(0) : 0;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    // Reads the header row with id 1, keeping a null blob as null, and returns null when that row
    // is absent.
    public DeviceLogData.AdapiEventLogData getFirstEvent() {
        final String _sql = "SELECT * FROM AdapiEventLogData WHERE id = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, 1L);
        database.assertNotSuspendingTransaction();
        final Cursor _cursor = database.query(_statement, null);
        try {
            int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            int _cursorIndexOfEvent = CursorUtil.getColumnIndexOrThrow(_cursor, "event");
            if (_cursor.moveToFirst()) {
                long _id = _cursor.getLong(_cursorIndexOfId);
                byte[] _event;
                if (_cursor.isNull(_cursorIndexOfEvent)) {
                    _event = null;
                } else {
                    _event = _cursor.getBlob(_cursorIndexOfEvent);
                }
                return new DeviceLogData.AdapiEventLogData(_id, _event);
            }
            return null;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
