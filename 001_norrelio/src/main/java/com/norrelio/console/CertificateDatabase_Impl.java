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

@SuppressWarnings("unchecked")
public final class CertificateDatabase_Impl extends CertificateDatabase {
    public static final int unusedIndex;

    static {
        unusedIndex = 0;
    }

    public volatile CertificateAccess_Impl certificateAccessImpl;

    @Override
    public final SupportSQLiteOpenHelper g(final DatabaseConfiguration configuration) {
        final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new CertificateDatabase_Impl$1(this),
                "9ca2b0fd72715a0853d51a7206907b2c", "c11695e90314508555c3ad888c5e1227");
        final SupportSQLiteOpenHelper.Configuration.Builder builder = new SupportSQLiteOpenHelper.Configuration.Builder(configuration.a);
        builder.b = configuration.b;
        builder.c = _openCallback;
        final SupportSQLiteOpenHelper.Configuration configuration2 = builder.a();
        final SupportSQLiteOpenHelper _helper = configuration.c.a(configuration2);
        return _helper;
    }

    @Override
    public final InvalidationTracker f() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "CertificateData","CertificateKeyStore","CertificateAuthority");
    }

    @Override
    public final Map<Class<?>, List<Class<?>>> k() {
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        _typeConvertersMap.put(CertificateAccess.class, Collections.emptyList());
        return _typeConvertersMap;
    }

    @Override
    public final Set j() {
        final HashSet _autoMigrationSpecs = new HashSet();
        return _autoMigrationSpecs;
    }

    @Override
    public final List h(final LinkedHashMap autoMigrationSpecs) {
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
