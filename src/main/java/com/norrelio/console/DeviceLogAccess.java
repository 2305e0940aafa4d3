/*
 * Base data access for device logs, keyed by log type in metadataByType. toProto lists the known
 * logs by type and tag. buildLog pages one log's events out of the AdapiEventLogData table into a
 * DeviceLogProto, ordered by row id in either direction. Only rows from id 2 upward are returned,
 * because DeviceLogAccess_Impl keeps the log's tag event in row 1.
 */
package com.norrelio.console;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;

import com.norrelio.adapi.logging.DeviceLogCollectionProto;
import com.norrelio.adapi.logging.DeviceLogProto;
import com.norrelio.adapi.logging.DeviceLogProto.LogType;

import java.util.stream.Stream;

import java.util.HashMap;

public abstract class DeviceLogAccess {

    /**
     * Counter shared by all instances; DeviceLogAccess_Impl takes its low 14 bits as the clock
     * sequence whenever it builds a new log tag.
     */
    public static int sequence = 0;

    /**
     * Raw map from LogType to LogMetadata, filled by DeviceLogAccess_Impl.initAdapiEventLog;
     * readers cast the values.
     */
    public final HashMap metadataByType = new HashMap();

    public abstract long[] insertEvents(DeviceLogData.AdapiEventLogData... events);

    public abstract int deleteEvents(int count);

    /**
     * One entry per registered log, with type and tag but no events, in the HashMap's iteration
     * order.
     */
    public DeviceLogCollectionProto toProto() {
        DeviceLogCollectionProto.Builder builder = DeviceLogCollectionProto.newBuilder();
        for (Object metadata : this.metadataByType.values()) {
            LogMetadata meta = (LogMetadata) metadata;
            builder.addLogsBuilder()
                    .setType(meta.type)
                    .setTag(meta.tag);
        }
        return builder.build();
    }

    /**
     * Finds the log by type, or by tag when type is null. Returns null when nothing matches or
     * when a given tag differs from the found log's tag. The cursor row is included in either
     * direction. For example, ascending with cursor 50 and limit 10 returns ids 50 to 59 where
     * present; descending with cursor 50 returns ids up to 50, newest first.
     */
    public DeviceLogProto buildLog(
            LogType type,
            String tag,
            Long cursor,
            boolean ascending,
            int limit
    ) {
        LogMetadata metadata = null;
        if (type != null) {
            metadata = (LogMetadata) this.metadataByType.get(type);
        } else if (tag != null) {
            Stream stream = this.metadataByType.values().stream();
            MetadataPredicate predicate = new MetadataPredicate(0, tag);
            metadata = (LogMetadata) stream.filter(predicate).findFirst().orElse(null);
        }

        if (metadata == null || (tag != null && !tag.equals(metadata.tag))) {
            return null;
        }

        // A non-positive limit becomes 100, and any limit is capped at 1000 further down, so 5000
        // yields at most 1000 rows.
        if (limit <= 0) {
            limit = 100;
        }

        DeviceLogData.AdapiEventLogData[] events = null;
        LogType logType = metadata.type;
        switch (logType) {
            case ADAPI_EVENT_LOG: {
                // Throws ClassCastException unless this is the Room implementation, whose database
                // the query needs.
                DeviceLogAccess_Impl impl = (DeviceLogAccess_Impl) this;
                RoomSQLiteQuery query;
                if (ascending) {
                    // A cursor below 2 is raised to 2 so the header row is skipped; a descending
                    // cursor below 2 gives an empty page.
                    long fromSequence = cursor != null ? Math.max(cursor, 2L) : 2L;
                    query = RoomSQLiteQuery.acquire("SELECT * FROM AdapiEventLogData WHERE id BETWEEN ? AND ? ORDER BY id ASC LIMIT ?", 3);
                    query.bindLong(1, fromSequence);
                    query.bindLong(2, Long.MAX_VALUE);
                } else {
                    long toSequence = cursor != null ? Math.min(cursor, Long.MAX_VALUE) : Long.MAX_VALUE;
                    query = RoomSQLiteQuery.acquire("SELECT * FROM AdapiEventLogData WHERE id BETWEEN ? AND ? ORDER BY id DESC LIMIT ?", 3);
                    query.bindLong(1, 2L);
                    query.bindLong(2, toSequence);
                }
                query.bindLong(3, Math.min(limit, 1000));

                RoomDatabase database = impl.database;
                database.assertNotSuspendingTransaction();
                Cursor rows = database.query(query, null);
                try {
                    int idIndex = CursorUtil.getColumnIndexOrThrow(rows, "id");
                    int eventIndex = CursorUtil.getColumnIndexOrThrow(rows, "event");
                    events = new DeviceLogData.AdapiEventLogData[rows.getCount()];
                    int index = 0;
                    while (rows.moveToNext()) {
                        long id = rows.getLong(idIndex);
                        byte[] event = rows.isNull(eventIndex) ? null : rows.getBlob(eventIndex);
                        events[index] = new DeviceLogData.AdapiEventLogData(id, event);
                        index++;
                    }
                } finally {
                    rows.close();
                    query.release();
                }
                break;
            }
        }

        DeviceLogProto.Builder builder = DeviceLogProto.newBuilder()
                .setType(logType)
                .setTag(metadata.tag);

        // Only ADAPI_EVENT_LOG fills events; any other type returns its type and tag with no
        // events.
        if (events != null) {
            DeviceLogData.AdapiEventLogData[] adapiEventLogDatas = events;
            DeviceLogData.AdapiEventLogData data = null;
            int index = 0;
            for (int length = adapiEventLogDatas.length; index < length; ++index) {
                data = adapiEventLogDatas[index];
                DeviceLogProto.Event.Builder eventBuilder = builder.addEventsBuilder();
                // Merging first and setting the sequence afterwards makes the row id override any
                // sequence stored in the event bytes.
                eventBuilder.mergeFrom(data.parseEvent());
                eventBuilder.setSequence(data.id);
            }
        }

        return builder.build();
    }

    public static class LogMetadata {
        public final LogType type;
        public final String tag;
        /**
         * Number of event rows (id 2 and up) when DeviceLogAccess_Impl registers the log.
         */
        public int eventCount;

        public LogMetadata(LogType type, String tag, int eventCount) {
            this.type = type;
            this.tag = tag;
            this.eventCount = eventCount;
        }
    }
}
