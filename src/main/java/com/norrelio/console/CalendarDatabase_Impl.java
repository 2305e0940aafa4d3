/*
 * Defines the SQLite schema of a Room database with two tables, CalendarData and
 * CalendarEventInstance, plus the CalendarSummary view over CalendarData, and supplies the hooks
 * Room needs to open it. createOpenHelper wraps a SchemaDelegate in a RoomOpenHelper, which calls
 * the delegate to create, drop, validate and open the schema. On open, the delegate stores the
 * handle, turns on foreign keys and starts the invalidation tracker, and only then runs user
 * callbacks. getCalendarAccess hands out one lazily built DAO shared by all callers.
 * clearAllTables empties both tables in one transaction and then compacts the file.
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
import androidx.room.util.ViewInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class CalendarDatabase_Impl extends CalendarDatabase {
    public static final int version = 0;

    /**
     * Written only under the lock in getCalendarAccess; volatile so a thread reading it outside
     * the lock sees a fully built instance.
     */
    public volatile CalendarAccess_Impl calendarAccess;

    @Override
    public final void clearAllTables() {
        // Throws when called on the main thread unless the configuration allows main-thread
        // queries, because the deletes below block.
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
            // Runs even if a delete threw. A full checkpoint copies the write-ahead log back into
            // the main file before the VACUUM that follows.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // VACUUM fails inside a transaction, so it is skipped when the caller still has an
            // outer transaction open.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    // SchemaDelegate reaches the protected members of RoomDatabase through these.
    final List<? extends RoomDatabase.Callback> callbacks() {
        return mCallbacks;
    }

    /**
     * Stores the opened handle in RoomDatabase's mDatabase field; SchemaDelegate.onOpen calls this
     * before any other step of the open.
     */
    final void attach(SupportSQLiteDatabase db) {
        mDatabase = db;
    }

    final void initInvalidationTracker(SupportSQLiteDatabase db) {
        internalInitInvalidationTracker(db);
    }

    @Override
    public InvalidationTracker createInvalidationTracker() {
        // There are no shadow tables, so the first map is empty. The second maps the view to the
        // table it reads, so observers of CalendarSummary are notified when CalendarData changes.
        HashMap hashMap = new HashMap(0);
        HashMap hashMap2 = new HashMap(1);
        HashSet viewTables = new HashSet(1);
        viewTables.add("CalendarData");
        hashMap2.put("calendarsummary", viewTables);
        // The trailing names are the tables the tracker watches; a table added to the schema must
        // also be listed here.
        return new InvalidationTracker(this, hashMap, hashMap2, "CalendarData", "CalendarEventInstance");
    }

    @Override
    public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration databaseConfiguration) {
        // The helper compares the value stored in room_master_table against these two strings to
        // decide whether the file matches this schema. The first string is the one createAllTables
        // writes.
        RoomOpenHelper roomOpenHelper = new RoomOpenHelper(databaseConfiguration, new SchemaDelegate(this), "bc2f9bfe6e5df4d5601f959fd6e083f7", "71335a0e6e90b3c176db1f54e9710e83");
        final Context context = databaseConfiguration.context;
        SupportSQLiteOpenHelper.Configuration.Builder builder = new SupportSQLiteOpenHelper.Configuration.Builder(context);
        builder.name(databaseConfiguration.name);
        builder.callback(roomOpenHelper);
        SupportSQLiteOpenHelper.Configuration configuration = builder.build();
        // The configured factory builds the real helper. Because roomOpenHelper is its callback,
        // create, upgrade and open events reach SchemaDelegate.
        return databaseConfiguration.sqliteOpenHelperFactory.create(configuration);
    }

    @Override
    public List getAutoMigrations(final Map linkedHashMap) {
        // No automatic migrations are declared, so an empty list is returned whatever specs are
        // passed in.
        return new ArrayList();
    }

    @Override
    public Set getRequiredAutoMigrationSpecs() {
        return new HashSet();
    }

    @Override
    public Map getRequiredTypeConverters() {
        HashMap hashMap = new HashMap();
        // CalendarAccess is registered with an empty list, meaning it needs no type-converter
        // instances supplied at build time.
        hashMap.put(CalendarAccess.class, Collections.emptyList());
        return hashMap;
    }

    @Override
    public CalendarAccess getCalendarAccess() {
        CalendarAccess_Impl calendarAccess_Impl;
        // Fast path without locking once the DAO exists. The check is repeated inside the lock so
        // that two racing threads still create only one instance.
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

    /**
     * Schema delegate for version 1 (the super argument). The SQL in createAllTables and the expectations in onValidateSchema
     * must describe the same tables, indexes and view.
     */
    static class SchemaDelegate extends RoomOpenHelper.Delegate {
        public final CalendarDatabase_Impl calendarDatabase;

        public SchemaDelegate(CalendarDatabase_Impl calendarDatabase_Impl) {
            // When the file's stored version differs from this number, RoomOpenHelper runs
            // migrations, or a rebuild through dropAllTables and createAllTables, before opening.
            super(1);
            this.calendarDatabase = calendarDatabase_Impl;
        }

        @Override
        public final void createAllTables(SupportSQLiteDatabase frameworkSQLiteDatabase) {
            frameworkSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS `CalendarData` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `sequenceId` INTEGER NOT NULL, `name` TEXT NOT NULL, `ical` BLOB, `syncData` TEXT, `event_defaultContent` TEXT, `event_defaultTask` TEXT, `event_defaultPriority` INTEGER, `snapshot_notBefore` INTEGER, `snapshot_notAfter` INTEGER, `snapshot_aged` INTEGER, `snapshot_floating` INTEGER, `snapshot_timeZone` TEXT)");
            // The unique index makes name a key: inserting a second CalendarData row with an
            // existing name fails with a constraint error unless the statement uses a conflict
            // strategy.
            frameworkSQLiteDatabase.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_CalendarData_name` ON `CalendarData` (`name`)");
            frameworkSQLiteDatabase.execSQL("CREATE INDEX IF NOT EXISTS `index_CalendarData_snapshot_notBefore` ON `CalendarData` (`snapshot_notBefore`)");
            frameworkSQLiteDatabase.execSQL("CREATE INDEX IF NOT EXISTS `index_CalendarData_snapshot_notAfter` ON `CalendarData` (`snapshot_notAfter`)");
            frameworkSQLiteDatabase.execSQL("CREATE INDEX IF NOT EXISTS `index_CalendarData_snapshot_aged` ON `CalendarData` (`snapshot_aged`)");
            frameworkSQLiteDatabase.execSQL("CREATE INDEX IF NOT EXISTS `index_CalendarData_snapshot_timeZone` ON `CalendarData` (`snapshot_timeZone`)");
            // Deleting a CalendarData row, or changing its id, also deletes or updates its event
            // instances. SQLite enforces this only after onOpen turns foreign keys on.
            frameworkSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS `CalendarEventInstance` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `dataId` INTEGER NOT NULL, `dataSequenceId` INTEGER NOT NULL, `eventId` TEXT NOT NULL, `begin` INTEGER NOT NULL, `end` INTEGER NOT NULL, `content` TEXT, `task` TEXT, `priority` INTEGER NOT NULL, FOREIGN KEY(`dataId`) REFERENCES `CalendarData`(`id`) ON UPDATE CASCADE ON DELETE CASCADE )");
            // With the columns ordered dataId, eventId, begin, this index serves lookups by dataId
            // alone or by dataId with eventId. The (begin, end) index below serves time-range
            // scans.
            frameworkSQLiteDatabase.execSQL("CREATE INDEX IF NOT EXISTS `index_CalendarEventInstance_dataId_eventId_begin` ON `CalendarEventInstance` (`dataId`, `eventId`, `begin`)");
            frameworkSQLiteDatabase.execSQL("CREATE INDEX IF NOT EXISTS `index_CalendarEventInstance_begin_end` ON `CalendarEventInstance` (`begin`, `end`)");
            // Unlike the tables, the view has no IF NOT EXISTS, so this statement fails if the view
            // already exists. The text must match the ViewInfo string in onValidateSchema exactly.
            frameworkSQLiteDatabase.execSQL("CREATE VIEW `CalendarSummary` AS SELECT id, sequenceId, name, event_defaultContent, event_defaultTask, event_defaultPriority, syncData FROM CalendarData");
            frameworkSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
            // Row 42 holds the schema hash. INSERT OR REPLACE keeps exactly one such row even when
            // createAllTables runs again after a drop.
            frameworkSQLiteDatabase.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'bc2f9bfe6e5df4d5601f959fd6e083f7')");
        }

        @Override
        public final void dropAllTables(SupportSQLiteDatabase frameworkSQLiteDatabase) {
            // Drops both tables and the view but not room_master_table, whose row is replaced when
            // createAllTables runs.
            frameworkSQLiteDatabase.execSQL("DROP TABLE IF EXISTS `CalendarData`");
            frameworkSQLiteDatabase.execSQL("DROP TABLE IF EXISTS `CalendarEventInstance`");
            frameworkSQLiteDatabase.execSQL("DROP VIEW IF EXISTS `CalendarSummary`");
            int version = CalendarDatabase_Impl.version;
            // Each registered callback is told of the destructive migration with the same handle;
            // a null list means none are registered.
            List callbacks = this.calendarDatabase.callbacks();
            if (callbacks != null) {
                Iterator it = callbacks.iterator();
                while (it.hasNext()) {
                    ((RoomDatabase.Callback) it.next()).onDestructiveMigration(frameworkSQLiteDatabase);
                }
            }
        }

        @Override
        public final void onCreate(SupportSQLiteDatabase frameworkSQLiteDatabase) {
            int version = CalendarDatabase_Impl.version;
            // Calls onCreate on every registered callback. A null list means no callbacks are registered.
            List callbacks = this.calendarDatabase.callbacks();
            if (callbacks != null) {
                Iterator it = callbacks.iterator();
                while (it.hasNext()) {
                    ((RoomDatabase.Callback) it.next()).onCreate(frameworkSQLiteDatabase);
                }
            }
        }

        @Override
        public final void onOpen(SupportSQLiteDatabase frameworkSQLiteDatabase) {
            CalendarDatabase_Impl roomDatabase = this.calendarDatabase;
            int version = CalendarDatabase_Impl.version;
            // The handle is stored before the invalidation tracker is initialised, so later steps of the open see it.
            roomDatabase.attach(frameworkSQLiteDatabase);
            // Turns on enforcement of the CASCADE foreign key in CalendarEventInstance. SQLite
            // leaves enforcement off by default and the setting is per connection, so it is
            // reissued on each open.
            frameworkSQLiteDatabase.execSQL("PRAGMA foreign_keys = ON");
            // Set up before user onOpen callbacks run, so any write they make is already tracked.
            this.calendarDatabase.initInvalidationTracker(frameworkSQLiteDatabase);
            List callbacks = this.calendarDatabase.callbacks();
            if (callbacks != null) {
                Iterator it = callbacks.iterator();
                while (it.hasNext()) {
                    ((RoomDatabase.Callback) it.next()).onOpen(frameworkSQLiteDatabase);
                }
            }
        }

        @Override
        public final void onPreMigrate(SupportSQLiteDatabase frameworkSQLiteDatabase) {
            // Called before migrations run; all it does is remove full-text-search sync triggers
            // through DBUtil.
            DBUtil.dropFtsSyncTriggers(frameworkSQLiteDatabase);
        }

        @Override
        public final RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase frameworkSQLiteDatabase) {
            // Builds the expected CalendarData layout to compare with what TableInfo.read finds in
            // the file. In each Column the boolean is NOT NULL and the following int is the
            // primary-key position: 1 for id, 0 for every other column. These must agree with the
            // CREATE TABLE text in createAllTables.
            HashMap hashMap = new HashMap(13);
            hashMap.put("id", new TableInfo.Column("id", "INTEGER", true, 1, (String) null, 1));
            hashMap.put("sequenceId", new TableInfo.Column("sequenceId", "INTEGER", true, 0, (String) null, 1));
            hashMap.put("name", new TableInfo.Column("name", "TEXT", true, 0, (String) null, 1));
            hashMap.put("ical", new TableInfo.Column("ical", "BLOB", false, 0, (String) null, 1));
            hashMap.put("syncData", new TableInfo.Column("syncData", "TEXT", false, 0, (String) null, 1));
            hashMap.put("event_defaultContent", new TableInfo.Column("event_defaultContent", "TEXT", false, 0, (String) null, 1));
            hashMap.put("event_defaultTask", new TableInfo.Column("event_defaultTask", "TEXT", false, 0, (String) null, 1));
            hashMap.put("event_defaultPriority", new TableInfo.Column("event_defaultPriority", "INTEGER", false, 0, (String) null, 1));
            hashMap.put("snapshot_notBefore", new TableInfo.Column("snapshot_notBefore", "INTEGER", false, 0, (String) null, 1));
            hashMap.put("snapshot_notAfter", new TableInfo.Column("snapshot_notAfter", "INTEGER", false, 0, (String) null, 1));
            hashMap.put("snapshot_aged", new TableInfo.Column("snapshot_aged", "INTEGER", false, 0, (String) null, 1));
            hashMap.put("snapshot_floating", new TableInfo.Column("snapshot_floating", "INTEGER", false, 0, (String) null, 1));
            hashMap.put("snapshot_timeZone", new TableInfo.Column("snapshot_timeZone", "TEXT", false, 0, (String) null, 1));
            // CalendarData has no foreign keys, so the expected set is empty. The five indexes
            // must match by name, uniqueness, columns and ASC order.
            HashSet hashSet = new HashSet(0);
            HashSet hashSet2 = new HashSet(5);
            hashSet2.add(new TableInfo.Index("index_CalendarData_name", true, Arrays.asList(new String[]{"name"}), Arrays.asList(new String[]{"ASC"})));
            hashSet2.add(new TableInfo.Index("index_CalendarData_snapshot_notBefore", false, Arrays.asList(new String[]{"snapshot_notBefore"}), Arrays.asList(new String[]{"ASC"})));
            hashSet2.add(new TableInfo.Index("index_CalendarData_snapshot_notAfter", false, Arrays.asList(new String[]{"snapshot_notAfter"}), Arrays.asList(new String[]{"ASC"})));
            hashSet2.add(new TableInfo.Index("index_CalendarData_snapshot_aged", false, Arrays.asList(new String[]{"snapshot_aged"}), Arrays.asList(new String[]{"ASC"})));
            hashSet2.add(new TableInfo.Index("index_CalendarData_snapshot_timeZone", false, Arrays.asList(new String[]{"snapshot_timeZone"}), Arrays.asList(new String[]{"ASC"})));
            TableInfo tableInfo = new TableInfo("CalendarData", hashMap, hashSet, hashSet2);
            TableInfo foundTableInfo = TableInfo.read(frameworkSQLiteDatabase, "CalendarData");
            // Validation stops at the first mismatch and returns a message with both the expected
            // and the found description; later checks are not run.
            if (!tableInfo.equals(foundTableInfo)) {
                return new RoomOpenHelper.ValidationResult(false, "CalendarData(com.norrelio.console.CalendarData).\n Expected:\n" + tableInfo + "\n Found:\n" + foundTableInfo);
            }
            HashMap hashMap2 = new HashMap(9);
            hashMap2.put("id", new TableInfo.Column("id", "INTEGER", true, 1, (String) null, 1));
            hashMap2.put("dataId", new TableInfo.Column("dataId", "INTEGER", true, 0, (String) null, 1));
            hashMap2.put("dataSequenceId", new TableInfo.Column("dataSequenceId", "INTEGER", true, 0, (String) null, 1));
            hashMap2.put("eventId", new TableInfo.Column("eventId", "TEXT", true, 0, (String) null, 1));
            hashMap2.put("begin", new TableInfo.Column("begin", "INTEGER", true, 0, (String) null, 1));
            hashMap2.put("end", new TableInfo.Column("end", "INTEGER", true, 0, (String) null, 1));
            hashMap2.put("content", new TableInfo.Column("content", "TEXT", false, 0, (String) null, 1));
            hashMap2.put("task", new TableInfo.Column("task", "TEXT", false, 0, (String) null, 1));
            hashMap2.put("priority", new TableInfo.Column("priority", "INTEGER", true, 0, (String) null, 1));
            HashSet hashSet3 = new HashSet(1);
            // Both ON UPDATE and ON DELETE must be CASCADE, matching the CREATE TABLE statement in
            // createAllTables.
            hashSet3.add(new TableInfo.ForeignKey("CalendarData", "CASCADE", "CASCADE", Arrays.asList(new String[]{"dataId"}), Arrays.asList(new String[]{"id"})));
            HashSet hashSet4 = new HashSet(2);
            hashSet4.add(new TableInfo.Index("index_CalendarEventInstance_dataId_eventId_begin", false, Arrays.asList(new String[]{"dataId", "eventId", "begin"}), Arrays.asList(new String[]{"ASC", "ASC", "ASC"})));
            hashSet4.add(new TableInfo.Index("index_CalendarEventInstance_begin_end", false, Arrays.asList(new String[]{"begin", "end"}), Arrays.asList(new String[]{"ASC", "ASC"})));
            TableInfo tableInfo2 = new TableInfo("CalendarEventInstance", hashMap2, hashSet3, hashSet4);
            TableInfo foundTableInfo2 = TableInfo.read(frameworkSQLiteDatabase, "CalendarEventInstance");
            if (!tableInfo2.equals(foundTableInfo2)) {
                return new RoomOpenHelper.ValidationResult(false, "CalendarEventInstance(com.norrelio.console.CalendarEventInstance).\n Expected:\n" + tableInfo2 + "\n Found:\n" + foundTableInfo2);
            }
            // Views are compared by name and SQL text, so this string must equal the statement in createAllTables
            // character for character.
            ViewInfo viewInfo = new ViewInfo("CalendarSummary", "CREATE VIEW `CalendarSummary` AS SELECT id, sequenceId, name, event_defaultContent, event_defaultTask, event_defaultPriority, syncData FROM CalendarData");
            ViewInfo foundViewInfo = ViewInfo.read(frameworkSQLiteDatabase, "CalendarSummary");
            if (!viewInfo.equals(foundViewInfo)) {
                return new RoomOpenHelper.ValidationResult(false, "CalendarSummary(com.norrelio.console.CalendarSummary).\n Expected:\n" + viewInfo + "\n Found:\n" + foundViewInfo);
            }
            // All three tables and the view matched, so the open proceeds.
            return new RoomOpenHelper.ValidationResult(true, null);
        }
    }
}
