/*
 * Opens the solution store through a RoomOpenHelper whose delegate creates the version-5 schema on
 * a fresh file, checks the on-disk schema after creation or migration, and passes lifecycle events
 * to registered callbacks. getAutoMigrations supplies the steps that bring older files up to
 * version 5 before validation runs, so each step must end at exactly the layout onValidateSchema
 * expects. clearAllTables empties both tables. createInvalidationTracker ties the SolutionSummary
 * view to SolutionData for change notification, and getSolutionAccess lazily builds one shared
 * access object.
 */
package com.norrelio.console;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.room.util.ViewInfo;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class SolutionDatabase_Impl extends SolutionDatabase {
    /**
     * Volatile so that the unlocked read in getSolutionAccess sees a fully constructed object
     * published by another thread.
     */
    public volatile SolutionAccess_Impl solutionAccess;

    @Override
    public final void clearAllTables() {
        // The deletes and VACUUM run synchronously, so a call from the main thread is rejected
        // before any work starts.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            // Postpones foreign-key checks until commit, so the order of the two DELETEs does not
            // matter even though SolutionComponent.dataId references SolutionData.
            _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
            _db.execSQL("DELETE FROM `SolutionData`");
            _db.execSQL("DELETE FROM `SolutionComponent`");
            super.setTransactionSuccessful();
        } finally {
            // The cleanup sits in finally, so it also runs when a DELETE throws. The checkpoint
            // moves the write-ahead log into the main file before VACUUM compacts it.
            super.endTransaction();
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // VACUUM cannot run inside a transaction, so it is skipped while an outer transaction
            // is still open on this connection.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public final InvalidationTracker createInvalidationTracker() {
        // There are no shadow tables. The view map ties the lower-case view name to SolutionData,
        // so observers of SolutionSummary are notified when SolutionData changes.
        // SolutionComponent is tracked as a plain table.
        final HashMap<String, String> shadowTablesMap = new HashMap<String, String>(0);
        HashMap<String, Set<String>> viewTables = new HashMap<String, Set<String>>(1);
        viewTables.put("solutionsummary", new HashSet<String>(Arrays.asList("SolutionData")));
        return new InvalidationTracker(this, shadowTablesMap, viewTables, "SolutionData",
            "SolutionComponent");
    }

    @Override
    public final SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        // Version 5 is the target that the helper compares with the version stored in the file.
        // Lower versions are upgraded through getAutoMigrations, whose chain must reach 5.
        final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(5) {
            @Override
            public void createAllTables(SupportSQLiteDatabase database) {
                // Creates a fresh database directly at version 5. The DDL must produce the same
                // layout as the migrations, or the checks in onValidateSchema fail for one path but not the
                // other.
                database.execSQL("CREATE TABLE IF NOT EXISTS `SolutionData` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `sequenceId` INTEGER NOT NULL, `version` TEXT, `description` TEXT, `update` TEXT, `components` TEXT, `contents` TEXT, `tasks` TEXT, `syncData` TEXT, `flags` INTEGER NOT NULL DEFAULT 0, `checkState` TEXT, `state` TEXT NOT NULL, `refreshTime` INTEGER, `checkTime` INTEGER, `details_firstInstallTime` INTEGER, `details_lastSyncTime` INTEGER, `details_lastModifyTime` INTEGER, `details_lastCheckTime` INTEGER, `details_signingInfo` TEXT)");
                database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_SolutionData_name` ON `SolutionData` (`name`)");
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_SolutionData_refreshTime` ON `SolutionData` (`refreshTime`)");
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_SolutionData_checkTime` ON `SolutionData` (`checkTime`)");
                // Deleting a SolutionData row sets dataId to NULL in its components instead of
                // removing them, and a changed SolutionData id cascades into dataId. Both actions
                // depend on foreign_keys being on, which onOpen sets.
                database.execSQL("CREATE TABLE IF NOT EXISTS `SolutionComponent` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `dataId` INTEGER, `name` TEXT NOT NULL, `params` TEXT NOT NULL, `state` TEXT NOT NULL, `result` INTEGER NOT NULL, `sessionId` TEXT, `taskState` TEXT, FOREIGN KEY(`dataId`) REFERENCES `SolutionData`(`id`) ON UPDATE CASCADE ON DELETE SET NULL )");
                database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_SolutionComponent_id` ON `SolutionComponent` (`id`)");
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_SolutionComponent_dataId_name` ON `SolutionComponent` (`dataId`, `name`)");
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_SolutionComponent_result` ON `SolutionComponent` (`result`)");
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_SolutionComponent_sessionId` ON `SolutionComponent` (`sessionId`)");
                database.execSQL("CREATE VIEW `SolutionSummary` AS SELECT id, name, sequenceId, version, description, `update`, syncData, flags, checkState, state, details_firstInstallTime, details_lastSyncTime, details_lastModifyTime, details_lastCheckTime, details_signingInfo FROM SolutionData");
                // The master table stores the schema identity hash. The value written here must
                // equal the first hash passed to RoomOpenHelper below, or later opens report a
                // schema mismatch.
                database.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                database.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'bff14d44f89f3870a4ab2c11b5cee293')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase database) {
                // Drops both tables and the view, then tells every registered callback, in order,
                // that a destructive migration happened.
                database.execSQL("DROP TABLE IF EXISTS `SolutionData`");
                database.execSQL("DROP TABLE IF EXISTS `SolutionComponent`");
                database.execSQL("DROP VIEW IF EXISTS `SolutionSummary`");
                if (SolutionDatabase_Impl.this.mCallbacks != null) {
                    for (int i = 0, size = SolutionDatabase_Impl.this.mCallbacks.size(); i < size; i ++) {
                        SolutionDatabase_Impl.this.mCallbacks.get(i).onDestructiveMigration(database);
                    }
                }
            }

            @Override
            public void onCreate(SupportSQLiteDatabase database) {
                // Runs after createAllTables on a new file and calls each registered callback in
                // registration order.
                if (SolutionDatabase_Impl.this.mCallbacks != null) {
                    for (int i = 0, size = SolutionDatabase_Impl.this.mCallbacks.size(); i < size; i ++) {
                        ((RoomDatabase.Callback) SolutionDatabase_Impl.this.mCallbacks.get(i)).onCreate(database);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase database) {
                // The open connection is stored before anything else runs.
                SolutionDatabase_Impl.this.mDatabase = database;
                database.execSQL("PRAGMA foreign_keys = ON");
                // Sets up change tracking on this connection before the callbacks see it.
                SolutionDatabase_Impl.this.internalInitInvalidationTracker(database);
                if (SolutionDatabase_Impl.this.mCallbacks != null) {
                    for (int i = 0, size = SolutionDatabase_Impl.this.mCallbacks.size(); i < size; i ++) {
                        SolutionDatabase_Impl.this.mCallbacks.get(i).onOpen(database);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase database) {
                // Runs before the migration steps and drops any FTS sync triggers so that the
                // migration statements run without them.
                DBUtil.dropFtsSyncTriggers(database);
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase database) {
                // Describes the expected SolutionData layout. Each Column gives the name, SQL
                // type, NOT NULL, primary-key position (1 only for id) and default value. flags is
                // the only column that expects a default, '0'.
                final HashMap<String, TableInfo.Column> _columnsSolutionData = new HashMap<String, TableInfo.Column>(20);
                _columnsSolutionData.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsSolutionData.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
                _columnsSolutionData.put("sequenceId", new TableInfo.Column("sequenceId", "INTEGER", true, 0, null, 1));
                _columnsSolutionData.put("version", new TableInfo.Column("version", "TEXT", false, 0, null, 1));
                _columnsSolutionData.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, 1));
                _columnsSolutionData.put("update", new TableInfo.Column("update", "TEXT", false, 0, null, 1));
                _columnsSolutionData.put("components", new TableInfo.Column("components", "TEXT", false, 0, null, 1));
                _columnsSolutionData.put("contents", new TableInfo.Column("contents", "TEXT", false, 0, null, 1));
                _columnsSolutionData.put("tasks", new TableInfo.Column("tasks", "TEXT", false, 0, null, 1));
                _columnsSolutionData.put("syncData", new TableInfo.Column("syncData", "TEXT", false, 0, null, 1));
                _columnsSolutionData.put("flags", new TableInfo.Column("flags", "INTEGER", true, 0, "0", 1));
                _columnsSolutionData.put("checkState", new TableInfo.Column("checkState", "TEXT", false, 0, null, 1));
                _columnsSolutionData.put("state", new TableInfo.Column("state", "TEXT", true, 0, null, 1));
                _columnsSolutionData.put("refreshTime", new TableInfo.Column("refreshTime", "INTEGER", false, 0, null, 1));
                _columnsSolutionData.put("checkTime", new TableInfo.Column("checkTime", "INTEGER", false, 0, null, 1));
                _columnsSolutionData.put("details_firstInstallTime", new TableInfo.Column("details_firstInstallTime", "INTEGER", false, 0, null, 1));
                _columnsSolutionData.put("details_lastSyncTime", new TableInfo.Column("details_lastSyncTime", "INTEGER", false, 0, null, 1));
                _columnsSolutionData.put("details_lastModifyTime", new TableInfo.Column("details_lastModifyTime", "INTEGER", false, 0, null, 1));
                _columnsSolutionData.put("details_lastCheckTime", new TableInfo.Column("details_lastCheckTime", "INTEGER", false, 0, null, 1));
                _columnsSolutionData.put("details_signingInfo", new TableInfo.Column("details_signingInfo", "TEXT", false, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysSolutionData = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesSolutionData = new HashSet<TableInfo.Index>(3);
                _indicesSolutionData.add(new TableInfo.Index("index_SolutionData_name", true, Arrays.asList("name"), Arrays.asList("ASC")));
                _indicesSolutionData.add(new TableInfo.Index("index_SolutionData_refreshTime", false, Arrays.asList("refreshTime"), Arrays.asList("ASC")));
                _indicesSolutionData.add(new TableInfo.Index("index_SolutionData_checkTime", false, Arrays.asList("checkTime"), Arrays.asList("ASC")));
                final TableInfo _infoSolutionData = new TableInfo("SolutionData", _columnsSolutionData, _foreignKeysSolutionData, _indicesSolutionData);
                // Reads the live layout from SQLite. Any difference in columns, foreign keys or
                // indices returns a failed result showing the expected and found layouts, and the
                // later checks are skipped.
                final TableInfo _existingSolutionData = TableInfo.read(database, "SolutionData");
                if (!_infoSolutionData.equals(_existingSolutionData)) {
                    return new RoomOpenHelper.ValidationResult(false, "SolutionData(com.norrelio.console.SolutionData).\n"
                            + " Expected:\n" + _infoSolutionData + "\n"
                            + " Found:\n" + _existingSolutionData);
                }
                final HashMap<String, TableInfo.Column> _columnsSolutionComponent = new HashMap<String, TableInfo.Column>(8);
                _columnsSolutionComponent.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsSolutionComponent.put("dataId", new TableInfo.Column("dataId", "INTEGER", false, 0, null, 1));
                _columnsSolutionComponent.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
                _columnsSolutionComponent.put("params", new TableInfo.Column("params", "TEXT", true, 0, null, 1));
                _columnsSolutionComponent.put("state", new TableInfo.Column("state", "TEXT", true, 0, null, 1));
                _columnsSolutionComponent.put("result", new TableInfo.Column("result", "INTEGER", true, 0, null, 1));
                _columnsSolutionComponent.put("sessionId", new TableInfo.Column("sessionId", "TEXT", false, 0, null, 1));
                _columnsSolutionComponent.put("taskState", new TableInfo.Column("taskState", "TEXT", false, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysSolutionComponent = new HashSet<TableInfo.ForeignKey>(1);
                // The arguments are the parent table, the ON DELETE action, the ON UPDATE action,
                // the child columns and the parent columns, matching the FOREIGN KEY clause in
                // createAllTables.
                _foreignKeysSolutionComponent.add(new TableInfo.ForeignKey("SolutionData", "SET NULL", "CASCADE", Arrays.asList("dataId"), Arrays.asList("id")));
                final HashSet<TableInfo.Index> _indicesSolutionComponent = new HashSet<TableInfo.Index>(4);
                _indicesSolutionComponent.add(new TableInfo.Index("index_SolutionComponent_id", true, Arrays.asList("id"), Arrays.asList("ASC")));
                _indicesSolutionComponent.add(new TableInfo.Index("index_SolutionComponent_dataId_name", false, Arrays.asList("dataId", "name"), Arrays.asList("ASC", "ASC")));
                _indicesSolutionComponent.add(new TableInfo.Index("index_SolutionComponent_result", false, Arrays.asList("result"), Arrays.asList("ASC")));
                _indicesSolutionComponent.add(new TableInfo.Index("index_SolutionComponent_sessionId", false, Arrays.asList("sessionId"), Arrays.asList("ASC")));
                final TableInfo _infoSolutionComponent = new TableInfo("SolutionComponent", _columnsSolutionComponent, _foreignKeysSolutionComponent, _indicesSolutionComponent);
                final TableInfo _existingSolutionComponent = TableInfo.read(database, "SolutionComponent");
                if (!_infoSolutionComponent.equals(_existingSolutionComponent)) {
                    return new RoomOpenHelper.ValidationResult(false, "SolutionComponent(com.norrelio.console.SolutionComponent).\n"
                            + " Expected:\n" + _infoSolutionComponent + "\n"
                            + " Found:\n" + _existingSolutionComponent);
                }
                // Views are compared by name and stored CREATE VIEW text, so every migration
                // ending at version 5 must recreate SolutionSummary with exactly this statement,
                // down to backticks and spacing.
                final ViewInfo _infoSolutionSummary = new ViewInfo("SolutionSummary", "CREATE VIEW `SolutionSummary` AS SELECT id, name, sequenceId, version, description, `update`, syncData, flags, checkState, state, details_firstInstallTime, details_lastSyncTime, details_lastModifyTime, details_lastCheckTime, details_signingInfo FROM SolutionData");
                final ViewInfo _existingSolutionSummary = ViewInfo.read(database, "SolutionSummary");
                if (!_infoSolutionSummary.equals(_existingSolutionSummary)) {
                    return new RoomOpenHelper.ValidationResult(false, "SolutionSummary(com.norrelio.console.SolutionSummary).\n"
                            + " Expected:\n" + _infoSolutionSummary + "\n"
                            + " Found:\n" + _existingSolutionSummary);
                }
                // Both tables and the view matched, so the open proceeds.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "bff14d44f89f3870a4ab2c11b5cee293", "88e6dccf1e95ae01c39ac27d80577674");
        // The platform open helper receives the file name and the Room callback. Creation,
        // migration and validation all run through that callback when the database is first
        // opened.
        final SupportSQLiteOpenHelper.Configuration.Builder builder = new SupportSQLiteOpenHelper.Configuration.Builder(config.context);
        builder.name(config.name);
        builder.callback(_openCallback);
        return config.sqliteOpenHelperFactory.create(builder.build());
    }

    @Override
    public final List<Migration> getAutoMigrations(final Map autoMigrationSpecsMap) {
        // Both 1→2 and 1→5 start at version 1. Room stores migrations by start and end version, so
        // both are kept and a version-1 file can take the direct step.
        final List<Migration> _autoMigrations = new ArrayList<Migration>();
        _autoMigrations.add(new SolutionDatabase_AutoMigration_1_2_Impl());
        _autoMigrations.add(new SolutionDatabase_AutoMigration_2_3_Impl());
        _autoMigrations.add(new SolutionDatabase_AutoMigration_3_4_Impl());
        _autoMigrations.add(new SolutionDatabase_AutoMigration_4_5_Impl());
        _autoMigrations.add(new SolutionDatabase_AutoMigration_1_5_Impl());
        return _autoMigrations;
    }

    @Override
    public final Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        // Empty because each migration builds its own spec in its constructor, so the database
        // builder does not need to supply any.
        return new HashSet<Class<? extends AutoMigrationSpec>>();
    }

    @Override
    public final Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        // SolutionAccess maps to an empty list, so it needs no type converters from the database
        // builder.
        _typeConvertersMap.put(SolutionAccess.class, Collections.<Class<?>>emptyList());
        return _typeConvertersMap;
    }

    @Override
    public final SolutionAccess getSolutionAccess() {
        // Double-checked locking: the unlocked read covers the common case, and the second check
        // under the lock ensures that only one SolutionAccess_Impl is created for this database.
        if (solutionAccess != null) {
            return solutionAccess;
        } else {
            synchronized(this) {
                if(solutionAccess == null) {
                    solutionAccess = new SolutionAccess_Impl(this);
                }
                return solutionAccess;
            }
        }
    }
}
