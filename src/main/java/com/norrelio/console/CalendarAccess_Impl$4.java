package com.norrelio.console;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

/**
 * Deletes every CalendarData row with the given name.
 */
class CalendarAccess_Impl$4 extends SharedSQLiteStatement {
      public CalendarAccess_Impl$4(RoomDatabase __db) {
        super(__db);
      }

      @Override
      public String createQuery() {
        return "DELETE FROM CalendarData WHERE name = ?";
      }
    }
