/*
 * Backs the app's certificate storage with three SQLite tables under Room: CertificateData,
 * CertificateAuthority, and CertificateKeyStore, which may reference a row in each of the other
 * two. createOpenHelper wraps a SchemaDelegate in a RoomOpenHelper. That helper calls
 * createAllTables for a new database and upgrades an older one through the two auto-migrations
 * (or, when allowed, by dropping and recreating the tables). It then checks the result with
 * onValidateSchema and finally runs onOpen. onOpen hands the connection to this object, turns on
 * foreign keys and starts the invalidation tracker over the same three tables, while
 * certificateAccess hands out one shared CertificateAccess_Impl per database instance.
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

/**
 * The unchecked warnings come from the raw Set, List and Map types in the auto-migration overrides
 * and from the casts of the callback list in SchemaDelegate.
 */
@SuppressWarnings("unchecked")
public final class CertificateDatabase_Impl extends CertificateDatabase {
    public static final int unusedIndex;

    static {
        unusedIndex = 0;
    }

    /**
     * Created lazily by certificateAccess; volatile so that a thread reading it outside the lock
     * sees either null or a fully constructed instance.
     */
    public volatile CertificateAccess_Impl certificateAccessImpl;

    /**
     * Empties all three tables in one transaction and then compacts the file; assertNotMainThread
     * makes a call from the main thread throw unless Room was configured to allow main-thread
     * queries.
     */
    @Override
    public final void clearAllTables() {
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            // Deferring foreign-key checks to commit means the delete order cannot trip a
            // constraint halfway through; by commit every table is empty, so nothing is left to
            // violate.
            _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
            // Because foreign keys are on (see onOpen), deleting CertificateData first sets dataId
            // to NULL in the key-store rows that pointed at it, just before those rows are deleted
            // themselves.
            _db.execSQL("DELETE FROM `CertificateData`");
            _db.execSQL("DELETE FROM `CertificateKeyStore`");
            _db.execSQL("DELETE FROM `CertificateAuthority`");
            super.setTransactionSuccessful();
        } finally {
            // The finally block runs whether or not the deletes succeed: the transaction is ended
            // first, then a full WAL checkpoint is forced and, if no enclosing transaction is
            // still open, VACUUM reclaims the freed pages, since SQLite refuses VACUUM inside a
            // transaction.
            super.endTransaction();
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    // SchemaDelegate reaches the protected members of RoomDatabase through these.
    final List<? extends RoomDatabase.Callback> callbacks() {
        // The list may be null when no callbacks were registered, which is why every loop in
        // SchemaDelegate checks for null first.
        return mCallbacks;
    }

    /**
     * Stores the connection RoomOpenHelper just opened as the database this object works on;
     * SchemaDelegate.onOpen calls it before anything else.
     */
    final void attach(SupportSQLiteDatabase db) {
        mDatabase = db;
    }

    /**
     * Sets up the invalidation tracker's bookkeeping on the given connection; onOpen calls it only
     * after attach and after foreign keys are enabled.
     */
    final void initInvalidationTracker(SupportSQLiteDatabase db) {
        internalInitInvalidationTracker(db);
    }

    /**
     * The first hash is the schema identity that RoomOpenHelper compares, on open, with the one
     * stored in room_master_table, and it must equal the value createAllTables writes; the second
     * is a legacy hash that is also accepted. A mismatch makes opening fail instead of using a
     * database with an unknown schema.
     */
    @Override
    public final SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration configuration) {
        final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new SchemaDelegate(this),
                "9ca2b0fd72715a0853d51a7206907b2c", "c11695e90314508555c3ad888c5e1227");
        // Only the file name and the open callback are taken over; the configured factory then
        // builds the real helper, so the callback's create, upgrade and open hooks run when the
        // database is first accessed.
        final SupportSQLiteOpenHelper.Configuration.Builder builder = new SupportSQLiteOpenHelper.Configuration.Builder(configuration.context);
        builder.name(configuration.name);
        builder.callback(_openCallback);
        final SupportSQLiteOpenHelper.Configuration configuration2 = builder.build();
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(configuration2);
        return _helper;
    }

    /**
     * Both maps are empty because the schema has no FTS shadow tables and no views; the table
     * names passed here must match those in createAllTables, since changes to a table missing from
     * this list are not reported to observers.
     */
    @Override
    public final InvalidationTracker createInvalidationTracker() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "CertificateData","CertificateKeyStore","CertificateAuthority");
    }

    /**
     * Records that CertificateAccess needs no type converters supplied when the database is built.
     */
    @Override
    public final Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        _typeConvertersMap.put(CertificateAccess.class, Collections.emptyList());
        return _typeConvertersMap;
    }

    /**
     * Neither auto-migration needs a spec object, so no spec classes are required.
     */
    @Override
    public final Set getRequiredAutoMigrationSpecs() {
        final HashSet _autoMigrationSpecs = new HashSet();
        return _autoMigrationSpecs;
    }

    /**
     * Listed in version order, 1→2 then 2→3; Room chains them so a version-1 database reaches the
     * version 3 declared by SchemaDelegate in two steps.
     */
    @Override
    public final List getAutoMigrations(final Map autoMigrationSpecs) {
        final List _autoMigrations = new ArrayList();
        _autoMigrations.add(new CertificateDatabase_AutoMigration_1_2_Impl());
        _autoMigrations.add(new CertificateDatabase_AutoMigration_2_3_Impl());
        return _autoMigrations;
    }

    /**
     * Double-checked locking: the first null check avoids the lock once the instance exists, and
     * the second check under the lock keeps two racing first callers from creating two instances,
     * so every caller shares the same CertificateAccess_Impl.
     */
    @Override
    public CertificateAccess certificateAccess() {
        if (this.certificateAccessImpl != null) {
            return this.certificateAccessImpl;
        } else {
            synchronized(this) {
                if(this.certificateAccessImpl == null) {
                    this.certificateAccessImpl = new CertificateAccess_Impl(this);
                }
                return this.certificateAccessImpl;
            }
        }
    }

    /**
     * Supplies RoomOpenHelper with the version-3 schema: how to create and drop it, what to do on
     * create and open, and how to validate it against the file on disk.
     */
    static class SchemaDelegate extends RoomOpenHelper.Delegate {
        public final CertificateDatabase_Impl outerDatabase;

        public SchemaDelegate(CertificateDatabase_Impl impl) {
            super(3);
            this.outerDatabase = impl;
        }

        @Override
        public final void createAllTables(SupportSQLiteDatabase frameworkSQLiteDatabase) {
            // Each certificate row has an auto-increment id; the unique index on name means no two
            // rows can share a name, refreshTime has a plain index, and flags becomes 0 when no
            // value is given.
            frameworkSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS `CertificateData` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `firstInstallTime` INTEGER, `lastSyncTime` INTEGER, `lastModifyTime` INTEGER, `renewalDaysBeforeExpiration` REAL, `usages` TEXT, `state` TEXT, `taskId` INTEGER NOT NULL, `taskState` TEXT, `taskDetails` TEXT, `syncDetails` TEXT, `refreshTime` INTEGER, `flags` INTEGER NOT NULL DEFAULT 0, `request_subject` TEXT, `request_signatureAlgorithm` TEXT, `key_algorithm` TEXT, `key_size` INTEGER, `provider_type` TEXT, `provider_url` TEXT, `provider_profile` TEXT, `provider_fingerprint` TEXT, `provider_fingerprintAlgorithm` TEXT)");
            frameworkSQLiteDatabase.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_CertificateData_name` ON `CertificateData` (`name`)");
            frameworkSQLiteDatabase.execSQL("CREATE INDEX IF NOT EXISTS `index_CertificateData_refreshTime` ON `CertificateData` (`refreshTime`)");
            frameworkSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS `CertificateKeyStore` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `dataId` INTEGER, `dataName` TEXT, `authorityId` INTEGER, `keystore` BLOB, `flags` INTEGER NOT NULL DEFAULT 0, `subject` TEXT, `issuer` TEXT, `notBefore` INTEGER, `notAfter` INTEGER, `serialNumber` BLOB, FOREIGN KEY(`dataId`) REFERENCES `CertificateData`(`id`) ON UPDATE CASCADE ON DELETE SET NULL , FOREIGN KEY(`authorityId`) REFERENCES `CertificateAuthority`(`id`) ON UPDATE CASCADE ON DELETE SET NULL )");
            frameworkSQLiteDatabase.execSQL("CREATE INDEX IF NOT EXISTS `index_CertificateKeyStore_dataId_id` ON `CertificateKeyStore` (`dataId`, `id`)");
            frameworkSQLiteDatabase.execSQL("CREATE INDEX IF NOT EXISTS `index_CertificateKeyStore_authorityId` ON `CertificateKeyStore` (`authorityId`)");
            // The unique index on cert allows each certificate blob only once; SQLite treats NULLs
            // as distinct, so several rows may still have a NULL cert.
            frameworkSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS `CertificateAuthority` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `cert` BLOB, `state` TEXT NOT NULL)");
            frameworkSQLiteDatabase.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_CertificateAuthority_cert` ON `CertificateAuthority` (`cert`)");
            // The stored identity hash is what RoomOpenHelper checks on later opens, so it must
            // stay equal to the first hash passed in createOpenHelper; INSERT OR REPLACE keeps a
            // single row instead of adding one per call.
            frameworkSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
            frameworkSQLiteDatabase.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '9ca2b0fd72715a0853d51a7206907b2c')");
        }

        /**
         * Used for destructive migration: drops the three data tables, leaving room_master_table
         * in place, then notifies each registered callback; RoomOpenHelper recreates the tables
         * with createAllTables afterwards.
         */
        @Override
        public final void dropAllTables(SupportSQLiteDatabase frameworkSQLiteDatabase) {
            frameworkSQLiteDatabase.execSQL("DROP TABLE IF EXISTS `CertificateData`");
            frameworkSQLiteDatabase.execSQL("DROP TABLE IF EXISTS `CertificateKeyStore`");
            frameworkSQLiteDatabase.execSQL("DROP TABLE IF EXISTS `CertificateAuthority`");
            final int unusedIndex = CertificateDatabase_Impl.unusedIndex;
            final List mCallbacks = outerDatabase.callbacks();
            if (mCallbacks != null) {
                for (RoomDatabase.Callback callback : (List<RoomDatabase.Callback>) mCallbacks) {
                    callback.onDestructiveMigration(frameworkSQLiteDatabase);
                }
            }
        }

        /**
         * Runs once, right after createAllTables on a brand-new database; it only forwards the
         * event to the registered callbacks.
         */
        @Override
        public final void onCreate(SupportSQLiteDatabase frameworkSQLiteDatabase) {
            final int unusedIndex = CertificateDatabase_Impl.unusedIndex;
            final List mCallbacks = outerDatabase.callbacks();
            if (mCallbacks != null) {
                for (RoomDatabase.Callback callback : (List<RoomDatabase.Callback>) mCallbacks) {
                    callback.onCreate(frameworkSQLiteDatabase);
                }
            }
        }

        /**
         * Order matters: the connection is attached first so the outer database can use it.
         * Foreign keys are enabled next, because SQLite keeps this setting per connection and the
         * ON DELETE and ON UPDATE actions need it. The invalidation tracker is then set up on the
         * now-active connection, and only after that are user callbacks told, so they see a fully
         * prepared database.
         */
        @Override
        public final void onOpen(SupportSQLiteDatabase frameworkSQLiteDatabase) {
            final CertificateDatabase_Impl outerDatabase = this.outerDatabase;
            final int unusedIndex = CertificateDatabase_Impl.unusedIndex;
            outerDatabase.attach(frameworkSQLiteDatabase);
            frameworkSQLiteDatabase.execSQL("PRAGMA foreign_keys = ON");
            this.outerDatabase.initInvalidationTracker(frameworkSQLiteDatabase);
            final List mCallbacks = this.outerDatabase.callbacks();
            if (mCallbacks != null) {
                for (RoomDatabase.Callback callback : (List<RoomDatabase.Callback>) mCallbacks) {
                    callback.onOpen(frameworkSQLiteDatabase);
                }
            }
        }

        /**
         * Before any migration step runs, DBUtil drops Room's FTS content-sync triggers from the
         * database.
         */
        @Override
        public final void onPreMigrate(SupportSQLiteDatabase frameworkSQLiteDatabase) {
            DBUtil.dropFtsSyncTriggers(frameworkSQLiteDatabase);
        }

        /**
         * Builds the expected shape of each table and compares it with what TableInfo.read finds,
         * checking CertificateData, then CertificateKeyStore, then CertificateAuthority, and
         * stopping at the first mismatch; the failure message prints both shapes. Every column,
         * index and foreign key here must stay in step with createAllTables and the
         * auto-migrations, or a database built by them will be rejected.
         */
        @Override
        public final RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase frameworkSQLiteDatabase) {
            final HashMap hashMap = new HashMap(23);
            // The Column arguments are name, SQL type, not-null flag and primary-key position,
            // then the default value; id alone is at key position 1, and flags alone carries the
            // default "0", matching DEFAULT 0 in the DDL.
            hashMap.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
            hashMap.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
            hashMap.put("firstInstallTime", new TableInfo.Column("firstInstallTime", "INTEGER", false, 0, null, 1));
            hashMap.put("lastSyncTime", new TableInfo.Column("lastSyncTime", "INTEGER", false, 0, null, 1));
            hashMap.put("lastModifyTime", new TableInfo.Column("lastModifyTime", "INTEGER", false, 0, null, 1));
            hashMap.put("renewalDaysBeforeExpiration", new TableInfo.Column("renewalDaysBeforeExpiration", "REAL", false, 0, null, 1));
            hashMap.put("usages", new TableInfo.Column("usages", "TEXT", false, 0, null, 1));
            hashMap.put("state", new TableInfo.Column("state", "TEXT", false, 0, null, 1));
            hashMap.put("taskId", new TableInfo.Column("taskId", "INTEGER", true, 0, null, 1));
            hashMap.put("taskState", new TableInfo.Column("taskState", "TEXT", false, 0, null, 1));
            hashMap.put("taskDetails", new TableInfo.Column("taskDetails", "TEXT", false, 0, null, 1));
            hashMap.put("syncDetails", new TableInfo.Column("syncDetails", "TEXT", false, 0, null, 1));
            hashMap.put("refreshTime", new TableInfo.Column("refreshTime", "INTEGER", false, 0, null, 1));
            hashMap.put("flags", new TableInfo.Column("flags", "INTEGER", true, 0, "0", 1));
            hashMap.put("request_subject", new TableInfo.Column("request_subject", "TEXT", false, 0, null, 1));
            hashMap.put("request_signatureAlgorithm", new TableInfo.Column("request_signatureAlgorithm", "TEXT", false, 0, null, 1));
            hashMap.put("key_algorithm", new TableInfo.Column("key_algorithm", "TEXT", false, 0, null, 1));
            hashMap.put("key_size", new TableInfo.Column("key_size", "INTEGER", false, 0, null, 1));
            hashMap.put("provider_type", new TableInfo.Column("provider_type", "TEXT", false, 0, null, 1));
            hashMap.put("provider_url", new TableInfo.Column("provider_url", "TEXT", false, 0, null, 1));
            hashMap.put("provider_profile", new TableInfo.Column("provider_profile", "TEXT", false, 0, null, 1));
            hashMap.put("provider_fingerprint", new TableInfo.Column("provider_fingerprint", "TEXT", false, 0, null, 1));
            hashMap.put("provider_fingerprintAlgorithm", new TableInfo.Column("provider_fingerprintAlgorithm", "TEXT", false, 0, null, 1));
            // CertificateData has no foreign keys, so this set stays empty; the indexes must match
            // the created ones in name, uniqueness, columns and ASC order.
            final HashSet set = new HashSet(0);
            final HashSet set2 = new HashSet(2);
            set2.add(new TableInfo.Index("index_CertificateData_name", true, Arrays.asList("name"), Arrays.asList("ASC")));
            set2.add(new TableInfo.Index("index_CertificateData_refreshTime", false, Arrays.asList("refreshTime"), Arrays.asList("ASC")));
            final TableInfo tableInfo = new TableInfo("CertificateData", hashMap, set, set2);
            final TableInfo existing = TableInfo.read(frameworkSQLiteDatabase, "CertificateData");
            if (!tableInfo.equals(existing)) {
                return new RoomOpenHelper.ValidationResult(false, "CertificateData(com.norrelio.console.CertificateData).\n Expected:\n" + tableInfo + "\n Found:\n" + existing);
            }
            final HashMap hashMap2 = new HashMap(11);
            hashMap2.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
            hashMap2.put("dataId", new TableInfo.Column("dataId", "INTEGER", false, 0, null, 1));
            hashMap2.put("dataName", new TableInfo.Column("dataName", "TEXT", false, 0, null, 1));
            hashMap2.put("authorityId", new TableInfo.Column("authorityId", "INTEGER", false, 0, null, 1));
            hashMap2.put("keystore", new TableInfo.Column("keystore", "BLOB", false, 0, null, 1));
            hashMap2.put("flags", new TableInfo.Column("flags", "INTEGER", true, 0, "0", 1));
            hashMap2.put("subject", new TableInfo.Column("subject", "TEXT", false, 0, null, 1));
            hashMap2.put("issuer", new TableInfo.Column("issuer", "TEXT", false, 0, null, 1));
            hashMap2.put("notBefore", new TableInfo.Column("notBefore", "INTEGER", false, 0, null, 1));
            hashMap2.put("notAfter", new TableInfo.Column("notAfter", "INTEGER", false, 0, null, 1));
            hashMap2.put("serialNumber", new TableInfo.Column("serialNumber", "BLOB", false, 0, null, 1));
            final HashSet set3 = new HashSet(2);
            // ForeignKey arguments are the referenced table, the on-delete action, the on-update
            // action, then the local and referenced columns, mirroring the SET NULL and CASCADE
            // clauses in the CREATE TABLE statement.
            set3.add(new TableInfo.ForeignKey("CertificateData", "SET NULL", "CASCADE", Arrays.asList("dataId"), Arrays.asList("id")));
            set3.add(new TableInfo.ForeignKey("CertificateAuthority", "SET NULL", "CASCADE", Arrays.asList("authorityId"), Arrays.asList("id")));
            final HashSet set4 = new HashSet(2);
            // The composite index lists dataId before id, matching the column order in the CREATE
            // INDEX statement; a different order would count as a different index.
            set4.add(new TableInfo.Index("index_CertificateKeyStore_dataId_id", false, Arrays.asList("dataId", "id"), Arrays.asList("ASC", "ASC")));
            set4.add(new TableInfo.Index("index_CertificateKeyStore_authorityId", false, Arrays.asList("authorityId"), Arrays.asList("ASC")));
            final TableInfo tableInfo2 = new TableInfo("CertificateKeyStore", hashMap2, set3, set4);
            final TableInfo existing2 = TableInfo.read(frameworkSQLiteDatabase, "CertificateKeyStore");
            if (!tableInfo2.equals(existing2)) {
                return new RoomOpenHelper.ValidationResult(false, "CertificateKeyStore(com.norrelio.console.CertificateKeyStore).\n Expected:\n" + tableInfo2 + "\n Found:\n" + existing2);
            }
            final HashMap hashMap3 = new HashMap(3);
            hashMap3.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
            hashMap3.put("cert", new TableInfo.Column("cert", "BLOB", false, 0, null, 1));
            hashMap3.put("state", new TableInfo.Column("state", "TEXT", true, 0, null, 1));
            // CertificateAuthority references no other table, so its expected foreign-key set is
            // empty.
            final HashSet set5 = new HashSet(0);
            final HashSet set6 = new HashSet(1);
            set6.add(new TableInfo.Index("index_CertificateAuthority_cert", true, Arrays.asList("cert"), Arrays.asList("ASC")));
            final TableInfo tableInfo3 = new TableInfo("CertificateAuthority", hashMap3, set5, set6);
            final TableInfo existing3 = TableInfo.read(frameworkSQLiteDatabase, "CertificateAuthority");
            if (!tableInfo3.equals(existing3)) {
                return new RoomOpenHelper.ValidationResult(false, "CertificateAuthority(com.norrelio.console.CertificateAuthority).\n Expected:\n" + tableInfo3 + "\n Found:\n" + existing3);
            }
            // Reached only when all three tables match their expected shape.
            return new RoomOpenHelper.ValidationResult(true, null);
        }
    }
}
