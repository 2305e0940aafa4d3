/*
 * Upgrades the solution database from schema 1 directly to schema 5, letting Room use one step in
 * place of four. migrate rebuilds SolutionData by copying it into a new table and renaming that
 * table, restores the indexes and recreates SolutionSummary in the version-5 form that
 * SolutionDatabase_Impl validates. Only then does it call the spec's onPostMigrate hook.
 */
package com.norrelio.console;

import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

final class SolutionDatabase_AutoMigration_1_5_Impl extends Migration {
    public final AutoMigrationSpec autoMigrationSpec;

    public SolutionDatabase_AutoMigration_1_5_Impl() {
        super(1, 5);
        this.autoMigrationSpec = new SolutionDatabase.AutoMigration_1_5();
    }

    @Override
    public final void migrate(SupportSQLiteDatabase database) {
        // SolutionSummary selects from SolutionData, so the view is removed before the table swap
        // and is recreated last.
        database.execSQL("DROP VIEW SolutionSummary");
        database.execSQL("CREATE TABLE IF NOT EXISTS `_new_SolutionData` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `sequenceId` INTEGER NOT NULL, `version` TEXT, `description` TEXT, `update` TEXT, `components` TEXT, `contents` TEXT, `tasks` TEXT, `syncData` TEXT, `flags` INTEGER NOT NULL DEFAULT 0, `checkState` TEXT, `state` TEXT NOT NULL, `refreshTime` INTEGER, `checkTime` INTEGER, `details_firstInstallTime` INTEGER, `details_lastSyncTime` INTEGER, `details_lastModifyTime` INTEGER, `details_lastCheckTime` INTEGER, `details_signingInfo` TEXT)");
        // The new table fills every column outside the copy list: update, syncData, checkState,
        // checkTime and details_lastCheckTime become NULL, and flags gets its default 0 in every
        // copied row. id values are kept.
        database.execSQL("INSERT INTO `_new_SolutionData` (`id`,`name`,`sequenceId`,`version`,`description`,`components`,`contents`,`tasks`,`state`,`refreshTime`,`details_firstInstallTime`,`details_lastSyncTime`,`details_lastModifyTime`,`details_signingInfo`) SELECT `id`,`name`,`sequenceId`,`version`,`description`,`components`,`contents`,`tasks`,`state`,`refreshTime`,`details_firstInstallTime`,`details_lastSyncTime`,`details_lastModifyTime`,`details_signingInfo` FROM `SolutionData`");
        database.execSQL("DROP TABLE `SolutionData`");
        database.execSQL("ALTER TABLE `_new_SolutionData` RENAME TO `SolutionData`");
        // Dropping the old table took its indexes with it, so all three are rebuilt. The unique
        // name index fails the migration if any copied rows share a name.
        database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_SolutionData_name` ON `SolutionData` (`name`)");
        database.execSQL("CREATE INDEX IF NOT EXISTS `index_SolutionData_refreshTime` ON `SolutionData` (`refreshTime`)");
        database.execSQL("CREATE INDEX IF NOT EXISTS `index_SolutionData_checkTime` ON `SolutionData` (`checkTime`)");
        database.execSQL("CREATE VIEW `SolutionSummary` AS SELECT id, name, sequenceId, version, description, `update`, syncData, flags, checkState, state, details_firstInstallTime, details_lastSyncTime, details_lastModifyTime, details_lastCheckTime, details_signingInfo FROM SolutionData");
        autoMigrationSpec.onPostMigrate(database);
    }
}
