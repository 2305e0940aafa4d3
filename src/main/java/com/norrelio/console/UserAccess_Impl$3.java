package com.norrelio.console;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

class UserAccess_Impl$3 extends SharedSQLiteStatement {
            @Override
            public final String createQuery() {
                // Removes every row with this name. A NULL name matches none.
                final String _query = "DELETE FROM UserData WHERE name = ?";
                return _query;
            }

            public UserAccess_Impl$3(RoomDatabase database) {
                super(database);
            }
        }
