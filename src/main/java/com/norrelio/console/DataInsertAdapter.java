/*
 * Writes a SolutionData entity into the SolutionData table, replacing any row it conflicts with on
 * a key. createQuery declares twenty placeholders, and bind fills them in the same column order.
 * Along the way, bind turns JSON-valued fields into strings, the state enum into its name, and the
 * details dates into epoch milliseconds through GenericConverters.
 */
package com.norrelio.console;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

class DataInsertAdapter extends EntityInsertionAdapter<SolutionData> {
    DataInsertAdapter(final RoomDatabase __db) {
        super(__db);
    }

    @Override
    public String createQuery() {
        // nullif(?, 0) sends NULL in place of an id of 0, so an entity still holding the default
        // id does not target a stored row. Any other id goes through as is, and OR REPLACE swaps
        // out a matching row. The update column is backquoted because it is an SQL keyword.
        return "INSERT OR REPLACE INTO `SolutionData` (`id`,`name`,`sequenceId`,`version`,`description`,`update`,`components`,`contents`,`tasks`,`syncData`,`flags`,`checkState`,`state`,`refreshTime`,`checkTime`,`details_firstInstallTime`,`details_lastSyncTime`,`details_lastModifyTime`,`details_lastCheckTime`,`details_signingInfo`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    }

    @Override
    public void bind(final SupportSQLiteStatement stmt, final SolutionData value) {
        // An id of 0 reaches SQLite as NULL through nullif in the query.
        stmt.bindLong(1, value.id);
        // Nullable strings are bound to NULL explicitly because bindString does not accept null.
        if (value.name == null) {
            stmt.bindNull(2);
        } else {
            stmt.bindString(2, value.name);
        }
        stmt.bindLong(3, value.sequenceId);
        if (value.version == null) {
            stmt.bindNull(4);
        } else {
            stmt.bindString(4, value.version);
        }
        // JSON-valued fields are serialized by GenericConverters.jsonToString, and a null result
        // binds SQL NULL.
        final String _tmp = GenericConverters.jsonToString(value.description);
        if (_tmp == null) {
            stmt.bindNull(5);
        } else {
            stmt.bindString(5, _tmp);
        }
        final String _tmp_1 = GenericConverters.jsonToString(value.update);
        if (_tmp_1 == null) {
            stmt.bindNull(6);
        } else {
            stmt.bindString(6, _tmp_1);
        }
        final String _tmp_2 = GenericConverters.jsonToString(value.components);
        if (_tmp_2 == null) {
            stmt.bindNull(7);
        } else {
            stmt.bindString(7, _tmp_2);
        }
        final String _tmp_3 = GenericConverters.jsonToString(value.contents);
        if (_tmp_3 == null) {
            stmt.bindNull(8);
        } else {
            stmt.bindString(8, _tmp_3);
        }
        final String _tmp_4 = GenericConverters.jsonToString(value.tasks);
        if (_tmp_4 == null) {
            stmt.bindNull(9);
        } else {
            stmt.bindString(9, _tmp_4);
        }
        final String _tmp_5 = GenericConverters.jsonToString(value.syncData);
        if (_tmp_5 == null) {
            stmt.bindNull(10);
        } else {
            stmt.bindString(10, _tmp_5);
        }
        // flags is bound as a number with no null check.
        stmt.bindLong(11, value.flags);
        final String _tmp_6 = GenericConverters.jsonToString(value.checkState);
        if (_tmp_6 == null) {
            stmt.bindNull(12);
        } else {
            stmt.bindString(12, _tmp_6);
        }
        // state is stored as the text of its enum constant name, not its ordinal, and a null state
        // binds NULL.
        final String _tmp_7 = value.state == null ? null : value.state.name();
        if (_tmp_7 == null) {
            stmt.bindNull(13);
        } else {
            stmt.bindString(13, _tmp_7);
        }
        // refreshTime goes to refreshTime at position 14 and checkTime to checkTime at 15.
        if (value.refreshTime == null) {
            stmt.bindNull(14);
        } else {
            stmt.bindLong(14, value.refreshTime);
        }
        // checkTime, like refreshTime, is a boxed Long, so null must bind NULL before unboxing in
        // bindLong.
        if (value.checkTime == null) {
            stmt.bindNull(15);
        } else {
            stmt.bindLong(15, value.checkTime);
        }
        // The details columns at positions 16 to 20 come from this embedded object's fields.
        final SolutionData.SolutionDetails _tmpDetails = value.details;
        if (_tmpDetails != null) {
            // Each date is stored as epoch milliseconds, and a null result binds NULL.
            final Long _tmp_8 = GenericConverters.dateToEpochMillis(_tmpDetails.firstInstallTime);
            if (_tmp_8 == null) {
                stmt.bindNull(16);
            } else {
                stmt.bindLong(16, _tmp_8);
            }
            final Long _tmp_9 = GenericConverters.dateToEpochMillis(_tmpDetails.lastSyncTime);
            if (_tmp_9 == null) {
                stmt.bindNull(17);
            } else {
                stmt.bindLong(17, _tmp_9);
            }
            final Long _tmp_10 = GenericConverters.dateToEpochMillis(_tmpDetails.lastModifyTime);
            if (_tmp_10 == null) {
                stmt.bindNull(18);
            } else {
                stmt.bindLong(18, _tmp_10);
            }
            final Long _tmp_11 = GenericConverters.dateToEpochMillis(_tmpDetails.lastCheckTime);
            if (_tmp_11 == null) {
                stmt.bindNull(19);
            } else {
                stmt.bindLong(19, _tmp_11);
            }
            final String _tmp_12 = GenericConverters.jsonToString(_tmpDetails.signingInfo);
            if (_tmp_12 == null) {
                stmt.bindNull(20);
            } else {
                stmt.bindString(20, _tmp_12);
            }
        } else {
            // With no details object, all five details columns are bound to NULL. The compiled
            // statement can be reused across inserts, so skipping these would leave the values
            // bound for a previous entity.
            stmt.bindNull(16);
            stmt.bindNull(17);
            stmt.bindNull(18);
            stmt.bindNull(19);
            stmt.bindNull(20);
        }
    }
}
