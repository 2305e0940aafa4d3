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
      public String createQuery() {
        // The nine placeholders follow the column order, and d binds them by index 1 to 9.
        return "INSERT OR REPLACE INTO `CalendarEventInstance` (`id`,`dataId`,`dataSequenceId`,`eventId`,`begin`,`end`,`content`,`task`,`priority`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CalendarEventInstance entity) {
        stmt.bindLong(1, entity.id);
        stmt.bindLong(2, entity.dataId);
        stmt.bindLong(3, entity.dataSequenceId);
        if (entity.eventId == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, entity.eventId);
        }
        final Long _tmp = GenericConverters.dateToEpochMillis(entity.begin);
        if (_tmp == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, _tmp);
        }
        final Long _tmp_1 = GenericConverters.dateToEpochMillis(entity.end);
        if (_tmp_1 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, _tmp_1);
        }
        final String _tmp_2 = GenericConverters.jsonToString(entity.content);
        if (_tmp_2 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _tmp_2);
        }
        final String _tmp_3 = GenericConverters.jsonToString(entity.task);
        if (_tmp_3 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, _tmp_3);
        }
        // priority is always bound as a number, so this column is never NULL.
        stmt.bindLong(9, entity.priority);
      }
    }
