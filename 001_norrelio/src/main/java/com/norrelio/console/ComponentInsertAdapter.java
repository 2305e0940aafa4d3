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
    public String b() {
        return "INSERT OR REPLACE INTO `SolutionComponent` (`id`,`dataId`,`name`,`params`,`state`,`result`,`sessionId`,`taskState`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
    }

    @Override
    public void d(final SupportSQLiteStatement stmt, final Object o) {
        final SolutionComponent value = (SolutionComponent) o;
        stmt.F(value.id, 1);
        if (value.solutionIdLong == null) {
            stmt.z(2);
        } else {
            stmt.F(value.solutionIdLong, 2);
        }
        if (value.componentName == null) {
            stmt.z(3);
        } else {
            stmt.p(3, value.componentName);
        }
        final String _tmp = GenericConverters.jsonToString(value.definition);
        if (_tmp == null) {
            stmt.z(4);
        } else {
            stmt.p(4, _tmp);
        }
        // Component state is stored by enum name.
        final String _tmp_1 = value.state == null ? null: value.state.name();
        if (_tmp_1 == null) {
            stmt.z(5);
        } else {
            stmt.p(5, _tmp_1);
        }
        // progress goes to result, errorMessage to sessionId, and persistedState to taskState.
        stmt.F(value.progress, 6);
        if (value.errorMessage == null) {
            stmt.z(7);
        } else {
            stmt.p(7, value.errorMessage);
        }
        final String _tmp_2 = GenericConverters.jsonToString(value.persistedState);
        if (_tmp_2 == null) {
            stmt.z(8);
        } else {
            stmt.p(8, _tmp_2);
        }
    }
}
