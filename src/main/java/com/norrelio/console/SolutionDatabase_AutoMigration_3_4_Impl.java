/*
 * Upgrades schema 3 to 4 by changing only the SolutionSummary view. SQLite cannot alter a view, so
 * the view is dropped and recreated with checkState and the details_ columns added. SolutionData
 * and its rows stay untouched, and the spec's onPostMigrate hook runs last.
 */
package com.norrelio.console;

import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

final class SolutionDatabase_AutoMigration_3_4_Impl extends Migration {
    public final AutoMigrationSpec autoMigrationSpec;

    public SolutionDatabase_AutoMigration_3_4_Impl() {
        super(3, 4);
        this.autoMigrationSpec = new SolutionDatabase.AutoMigration_3_4();
    }

    @Override
    public final void migrate(SupportSQLiteDatabase database) {
        database.execSQL("DROP VIEW SolutionSummary");
        database.execSQL("CREATE VIEW `SolutionSummary` AS SELECT id, name, sequenceId, version, description, `update`, syncData, checkState, state, details_firstInstallTime, details_lastSyncTime, details_lastModifyTime, details_lastCheckTime, details_signingInfo FROM SolutionData");
        autoMigrationSpec.onPostMigrate(database);
    }
}
