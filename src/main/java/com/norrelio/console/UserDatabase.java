/*
 * A Room database class whose single accessor returns a UserAccess.
 */
package com.norrelio.console;

import androidx.room.RoomDatabase;

public abstract class UserDatabase extends RoomDatabase {
    public abstract UserAccess userAccess();
}
