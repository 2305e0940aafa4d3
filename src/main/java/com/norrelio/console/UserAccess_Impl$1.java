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
            public final String createQuery() {
                // INSERT OR REPLACE replaces a conflicting row instead of failing. nullif(?, 0)
                // writes a userId of 0 as NULL rather than 0.
                return "INSERT OR REPLACE INTO `UserData` (`id`,`name`,`auth_sequenceId`,`auth_type`,`auth_secret`,`auth_resetSecret`,`auth_salt`,`auth_qrcode`,`auth_issuer`,`auth_algorithm`,`auth_digits`,`auth_counter`,`auth_period`,`auth_ttl`,`auth_label`,`auth_trials`,`auth_expirationTime`,`auth_lastModifyTime`,`auth_failedPasswordAttempts`,`auth_lockoutBefore`,`auth_lastCheckTime`,`auth_flags`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public final void bind(SupportSQLiteStatement stmt, UserData value) {
                // Parameter 1 is the id and 2 the name. Parameters 3 to 22 are the auth columns in
                // the order of the column list.
                stmt.bindLong(1, value.userId);
                if (value.userName == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.userName);
                }
                if (value.authColumns != null) {
                    stmt.bindLong(3, value.authColumns.sequenceId);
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
                        // digits, period, ttl and trials are bound through intValue(), while
                        // counter is bound as a long.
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
                    // Dates are stored as the timestamp GenericConverters gives, and a null from
                    // it stores NULL.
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
                    // failedPasswordAttempts and flags are always bound as numbers. A non-null
                    // authColumns therefore never yields all-NULL auth columns and never reads
                    // back as null.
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
                    // With no authColumns, all twenty auth columns are NULL, which getUserByName
                    // reads back as null authColumns.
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
            }

            public UserAccess_Impl$1(RoomDatabase database) {
                super(database);
            }
        }
