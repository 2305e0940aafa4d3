/*
 * Supplies Room with a reusable UPDATE that binds no parameters and sets checkTime to NULL across
 * the whole SolutionData table.
 */
package com.norrelio.console;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

/**
 * Clears checkTime on every row, which empties getAllSolutions.
 */
class ClearAllCheckTimeStatement extends SharedSQLiteStatement {
    ClearAllCheckTimeStatement(final RoomDatabase __db) {
        super(__db);
    }

    @Override
    public String createQuery() {
        return "UPDATE SolutionData SET checkTime = NULL";
    }
}
