/*
 * Moves the schema from version 1 to 2 by adding three nullable columns to SolutionData and
 * rebuilding the SolutionSummary view, then runs the spec's post-migrate callback.
 */
package com.norrelio.console;

import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

@SuppressWarnings({"unchecked", "deprecation"})
final class SolutionDatabase_AutoMigration_1_2_Impl extends Migration {
  public final AutoMigrationSpec callback = new SolutionDatabase.AutoMigration_1_2();

  public SolutionDatabase_AutoMigration_1_2_Impl() {
    super(1, 2);
  }

  @Override
  public final void migrate(SupportSQLiteDatabase db) {
    // The view is dropped first and recreated below so it can select the new `update` and syncData
    // columns.
    db.execSQL("DROP VIEW SolutionSummary");
    db.execSQL("ALTER TABLE `SolutionData` ADD COLUMN `update` TEXT DEFAULT NULL");
    db.execSQL("ALTER TABLE `SolutionData` ADD COLUMN `syncData` TEXT DEFAULT NULL");
    db.execSQL("ALTER TABLE `SolutionData` ADD COLUMN `details_lastCheckTime` INTEGER DEFAULT NULL");
    db.execSQL("CREATE VIEW `SolutionSummary` AS SELECT id, name, sequenceId, version, description, `update`, syncData, state FROM SolutionData"
        );
    callback.onPostMigrate(db);
  }
}
