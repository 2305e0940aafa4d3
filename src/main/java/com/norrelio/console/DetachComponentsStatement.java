/*
 * Reusable Room statement that unlinks SolutionComponent rows from the bound dataId by setting
 * dataId to NULL, keeping the rows.
 */
package com.norrelio.console;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

class DetachComponentsStatement extends SharedSQLiteStatement {
    DetachComponentsStatement(final RoomDatabase __db) {
        super(__db);
    }

    @Override
    public String createQuery() {
        return "UPDATE SolutionComponent SET dataId = NULL WHERE dataId = ?";
    }
}
