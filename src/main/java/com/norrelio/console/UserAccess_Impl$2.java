package com.norrelio.console;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

/**
 * Update adapter for UserData. It rewrites every column of the row whose id equals the user's id.
 */
class UserAccess_Impl$2 extends EntityDeletionOrUpdateAdapter<UserData> {
            @Override
            public final String createQuery() {
                // UPDATE OR ABORT stops the statement on a constraint conflict and leaves the row
                // as it was. The id column is rewritten with the same value it is matched on.
                return "UPDATE OR ABORT `UserData` SET `id` = ?,`name` = ?,`auth_sequenceId` = ?,`auth_type` = ?,`auth_secret` = ?,`auth_resetSecret` = ?,`auth_salt` = ?,`auth_qrcode` = ?,`auth_issuer` = ?,`auth_algorithm` = ?,`auth_digits` = ?,`auth_counter` = ?,`auth_period` = ?,`auth_ttl` = ?,`auth_label` = ?,`auth_trials` = ?,`auth_expirationTime` = ?,`auth_lastModifyTime` = ?,`auth_failedPasswordAttempts` = ?,`auth_lockoutBefore` = ?,`auth_lastCheckTime` = ?,`auth_flags` = ? WHERE `id` = ?";
            }

            @Override
            public final void bind(SupportSQLiteStatement stmt, UserData value) {
                // The id is bound as is here, without the nullif used on insert, so a userId of 0
                // matches only a row whose id is 0.
                stmt.bindLong(1, value.userId);
                if (value.userName == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.userName);
                }
                if (value.authColumns != null) {
                    stmt.bindLong(3, value.authColumns.sequenceId);
                    final String _tmp;
                    if (value.authColumns.type == null) {
                        _tmp = null;
                    } else {
                        // The type is stored by its constant name, matching the insert adapter and
                        // the valueOf read.
                        _tmp = value.authColumns.type.name();
                    }
                    if (_tmp == null) {
                        stmt.bindNull(4);
                    } else {
                        stmt.bindString(4, _tmp);
                    }
                    if (value.authColumns.secret == null) {
                        stmt.bindNull(5);
                    } else {
                        stmt.bindBlob(5, value.authColumns.secret);
                    }
                    if (value.authColumns.resetSecret == null) {
                        stmt.bindNull(6);
                    } else {
                        stmt.bindBlob(6, value.authColumns.resetSecret);
                    }
                    if (value.authColumns.salt == null) {
                        stmt.bindNull(7);
                    } else {
                        stmt.bindBlob(7, value.authColumns.salt);
                    }
                    if (value.authColumns.qrcode == null) {
                        stmt.bindNull(8);
                    } else {
                        stmt.bindString(8, value.authColumns.qrcode);
                    }
                    if (value.authColumns.issuer == null) {
                        stmt.bindNull(9);
                    } else {
                        stmt.bindString(9, value.authColumns.issuer);
                    }
                    if (value.authColumns.algorithm == null) {
                        stmt.bindNull(10);
                    } else {
                        stmt.bindString(10, value.authColumns.algorithm);
                    }
                    if (value.authColumns.digits == null) {
                        stmt.bindNull(11);
                    } else {
                        stmt.bindLong(11, value.authColumns.digits.intValue());
                    }
                    if (value.authColumns.counter == null) {
                        stmt.bindNull(12);
                    } else {
                        stmt.bindLong(12, value.authColumns.counter);
                    }
                    if (value.authColumns.period == null) {
                        stmt.bindNull(13);
                    } else {
                        stmt.bindLong(13, value.authColumns.period.intValue());
                    }
                    if (value.authColumns.ttl == null) {
                        stmt.bindNull(14);
                    } else {
                        stmt.bindLong(14, value.authColumns.ttl.intValue());
                    }
                    if (value.authColumns.label == null) {
                        stmt.bindNull(15);
                    } else {
                        stmt.bindString(15, value.authColumns.label);
                    }
                    if (value.authColumns.trials == null) {
                        stmt.bindNull(16);
                    } else {
                        stmt.bindLong(16, value.authColumns.trials.intValue());
                    }
                    final Long _tmp_1;
                    // Dates go through the same converter as on insert, and a null from it stores
                    // NULL.
                    _tmp_1 = GenericConverters.dateToEpochMillis(value.authColumns.expirationTime);
                    if (_tmp_1 == null) {
                        stmt.bindNull(17);
                    } else {
                        stmt.bindLong(17, _tmp_1);
                    }
                    final Long _tmp_2;
                    _tmp_2 = GenericConverters.dateToEpochMillis(value.authColumns.lastModifyTime);
                    if (_tmp_2 == null) {
                        stmt.bindNull(18);
                    } else {
                        stmt.bindLong(18, _tmp_2);
                    }
                    // failedPasswordAttempts and flags are always bound as numbers whenever
                    // authColumns is present.
                    stmt.bindLong(19, value.authColumns.failedPasswordAttempts);
                    final Long _tmp_3;
                    _tmp_3 = GenericConverters.dateToEpochMillis(value.authColumns.lockoutBefore);
                    if (_tmp_3 == null) {
                        stmt.bindNull(20);
                    } else {
                        stmt.bindLong(20, _tmp_3);
                    }
                    final Long _tmp_4;
                    _tmp_4 = GenericConverters.dateToEpochMillis(value.authColumns.lastCheckTime);
                    if (_tmp_4 == null) {
                        stmt.bindNull(21);
                    } else {
                        stmt.bindLong(21, _tmp_4);
                    }
                    stmt.bindLong(22, value.authColumns.flags);
                } else {
                    // With no authColumns, every auth column is set to NULL, clearing any stored
                    // secret, salt, counter and flags for that row.
                    stmt.bindNull(3);
                    stmt.bindNull(4);
                    stmt.bindNull(5);
                    stmt.bindNull(6);
                    stmt.bindNull(7);
                    stmt.bindNull(8);
                    stmt.bindNull(9);
                    stmt.bindNull(10);
                    stmt.bindNull(11);
                    stmt.bindNull(12);
                    stmt.bindNull(13);
                    stmt.bindNull(14);
                    stmt.bindNull(15);
                    stmt.bindNull(16);
                    stmt.bindNull(17);
                    stmt.bindNull(18);
                    stmt.bindNull(19);
                    stmt.bindNull(20);
                    stmt.bindNull(21);
                    stmt.bindNull(22);
                }
                // Parameter 23 selects the row. It always equals parameter 1, since both come from
                // userId.
                stmt.bindLong(23, value.userId);
            }

            public UserAccess_Impl$2(RoomDatabase database) {
                super(database);
            }
        }
