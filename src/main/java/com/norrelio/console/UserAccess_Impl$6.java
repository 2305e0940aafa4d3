package com.norrelio.console;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

class UserAccess_Impl$6 extends SharedSQLiteStatement {
            @Override
            public final String createQuery() {
                // Overwrites only auth_lastCheckTime of rows with this name, and other auth
                // columns stay.
                final String _query = "UPDATE UserData SET auth_lastCheckTime = ? WHERE name = ?";
                return _query;
            }

            public UserAccess_Impl$6(RoomDatabase database) {
                super(database);
            }
        }
