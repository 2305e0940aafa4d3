package com.norrelio.console;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.nio.charset.StandardCharsets;

/**
 * Insert adapter for CalendarData. INSERT OR REPLACE overwrites a row that conflicts with the new
 * one.
 */
class CalendarAccess_Impl$1 extends EntityInsertionAdapter<CalendarData> {
      public CalendarAccess_Impl$1(RoomDatabase __db) {
        super(__db);
      }

      @Override
      public String b() {
        // nullif(?, 0) stores NULL for id 0 so SQLite picks the row id. The thirteen placeholders
        // line up with the parameter indexes bound in d.
        return "INSERT OR REPLACE INTO `CalendarData` (`id`,`sequenceId`,`name`,`ical`,`syncData`,`event_defaultContent`,`event_defaultTask`,`event_defaultPriority`,`snapshot_notBefore`,`snapshot_notAfter`,`snapshot_aged`,`snapshot_floating`,`snapshot_timeZone`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void d(SupportSQLiteStatement stmt, CalendarData entity) {
        stmt.F(entity.id, 1);
        // The entity's revision field goes into the sequenceId column.
        stmt.F(entity.revision, 2);
        if (entity.name == null) {
          stmt.z(3);
        } else {
          stmt.p(3, entity.name);
        }
        byte[] _tmp_icalData;
        if (entity.icalData != null) {
          try {
            _tmp_icalData = entity.icalData.getBytes(StandardCharsets.UTF_8);
          } catch (Exception ignored) { _tmp_icalData = null; }
        } else {
          _tmp_icalData = null;
        }
        if (_tmp_icalData == null) {
          stmt.z(4);
        } else {
          // The iCal text is stored as UTF-8 bytes in a BLOB.
          stmt.U(4, _tmp_icalData);
        }
        final String _tmp_syncData = GenericConverters.jsonToString(entity.syncData);
        if (_tmp_syncData == null) {
          stmt.z(5);
        } else {
          stmt.p(5, _tmp_syncData);
        }
        final CalendarData.EventColumns _tmpevent = entity.eventColumns;
        if (_tmpevent != null) {
          final String _tmp_content = GenericConverters.jsonToString(_tmpevent.defaultContent);
          if (_tmp_content == null) {
            stmt.z(6);
          } else {
            stmt.p(6, _tmp_content);
          }
          final String _tmp_task = GenericConverters.jsonToString(_tmpevent.defaultTask);
          if (_tmp_task == null) {
            stmt.z(7);
          } else {
            stmt.p(7, _tmp_task);
          }
          if (_tmpevent.defaultPriority == null) {
            stmt.z(8);
          } else {
            stmt.F(_tmpevent.defaultPriority, 8);
          }
        } else {
          // A null eventColumns writes all three columns as NULL, which the readers turn back into
          // a null EventColumns.
          stmt.z(6);
          stmt.z(7);
          stmt.z(8);
        }
        final CalendarData.Snapshot _tmpsnapshot = entity.snapshot;
        if (_tmpsnapshot != null) {
          final Long _tmp = GenericConverters.dateToEpochMillis(_tmpsnapshot.lastModified);
          if (_tmp == null) {
            stmt.z(9);
          } else {
            stmt.F(_tmp, 9);
          }
          final Long _tmp_1 = GenericConverters.dateToEpochMillis(_tmpsnapshot.lastSynced);
          if (_tmp_1 == null) {
            stmt.z(10);
          } else {
            stmt.F(_tmp_1, 10);
          }
          // enabled and dirty are always written as 0 or 1, never NULL. So a non-null snapshot
          // always reads back as non-null.
          final int _tmp_2 = _tmpsnapshot.enabled ? 1 : 0;
          stmt.F(_tmp_2, 11);
          final int _tmp_3 = _tmpsnapshot.dirty ? 1 : 0;
          stmt.F(_tmp_3, 12);
          if (_tmpsnapshot.etag == null) {
            stmt.z(13);
          } else {
            stmt.p(13, _tmpsnapshot.etag);
          }
        } else {
          stmt.z(9);
          stmt.z(10);
          stmt.z(11);
          stmt.z(12);
          stmt.z(13);
        }
      }
    }
