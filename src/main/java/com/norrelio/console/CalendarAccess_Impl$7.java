package com.norrelio.console;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

/**
 * Marks aged every calendar with snapshot_floating set; it takes no parameter.
 */
class CalendarAccess_Impl$7 extends SharedSQLiteStatement {
      public CalendarAccess_Impl$7(RoomDatabase __db) {
        super(__db);
      }

      @Override
      public String createQuery() {
        return "UPDATE CalendarData SET snapshot_aged = 1 WHERE snapshot_floating <> 0";
      }
    }
