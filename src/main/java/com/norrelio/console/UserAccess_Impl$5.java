package com.norrelio.console;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

class UserAccess_Impl$5 extends SharedSQLiteStatement {
            @Override
            public final String createQuery() {
                // Clears the mask bits and keeps the others, so flags 7 with mask 1 become 6.
                final String _query = "UPDATE UserData SET auth_flags = auth_flags&~? WHERE name = ?";
                return _query;
            }

            public UserAccess_Impl$5(RoomDatabase database) {
                super(database);
            }
        }
