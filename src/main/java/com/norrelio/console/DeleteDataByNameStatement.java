/*
 * Reusable Room statement that deletes every SolutionData row whose name equals the bound
 * argument; a NULL argument matches no row.
 */
package com.norrelio.console;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

class DeleteDataByNameStatement extends SharedSQLiteStatement {
    DeleteDataByNameStatement(final RoomDatabase __db) {
        super(__db);
    }

    @Override
    public String createQuery() {
        return "DELETE FROM SolutionData WHERE name = ?";
    }
}
