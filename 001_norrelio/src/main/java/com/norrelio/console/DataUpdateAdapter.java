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
    public String b() {
        // The id appears twice: parameter 1 sets it and parameter 21 selects the row. Both come
        // from solutionId, so an update never moves a row to another id.
        return "UPDATE OR ABORT `SolutionData` SET `id` = ?,`name` = ?,`sequenceId` = ?,`version` = ?,`description` = ?,`update` = ?,`components` = ?,`contents` = ?,`tasks` = ?,`syncData` = ?,`flags` = ?,`checkState` = ?,`state` = ?,`refreshTime` = ?,`checkTime` = ?,`details_firstInstallTime` = ?,`details_lastSyncTime` = ?,`details_lastModifyTime` = ?,`details_lastCheckTime` = ?,`details_signingInfo` = ? WHERE `id` = ?";
    }

    @Override
    public void d(final SupportSQLiteStatement stmt, final Object o) {
        final SolutionData value = (SolutionData) o;
        stmt.F(value.solutionId, 1);
        if (value.name == null) {
            stmt.z(2);
        } else {
            stmt.p(2, value.name);
        }
        stmt.F(value.lastModifiedTime, 3);
        if (value.version == null) {
            stmt.z(4);
        } else {
            stmt.p(4, value.version);
        }
        final String _tmp = GenericConverters.jsonToString(value.description);
        if (_tmp == null) {
            stmt.z(5);
        } else {
            stmt.p(5, _tmp);
        }
        final String _tmp_1 = GenericConverters.jsonToString(value.update);
        if (_tmp_1 == null) {
            stmt.z(6);
        } else {
            stmt.p(6, _tmp_1);
        }
        final String _tmp_2 = GenericConverters.jsonToString(value.components);
        if (_tmp_2 == null) {
            stmt.z(7);
        } else {
            stmt.p(7, _tmp_2);
        }
        final String _tmp_3 = GenericConverters.jsonToString(value.contents);
        if (_tmp_3 == null) {
            stmt.z(8);
        } else {
            stmt.p(8, _tmp_3);
        }
        final String _tmp_4 = GenericConverters.jsonToString(value.tasks);
        if (_tmp_4 == null) {
            stmt.z(9);
        } else {
            stmt.p(9, _tmp_4);
        }
        final String _tmp_5 = GenericConverters.jsonToString(value.syncData);
        if (_tmp_5 == null) {
            stmt.z(10);
        } else {
            stmt.p(10, _tmp_5);
        }
        stmt.F(value.flags, 11);
        final String _tmp_6 = GenericConverters.jsonToString(value.checkState);
        if (_tmp_6 == null) {
            stmt.z(12);
        } else {
            stmt.p(12, _tmp_6);
        }
        final String _tmp_7 = value.state == null ? null: value.state.name();
        if (_tmp_7 == null) {
            stmt.z(13);
        } else {
            stmt.p(13, _tmp_7);
        }
        if (value.downloadId == null) {
            stmt.z(14);
        } else {
            stmt.F(value.downloadId, 14);
        }
        if (value.installId == null) {
            stmt.z(15);
        } else {
            stmt.F(value.installId, 15);
        }
        // A null details object clears all five details_ columns, the same as on insert.
        final SolutionData.SolutionDetails _tmpDetails = value.details;
        if (_tmpDetails != null) {
            final Long _tmp_8 = GenericConverters.dateToEpochMillis(_tmpDetails.firstInstallTime);
            if (_tmp_8 == null) {
                stmt.z(16);
            } else {
                stmt.F(_tmp_8, 16);
            }
            final Long _tmp_9 = GenericConverters.dateToEpochMillis(_tmpDetails.lastSyncTime);
            if (_tmp_9 == null) {
                stmt.z(17);
            } else {
                stmt.F(_tmp_9, 17);
            }
            final Long _tmp_10 = GenericConverters.dateToEpochMillis(_tmpDetails.lastModifyTime);
            if (_tmp_10 == null) {
                stmt.z(18);
            } else {
                stmt.F(_tmp_10, 18);
            }
            final Long _tmp_11 = GenericConverters.dateToEpochMillis(_tmpDetails.lastCheckTime);
            if (_tmp_11 == null) {
                stmt.z(19);
            } else {
                stmt.F(_tmp_11, 19);
            }
            final String _tmp_12 = GenericConverters.jsonToString(_tmpDetails.signingInfo);
            if (_tmp_12 == null) {
                stmt.z(20);
            } else {
                stmt.p(20, _tmp_12);
            }
        } else {
            stmt.z(16);
            stmt.z(17);
            stmt.z(18);
            stmt.z(19);
            stmt.z(20);
        }
        // Parameter 21 feeds the WHERE id; if no row has this id, nothing changes.
        stmt.F(value.solutionId, 21);
    }
}
