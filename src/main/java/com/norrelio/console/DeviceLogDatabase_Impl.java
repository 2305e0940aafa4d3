package com.norrelio.console;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class DeviceLogDatabase_Impl extends DeviceLogDatabase {

	/**
	 * volatile so the double-checked creation in getDeviceLogAccess publishes a fully built
	 * instance.
	 */
	public volatile DeviceLogAccess_Impl logAccess;

	@Override
	public final void clearAllTables() {
		super.assertNotMainThread();
		final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
		try {
			super.beginTransaction();
			_db.execSQL("DELETE FROM `AdapiEventLogData`");
			super.setTransactionSuccessful();
		} finally {
			super.endTransaction();
			_db.query("PRAGMA wal_checkpoint(FULL)").close();
			if (!_db.inTransaction()) {
				_db.execSQL("VACUUM");
			}
		}
	}

	// DeviceLogDatabase_Impl$1 is a class of its own, so it reaches the protected members of RoomDatabase
	// through these.
	final List<? extends RoomDatabase.Callback> callbacks() {
		return mCallbacks;
	}

	final void attach(SupportSQLiteDatabase db) {
		mDatabase = db;
	}

	final void initInvalidationTracker(SupportSQLiteDatabase db) {
		internalInitInvalidationTracker(db);
	}

	@Override
	public final SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
		// The first hash must equal the identity_hash that the delegate writes into
		// room_master_table.
		final RoomOpenHelper openHelper = new RoomOpenHelper(configuration, new DeviceLogDatabase_Impl$1(this), "50816861bb5fec6a80c124bf7aa28b01", "f4fecb33a850b2fb2902855044132847");
		final SupportSQLiteOpenHelper.Configuration.Builder builder = new SupportSQLiteOpenHelper.Configuration.Builder(configuration.context);
		builder.name(configuration.name);
		builder.callback(openHelper);
		return configuration.sqliteOpenHelperFactory.create(builder.build());
	}

	@Override
	public final InvalidationTracker createInvalidationTracker() {
		// No shadow tables or views. AdapiEventLogData is the only table tracked.
		final HashMap<String, String> shadowTablesMap = new HashMap<String, String>(0);
		final HashMap<String, Set<String>> viewTables = new HashMap<String, Set<String>>(0);
		return new InvalidationTracker(this, shadowTablesMap, viewTables, "AdapiEventLogData");
	}

	@Override
	public final List getAutoMigrations(final Map autoMigrationSpecsMap) {
		// No auto-migrations are supplied.
		return new ArrayList();
	}

	@Override
	public final Set getRequiredAutoMigrationSpecs() {
		return new HashSet();
	}

	@Override
	public final Map getRequiredTypeConverters() {
		final HashMap<Class<?>, List<Class<?>>> map = new HashMap<Class<?>, List<Class<?>>>();
		// DeviceLogAccess maps to an empty list.
		map.put(DeviceLogAccess.class, Collections.emptyList());
		return map;
	}

	@Override
	public final DeviceLogAccess getDeviceLogAccess() {
		// Lazily creates exactly one DeviceLogAccess_Impl per database. The second null check
		// under the lock stops two threads from each creating one.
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

}
