/*
 * Reusable Room statement that clears checkTime on each SolutionData row where both checkState and
 * details_lastCheckTime are non-null; it binds no arguments.
 */
package com.norrelio.console;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

class ClearCheckTimeOfCheckedStatement extends SharedSQLiteStatement {
    ClearCheckTimeOfCheckedStatement(final RoomDatabase __db) {
        super(__db);
    }

    @Override
    public String createQuery() {
        return "UPDATE SolutionData SET checkTime = NULL WHERE ( checkState IS NOT NULL AND details_lastCheckTime IS NOT NULL )";
    }
}
