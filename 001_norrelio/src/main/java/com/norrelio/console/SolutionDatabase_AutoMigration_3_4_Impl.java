package com.norrelio.console;

import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.sqlite.db.framework.FrameworkSQLiteDatabase;

/**
 * From version 3 to 4 only the SolutionSummary view changes. The table data is left untouched.
 */
final class SolutionDatabase_AutoMigration_3_4_Impl extends Migration {
    public final AutoMigrationSpec autoMigrationSpec;

    public SolutionDatabase_AutoMigration_3_4_Impl() {
        super(3, 4);
        this.autoMigrationSpec = new SolutionDatabase.AutoMigration_3_4();
    }

    @Override
    public final void a(FrameworkSQLiteDatabase database) {
        // SQLite has no way to alter a view, so it is replaced by a drop followed by a create.
        database.o("DROP VIEW SolutionSummary");
        database.o("CREATE VIEW `SolutionSummary` AS SELECT id, name, sequenceId, version, description, `update`, syncData, checkState, state, details_firstInstallTime, details_lastSyncTime, details_lastModifyTime, details_lastCheckTime, details_signingInfo FROM SolutionData");
        ((SolutionDatabase.AutoMigration_3_4) autoMigrationSpec).getClass();
    }
}
