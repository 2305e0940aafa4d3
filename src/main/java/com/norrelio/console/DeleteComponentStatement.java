/*
 * Reusable Room statement that deletes the SolutionComponent row with the id bound as its one
 * argument.
 */
package com.norrelio.console;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

class DeleteComponentStatement extends SharedSQLiteStatement {
    DeleteComponentStatement(final RoomDatabase __db) {
        super(__db);
    }

    @Override
    public String createQuery() {
        return "DELETE FROM SolutionComponent WHERE id = ?";
    }
}
