package com.norrelio.console;

import android.content.Context;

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

/**
 * Room database holding the single FileData table. The table name given to the invalidation
 * tracker and the schema built by FileDatabase_Impl$1 must name the same table.
 */
public final class FileDatabase_Impl extends FileDatabase {
  public static final int DEFAULT_VERSION = 0;

  /**
   * Volatile so that the unlocked read in fileAccess() sees a fully built FileAccess_Impl once
   * another thread has published it.
   */
  public volatile FileAccess_Impl _fileAccess;

  @Override
  public final void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `FileData`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  // FileDatabase_Impl$1 is a class of its own, so it reaches the protected members of RoomDatabase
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

  // Creates the invalidation tracker for the FileData table.
  @Override
  public final InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "FileData");
  }

  // Creates the open helper that builds and validates the schema.
  @Override
  public final SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration config) {
    // The first hash must equal the identity hash that FileDatabase_Impl$1 writes into
    // room_master_table. A schema change needs both updated together.
    final RoomOpenHelper _openHelper = new RoomOpenHelper(config, new FileDatabase_Impl$1(this),
        "914fe7a3a497bdba0921aa68022d3bfb", "69cfbdfcec65e47fa3461ea745f96ef8");
    final Context _context = config.context;
    SupportSQLiteOpenHelper.Configuration.Builder _sqliteConfigBuilder = new SupportSQLiteOpenHelper.Configuration.Builder(_context);
    _sqliteConfigBuilder.name(config.name);
    _sqliteConfigBuilder.callback(_openHelper);
    SupportSQLiteOpenHelper.Configuration _sqliteConfig = _sqliteConfigBuilder.build();
    return config.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  /**
   * The only migration registered goes from version 1 to 2. Any later schema version needs its own
   * entry here.
   */
  @Override
  public final List getAutoMigrations(final Map autoMigrationSpecsMap) {
    final ArrayList _autoMigrations = new ArrayList<>();
    _autoMigrations.add(new FileDatabase_AutoMigration_1_2_Impl());
    return _autoMigrations;
  }

  @Override
  public final Set getRequiredAutoMigrationSpecs() {
    final HashSet _autoMigrationSpecs;
    _autoMigrationSpecs = new HashSet<>();
    return _autoMigrationSpecs;
  }

  @Override
  public final Map getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    int defaultVersion = FileAccess_Impl.DEFAULT_VERSION;
    // FileAccess is registered with no type converters.
    _typeConvertersMap.put(FileAccess.class, Collections.emptyList());
    return _typeConvertersMap;
  }

  /**
   * Double-checked lazy creation: the lock is taken only while the field is still null, so at most
   * one FileAccess_Impl is ever built.
   */
  @Override
  public final FileAccess fileAccess() {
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
}
