package com.norrelio.console;

import androidx.annotation.NonNull;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

/**
 * Version 2 adds the flags column; rows from version 1 get 0, no flag set.
 */
final class FileDatabase_AutoMigration_1_2_Impl extends Migration {
    public FileDatabase_AutoMigration_1_2_Impl() {
        super(1, 2);
    }

    @Override
    public void migrate(@NonNull SupportSQLiteDatabase database) {
        database.execSQL("ALTER TABLE `FileData` ADD COLUMN `flags` INTEGER NOT NULL DEFAULT 0");
    }
}
