/*
 * Room database implementation for user records: one UserData table, a unique index on its name
 * column, and a UserSummary view that exposes id and name. createOpenHelper hands Room a delegate
 * that creates, drops, migrates and validates this schema at version 1, and the platform helper is
 * built from the factory carried in the passed configuration. The invalidation tracker maps the
 * view onto UserData, so changes to the table reach observers of the view. userAccess() creates
 * one UserAccess_Impl lazily and returns that same instance to every later caller.
 */
package com.norrelio.console;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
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

@SuppressWarnings({"deprecation", "rawtypes", "RedundantSuppression", "unused"})
public final class UserDatabase_Impl extends UserDatabase {
  // Volatile so that the unlocked null check in userAccess() sees a fully built instance written
  // by another thread inside the synchronized block.
  public volatile UserAccess_Impl userAccessImpl;

  @NonNull
  @Override
  public final SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Version 1 is the schema version passed to Room. The first string after the delegate is the
    // identity hash that is written into room_master_table and compared on open, so it must stay
    // identical to the literal in createAllTables.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public final void createAllTables(SupportSQLiteDatabase db) {
        // Only id and name are NOT NULL, and every auth_ column accepts null, which matches the
        // notNull=false entries that onValidateSchema expects.
        db.execSQL("CREATE TABLE IF NOT EXISTS `UserData` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `auth_sequenceId` INTEGER, `auth_type` TEXT, `auth_secret` BLOB, `auth_resetSecret` BLOB, `auth_salt` BLOB, `auth_qrcode` TEXT, `auth_issuer` TEXT, `auth_algorithm` TEXT, `auth_digits` INTEGER, `auth_counter` INTEGER, `auth_period` INTEGER, `auth_ttl` INTEGER, `auth_label` TEXT, `auth_trials` INTEGER, `auth_expirationTime` INTEGER, `auth_lastModifyTime` INTEGER, `auth_failedPasswordAttempts` INTEGER, `auth_lockoutBefore` INTEGER, `auth_lastCheckTime` INTEGER, `auth_flags` INTEGER)");
        // The unique index makes an insert with a name that already exists fail, so a lookup by
        // name resolves to at most one row.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_UserData_name` ON `UserData` (`name`)");
        // This view text must stay equal to the string in onValidateSchema, because ViewInfo
        // compares the stored SQL text rather than the rows the view returns.
        db.execSQL("CREATE VIEW `UserSummary` AS SELECT id, name FROM UserData");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Stores the identity hash so that a later open can tell whether the on-disk schema
        // matches this code.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'd242fd903271b8f5c57b7f21147867ba')");
      }

      @Override
      public final void dropAllTables(SupportSQLiteDatabase db) {
        // Called when Room discards the existing schema; callbacks are told afterwards through
        // onDestructiveMigration.
        db.execSQL("DROP TABLE IF EXISTS `UserData`");
        db.execSQL("DROP VIEW IF EXISTS `UserSummary`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(db);
          }
        }
      }

      @Override
      public final void onCreate(SupportSQLiteDatabase db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(db);
          }
        }
      }

      @Override
      public final void onOpen(SupportSQLiteDatabase db) {
        // mDatabase and the invalidation tracker are set before the user callbacks run, so a
        // callback that queries the database already works with tracked tables.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(db);
          }
        }
      }

      @Override
      public final void onPreMigrate(SupportSQLiteDatabase db) {
        // Runs before any migration step. This schema declares no FTS tables, so only leftover
        // sync triggers, if any exist, are affected.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @NonNull
      @Override
      public final RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
        // Builds the expected shape of UserData for comparison with what TableInfo.read finds on
        // disk. The Column arguments are name, SQL type, notNull, primary-key position, default
        // value and where the definition came from, so id is the only column with key position 1.
        final HashMap<String, TableInfo.Column> _columnsUserData = new HashMap<String, TableInfo.Column>(22);
        _columnsUserData.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsUserData.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
        _columnsUserData.put("auth_sequenceId", new TableInfo.Column("auth_sequenceId", "INTEGER", false, 0, null, 1));
        _columnsUserData.put("auth_type", new TableInfo.Column("auth_type", "TEXT", false, 0, null, 1));
        _columnsUserData.put("auth_secret", new TableInfo.Column("auth_secret", "BLOB", false, 0, null, 1));
        _columnsUserData.put("auth_resetSecret", new TableInfo.Column("auth_resetSecret", "BLOB", false, 0, null, 1));
        _columnsUserData.put("auth_salt", new TableInfo.Column("auth_salt", "BLOB", false, 0, null, 1));
        _columnsUserData.put("auth_qrcode", new TableInfo.Column("auth_qrcode", "TEXT", false, 0, null, 1));
        _columnsUserData.put("auth_issuer", new TableInfo.Column("auth_issuer", "TEXT", false, 0, null, 1));
        _columnsUserData.put("auth_algorithm", new TableInfo.Column("auth_algorithm", "TEXT", false, 0, null, 1));
        _columnsUserData.put("auth_digits", new TableInfo.Column("auth_digits", "INTEGER", false, 0, null, 1));
        _columnsUserData.put("auth_counter", new TableInfo.Column("auth_counter", "INTEGER", false, 0, null, 1));
        _columnsUserData.put("auth_period", new TableInfo.Column("auth_period", "INTEGER", false, 0, null, 1));
        _columnsUserData.put("auth_ttl", new TableInfo.Column("auth_ttl", "INTEGER", false, 0, null, 1));
        _columnsUserData.put("auth_label", new TableInfo.Column("auth_label", "TEXT", false, 0, null, 1));
        _columnsUserData.put("auth_trials", new TableInfo.Column("auth_trials", "INTEGER", false, 0, null, 1));
        _columnsUserData.put("auth_expirationTime", new TableInfo.Column("auth_expirationTime", "INTEGER", false, 0, null, 1));
        _columnsUserData.put("auth_lastModifyTime", new TableInfo.Column("auth_lastModifyTime", "INTEGER", false, 0, null, 1));
        _columnsUserData.put("auth_failedPasswordAttempts", new TableInfo.Column("auth_failedPasswordAttempts", "INTEGER", false, 0, null, 1));
        _columnsUserData.put("auth_lockoutBefore", new TableInfo.Column("auth_lockoutBefore", "INTEGER", false, 0, null, 1));
        _columnsUserData.put("auth_lastCheckTime", new TableInfo.Column("auth_lastCheckTime", "INTEGER", false, 0, null, 1));
        _columnsUserData.put("auth_flags", new TableInfo.Column("auth_flags", "INTEGER", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysUserData = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesUserData = new HashSet<TableInfo.Index>(1);
        _indicesUserData.add(new TableInfo.Index("index_UserData_name", true, Arrays.asList("name"), Arrays.asList("ASC")));
        final TableInfo _infoUserData = new TableInfo("UserData", _columnsUserData, _foreignKeysUserData, _indicesUserData);
        final TableInfo _existingUserData = TableInfo.read(db, "UserData");
        // The table is checked before the view, and the first mismatch returns at once with both
        // the expected and the found description, which Room includes in its error when it refuses
        // the open.
        if (!_infoUserData.equals(_existingUserData)) {
          return new RoomOpenHelper.ValidationResult(false, "UserData(com.norrelio.console.UserData).\n"
                  + " Expected:\n" + _infoUserData + "\n"
                  + " Found:\n" + _existingUserData);
        }
        final ViewInfo _infoUserSummary = new ViewInfo("UserSummary", "CREATE VIEW `UserSummary` AS SELECT id, name FROM UserData");
        final ViewInfo _existingUserSummary = ViewInfo.read(db, "UserSummary");
        if (!_infoUserSummary.equals(_existingUserSummary)) {
          return new RoomOpenHelper.ValidationResult(false, "UserSummary(com.norrelio.console.UserSummary).\n"
                  + " Expected:\n" + _infoUserSummary + "\n"
                  + " Found:\n" + _existingUserSummary);
        }
        // Reached only when both the table and the view match.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "d242fd903271b8f5c57b7f21147867ba", "9b222a97a3d9002d4f1a0d650e942b84");
    final Context context = configuration.context;
    SupportSQLiteOpenHelper.Configuration.Builder builder = new SupportSQLiteOpenHelper.Configuration.Builder(context);
    builder.name(configuration.name);
    builder.callback(_openCallback);
    final SupportSQLiteOpenHelper.Configuration sqliteConfig = builder.build();
    // The caller-supplied factory decides which SQLite helper is used. The file name comes from
    // the configuration, for example "User" when UserManagerService builds the database.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(sqliteConfig);
    return _helper;
  }

  @Override
  public final void clearAllTables() {
    // Deleting every row can be slow, so the call is refused on the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // Only UserData holds rows; the view reads from this table and needs no clearing of its own.
      _db.execSQL("DELETE FROM `UserData`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs in finally, so the checkpoint and the vacuum happen even if the delete failed. The
      // FULL checkpoint first moves the write-ahead log into the main file, so the VACUUM that
      // follows can shrink it.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite does not allow VACUUM inside a transaction, so it is skipped when the caller still
      // holds an outer transaction.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @NonNull
  @Override
  public final InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(1);
    // The view is registered against its source table: a write to UserData also marks usersummary
    // invalid, so observers of the view query again. The key is in lowercase.
    HashSet<String> _set = new HashSet<String>(1);
    _set.add("UserData");
    _viewTables.put("usersummary", _set);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "UserData");
  }

  @NonNull
  @Override
  public final List getAutoMigrations(@NonNull final Map autoMigrationSpecsMap) {
    // No automatic migrations exist at version 1, so a new empty list is returned on each call.
    return new ArrayList();
  }

  @NonNull
  @Override
  public final Set getRequiredAutoMigrationSpecs() {
    return new HashSet();
  }

  @NonNull
  @Override
  public final Map getRequiredTypeConverters() {
    // UserAccess is listed with an empty list, meaning no type converter instances have to be
    // supplied when the database is built.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(UserAccess.class, Collections.emptyList());
    return _typeConvertersMap;
  }

  @Override
  public final UserAccess userAccess() {
    // Double-checked locking: the fast path skips the lock once the instance exists, and the
    // second null check inside the lock stops two threads that both saw null from creating two
    // instances.
    if (userAccessImpl != null) {
      return userAccessImpl;
    } else {
      synchronized(this) {
        if(userAccessImpl == null) {
          userAccessImpl = new UserAccess_Impl(this);
        }
        return userAccessImpl;
      }
    }
  }
}
