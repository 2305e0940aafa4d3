package com.norrelio.console;

import android.app.Service;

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

  // Creates the invalidation tracker for the FileData table.
  @Override
  public final InvalidationTracker f() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "FileData");
  }

  // Creates the open helper that builds and validates the schema.
  @Override
  public final SupportSQLiteOpenHelper g(final DatabaseConfiguration config) {
    // The first hash must equal the identity hash that FileDatabase_Impl$1 writes into
    // room_master_table. A schema change needs both updated together.
    final RoomOpenHelper _openHelper = new RoomOpenHelper(config, new FileDatabase_Impl$1(this),
        "914fe7a3a497bdba0921aa68022d3bfb", "69cfbdfcec65e47fa3461ea745f96ef8");
    final SupportSQLiteOpenHelper.Configuration.Companion _sqliteConfigBuilderCompanionObject = SupportSQLiteOpenHelper.Configuration.d;
    final Service _context = config.a;
    _sqliteConfigBuilderCompanionObject.getClass();
    SupportSQLiteOpenHelper.Configuration.Builder _sqliteConfigBuilder = new SupportSQLiteOpenHelper.Configuration.Builder(_context);
    _sqliteConfigBuilder.b = config.b;
    _sqliteConfigBuilder.c = _openHelper;
    SupportSQLiteOpenHelper.Configuration _sqliteConfig = _sqliteConfigBuilder.a();
    return config.c.a(_sqliteConfig);
  }

  /**
   * The only migration registered goes from version 1 to 2. Any later schema version needs its own
   * entry here.
   */
  @Override
  public final List h(final LinkedHashMap autoMigrationSpecsMap) {
    final ArrayList _autoMigrations = new ArrayList<>();
    _autoMigrations.add(new FileDatabase_AutoMigration_1_2_Impl());
    return _autoMigrations;
  }

  @Override
  public final Set j() {
    final HashSet _autoMigrationSpecs;
    _autoMigrationSpecs = new HashSet<>();
    return _autoMigrationSpecs;
  }

  @Override
  public final Map k() {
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
