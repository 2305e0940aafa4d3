package com.norrelio.console;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

/**
 * Stores a snapshot window and clears snapshot_aged for one id.
 */
class CalendarAccess_Impl$9 extends SharedSQLiteStatement {
      public CalendarAccess_Impl$9(RoomDatabase __db) {
        super(__db);
      }

      @Override
      public String createQuery() {
        // The sequenceId test skips rows bumped after the snapshot was built, so they stay aged.
        return "UPDATE CalendarData SET snapshot_notBefore = ?, snapshot_notAfter = ?, snapshot_floating = ?, snapshot_timeZone = ?, snapshot_aged = 0 WHERE id = ? AND sequenceId = ?";
      }
    }
