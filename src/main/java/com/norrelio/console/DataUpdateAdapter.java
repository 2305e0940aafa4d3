/*
 * Writes one SolutionData back over its existing row, every column at once. Room compiles
 * createQuery once. For each entity passed to handle or handleMultiple, it calls bind and runs the
 * UPDATE. updateDataRecords in SolutionAccess_Impl sums the changed-row counts, and its callers
 * accept only 1. Parameters 1 to 20 follow the same order and conversions as DataInsertAdapter, so
 * the two must change together when a column is added or moved.
 */
package com.norrelio.console;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

/**
 * Binds a SolutionData to an UPDATE of all 20 columns keyed by id. OR ABORT makes a constraint
 * violation fail the statement.
 */
class DataUpdateAdapter extends EntityDeletionOrUpdateAdapter<SolutionData> {
    DataUpdateAdapter(final RoomDatabase __db) {
        super(__db);
    }

    @Override
    public String createQuery() {
        // The id appears twice: parameter 1 sets it and parameter 21 selects the row. Both come
        // from solutionId, so an update never moves a row to another id.
        return "UPDATE OR ABORT `SolutionData` SET `id` = ?,`name` = ?,`sequenceId` = ?,`version` = ?,`description` = ?,`update` = ?,`components` = ?,`contents` = ?,`tasks` = ?,`syncData` = ?,`flags` = ?,`checkState` = ?,`state` = ?,`refreshTime` = ?,`checkTime` = ?,`details_firstInstallTime` = ?,`details_lastSyncTime` = ?,`details_lastModifyTime` = ?,`details_lastCheckTime` = ?,`details_signingInfo` = ? WHERE `id` = ?";
    }

    @Override
    public void bind(final SupportSQLiteStatement stmt, final SolutionData value) {
        // Every column is rewritten, so a field left null on the object becomes NULL in the row.
        // The SolutionAccess_Impl helpers therefore read the full row before changing it and
        // passing it here.
        stmt.bindLong(1, value.id);
        if (value.name == null) {
            stmt.bindNull(2);
        } else {
            stmt.bindString(2, value.name);
        }
        // sequenceId is written exactly as held, and this adapter never increments it. A caller
        // that wants to void stale check or sync results bumps it before calling.
        stmt.bindLong(3, value.sequenceId);
        if (value.version == null) {
            stmt.bindNull(4);
        } else {
            stmt.bindString(4, value.version);
        }
        // jsonToString turns each JSON field into text, and a null result binds NULL. Clearing a
        // JSON field on the object therefore clears that column.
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
        // flags is a primitive int and is always bound as a number, never as NULL. An object that
        // never set it writes 0.
        stmt.bindLong(11, value.flags);
        final String _tmp_6 = GenericConverters.jsonToString(value.checkState);
        if (_tmp_6 == null) {
            stmt.bindNull(12);
        } else {
            stmt.bindString(12, _tmp_6);
        }
        // The enum is stored by name() and read back with
        // SolutionData.TypeConverters.toSolutionState.
        final String _tmp_7 = value.state == null ? null: value.state.name();
        if (_tmp_7 == null) {
            stmt.bindNull(13);
        } else {
            stmt.bindString(13, _tmp_7);
        }
        // A null refreshTime binds NULL and drops the row from getActiveSolutions. A null
        // checkTime likewise drops it from getAllSolutions.
        if (value.refreshTime == null) {
            stmt.bindNull(14);
        } else {
            stmt.bindLong(14, value.refreshTime);
        }
        if (value.checkTime == null) {
            stmt.bindNull(15);
        } else {
            stmt.bindLong(15, value.checkTime);
        }
        // A null details object clears all five details_ columns, the same as on insert.
        final SolutionData.SolutionDetails _tmpDetails = value.details;
        if (_tmpDetails != null) {
            // Dates become epoch milliseconds via dateToEpochMillis. A null Date inside a present
            // details object writes NULL for that column only. For example, a details object with
            // only firstInstallTime set writes one value and four NULLs.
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
            stmt.bindNull(16);
            stmt.bindNull(17);
            stmt.bindNull(18);
            stmt.bindNull(19);
            stmt.bindNull(20);
        }
        // Parameter 21 feeds the WHERE id; if no row has this id, nothing changes.
        stmt.bindLong(21, value.id);
    }
}
