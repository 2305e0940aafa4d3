/*
 * Moves the schema from version 2 to 3 by adding columns only: install, sync and modify times,
 * sync details and flags on CertificateData, and dataName on CertificateKeyStore. Existing rows
 * get NULL in each new column except flags, which gets 0.
 */
package com.norrelio.console;

import androidx.annotation.NonNull;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

@SuppressWarnings({"unchecked", "deprecation"})
final class CertificateDatabase_AutoMigration_2_3_Impl extends Migration
{
	public final AutoMigrationSpec callback;

	public CertificateDatabase_AutoMigration_2_3_Impl()
	{
		super(2, 3);
		this.callback = new CertificateDatabase.AutoMigration_2_3();
	}

	@Override
	public void migrate(@NonNull SupportSQLiteDatabase database)
	{
		// migration over table "CertificateData"
		database.execSQL("ALTER TABLE `CertificateData` ADD COLUMN `firstInstallTime` INTEGER DEFAULT NULL");
		database.execSQL("ALTER TABLE `CertificateData` ADD COLUMN `lastSyncTime` INTEGER DEFAULT NULL");
		database.execSQL("ALTER TABLE `CertificateData` ADD COLUMN `lastModifyTime` INTEGER DEFAULT NULL");
		database.execSQL("ALTER TABLE `CertificateData` ADD COLUMN `syncDetails` TEXT DEFAULT NULL");
		// SQLite needs a non-null default to add a NOT NULL column to a table that has rows; 0
		// means existing records start as not synced.
		database.execSQL("ALTER TABLE `CertificateData` ADD COLUMN `flags` INTEGER NOT NULL DEFAULT 0");

		// migration over table "CertificateKeyStore"
		database.execSQL("ALTER TABLE `CertificateKeyStore` ADD COLUMN `dataName` TEXT DEFAULT NULL");

		// The spec class is empty, so this adds no extra step.
		callback.onPostMigrate(database);
	}
}
