package com.norrelio.console;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

/**
 * Binds a SolutionComponent to an 8-column INSERT OR REPLACE. An id of 0 becomes NULL via nullif
 * so the database assigns it.
 */
class ComponentInsertAdapter extends EntityInsertionAdapter<SolutionComponent> {
    ComponentInsertAdapter(final RoomDatabase __db) {
        super(__db);
    }

    @Override
    public String createQuery() {
        return "INSERT OR REPLACE INTO `SolutionComponent` (`id`,`dataId`,`name`,`params`,`state`,`result`,`sessionId`,`taskState`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
    }

    @Override
    public void bind(final SupportSQLiteStatement stmt, final SolutionComponent value) {
        stmt.bindLong(1, value.id);
        if (value.solutionIdLong == null) {
            stmt.bindNull(2);
        } else {
            stmt.F(value.solutionIdLong, 2);
        }
        if (value.componentName == null) {
            stmt.bindNull(3);
        } else {
            stmt.bindString(3, value.componentName);
        }
        final String _tmp = GenericConverters.jsonToString(value.definition);
        if (_tmp == null) {
            stmt.bindNull(4);
        } else {
            stmt.bindString(4, _tmp);
        }
        // Component state is stored by enum name.
        final String _tmp_1 = value.state == null ? null: value.state.name();
        if (_tmp_1 == null) {
            stmt.bindNull(5);
        } else {
            stmt.bindString(5, _tmp_1);
        }
        // progress goes to result, errorMessage to sessionId, and persistedState to taskState.
        stmt.bindLong(6, value.progress);
        if (value.errorMessage == null) {
            stmt.bindNull(7);
        } else {
            stmt.bindString(7, value.errorMessage);
        }
        final String _tmp_2 = GenericConverters.jsonToString(value.persistedState);
        if (_tmp_2 == null) {
            stmt.bindNull(8);
        } else {
            stmt.bindString(8, _tmp_2);
        }
    }
}
