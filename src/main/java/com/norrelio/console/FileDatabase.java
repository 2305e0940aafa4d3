package com.norrelio.console;

import androidx.room.RoomDatabase;

/**
 * Room database of the user files kept by FileManagerService; FileDatabase_Impl implements it.
 */
public abstract class FileDatabase extends RoomDatabase {
    public abstract FileAccess fileAccess();
}
