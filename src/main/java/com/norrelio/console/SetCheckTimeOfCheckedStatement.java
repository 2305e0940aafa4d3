/*
 * Reusable Room statement that stamps the bound checkTime on SolutionData rows lacking one, having
 * an update, with checkState and details_lastCheckTime both set.
 */
package com.norrelio.console;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

class SetCheckTimeOfCheckedStatement extends SharedSQLiteStatement {
    SetCheckTimeOfCheckedStatement(final RoomDatabase __db) {
        super(__db);
    }

    @Override
    public String createQuery() {
        // update is double-quoted because it is an SQL keyword.
        return "UPDATE SolutionData SET checkTime = ? WHERE checkTime IS NULL AND \"update\" IS NOT NULL AND ( checkState IS NOT NULL AND details_lastCheckTime IS NOT NULL )";
    }
}
