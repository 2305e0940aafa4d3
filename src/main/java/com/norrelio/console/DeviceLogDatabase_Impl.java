/*
 * Concrete Room database for the device log, holding one AdapiEventLogData table with an
 * auto-increment id and a BLOB event column. createOpenHelper wires SchemaDelegate into a
 * RoomOpenHelper, which calls it to create, drop, validate and open the schema at version 1. The
 * delegate reaches protected RoomDatabase state through the package-private helpers, and
 * getDeviceLogAccess lazily builds one shared DeviceLogAccess_Impl.
 */
package com.norrelio.console;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class DeviceLogDatabase_Impl extends DeviceLogDatabase {

	/**
	 * Written under the database monitor but read without it, so volatile lets the unlocked read
	 * in getDeviceLogAccess see a fully built instance.
	 */
	public volatile DeviceLogAccess_Impl logAccess;

	@Override
	public final void clearAllTables() {
		// Refuses to run on the main thread; the delete runs in its own transaction, and the
		// checkpoint and VACUUM sit in finally so they run even when the delete throws.
		super.assertNotMainThread();
		final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
		try {
			super.beginTransaction();
			_db.execSQL("DELETE FROM `AdapiEventLogData`");
			super.setTransactionSuccessful();
		} finally {
			super.endTransaction();
			_db.query("PRAGMA wal_checkpoint(FULL)").close();
			// VACUUM cannot run inside a transaction, so it is skipped while an outer transaction
			// is still open on this connection.
			if (!_db.inTransaction()) {
				_db.execSQL("VACUUM");
			}
		}
	}

	// SchemaDelegate reaches the protected members of RoomDatabase through these.
	final List<? extends RoomDatabase.Callback> callbacks() {
		return mCallbacks;
	}

	/**
	 * onOpen calls this so RoomDatabase works on the connection that was just opened.
	 */
	final void attach(SupportSQLiteDatabase db) {
		mDatabase = db;
	}

	final void initInvalidationTracker(SupportSQLiteDatabase db) {
		internalInitInvalidationTracker(db);
	}

	@Override
	public final SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
		// The first hash string is the same one createAllTables writes into room_master_table, and
		// the two must stay equal for the stored schema to be recognised.
		final RoomOpenHelper openHelper = new RoomOpenHelper(configuration, new SchemaDelegate(this), "50816861bb5fec6a80c124bf7aa28b01", "f4fecb33a850b2fb2902855044132847");
		final SupportSQLiteOpenHelper.Configuration.Builder builder = new SupportSQLiteOpenHelper.Configuration.Builder(configuration.context);
		builder.name(configuration.name);
		builder.callback(openHelper);
		return configuration.sqliteOpenHelperFactory.create(builder.build());
	}

	@Override
	public final InvalidationTracker createInvalidationTracker() {
		final HashMap<String, String> shadowTablesMap = new HashMap<String, String>(0);
		final HashMap<String, Set<String>> viewTables = new HashMap<String, Set<String>>(0);
		// Change tracking covers only the AdapiEventLogData table; no shadow tables or views are
		// registered.
		return new InvalidationTracker(this, shadowTablesMap, viewTables, "AdapiEventLogData");
	}

	@Override
	public final List getAutoMigrations(final Map autoMigrationSpecsMap) {
		// No auto-migrations or migration specs are declared.
		return new ArrayList();
	}

	@Override
	public final Set getRequiredAutoMigrationSpecs() {
		return new HashSet();
	}

	@Override
	public final Map getRequiredTypeConverters() {
		final HashMap<Class<?>, List<Class<?>>> map = new HashMap<Class<?>, List<Class<?>>>();
		// DeviceLogAccess is registered with an empty list of required type converters.
		map.put(DeviceLogAccess.class, Collections.emptyList());
		return map;
	}

	@Override
	public final DeviceLogAccess getDeviceLogAccess() {
		// Double-checked locking: the fast path skips the monitor once the instance exists, and
		// the second null check inside stops two racing threads from each building one.
		if (this.logAccess != null) {
			return this.logAccess;
		} else {
			synchronized (this) {
				if (this.logAccess == null) {
					this.logAccess = new DeviceLogAccess_Impl(this);
				}
				return this.logAccess;

			}
		}
	}

	/**
	 * Schema delegate for schema version 1. The table it creates must match what onValidateSchema expects, or opening
	 * reports a mismatch.
	 */
	static class SchemaDelegate extends RoomOpenHelper.Delegate {

		public final DeviceLogDatabase_Impl database;

		public SchemaDelegate(final DeviceLogDatabase_Impl database) {
			// 1 is the schema version handed to RoomOpenHelper.
			super(1);
			this.database = database;
		}

		@Override
		public final void createAllTables(final SupportSQLiteDatabase db) {
			db.execSQL(
					"CREATE TABLE IF NOT EXISTS `AdapiEventLogData` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `event` BLOB NOT NULL)");
			// The index name and uniqueness must match the TableInfo.Index built in onValidateSchema.
			db.execSQL(
					"CREATE UNIQUE INDEX IF NOT EXISTS `index_AdapiEventLogData_id` ON `AdapiEventLogData` (`id`)");
			db.execSQL(
					"CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
			db.execSQL(
					"INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '50816861bb5fec6a80c124bf7aa28b01')");
		}

		@Override
		public final void dropAllTables(final SupportSQLiteDatabase db) {
			// Only the data table is dropped; registered callbacks are then told a destructive
			// migration happened.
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
			// Attaching comes first so the invalidation tracker and the onOpen callbacks work
			// against the opened connection.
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
			// Mirrors the unique ascending index on id created in createAllTables.
			indicesAdapiEventLogData.add(new TableInfo.Index("index_AdapiEventLogData_id", true, Arrays.asList("id"), Arrays.asList("ASC")));
			final TableInfo infoAdapiEventLogData = new TableInfo("AdapiEventLogData", columnsAdapiEventLogData, foreignKeysAdapiEventLogData, indicesAdapiEventLogData);
			// TableInfo.read inspects the live table; any difference in columns, keys or indices
			// fails validation, with both descriptions in the message.
			final TableInfo existingAdapiEventLogData = TableInfo.read(db, "AdapiEventLogData");
			if (!infoAdapiEventLogData.equals(existingAdapiEventLogData)) {
				return new RoomOpenHelper.ValidationResult(false, "AdapiEventLogData(com.norrelio.console.DeviceLogData.AdapiEventLogData).\n Expected:\n" + infoAdapiEventLogData + "\n Found:\n" + existingAdapiEventLogData);
			}
			return new RoomOpenHelper.ValidationResult(true, null);
		}
	}

}
