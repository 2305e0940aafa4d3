/*
 * Implements FileDatabase over a single FileData table at schema version 2, with one automatic
 * migration from version 1. createOpenHelper wraps a SchemaDelegate in a RoomOpenHelper, and that
 * helper is the callback the SQLite open helper invokes. The delegate creates, drops, validates
 * and opens the schema. On open it hands the database handle and invalidation tracker setup back
 * to this class through small package-private bridge methods, because those RoomDatabase members
 * are protected. fileAccess lazily builds one shared FileAccess_Impl bound to this database.
 */
package com.norrelio.console;

import android.content.Context;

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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room database holding the single FileData table. The table name given to the invalidation
 * tracker and the schema built by SchemaDelegate must name the same table.
 */
public final class FileDatabase_Impl extends FileDatabase {
  public static final int DEFAULT_VERSION = 0;

  /**
   * Volatile so that the unlocked read in fileAccess only ever sees a null or a fully constructed
   * instance.
   */
  public volatile FileAccess_Impl _fileAccess;

  @Override
  public final void clearAllTables() {
    // Refuses to run on the main thread unless the database was built to allow main-thread
    // queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The transaction goes through RoomDatabase rather than the raw handle, so Room's
      // invalidation tracking sees the delete.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `FileData`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint runs after the transaction ends so the WAL contents are copied back into
      // the main file. VACUUM cannot run inside a transaction, so it is skipped when the caller
      // still holds an outer transaction that endTransaction did not close.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  // SchemaDelegate reaches the protected members of RoomDatabase through these.
  final List<? extends RoomDatabase.Callback> callbacks() {
    // The result can be null, so every caller in SchemaDelegate checks for null before iterating.
    return mCallbacks;
  }

  final void attach(SupportSQLiteDatabase db) {
    // Other RoomDatabase code uses this field as the open database handle.
    mDatabase = db;
  }

  final void initInvalidationTracker(SupportSQLiteDatabase db) {
    internalInitInvalidationTracker(db);
  }

  // Creates the invalidation tracker for the FileData table.
  @Override
  public final InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because the schema has no FTS shadow tables and no views.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "FileData");
  }

  // Creates the open helper that builds and validates the schema.
  @Override
  public final SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration config) {
    // The first hash must equal the identity hash that SchemaDelegate writes into
    // room_master_table. A schema change needs both updated together.
    final RoomOpenHelper _openHelper = new RoomOpenHelper(config, new SchemaDelegate(this),
        "914fe7a3a497bdba0921aa68022d3bfb", "69cfbdfcec65e47fa3461ea745f96ef8");
    // The SQLite configuration carries the context, the database name from the Room builder
    // ("File" in FileManagerService) and the RoomOpenHelper as its callback. That callback lets
    // Room run create, migrate, validate and open on every connection.
    final Context _context = config.context;
    SupportSQLiteOpenHelper.Configuration.Builder _sqliteConfigBuilder = new SupportSQLiteOpenHelper.Configuration.Builder(_context);
    _sqliteConfigBuilder.name(config.name);
    _sqliteConfigBuilder.callback(_openHelper);
    SupportSQLiteOpenHelper.Configuration _sqliteConfig = _sqliteConfigBuilder.build();
    return config.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  public final List getAutoMigrations(final Map autoMigrationSpecsMap) {
    final ArrayList _autoMigrations = new ArrayList<>();
    // This is the only migration path: a version 1 database is upgraded to version 2, the version
    // given to SchemaDelegate.
    _autoMigrations.add(new FileDatabase_AutoMigration_1_2_Impl());
    return _autoMigrations;
  }

  @Override
  public final Set getRequiredAutoMigrationSpecs() {
    // The set stays empty because the 1→2 migration needs no AutoMigrationSpec.
    final HashSet _autoMigrationSpecs;
    _autoMigrationSpecs = new HashSet<>();
    return _autoMigrationSpecs;
  }

  @Override
  public final Map getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    int defaultVersion = FileAccess_Impl.DEFAULT_VERSION;
    // FileAccess is registered with an empty list, meaning its implementation needs no type
    // converters supplied by the builder.
    _typeConvertersMap.put(FileAccess.class, Collections.emptyList());
    return _typeConvertersMap;
  }

  @Override
  public final FileAccess fileAccess() {
    // Double-checked locking. The fast path skips the lock once the instance exists, and the
    // second null check inside the lock stops two threads from each creating an instance.
    if (_fileAccess != null) {
      return _fileAccess;
    } else {
      synchronized(this) {
        if(_fileAccess == null) {
          _fileAccess = new FileAccess_Impl(this);
        }
        return _fileAccess;
      }
    }
  }

  static class SchemaDelegate extends RoomOpenHelper.Delegate {
    /**
     * The owning database, reached for callbacks, the handle and the invalidation tracker.
     */
    public final FileDatabase_Impl database;

    public SchemaDelegate(FileDatabase_Impl impl) {
      // Version 2 is the schema version Room compares with the stored database version to decide
      // whether to create, migrate or open.
      super(2);
      this.database = impl;
    }

    // Creates the FileData table, its indices and the room master table.
    @Override
    public final void createAllTables(SupportSQLiteDatabase db) {
      // Every column here must match the expected columns in onValidateSchema in type, nullability, primary key
      // and default. Any difference fails validation on open.
      db.execSQL("CREATE TABLE IF NOT EXISTS `FileData` (`key` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `id` TEXT NOT NULL, `etag` TEXT, `mimeType` TEXT, `charset` TEXT, `createdDate` BLOB, `modifiedDate` BLOB, `downloadPath` TEXT, `fileSize` INTEGER NOT NULL, `transferredSize` INTEGER NOT NULL, `flags` INTEGER NOT NULL DEFAULT 0)");
      // Unique index, so two rows can never share the same id.
      db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_FileData_id` ON `FileData` (`id`)");
      // Non-unique index, so lookups by downloadPath avoid a full table scan.
      db.execSQL("CREATE INDEX IF NOT EXISTS `index_FileData_downloadPath` ON `FileData` (`downloadPath`)");
      db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
      // Row 42 stores the identity hash, and Room compares it with the hash passed to RoomOpenHelper
      // in FileDatabase_Impl.createOpenHelper.
      db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '914fe7a3a497bdba0921aa68022d3bfb')");
    }

    // Drops the FileData table.
    @Override
    public final void dropAllTables(SupportSQLiteDatabase db) {
      // After the table is dropped, each registered callback is told that a destructive migration
      // happened.
      db.execSQL("DROP TABLE IF EXISTS `FileData`");
      int defaultVersion = FileDatabase_Impl.DEFAULT_VERSION;
      List<? extends RoomDatabase.Callback> callbacks = database.callbacks();
      if (callbacks != null) {
        for (RoomDatabase.Callback next : callbacks) {
          next.onDestructiveMigration(db);
        }
      }
    }

    // Invokes the registered callbacks.
    @Override
    public final void onCreate(SupportSQLiteDatabase db) {
      int defaultVersion = FileDatabase_Impl.DEFAULT_VERSION;
      List<? extends RoomDatabase.Callback> callbacks = database.callbacks();
      if (callbacks != null) {
        for (RoomDatabase.Callback next : callbacks) {
          next.onCreate(db);
        }
      }
    }

    // Attaches the opened database to the owning RoomDatabase.
    @Override
    public final void onOpen(SupportSQLiteDatabase db) {
      FileDatabase_Impl roomDatabase = database;
      int defaultVersion = FileDatabase_Impl.DEFAULT_VERSION;
      // The handle is stored on the RoomDatabase before the invalidation tracker is initialised, so that code already sees the
      // open database.
      roomDatabase.attach(db);
      database.initInvalidationTracker(db);

      // Callbacks run only after attach and the tracker setup, so they receive a fully usable
      // database.
      List callbacks = database.callbacks();
      if (callbacks != null) {
        Iterator iterator = callbacks.iterator();
        while (iterator.hasNext()) {
          RoomDatabase.Callback next = (RoomDatabase.Callback)iterator.next();
          next.onOpen(db);
        }
      }
    }

    @Override
    public final void onPreMigrate(SupportSQLiteDatabase db) {
      // Removes Room's FTS content-sync triggers before migration steps change the tables.
      DBUtil.dropFtsSyncTriggers(db);
    }

    // Checks the FileData table against the expected schema.
    @Override
    public final androidx.room.RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
      HashMap columns = new HashMap(11);
      // The Column arguments are name, type, not-null, primary-key position and default value.
      // Only key has position 1, and flags carries the default "0" to match DEFAULT 0 in
      // createAllTables.
      columns.put("key", new TableInfo.Column("key", "INTEGER", true, 1, null, 1));
      columns.put("id", new TableInfo.Column("id", "TEXT", true, 0, null, 1));
      columns.put("etag", new TableInfo.Column("etag", "TEXT", false, 0, null, 1));
      columns.put("mimeType", new TableInfo.Column("mimeType", "TEXT", false, 0, null, 1));
      columns.put("charset", new TableInfo.Column("charset", "TEXT", false, 0, null, 1));
      columns.put("createdDate", new TableInfo.Column("createdDate", "BLOB", false, 0, null, 1));
      columns.put("modifiedDate", new TableInfo.Column("modifiedDate", "BLOB", false, 0, null, 1));
      columns.put("downloadPath", new TableInfo.Column("downloadPath", "TEXT", false, 0, null, 1));
      columns.put("fileSize", new TableInfo.Column("fileSize", "INTEGER", true, 0, null, 1));
      columns.put("transferredSize", new TableInfo.Column("transferredSize", "INTEGER", true, 0, null, 1));
      columns.put("flags", new TableInfo.Column("flags", "INTEGER", true, 0, "0", 1));
      HashSet foreignKeys = new HashSet(0);
      HashSet indices = new HashSet(2);
      // Each index is compared by name, uniqueness, column list and sort order.
      indices.add(new TableInfo.Index("index_FileData_id", true, Arrays.asList("id"), Arrays.asList("ASC")));
      indices.add(new TableInfo.Index("index_FileData_downloadPath", false, Arrays.asList("downloadPath"), Arrays.asList("ASC")));
      TableInfo infoFileData = new TableInfo("FileData", columns, foreignKeys, indices);
      // TableInfo.read builds the same description from the live database. Any difference makes
      // validation fail, and the message prints both descriptions so the mismatch can be compared.
      TableInfo existingFileData = TableInfo.read(db, "FileData");
      if (!infoFileData.equals(existingFileData)) {
        return new RoomOpenHelper.ValidationResult(false, "FileData(com.norrelio.console.FileData).\n Expected:\n" + infoFileData + "\n Found:\n" + existingFileData);
      }
      return new RoomOpenHelper.ValidationResult(true, null);
    }
  }
}
