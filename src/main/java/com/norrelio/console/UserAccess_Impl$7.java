package com.norrelio.console;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

class UserAccess_Impl$7 extends SharedSQLiteStatement {
            @Override
            public final String createQuery() {
                // The sequence id in WHERE applies the write only to the row version the caller
                // read. Five SET parameters come before id and sequence id.
                final String _query = "UPDATE UserData SET auth_counter = ?, auth_expirationTime = ?, auth_failedPasswordAttempts = ?, auth_lockoutBefore = ?, auth_lastCheckTime = ? WHERE id = ? AND auth_sequenceId = ?";
                return _query;
            }

            public UserAccess_Impl$7(RoomDatabase database) {
                super(database);
            }
        }
