/*
 * Turns one SolutionComponent into the eight bound parameters of a component insert, in the order
 * of the column list in createQuery. Room compiles that SQL once and calls bind for each entity.
 * JSON fields go through GenericConverters.jsonToString, and every nullable field binds NULL
 * explicitly when it is absent.
 */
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
        // A nonzero id makes the insert replace any existing row with that id instead of failing.
        stmt.bindLong(1, value.id);
        // dataId is a boxed Long. Null binds NULL, which inserts the component detached, where
        // getPendingComponents finds it.
        if (value.dataId == null) {
            stmt.bindNull(2);
        } else {
            stmt.bindLong(2, value.dataId);
        }
        if (value.name == null) {
            stmt.bindNull(3);
        } else {
            stmt.bindString(3, value.name);
        }
        final String _tmp = GenericConverters.jsonToString(value.params);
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
        // result is a primitive int, so it is always bound as a number and never as NULL.
        stmt.bindLong(6, value.result);
        if (value.sessionId == null) {
            stmt.bindNull(7);
        } else {
            stmt.bindString(7, value.sessionId);
        }
        final String _tmp_2 = GenericConverters.jsonToString(value.taskState);
        if (_tmp_2 == null) {
            stmt.bindNull(8);
        } else {
            stmt.bindString(8, _tmp_2);
        }
    }
}
