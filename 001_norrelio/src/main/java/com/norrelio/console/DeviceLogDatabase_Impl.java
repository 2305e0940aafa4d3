package com.norrelio.console;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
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
	public final SupportSQLiteOpenHelper g(DatabaseConfiguration configuration) {
		// The first hash must equal the identity_hash that the delegate writes into
		// room_master_table.
		final RoomOpenHelper openHelper = new RoomOpenHelper(configuration, new DeviceLogDatabase_Impl$1(this), "50816861bb5fec6a80c124bf7aa28b01", "f4fecb33a850b2fb2902855044132847");
		final SupportSQLiteOpenHelper.Configuration.Builder builder = new SupportSQLiteOpenHelper.Configuration.Builder(configuration.a);
		builder.b = configuration.b;
		builder.c = openHelper;
		return configuration.c.a(builder.a());
	}

	@Override
	public final InvalidationTracker f() {
		// No shadow tables or views. AdapiEventLogData is the only table tracked.
		final HashMap<String, String> shadowTablesMap = new HashMap<String, String>(0);
		final HashMap<String, Set<String>> viewTables = new HashMap<String, Set<String>>(0);
		return new InvalidationTracker(this, shadowTablesMap, viewTables, "AdapiEventLogData");
	}

	@Override
	public final List h(LinkedHashMap autoMigrationSpecsMap) {
		// No auto-migrations are supplied.
		return new ArrayList();
	}

	@Override
	public final Set j() {
		return new HashSet();
	}

	@Override
	public final Map k() {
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
