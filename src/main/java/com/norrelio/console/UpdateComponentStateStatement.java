/*
 * Supplies Room with a reusable UPDATE that rewrites one component's state, result, sessionId and
 * taskState together, leaving its id, dataId, name and params as they were.
 */
package com.norrelio.console;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

/**
 * Bind order: state, result, sessionId, taskState, then id.
 */
class UpdateComponentStateStatement extends SharedSQLiteStatement {
    UpdateComponentStateStatement(final RoomDatabase __db) {
        super(__db);
    }

    @Override
    public String createQuery() {
        return "UPDATE SolutionComponent SET state = ?, result = ?, sessionId = ?, taskState = ? WHERE id = ?";
    }
}
