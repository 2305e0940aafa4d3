/*
 * Upgrades schema 4 to 5 by adding the flags column to SolutionData in place and recreating
 * SolutionSummary so that it includes flags. The spec's onPostMigrate hook runs last. The view is
 * dropped first and rebuilt only after the column exists.
 */
package com.norrelio.console;

import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

final class SolutionDatabase_AutoMigration_4_5_Impl extends Migration {
    public final AutoMigrationSpec autoMigrationSpec;

    public SolutionDatabase_AutoMigration_4_5_Impl() {
        super(4, 5);
        this.autoMigrationSpec = new SolutionDatabase.AutoMigration_4_5();
    }

    @Override
    public final void migrate(SupportSQLiteDatabase database) {
        database.execSQL("DROP VIEW SolutionSummary");
        // SQLite needs a non-null default to add a NOT NULL column, so every existing row reads 0
        // afterwards.
        database.execSQL("ALTER TABLE `SolutionData` ADD COLUMN `flags` INTEGER NOT NULL DEFAULT 0");
        database.execSQL("CREATE VIEW `SolutionSummary` AS SELECT id, name, sequenceId, version, description, `update`, syncData, flags, checkState, state, details_firstInstallTime, details_lastSyncTime, details_lastModifyTime, details_lastCheckTime, details_signingInfo FROM SolutionData");
        autoMigrationSpec.onPostMigrate(database);
    }
}
