/*
 * Reusable Room statement that writes the sync fields of one SolutionData row, matching on both id
 * and sequenceId, so a different sequenceId updates nothing.
 */
package com.norrelio.console;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

class UpdateSyncStateStatement extends SharedSQLiteStatement {
    UpdateSyncStateStatement(final RoomDatabase __db) {
        super(__db);
    }

    @Override
    public String createQuery() {
        // Bind order is state, refreshTime, details_lastSyncTime, id, then sequenceId.
        return "UPDATE SolutionData SET state = ?, refreshTime = ?, details_lastSyncTime = ? WHERE id = ? AND sequenceId = ?";
    }
}
