/*
 * Moves the schema from version 1 to 2. It adds a taskDetails column, creates the
 * CertificateAuthority table, and rebuilds CertificateKeyStore so it gains flags and an
 * authorityId foreign key. The order matters: the authority table must exist before the rebuilt
 * key store refers to it, and the copy must finish before the old table is dropped. After the
 * rename, the indexes are recreated, foreign keys are checked, and the empty spec's post-migrate
 * hook runs.
 */
package com.norrelio.console;

import androidx.annotation.NonNull;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteDatabase;

@SuppressWarnings({"unchecked", "deprecation"})
final class CertificateDatabase_AutoMigration_1_2_Impl extends Migration
{
	public final AutoMigrationSpec callback;

	public CertificateDatabase_AutoMigration_1_2_Impl()
	{
		super(1, 2);
		this.callback = new CertificateDatabase.AutoMigration_1_2();
	}

	@Override
	public void migrate(@NonNull SupportSQLiteDatabase database)
	{
		// migration over table "CertificateData"
		database.execSQL("ALTER TABLE `CertificateData` ADD COLUMN `taskDetails` TEXT DEFAULT NULL");

		// migration over table "CertificateAuthority"
		database.execSQL("CREATE TABLE IF NOT EXISTS `CertificateAuthority` " +
				"(" +
				"`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
				"`cert` BLOB, " +
				"`state` TEXT NOT NULL" +
				")");
		// Unique on the certificate blob, so the same certificate cannot be stored twice; SQLite
		// still allows several rows with a NULL cert.
		database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_CertificateAuthority_cert` " +
				"ON `CertificateAuthority` (`cert`)");

		// migration over table "CertificateKeyStore" (update)
		// - add "flags" integer field
		// - add "authorityId" integer field, foreign key to CertificateAuthority.id
		database.execSQL("CREATE TABLE IF NOT EXISTS `_new_CertificateKeyStore` " +
				"(" +
				"`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
				"`dataId` INTEGER, " +
				"`authorityId` INTEGER, " +
				"`keystore` BLOB, " +
				"`flags` INTEGER NOT NULL DEFAULT 0, " +
				"`subject` TEXT, " +
				"`issuer` TEXT, " +
				"`notBefore` INTEGER, " +
				"`notAfter` INTEGER, " +
				"`serialNumber` BLOB, " +
				"FOREIGN KEY(`dataId`) REFERENCES `CertificateData`(`id`) ON UPDATE CASCADE ON DELETE SET NULL , " +
				"FOREIGN KEY(`authorityId`) REFERENCES `CertificateAuthority`(`id`) ON UPDATE CASCADE ON DELETE SET NULL " +
				")");
		// SQLite's ALTER TABLE cannot add a foreign key, hence the new table and the copy; copied
		// rows get a NULL authorityId and flags 0 from the column defaults.
		database.execSQL("INSERT INTO `_new_CertificateKeyStore` " +
				"(`id`,`dataId`,`keystore`,`subject`,`issuer`,`notBefore`,`notAfter`,`serialNumber`) " +
				"SELECT `id`,`dataId`,`keystore`,`subject`,`issuer`,`notBefore`,`notAfter`,`serialNumber` " +
				"FROM `CertificateKeyStore`");
		// Dropping the old table also drops its indexes, which is why they are created again after
		// the rename.
		database.execSQL("DROP TABLE `CertificateKeyStore`");
		database.execSQL("ALTER TABLE `_new_CertificateKeyStore` RENAME TO `CertificateKeyStore`");
		database.execSQL("CREATE INDEX IF NOT EXISTS `index_CertificateKeyStore_dataId_id` " +
				"ON `CertificateKeyStore` (`dataId`, `id`)");
		database.execSQL("CREATE INDEX IF NOT EXISTS `index_CertificateKeyStore_authorityId` " +
				"ON `CertificateKeyStore` (`authorityId`)");

		// Checks the rebuilt table's foreign keys, so a dataId that points at a missing
		// CertificateData row fails the migration.
		DBUtil.foreignKeyCheck(database, "CertificateKeyStore");
		callback.onPostMigrate(database);
	}
}
