package com.norrelio.console;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

/**
 * Marks one calendar's snapshot aged by id.
 */
class CalendarAccess_Impl$6 extends SharedSQLiteStatement {
      public CalendarAccess_Impl$6(RoomDatabase __db) {
        super(__db);
      }

      @Override
      public String createQuery() {
        return "UPDATE CalendarData SET snapshot_aged = 1 WHERE id = ?";
      }
    }
