package com.norrelio.console;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.nio.charset.StandardCharsets;

/**
 * Update adapter for CalendarData, keyed by id. OR ABORT makes a constraint conflict fail the
 * statement.
 */
class CalendarAccess_Impl$3 extends EntityDeletionOrUpdateAdapter<CalendarData> {
      public CalendarAccess_Impl$3(RoomDatabase __db) {
        super(__db);
      }

      @Override
      public String b() {
        // The id appears twice: parameter 1 rewrites it to the same value, and parameter 14
        // selects the row. Both take entity.id.
        return "UPDATE OR ABORT `CalendarData` SET `id` = ?,`sequenceId` = ?,`name` = ?,`ical` = ?,`syncData` = ?,`event_defaultContent` = ?,`event_defaultTask` = ?,`event_defaultPriority` = ?,`snapshot_notBefore` = ?,`snapshot_notAfter` = ?,`snapshot_aged` = ?,`snapshot_floating` = ?,`snapshot_timeZone` = ? WHERE `id` = ?";
      }

      @Override
      public void d(SupportSQLiteStatement stmt, CalendarData entity) {
        stmt.F(entity.id, 1);
        // As in the insert adapter, revision is written to sequenceId. An update alone does not
        // bump it.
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
          // A null eventColumns clears all three event columns to NULL.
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
          // A null snapshot clears all five snapshot columns, so it reads back as null.
          stmt.z(9);
          stmt.z(10);
          stmt.z(11);
          stmt.z(12);
          stmt.z(13);
        }
        // This WHERE binding must stay the last index, 14.
        stmt.F(entity.id, 14);
      }
    }
