/*
 * Reusable Room statement that sets refreshTime to the bound value on each SolutionData row; rows
 * whose refreshTime is NULL stay NULL.
 */
package com.norrelio.console;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

class ResetRefreshTimeStatement extends SharedSQLiteStatement {
    ResetRefreshTimeStatement(final RoomDatabase __db) {
        super(__db);
    }

    @Override
    public String createQuery() {
        return "UPDATE SolutionData SET refreshTime = ? WHERE refreshTime IS NOT NULL";
    }
}
