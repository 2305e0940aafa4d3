package com.norrelio.console;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

/**
 * Insert adapter for event instances. It uses the same "id 0 means auto-assign" rule as
 * CalendarData.
 */
class CalendarAccess_Impl$2 extends EntityInsertionAdapter<CalendarEventInstance> {
      public CalendarAccess_Impl$2(RoomDatabase __db) {
        super(__db);
      }

      @Override
      public String b() {
        // The nine placeholders follow the column order, and d binds them by index 1 to 9.
        return "INSERT OR REPLACE INTO `CalendarEventInstance` (`id`,`dataId`,`dataSequenceId`,`eventId`,`begin`,`end`,`content`,`task`,`priority`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
      }

      @Override
      public void d(SupportSQLiteStatement stmt, CalendarEventInstance entity) {
        stmt.F(entity.id, 1);
        stmt.F(entity.dataId, 2);
        stmt.F(entity.dataSequenceId, 3);
        if (entity.eventId == null) {
          stmt.z(4);
        } else {
          stmt.p(4, entity.eventId);
        }
        final Long _tmp = GenericConverters.dateToEpochMillis(entity.begin);
        if (_tmp == null) {
          stmt.z(5);
        } else {
          stmt.F(_tmp, 5);
        }
        final Long _tmp_1 = GenericConverters.dateToEpochMillis(entity.end);
        if (_tmp_1 == null) {
          stmt.z(6);
        } else {
          stmt.F(_tmp_1, 6);
        }
        final String _tmp_2 = GenericConverters.jsonToString(entity.content);
        if (_tmp_2 == null) {
          stmt.z(7);
        } else {
          stmt.p(7, _tmp_2);
        }
        final String _tmp_3 = GenericConverters.jsonToString(entity.task);
        if (_tmp_3 == null) {
          stmt.z(8);
        } else {
          stmt.p(8, _tmp_3);
        }
        // priority is always bound as a number, so this column is never NULL.
        stmt.F(entity.priority, 9);
      }
    }
