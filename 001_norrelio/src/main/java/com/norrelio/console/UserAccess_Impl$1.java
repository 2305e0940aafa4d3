package com.norrelio.console;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

/**
 * Insertion adapter for UserData. It binds every column in the same order as the INSERT column
 * list.
 */
class UserAccess_Impl$1 extends EntityInsertionAdapter<UserData> {
            @Override
            public final String b() {
                // INSERT OR REPLACE replaces a conflicting row instead of failing. nullif(?, 0)
                // writes a userId of 0 as NULL rather than 0.
                return "INSERT OR REPLACE INTO `UserData` (`id`,`name`,`auth_sequenceId`,`auth_type`,`auth_secret`,`auth_resetSecret`,`auth_salt`,`auth_qrcode`,`auth_issuer`,`auth_algorithm`,`auth_digits`,`auth_counter`,`auth_period`,`auth_ttl`,`auth_label`,`auth_trials`,`auth_expirationTime`,`auth_lastModifyTime`,`auth_failedPasswordAttempts`,`auth_lockoutBefore`,`auth_lastCheckTime`,`auth_flags`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public final void d(SupportSQLiteStatement stmt, Object o) {
                final UserData value = (UserData) o;
                // Parameter 1 is the id and 2 the name. Parameters 3 to 22 are the auth columns in
                // the order of the column list.
                stmt.F(value.userId, 1);
                if (value.userName == null) {
                    stmt.z(2);
                } else {
                    stmt.p(2, value.userName);
                }
                if (value.authColumns != null) {
                    stmt.F(value.authColumns.sequenceId, 3);
                    final String _tmp;
                    // The type is stored by its constant name, which getUserByName turns back with
                    // valueOf. Renaming a constant makes rows stored under the old name read back
                    // with a null type.
                    if (value.authColumns.type == null) {
                        _tmp = null;
                    } else {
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
                        // digits, period, ttl and trials are bound through intValue(), while
                        // counter is bound as a long.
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
                    // Dates are stored as the timestamp GenericConverters gives, and a null from
                    // it stores NULL.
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
                    // failedPasswordAttempts and flags are always bound as numbers. A non-null
                    // authColumns therefore never yields all-NULL auth columns and never reads
                    // back as null.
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
                    // With no authColumns, all twenty auth columns are NULL, which getUserByName
                    // reads back as null authColumns.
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
            }

            public UserAccess_Impl$1(RoomDatabase database) {
                super(database);
            }
        }
