package com.norrelio.console;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

/**
 * Bumps sequenceId by one and marks the row aged.
 */
class CalendarAccess_Impl$5 extends SharedSQLiteStatement {
      public CalendarAccess_Impl$5(RoomDatabase __db) {
        super(__db);
      }

      @Override
      public String createQuery() {
        // The increment makes an updateSnapshot call that holds the old sequenceId match no row.
        return "UPDATE CalendarData SET sequenceId = sequenceId + 1, snapshot_aged = 1 WHERE id = ?";
      }
    }
