/*
 * Binds one CalendarData entity to a thirteen-parameter INSERT OR REPLACE for Room, flattening the
 * nested event and snapshot objects into prefixed columns. Room takes the SQL from createQuery and
 * calls bind for each entity, so the parameter indexes in bind must follow the column order in the
 * query. JSON fields are stored as text, the iCalendar text as a UTF-8 blob, and dates as epoch
 * milliseconds.
 */
package com.norrelio.console;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.nio.charset.StandardCharsets;

class CalendarAccess_Impl$1 extends EntityInsertionAdapter<CalendarData> {
      public CalendarAccess_Impl$1(RoomDatabase __db) {
        super(__db);
      }

      @Override
      public String createQuery() {
        // nullif(?, 0) stores NULL for id 0 so SQLite picks the row id. The thirteen placeholders
        // line up with the parameter indexes bound in bind.
        return "INSERT OR REPLACE INTO `CalendarData` (`id`,`sequenceId`,`name`,`ical`,`syncData`,`event_defaultContent`,`event_defaultTask`,`event_defaultPriority`,`snapshot_notBefore`,`snapshot_notAfter`,`snapshot_aged`,`snapshot_floating`,`snapshot_timeZone`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CalendarData entity) {
        // An id of 0 becomes NULL through nullif in the query, so an entity inserted with id 0
        // gets a new row id from SQLite, while any other id replaces the row that has that id.
        stmt.bindLong(1, entity.id);
        stmt.bindLong(2, entity.sequenceId);
        if (entity.name == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, entity.name);
        }
        // The text is written as a blob, so readers must decode it with the same UTF-8 charset. A
        // null string, or an exception while encoding, stores NULL.
        byte[] _tmp_icalData;
        if (entity.ical != null) {
          try {
            _tmp_icalData = entity.ical.getBytes(StandardCharsets.UTF_8);
          } catch (Exception ignored) { _tmp_icalData = null; }
        } else {
          _tmp_icalData = null;
        }
        if (_tmp_icalData == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindBlob(4, _tmp_icalData);
        }
        final String _tmp_syncData = GenericConverters.jsonToString(entity.syncData);
        if (_tmp_syncData == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp_syncData);
        }
        // A null event writes NULL to all three event columns, and the readers in
        // CalendarAccess_Impl then leave the event null. A present event whose three values are
        // all null reads back the same way.
        final CalendarData.EventColumns _tmpevent = entity.event;
        if (_tmpevent != null) {
          final String _tmp_content = GenericConverters.jsonToString(_tmpevent.defaultContent);
          if (_tmp_content == null) {
            stmt.bindNull(6);
          } else {
            stmt.bindString(6, _tmp_content);
          }
          final String _tmp_task = GenericConverters.jsonToString(_tmpevent.defaultTask);
          if (_tmp_task == null) {
            stmt.bindNull(7);
          } else {
            stmt.bindString(7, _tmp_task);
          }
          if (_tmpevent.defaultPriority == null) {
            stmt.bindNull(8);
          } else {
            stmt.bindLong(8, _tmpevent.defaultPriority);
          }
        } else {
          stmt.bindNull(6);
          stmt.bindNull(7);
          stmt.bindNull(8);
        }
        // A null snapshot writes NULL to all five snapshot columns, including aged and floating.
        final CalendarData.Snapshot _tmpsnapshot = entity.snapshot;
        if (_tmpsnapshot != null) {
          // Dates go through dateToEpochMillis, the same conversion queryEvents and updateSnapshot
          // use for their bounds, so the SQL comparisons work on the same numbers.
          final Long _tmp = GenericConverters.dateToEpochMillis(_tmpsnapshot.notBefore);
          if (_tmp == null) {
            stmt.bindNull(9);
          } else {
            stmt.bindLong(9, _tmp);
          }
          final Long _tmp_1 = GenericConverters.dateToEpochMillis(_tmpsnapshot.notAfter);
          if (_tmp_1 == null) {
            stmt.bindNull(10);
          } else {
            stmt.bindLong(10, _tmp_1);
          }
          // aged and floating are always written as 0 or 1, never NULL. So a non-null snapshot
          // always reads back as non-null.
          final int _tmp_2 = _tmpsnapshot.aged ? 1 : 0;
          stmt.bindLong(11, _tmp_2);
          final int _tmp_3 = _tmpsnapshot.floating ? 1 : 0;
          stmt.bindLong(12, _tmp_3);
          if (_tmpsnapshot.timeZone == null) {
            stmt.bindNull(13);
          } else {
            stmt.bindString(13, _tmpsnapshot.timeZone);
          }
        } else {
          stmt.bindNull(9);
          stmt.bindNull(10);
          stmt.bindNull(11);
          stmt.bindNull(12);
          stmt.bindNull(13);
        }
      }
    }
