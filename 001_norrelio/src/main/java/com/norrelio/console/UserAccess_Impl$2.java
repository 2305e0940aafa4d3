package com.norrelio.console;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

/**
 * Update adapter for UserData. It rewrites every column of the row whose id equals the user's id.
 */
class UserAccess_Impl$2 extends EntityDeletionOrUpdateAdapter<UserData> {
            @Override
            public final String b() {
                // UPDATE OR ABORT stops the statement on a constraint conflict and leaves the row
                // as it was. The id column is rewritten with the same value it is matched on.
                return "UPDATE OR ABORT `UserData` SET `id` = ?,`name` = ?,`auth_sequenceId` = ?,`auth_type` = ?,`auth_secret` = ?,`auth_resetSecret` = ?,`auth_salt` = ?,`auth_qrcode` = ?,`auth_issuer` = ?,`auth_algorithm` = ?,`auth_digits` = ?,`auth_counter` = ?,`auth_period` = ?,`auth_ttl` = ?,`auth_label` = ?,`auth_trials` = ?,`auth_expirationTime` = ?,`auth_lastModifyTime` = ?,`auth_failedPasswordAttempts` = ?,`auth_lockoutBefore` = ?,`auth_lastCheckTime` = ?,`auth_flags` = ? WHERE `id` = ?";
            }

            @Override
            public final void d(SupportSQLiteStatement stmt, Object o) {
                final UserData value = (UserData) o;
                // The id is bound as is here, without the nullif used on insert, so a userId of 0
                // matches only a row whose id is 0.
                stmt.F(value.userId, 1);
                if (value.userName == null) {
                    stmt.z(2);
                } else {
                    stmt.p(2, value.userName);
                }
                if (value.authColumns != null) {
                    stmt.F(value.authColumns.sequenceId, 3);
                    final String _tmp;
                    if (value.authColumns.type == null) {
                        _tmp = null;
                    } else {
                        // The type is stored by its constant name, matching the insert adapter and
                        // the valueOf read.
                        _tmp = value.authColumns.type.name();
                    }
                    if (_tmp == null) {
                        stmt.z(4);
                    } else {
                        stmt.p(4, _tmp);
                    }
                    if (value.authColumns.secret == null) {
                        stmt.z(5);
                    } else {
                        stmt.U(5, value.authColumns.secret);
                    }
                    if (value.authColumns.resetSecret == null) {
                        stmt.z(6);
                    } else {
                        stmt.U(6, value.authColumns.resetSecret);
                    }
                    if (value.authColumns.salt == null) {
                        stmt.z(7);
                    } else {
                        stmt.U(7, value.authColumns.salt);
                    }
                    if (value.authColumns.qrcode == null) {
                        stmt.z(8);
                    } else {
                        stmt.p(8, value.authColumns.qrcode);
                    }
                    if (value.authColumns.issuer == null) {
                        stmt.z(9);
                    } else {
                        stmt.p(9, value.authColumns.issuer);
                    }
                    if (value.authColumns.algorithm == null) {
                        stmt.z(10);
                    } else {
                        stmt.p(10, value.authColumns.algorithm);
                    }
                    if (value.authColumns.digits == null) {
                        stmt.z(11);
                    } else {
                        stmt.F(value.authColumns.digits.intValue(), 11);
                    }
                    if (value.authColumns.counter == null) {
                        stmt.z(12);
                    } else {
                        stmt.F(value.authColumns.counter, 12);
                    }
                    if (value.authColumns.period == null) {
                        stmt.z(13);
                    } else {
                        stmt.F(value.authColumns.period.intValue(), 13);
                    }
                    if (value.authColumns.ttl == null) {
                        stmt.z(14);
                    } else {
                        stmt.F(value.authColumns.ttl.intValue(), 14);
                    }
                    if (value.authColumns.label == null) {
                        stmt.z(15);
                    } else {
                        stmt.p(15, value.authColumns.label);
                    }
                    if (value.authColumns.trials == null) {
                        stmt.z(16);
                    } else {
                        stmt.F(value.authColumns.trials.intValue(), 16);
                    }
                    final Long _tmp_1;
                    // Dates go through the same converter as on insert, and a null from it stores
                    // NULL.
                    _tmp_1 = GenericConverters.dateToTimestamp(value.authColumns.expirationTime);
                    if (_tmp_1 == null) {
                        stmt.z(17);
                    } else {
                        stmt.F(_tmp_1, 17);
                    }
                    final Long _tmp_2;
                    _tmp_2 = GenericConverters.dateToTimestamp(value.authColumns.lastModifyTime);
                    if (_tmp_2 == null) {
                        stmt.z(18);
                    } else {
                        stmt.F(_tmp_2, 18);
                    }
                    // failedPasswordAttempts and flags are always bound as numbers whenever
                    // authColumns is present.
                    stmt.F(value.authColumns.failedPasswordAttempts, 19);
                    final Long _tmp_3;
                    _tmp_3 = GenericConverters.dateToTimestamp(value.authColumns.lockoutBefore);
                    if (_tmp_3 == null) {
                        stmt.z(20);
                    } else {
                        stmt.F(_tmp_3, 20);
                    }
                    final Long _tmp_4;
                    _tmp_4 = GenericConverters.dateToTimestamp(value.authColumns.lastCheckTime);
                    if (_tmp_4 == null) {
                        stmt.z(21);
                    } else {
                        stmt.F(_tmp_4, 21);
                    }
                    stmt.F(value.authColumns.flags, 22);
                } else {
                    // With no authColumns, every auth column is set to NULL, clearing any stored
                    // secret, salt, counter and flags for that row.
                    stmt.z(3);
                    stmt.z(4);
                    stmt.z(5);
                    stmt.z(6);
                    stmt.z(7);
                    stmt.z(8);
                    stmt.z(9);
                    stmt.z(10);
                    stmt.z(11);
                    stmt.z(12);
                    stmt.z(13);
                    stmt.z(14);
                    stmt.z(15);
                    stmt.z(16);
                    stmt.z(17);
                    stmt.z(18);
                    stmt.z(19);
                    stmt.z(20);
                    stmt.z(21);
                    stmt.z(22);
                }
                // Parameter 23 selects the row. It always equals parameter 1, since both come from
                // userId.
                stmt.F(value.userId, 23);
            }

            public UserAccess_Impl$2(RoomDatabase database) {
                super(database);
            }
        }
