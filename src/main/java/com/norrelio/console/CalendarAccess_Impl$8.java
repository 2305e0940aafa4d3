package com.norrelio.console;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

/**
 * Marks aged every calendar whose non-null time zone differs from the parameter.
 */
class CalendarAccess_Impl$8 extends SharedSQLiteStatement {
      public CalendarAccess_Impl$8(RoomDatabase __db) {
        super(__db);
      }

      @Override
      public String createQuery() {
        // A NULL parameter makes "<>" yield NULL, so no row is updated.
        return "UPDATE CalendarData SET snapshot_aged = 1 WHERE snapshot_timeZone IS NOT NULL AND snapshot_timeZone <> ?";
      }
    }
