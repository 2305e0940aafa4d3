package com.norrelio.console;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

/**
 * Deletes one event instance matched by data id, event id and exact begin.
 */
class CalendarAccess_Impl$10 extends SharedSQLiteStatement {
      public CalendarAccess_Impl$10(RoomDatabase __db) {
        super(__db);
      }

      @Override
      public String createQuery() {
        return "DELETE FROM CalendarEventInstance WHERE dataId = ? AND eventId = ? AND begin = ?";
      }
    }
