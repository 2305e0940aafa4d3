package com.norrelio.console;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

class UserAccess_Impl$4 extends SharedSQLiteStatement {
            @Override
            public final String createQuery() {
                // ORs the first parameter into auth_flags of rows with this name, keeping the
                // other bits.
                final String _query = "UPDATE UserData SET auth_flags = auth_flags|? WHERE name = ?";
                return _query;
            }

            public UserAccess_Impl$4(RoomDatabase database) {
                super(database);
            }
        }
