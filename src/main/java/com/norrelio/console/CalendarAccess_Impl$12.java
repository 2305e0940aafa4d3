package com.norrelio.console;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

/**
 * Deletes all instances for one data id.
 */
class CalendarAccess_Impl$12 extends SharedSQLiteStatement {
      public CalendarAccess_Impl$12(RoomDatabase __db) {
        super(__db);
      }

      @Override
      public String createQuery() {
        return "DELETE FROM CalendarEventInstance WHERE dataId = ?";
      }
    }
