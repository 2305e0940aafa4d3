package com.norrelio.console;

import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;

import java.util.List;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Schema delegate for schema version 1. The table it creates must match what onValidateSchema expects, or opening
 * reports a mismatch.
 */
class DeviceLogDatabase_Impl$1 extends RoomOpenHelper.Delegate {

	public final DeviceLogDatabase_Impl database;

	public DeviceLogDatabase_Impl$1(final DeviceLogDatabase_Impl database) {
		super(1);
		this.database = database;
	}

	@Override
	public final void createAllTables(final SupportSQLiteDatabase db) {
		// Each row is an autoincrement id plus the event stored as a BLOB.
		db.execSQL(
				"CREATE TABLE IF NOT EXISTS `AdapiEventLogData` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `event` BLOB NOT NULL)");
		// The index name and uniqueness must match the TableInfo.Index built in onValidateSchema.
		db.execSQL(
				"CREATE UNIQUE INDEX IF NOT EXISTS `index_AdapiEventLogData_id` ON `AdapiEventLogData` (`id`)");
		db.execSQL(
				"CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
		// Row 42 holds the identity hash, which must equal the first hash given to RoomOpenHelper
		// in DeviceLogDatabase_Impl.
		db.execSQL(
				"INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '50816861bb5fec6a80c124bf7aa28b01')");
	}

	@Override
	public final void dropAllTables(final SupportSQLiteDatabase db) {
		// Drops the only table, so every stored log event is lost.
		db.execSQL("DROP TABLE IF EXISTS `AdapiEventLogData`");
		final List<? extends RoomDatabase.Callback> callbacks = database.callbacks();
		if (callbacks != null) {
			for (final RoomDatabase.Callback callback : callbacks) {
				callback.onDestructiveMigration(db);
			}
		}
	}

	@Override
	public final void onCreate(final SupportSQLiteDatabase db) {
		final List<? extends RoomDatabase.Callback> callbacks = database.callbacks();
		if (callbacks != null) {
			for (final RoomDatabase.Callback callback : callbacks) {
				callback.onCreate(db);
			}
		}
	}

	@Override
	public final void onOpen(final SupportSQLiteDatabase db) {
		// The handle is assigned to the database before m is called and before the callbacks run.
		database.attach(db);
		database.initInvalidationTracker(db);
		final List<? extends RoomDatabase.Callback> callbacks = database.callbacks();
		if (callbacks != null) {
			for (final RoomDatabase.Callback callback : callbacks) {
				callback.onOpen(db);
			}
		}
	}

	@Override
	public final void onPreMigrate(final SupportSQLiteDatabase db) {
		DBUtil.dropFtsSyncTriggers(db);
	}

	@Override
	public final RoomOpenHelper.ValidationResult onValidateSchema(final SupportSQLiteDatabase db) {
		final HashMap<String, TableInfo.Column> columnsAdapiEventLogData = new HashMap<String, TableInfo.Column>(2);
		// id is primary-key position 1 and event is 0. Both are NOT NULL, mirroring the CREATE
		// TABLE in createAllTables.
		columnsAdapiEventLogData.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
		columnsAdapiEventLogData.put("event", new TableInfo.Column("event", "BLOB", true, 0, null, 1));
		final HashSet<TableInfo.ForeignKey> foreignKeysAdapiEventLogData = new HashSet<TableInfo.ForeignKey>(0);
		final HashSet<TableInfo.Index> indicesAdapiEventLogData = new HashSet<TableInfo.Index>(1);
		indicesAdapiEventLogData.add(new TableInfo.Index("index_AdapiEventLogData_id", true, Arrays.asList("id"), Arrays.asList("ASC")));
		final TableInfo infoAdapiEventLogData = new TableInfo("AdapiEventLogData", columnsAdapiEventLogData, foreignKeysAdapiEventLogData, indicesAdapiEventLogData);
		final TableInfo existingAdapiEventLogData = TableInfo.read(db, "AdapiEventLogData");
		// Any difference in columns, types, nullability or index yields an invalid result carrying
		// both the expected and the found descriptions.
		if (!infoAdapiEventLogData.equals(existingAdapiEventLogData)) {
			return new RoomOpenHelper.ValidationResult(false, "AdapiEventLogData(com.norrelio.console.DeviceLogData.AdapiEventLogData).\n Expected:\n" + infoAdapiEventLogData + "\n Found:\n" + existingAdapiEventLogData);
		}
		return new RoomOpenHelper.ValidationResult(true, null);
	}
}
