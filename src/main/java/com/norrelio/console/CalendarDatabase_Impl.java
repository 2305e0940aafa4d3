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
 * Room database implementation that creates the CalendarAccess DAO on demand and builds the open
 * helper around the schema delegate.
 */
public final class CalendarDatabase_Impl extends CalendarDatabase {
    public static final int version = 0;

    public volatile CalendarAccess_Impl calendarAccess;

    @Override
    public final void clearAllTables() {
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
            _db.execSQL("DELETE FROM `CalendarData`");
            _db.execSQL("DELETE FROM `CalendarEventInstance`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    // CalendarDatabase_Impl$1 is a class of its own, so it reaches the protected members of RoomDatabase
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
    public InvalidationTracker createInvalidationTracker() {
        // Keys the CalendarSummary view, in lower case, to CalendarData, so observers of the view
        // are notified whenever CalendarData changes.
        HashMap hashMap = new HashMap(0);
        HashMap hashMap2 = new HashMap(1);
        HashSet viewTables = new HashSet(1);
        viewTables.add("CalendarData");
        hashMap2.put("calendarsummary", viewTables);
        return new InvalidationTracker(this, hashMap, hashMap2, "CalendarData", "CalendarEventInstance");
    }

    @Override
    public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration databaseConfiguration) {
        // The first hash must match the value that creation writes into room_master_table; if a
        // stored database holds a different hash, the open fails.
        RoomOpenHelper roomOpenHelper = new RoomOpenHelper(databaseConfiguration, new CalendarDatabase_Impl$1(this), "bc2f9bfe6e5df4d5601f959fd6e083f7", "71335a0e6e90b3c176db1f54e9710e83");
        final Context context = databaseConfiguration.context;
        SupportSQLiteOpenHelper.Configuration.Builder builder = new SupportSQLiteOpenHelper.Configuration.Builder(context);
        builder.name(databaseConfiguration.name);
        builder.callback(roomOpenHelper);
        SupportSQLiteOpenHelper.Configuration configuration = builder.build();
        return databaseConfiguration.sqliteOpenHelperFactory.create(configuration);
    }

    @Override
    public List getAutoMigrations(final Map linkedHashMap) {
        return new ArrayList();
    }

    @Override
    public Set getRequiredAutoMigrationSpecs() {
        return new HashSet();
    }

    @Override
    public Map getRequiredTypeConverters() {
        HashMap hashMap = new HashMap();
        // CalendarAccess is listed with an empty list because it needs no type converters.
        hashMap.put(CalendarAccess.class, Collections.emptyList());
        return hashMap;
    }

    @Override
    public CalendarAccess getCalendarAccess() {
        // Double-checked lazy creation: the volatile field lets the unlocked read see a fully
        // built instance, and the lock keeps concurrent first calls to one CalendarAccess_Impl.
        CalendarAccess_Impl calendarAccess_Impl;
        if (this.calendarAccess != null) {
            return this.calendarAccess;
        }
        synchronized (this) {
            if (this.calendarAccess == null) {
                this.calendarAccess = new CalendarAccess_Impl(this);
            }
            calendarAccess_Impl = this.calendarAccess;
        }
        return calendarAccess_Impl;
    }
}
