/*
 * Upgrades the solution database from schema 2 to 3 by rebuilding SolutionData with checkState and
 * checkTime columns, which the row copy leaves out. migrate drops SolutionSummary, copies the rows
 * into a table under a temporary name and swaps it in. It then restores the indexes, recreates the
 * view and calls the spec's onPostMigrate hook.
 */
package com.norrelio.console;

import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

final class SolutionDatabase_AutoMigration_2_3_Impl extends Migration {
    public final AutoMigrationSpec autoMigrationSpec;

    public SolutionDatabase_AutoMigration_2_3_Impl() {
        super(2, 3);
        this.autoMigrationSpec = new SolutionDatabase.AutoMigration_2_3();
    }

    @Override
    public final void migrate(SupportSQLiteDatabase database) {
        database.execSQL("DROP VIEW SolutionSummary");
        // The table is built under a temporary name so the old table stays readable by the INSERT
        // below until the copy is done.
        database.execSQL("CREATE TABLE IF NOT EXISTS `_new_SolutionData` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `sequenceId` INTEGER NOT NULL, `version` TEXT, `description` TEXT, `update` TEXT, `components` TEXT, `contents` TEXT, `tasks` TEXT, `syncData` TEXT, `checkState` TEXT, `state` TEXT NOT NULL, `refreshTime` INTEGER, `checkTime` INTEGER, `details_firstInstallTime` INTEGER, `details_lastSyncTime` INTEGER, `details_lastModifyTime` INTEGER, `details_lastCheckTime` INTEGER, `details_signingInfo` TEXT)");
        // checkState and checkTime are not in the copy list, so every existing row gets NULL in
        // both. All other columns, including id, keep their values.
        database.execSQL("INSERT INTO `_new_SolutionData` (`id`,`name`,`sequenceId`,`version`,`description`,`update`,`components`,`contents`,`tasks`,`syncData`,`state`,`refreshTime`,`details_firstInstallTime`,`details_lastSyncTime`,`details_lastModifyTime`,`details_lastCheckTime`,`details_signingInfo`) SELECT `id`,`name`,`sequenceId`,`version`,`description`,`update`,`components`,`contents`,`tasks`,`syncData`,`state`,`refreshTime`,`details_firstInstallTime`,`details_lastSyncTime`,`details_lastModifyTime`,`details_lastCheckTime`,`details_signingInfo` FROM `SolutionData`");
        database.execSQL("DROP TABLE `SolutionData`");
        database.execSQL("ALTER TABLE `_new_SolutionData` RENAME TO `SolutionData`");
        // The indexes belonged to the dropped table, so they are created again on the renamed one.
        database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_SolutionData_name` ON `SolutionData` (`name`)");
        database.execSQL("CREATE INDEX IF NOT EXISTS `index_SolutionData_refreshTime` ON `SolutionData` (`refreshTime`)");
        database.execSQL("CREATE INDEX IF NOT EXISTS `index_SolutionData_checkTime` ON `SolutionData` (`checkTime`)");
        // The version-3 view exposes only eight columns. The 3→4 step widens it.
        database.execSQL("CREATE VIEW `SolutionSummary` AS SELECT id, name, sequenceId, version, description, `update`, syncData, state FROM SolutionData");
        autoMigrationSpec.onPostMigrate(database);
    }
}
