/*
 * Reusable Room statement that sets taskState on the SolutionComponent row with the given id,
 * binding the state first, then the id.
 */
package com.norrelio.console;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

class UpdateComponentTaskStateStatement extends SharedSQLiteStatement {
    UpdateComponentTaskStateStatement(final RoomDatabase __db) {
        super(__db);
    }

    @Override
    public String createQuery() {
        return "UPDATE SolutionComponent SET taskState = ? WHERE id = ?";
    }
}
