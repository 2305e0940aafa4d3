package com.norrelio.console;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

/**
 * Deletes an event's instances from a begin time onward.
 */
class CalendarAccess_Impl$11 extends SharedSQLiteStatement {
      public CalendarAccess_Impl$11(RoomDatabase __db) {
        super(__db);
      }

      @Override
      public String createQuery() {
        return "DELETE FROM CalendarEventInstance WHERE dataId = ? AND eventId = ? AND begin >= ?";
      }
    }
