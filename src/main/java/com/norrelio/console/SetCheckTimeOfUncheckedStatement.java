/*
 * Stamps the bound checkTime on rows lacking one, having an update, where checkState or
 * details_lastCheckTime is NULL. With the checked variant, this covers every such row.
 */
package com.norrelio.console;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

class SetCheckTimeOfUncheckedStatement extends SharedSQLiteStatement {
    SetCheckTimeOfUncheckedStatement(final RoomDatabase __db) {
        super(__db);
    }

    @Override
    public String createQuery() {
        return "UPDATE SolutionData SET checkTime = ? WHERE checkTime IS NULL AND \"update\" IS NOT NULL AND ( checkState IS NULL OR details_lastCheckTime IS NULL )";
    }
}
