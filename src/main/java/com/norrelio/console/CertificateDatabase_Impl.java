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

@SuppressWarnings("unchecked")
public final class CertificateDatabase_Impl extends CertificateDatabase {
    public static final int unusedIndex;

    static {
        unusedIndex = 0;
    }

    public volatile CertificateAccess_Impl certificateAccessImpl;

    @Override
    public final void clearAllTables() {
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
            _db.execSQL("DELETE FROM `CertificateData`");
            _db.execSQL("DELETE FROM `CertificateKeyStore`");
            _db.execSQL("DELETE FROM `CertificateAuthority`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    // CertificateDatabase_Impl$1 is a class of its own, so it reaches the protected members of RoomDatabase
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
    public final SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration configuration) {
        final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new CertificateDatabase_Impl$1(this),
                "9ca2b0fd72715a0853d51a7206907b2c", "c11695e90314508555c3ad888c5e1227");
        final SupportSQLiteOpenHelper.Configuration.Builder builder = new SupportSQLiteOpenHelper.Configuration.Builder(configuration.context);
        builder.name(configuration.name);
        builder.callback(_openCallback);
        final SupportSQLiteOpenHelper.Configuration configuration2 = builder.build();
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(configuration2);
        return _helper;
    }

    @Override
    public final InvalidationTracker createInvalidationTracker() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "CertificateData","CertificateKeyStore","CertificateAuthority");
    }

    @Override
    public final Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        _typeConvertersMap.put(CertificateAccess.class, Collections.emptyList());
        return _typeConvertersMap;
    }

    @Override
    public final Set getRequiredAutoMigrationSpecs() {
        final HashSet _autoMigrationSpecs = new HashSet();
        return _autoMigrationSpecs;
    }

    @Override
    public final List getAutoMigrations(final Map autoMigrationSpecs) {
        final List _autoMigrations = new ArrayList();
        _autoMigrations.add(new CertificateDatabase_AutoMigration_1_2_Impl());
        _autoMigrations.add(new CertificateDatabase_AutoMigration_2_3_Impl());
        return _autoMigrations;
    }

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
}
