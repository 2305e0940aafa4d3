package com.norrelio.console;

import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.framework.FrameworkSQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Schema delegate for schema version 1. The table it creates must match what f expects, or opening
 * reports a mismatch.
 */
class DeviceLogDatabase_Impl$1 extends RoomOpenHelper.Delegate {

	public final DeviceLogDatabase_Impl database;

	public DeviceLogDatabase_Impl$1(final DeviceLogDatabase_Impl database) {
		super(1);
		this.database = database;
	}

	@Override
	public final void a(final FrameworkSQLiteDatabase db) {
		// Each row is an autoincrement id plus the event stored as a BLOB.
		db.o(
				"CREATE TABLE IF NOT EXISTS `AdapiEventLogData` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `event` BLOB NOT NULL)");
		// The index name and uniqueness must match the TableInfo.Index built in f.
		db.o(
				"CREATE UNIQUE INDEX IF NOT EXISTS `index_AdapiEventLogData_id` ON `AdapiEventLogData` (`id`)");
		db.o(
				"CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
		// Row 42 holds the identity hash, which must equal the first hash given to RoomOpenHelper
		// in DeviceLogDatabase_Impl.
		db.o(
				"INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '50816861bb5fec6a80c124bf7aa28b01')");
	}

	@Override
	public final void b(final FrameworkSQLiteDatabase db) {
		// Drops the only table, so every stored log event is lost.
		db.o("DROP TABLE IF EXISTS `AdapiEventLogData`");
		final ArrayList<RoomDatabase.Callback> callbacks = database.e;
		if (callbacks != null) {
			for (final RoomDatabase.Callback callback : callbacks) {
				callback.getClass();
			}
		}
	}

	@Override
	public final void c(final FrameworkSQLiteDatabase db) {
		final ArrayList<RoomDatabase.Callback> callbacks = database.e;
		if (callbacks != null) {
			for (final RoomDatabase.Callback callback : callbacks) {
				callback.a();
			}
		}
	}

	@Override
	public final void d(final FrameworkSQLiteDatabase db) {
		// The handle is assigned to the database before m is called and before the callbacks run.
		database.a = db;
		database.m(db);
		final ArrayList<RoomDatabase.Callback> callbacks = database.e;
		if (callbacks != null) {
			for (final RoomDatabase.Callback callback : callbacks) {
				callback.getClass();
			}
		}
	}

	@Override
	public final void e(final FrameworkSQLiteDatabase db) {
		DBUtil.a(db);
	}

	@Override
	public final RoomOpenHelper.ValidationResult f(final FrameworkSQLiteDatabase db) {
		final HashMap<String, TableInfo.Column> columnsAdapiEventLogData = new HashMap<String, TableInfo.Column>(2);
		// id is primary-key position 1 and event is 0. Both are NOT NULL, mirroring the CREATE
		// TABLE in a.
		columnsAdapiEventLogData.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
		columnsAdapiEventLogData.put("event", new TableInfo.Column("event", "BLOB", true, 0, null, 1));
		final HashSet<TableInfo.ForeignKey> foreignKeysAdapiEventLogData = new HashSet<TableInfo.ForeignKey>(0);
		final HashSet<TableInfo.Index> indicesAdapiEventLogData = new HashSet<TableInfo.Index>(1);
		indicesAdapiEventLogData.add(new TableInfo.Index("index_AdapiEventLogData_id", true, Arrays.asList("id"), Arrays.asList("ASC")));
		final TableInfo infoAdapiEventLogData = new TableInfo("AdapiEventLogData", columnsAdapiEventLogData, foreignKeysAdapiEventLogData, indicesAdapiEventLogData);
		final TableInfo existingAdapiEventLogData = TableInfo.a(db, "AdapiEventLogData");
		// Any difference in columns, types, nullability or index yields an invalid result carrying
		// both the expected and the found descriptions.
		if (!infoAdapiEventLogData.equals(existingAdapiEventLogData)) {
			return new RoomOpenHelper.ValidationResult("AdapiEventLogData(com.norrelio.console.DeviceLogData.AdapiEventLogData).\n Expected:\n" + infoAdapiEventLogData + "\n Found:\n" + existingAdapiEventLogData, false);
		}
		return new RoomOpenHelper.ValidationResult(null, true);
	}
}
