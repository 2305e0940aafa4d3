/*
 * Runs Room queries and statements against two tables, CalendarData and CalendarEventInstance, and
 * turns cursor rows back into CalendarData objects and JSON. The constructor builds one adapter or
 * shared statement per write. Each write method acquires its statement, binds the parameters, runs
 * it in its own transaction and releases it in a finally block. The static JSON helpers find
 * calendars by name and refuse reserved names unless allowReserved is set. sequenceId and
 * snapshot_aged work together: edits bump the sequence and set aged, queryEvents returns aged or
 * out-of-window calendars, and updateSnapshot writes only while the sequence still matches.
 */
package com.norrelio.console;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Room data access for CalendarData and CalendarEventInstance rows. Every SQL string lives in the
 * statement and adapter classes built in the constructor, so any column or parameter
 * change must be made in both places.
 */
@SuppressWarnings("unchecked")
public final class CalendarAccess_Impl extends CalendarAccess {
  /**
   * Database that every method uses to run cursors and to open and close its transactions.
   */
  public final CalendarDatabase_Impl __db;

  /**
   * Writes CalendarData rows with INSERT OR REPLACE; insertFromJson uses it.
   */
  public final EntityInsertionAdapter<CalendarData> __insertionAdapterOfCalendarData;

  public final EntityInsertionAdapter<CalendarEventInstance> __insertionAdapterOfCalendarEventInstance;

  /**
   * Updates a CalendarData row from an entity; updateFromJson counts its result to decide whether
   * to bump the sequence.
   */
  public final EntityDeletionOrUpdateAdapter<CalendarData> __updateAdapterOfCalendarData;

  /**
   * Each SharedSQLiteStatement hands out a compiled statement through acquire, and it must be
   * handed back with release after use. Every caller below does this in a finally block.
   */
  public final SharedSQLiteStatement __preparedStmtOfDeleteByName;

  public final SharedSQLiteStatement __preparedStmtOfBumpSequence;

  public final SharedSQLiteStatement __preparedStmtOfMarkAgedById;

  public final SharedSQLiteStatement __preparedStmtOfMarkAgedOtherTimeZone;

  public final SharedSQLiteStatement __preparedStmtOfUpdateSnapshot;

  public final SharedSQLiteStatement __preparedStmtOfRemoveEventInstance;

  public final SharedSQLiteStatement __preparedStmtOfRemoveEventInstances;

  public final SharedSQLiteStatement __preparedStmtOfRemoveEventInstancesData;

  /**
   * The adapter and statement objects only hold their SQL at this point; Room compiles each one
   * when it is first acquired.
   */
  public CalendarAccess_Impl(CalendarDatabase_Impl __db) {
    this.__db = __db;
    this.__insertionAdapterOfCalendarData = new CalendarAccess_Impl$1(__db);
    this.__insertionAdapterOfCalendarEventInstance = new EventInstanceInsertionAdapter(__db);
    this.__updateAdapterOfCalendarData = new CalendarAccess_Impl$3(__db);
    this.__preparedStmtOfDeleteByName = new DeleteByNameStatement(__db);
    this.__preparedStmtOfBumpSequence = new BumpSequenceStatement(__db);
    this.__preparedStmtOfMarkAgedById = new MarkAgedByIdStatement(__db);
    new MarkAgedFloatingStatement(__db);
    this.__preparedStmtOfMarkAgedOtherTimeZone = new MarkAgedOtherTimeZoneStatement(__db);
    this.__preparedStmtOfUpdateSnapshot = new UpdateSnapshotStatement(__db);
    this.__preparedStmtOfRemoveEventInstance = new RemoveEventInstanceStatement(__db);
    this.__preparedStmtOfRemoveEventInstances = new RemoveEventInstancesStatement(__db);
    this.__preparedStmtOfRemoveEventInstancesData = new RemoveEventInstancesDataStatement(__db);
  }

  /**
   * Lists calendars as JSON objects sorted by name without regard to case. Each object has a name,
   * and has event and syncData only when they are present. All rows are read into an array and the
   * cursor is closed before any JSON is built. Reserved names are dropped unless allowReserved is
   * true.
   */
  public static JSONArray listSummaries(CalendarAccess_Impl impl, final JSONObject params, boolean allowReserved) {
    JSONArray ret = new JSONArray();
    // The query has no parameters, so the bind count is 0.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM CalendarSummary ORDER BY name COLLATE NOCASE ASC", 0);
    impl.__db.assertNotSuspendingTransaction();
    final Cursor _cursor = impl.__db.query(_statement, null);
    final CalendarSummary[] _result;
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfSequenceId = CursorUtil.getColumnIndexOrThrow(_cursor, "sequenceId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfDefaultContent = CursorUtil.getColumnIndexOrThrow(_cursor, "event_defaultContent");
      final int _cursorIndexOfDefaultTask = CursorUtil.getColumnIndexOrThrow(_cursor, "event_defaultTask");
      final int _cursorIndexOfDefaultPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "event_defaultPriority");
      final int _cursorIndexOfSyncData = CursorUtil.getColumnIndexOrThrow(_cursor, "syncData");
      // The array is sized from the row count up front; any slot the loop does not fill stays null
      // and is skipped below.
      _result = new CalendarSummary[_cursor.getCount()];
      int _index = 0;
      while(_cursor.moveToNext()) {
        _cursor.getLong(_cursorIndexOfId);
        final long _tmpSequenceId;
        _tmpSequenceId = _cursor.getLong(_cursorIndexOfSequenceId);
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmpSyncData;
        if (_cursor.isNull(_cursorIndexOfSyncData)) {
          _tmpSyncData = null;
        } else {
          _tmpSyncData = _cursor.getString(_cursorIndexOfSyncData);
        }
        // parseJson turns the stored text back into a JSONObject; for a NULL column it is given
        // null.
        final JSONObject _tmpSyncDataO = GenericConverters.parseJson(_tmpSyncData);
        CalendarData.EventColumns _tmpEvent = null;
        // An event object is built only if at least one of its three columns is non-NULL. When all
        // three are NULL, as written for a null event, the event stays null and putOpt below
        // leaves the key out.
        if (! (_cursor.isNull(_cursorIndexOfDefaultContent) && _cursor.isNull(_cursorIndexOfDefaultTask) && _cursor.isNull(_cursorIndexOfDefaultPriority))) {
          _tmpEvent = new CalendarData.EventColumns();
          final String _tmpDefaultContent;
          if (_cursor.isNull(_cursorIndexOfDefaultContent)) {
            _tmpDefaultContent = null;
          } else {
            _tmpDefaultContent = _cursor.getString(_cursorIndexOfDefaultContent);
          }
          _tmpEvent.defaultContent=GenericConverters.parseJson(_tmpDefaultContent);
          final String _tmpDefaultTask;
          if (_cursor.isNull(_cursorIndexOfDefaultTask)) {
            _tmpDefaultTask = null;
          } else {
            _tmpDefaultTask = _cursor.getString(_cursorIndexOfDefaultTask);
          }
          _tmpEvent.defaultTask=GenericConverters.parseJson(_tmpDefaultTask);
          if (_cursor.isNull(_cursorIndexOfDefaultPriority)) {
            _tmpEvent.defaultPriority = null;
          } else {
            _tmpEvent.defaultPriority = _cursor.getInt(_cursorIndexOfDefaultPriority);
          }
        }
        // The constructor takes only the sequence, the name and syncData; the event is set
        // afterwards.
        final CalendarSummary _item = new CalendarSummary(_tmpSequenceId, _tmpName, _tmpSyncDataO);
        _item.event = _tmpEvent;
        _result[_index] = _item;
        _index++;
      }
    } finally {
      // The cursor is closed and the query released even when reading a column throws.
      _cursor.close();
      _statement.release();
    }
    for(CalendarSummary _value : _result) {
      if(_value == null) continue;
      String name = _value.name;
      // Example: with allowReserved false, a name for which CalendarData.isReserved returns true
      // is skipped, and the array has one entry fewer than there were rows.
      if((allowReserved || !CalendarData.isReserved(name))) {
        JSONObject _json;
        try {
          _json = new JSONObject();
          final CalendarData.EventColumns _event = _value.event;
          // putOpt leaves out a key whose value is null, so a calendar with no event and no
          // syncData gets only a name key.
          _json.put("name", name).putOpt("event", _event == null ? null : _event.toJson()).putOpt("syncData", _value.syncData);
        } catch (JSONException e) {
          // The JSON failure is not reported to the caller; the null entry is still passed to put.
          _json = null;
        }
        ret.put(_json);
      }
    }
    return ret;
  }

  /**
   * Creates a calendar from JSON. The "name" value must be a string, and it must not be reserved
   * unless allowReserved is set. Any other name value, such as a number or a missing key, returns
   * null without touching the database. On success the new calendar comes back as JSON.
   */
  public static JSONObject insertFromJson(CalendarAccess_Impl impl, final JSONObject value, boolean allowReserved) {
    JSONObject returnValue = null;
    Object nameO = value.opt("name");
    String name = (nameO instanceof String) ? (String)nameO : null;
    if ((name != null)&&(allowReserved || !CalendarData.isReserved(name))) {
      // With id 0 the insert adapter stores NULL so that SQLite assigns the row id. sequenceId
      // starts at 0, and the snapshot starts as a new Snapshot object rather than null.
      CalendarData calendarData = new CalendarData(0, 0, name, new CalendarData.Snapshot());
      // The fields other than the name are copied from the JSON into the entity before anything is
      // written.
      calendarData.updateFromJson(value);
      impl.__db.assertNotSuspendingTransaction();
      // The insert is committed only if setTransactionSuccessful is reached. If the adapter
      // throws, that call is skipped, endTransaction rolls back, and the exception reaches the
      // caller.
      impl.__db.beginTransaction();
      long[] ids;
      try {
        // For the one-element array the adapter returns one id, which is the row id of the insert.
        ids = impl.__insertionAdapterOfCalendarData.insertAndReturnIdsArray(new CalendarData[] {calendarData});
        impl.__db.setTransactionSuccessful();
      } finally {
        impl.__db.endTransaction();
      }
      // Only a positive row id counts as success; otherwise the method returns null.
      if (ids[0] > 0) returnValue = calendarData.toJson();
    }
    return returnValue;
  }

  /**
   * Applies JSON to an existing calendar found by name and returns the result as JSON. It returns
   * null when the name is missing, not a string, reserved without allowReserved, or not found, or
   * when the update does not change exactly one row.
   */
  public static JSONObject updateFromJson(CalendarAccess_Impl impl, final JSONObject value, boolean allowReserved) {
    JSONObject returnValue = null;
    Object nameO = value.opt("name");
    String name = (nameO instanceof String) ? (String)nameO : null;
    if ((name != null)&&(allowReserved || !CalendarData.isReserved(name))) {
      // findByName matches the name exactly and returns null when no row has it; the method then
      // returns null.
      CalendarData calendarData = impl.findByName(name);
      if (calendarData != null) {
        calendarData.updateFromJson(value);
        impl.__db.assertNotSuspendingTransaction();
        impl.__db.beginTransaction();
        int _total;
        try {
          // handleMultiple returns the number of rows the update changed. For this one entity that
          // is 1 when a row matched and 0 when none did.
          _total = impl.__updateAdapterOfCalendarData.handleMultiple(new CalendarData[] {calendarData});
          impl.__db.setTransactionSuccessful();
        } finally {
          impl.__db.endTransaction();
        }
        // The bump runs only when exactly one row changed, in a second transaction after the
        // update has committed.
        if (1 == _total) {
          // Bump the sequence so the snapshot gets rebuilt
          impl.__db.assertNotSuspendingTransaction();
          // BumpSequenceStatement adds one to sequenceId and sets snapshot_aged. For example, a
          // calendar at sequence 3 moves to 4, so an updateSnapshot call that still holds 3
          // matches no row.
          final SupportSQLiteStatement _stmt = impl.__preparedStmtOfBumpSequence.acquire();
          _stmt.bindLong(1, calendarData.id);
          try {
            impl.__db.beginTransaction();
            try {
              _stmt.executeUpdateDelete();
              impl.__db.setTransactionSuccessful();
            } finally {
              impl.__db.endTransaction();
            }
          } finally {
            impl.__preparedStmtOfBumpSequence.release(_stmt);
          }
          returnValue = calendarData.toJson();
        }
      }
    }
    return returnValue;
  }

  /**
   * Deletes every CalendarData row whose name equals the JSON name, after the same string and
   * reserved-name checks as the other helpers. Nothing is returned, and a name with no row deletes
   * zero rows.
   */
  public static void deleteFromJson(CalendarAccess_Impl impl, final JSONObject value, boolean allowReserved) {
    Object nameO = value.opt("name");
    String name = (nameO instanceof String) ? (String)nameO : null;
    if ((name != null)&&(allowReserved || !CalendarData.isReserved(name))) {
      impl.__db.assertNotSuspendingTransaction();
      // The statement is acquired and bound before the transaction starts, and the outer finally
      // releases it whether or not the delete succeeds.
      final SupportSQLiteStatement _stmt = impl.__preparedStmtOfDeleteByName.acquire();
      _stmt.bindString(1, name);
      try {
        impl.__db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          impl.__db.setTransactionSuccessful();
        } finally {
          impl.__db.endTransaction();
        }
      } finally {
        impl.__preparedStmtOfDeleteByName.release(_stmt);
      }
    }
  }

  /**
   * Sets snapshot_aged on one calendar so that queryEvents returns it again, without changing its
   * sequence. Returns the number of rows changed, which is 0 when no row has that id.
   */
  @Override
  public final int markAgedById(final long calendarId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfMarkAgedById.acquire();
    _stmt.bindLong(1, calendarId);
    try {
      __db.beginTransaction();
      try {
        // executeUpdateDelete gives the changed-row count. It is returned after the commit is
        // marked, and endTransaction still runs.
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfMarkAgedById.release(_stmt);
    }
  }

  /**
   * Ages every calendar whose snapshot was built for a time zone other than currentTimeZone, and
   * returns how many rows changed. For example, with currentTimeZone "B", rows holding "A" are
   * aged, while rows holding "B" or NULL are left alone.
   */
  @Override
  public final int markAgedOtherTimeZone(final String currentTimeZone) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfMarkAgedOtherTimeZone.acquire();
    // A null currentTimeZone binds NULL. A SQL comparison with NULL is never true, so no row is
    // aged.
    if (currentTimeZone == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, currentTimeZone);
    }
    try {
      __db.beginTransaction();
      try {
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfMarkAgedOtherTimeZone.release(_stmt);
    }
  }

  /**
   * Returns the calendars whose snapshot must be rebuilt for the window notBefore to notAfter:
   * those whose snapshot starts after notBefore, ends at or before notAfter, or is aged. Example
   * in epoch millis: for the window 100 to 200, a snapshot from 50 to 300 that is not aged is
   * skipped, but snapshots from 150 to 300 or from 50 to 200 are returned.
   */
  @Override
  public final CalendarData[] queryEvents(final Date notBefore, final Date notAfter) {
    final String _sql = "SELECT * FROM CalendarData WHERE ? < snapshot_notBefore OR snapshot_notAfter <= ? OR snapshot_aged <> 0 LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    // A null date binds NULL, which makes its comparison unknown, so only the other conditions can
    // select a row.
    final Long _tmp = GenericConverters.dateToEpochMillis(notBefore);
    if (_tmp == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindLong(1, _tmp);
    }
    final Long _tmp_1 = GenericConverters.dateToEpochMillis(notAfter);
    if (_tmp_1 == null) {
      _statement.bindNull(2);
    } else {
      _statement.bindLong(2, _tmp_1);
    }
    int _tmp_2;
    // The LIMIT parameter is fixed at 4, so any rows past the fourth match are not returned by
    // this call.
    _tmp_2 = 4;
    _statement.bindLong(3, _tmp_2);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = __db.query(_statement, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfSequenceId = CursorUtil.getColumnIndexOrThrow(_cursor, "sequenceId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfICalData = CursorUtil.getColumnIndexOrThrow(_cursor, "ical");
      final int _cursorIndexOfSyncData = CursorUtil.getColumnIndexOrThrow(_cursor, "syncData");
      final int _cursorIndexOfDefaultContent = CursorUtil.getColumnIndexOrThrow(_cursor, "event_defaultContent");
      final int _cursorIndexOfDefaultTask = CursorUtil.getColumnIndexOrThrow(_cursor, "event_defaultTask");
      final int _cursorIndexOfDefaultPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "event_defaultPriority");
      final int _cursorIndexOfNotBefore = CursorUtil.getColumnIndexOrThrow(_cursor, "snapshot_notBefore");
      final int _cursorIndexOfNotAfter = CursorUtil.getColumnIndexOrThrow(_cursor, "snapshot_notAfter");
      final int _cursorIndexOfAged = CursorUtil.getColumnIndexOrThrow(_cursor, "snapshot_aged");
      final int _cursorIndexOfFloating = CursorUtil.getColumnIndexOrThrow(_cursor, "snapshot_floating");
      final int _cursorIndexOfTimeZone = CursorUtil.getColumnIndexOrThrow(_cursor, "snapshot_timeZone");
      // The array is sized from the row count, which the LIMIT keeps at four or fewer.
      CalendarData[] _result = new CalendarData[_cursor.getCount()];
      int _index = 0;
      while(_cursor.moveToNext()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final long _tmpSequenceId;
        _tmpSequenceId = _cursor.getLong(_cursorIndexOfSequenceId);
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        CalendarData.EventColumns _tmpEvent = null;
        // As in listSummaries, the event stays null when all three event columns are NULL.
        if (! (_cursor.isNull(_cursorIndexOfDefaultContent) && _cursor.isNull(_cursorIndexOfDefaultTask) && _cursor.isNull(_cursorIndexOfDefaultPriority))) {
          _tmpEvent = new CalendarData.EventColumns();
          final String _tmpDefaultContent;
          if (_cursor.isNull(_cursorIndexOfDefaultContent)) {
            _tmpDefaultContent = null;
          } else {
            _tmpDefaultContent = _cursor.getString(_cursorIndexOfDefaultContent);
          }
          _tmpEvent.defaultContent=GenericConverters.parseJson(_tmpDefaultContent);
          final String _tmpDefaultTask;
          if (_cursor.isNull(_cursorIndexOfDefaultTask)) {
            _tmpDefaultTask = null;
          } else {
            _tmpDefaultTask = _cursor.getString(_cursorIndexOfDefaultTask);
          }
          _tmpEvent.defaultTask=GenericConverters.parseJson(_tmpDefaultTask);
          if (_cursor.isNull(_cursorIndexOfDefaultPriority)) {
            _tmpEvent.defaultPriority = null;
          } else {
            _tmpEvent.defaultPriority = _cursor.getInt(_cursorIndexOfDefaultPriority);
          }
        }
        CalendarData.Snapshot _tmpSnapshot = null;
        // The snapshot is rebuilt unless all five snapshot columns are NULL. aged and floating are
        // read as ints, and any non-zero value means true.
        if (! (_cursor.isNull(_cursorIndexOfNotBefore) && _cursor.isNull(_cursorIndexOfNotAfter) && _cursor.isNull(_cursorIndexOfAged) && _cursor.isNull(_cursorIndexOfFloating) && _cursor.isNull(_cursorIndexOfTimeZone))) {
          _tmpSnapshot = new CalendarData.Snapshot();
          final Long _tmp_3;
          if (_cursor.isNull(_cursorIndexOfNotBefore)) {
            _tmp_3 = null;
          } else {
            _tmp_3 = _cursor.getLong(_cursorIndexOfNotBefore);
          }
          // epochMillisToDate converts the stored millis back to a Date; for a NULL column it is
          // given null.
          _tmpSnapshot.notBefore = GenericConverters.epochMillisToDate(_tmp_3);
          final Long _tmp_4;
          if (_cursor.isNull(_cursorIndexOfNotAfter)) {
            _tmp_4 = null;
          } else {
            _tmp_4 = _cursor.getLong(_cursorIndexOfNotAfter);
          }
          _tmpSnapshot.notAfter = GenericConverters.epochMillisToDate(_tmp_4);
          final int _tmp_5;
          _tmp_5 = _cursor.getInt(_cursorIndexOfAged);
          _tmpSnapshot.aged = _tmp_5 != 0;
          final int _tmp_6;
          _tmp_6 = _cursor.getInt(_cursorIndexOfFloating);
          _tmpSnapshot.floating = _tmp_6 != 0;
          if (_cursor.isNull(_cursorIndexOfTimeZone)) {
            _tmpSnapshot.timeZone = null;
          } else {
            _tmpSnapshot.timeZone = _cursor.getString(_cursorIndexOfTimeZone);
          }
        }
        // The constructor takes the id, sequence, name and snapshot; ical, syncData and event are
        // set after it.
        CalendarData _item= new CalendarData(_tmpId, _tmpSequenceId, _tmpName, _tmpSnapshot);
        byte[] _tmp_icalData;
        if (_cursor.isNull(_cursorIndexOfICalData)) {
          _tmp_icalData = null;
        } else {
          _tmp_icalData = _cursor.getBlob(_cursorIndexOfICalData);
        }
        // The ical blob is decoded as UTF-8, the same charset the insert adapter encodes with. A
        // NULL blob, or an exception while decoding, leaves ical null.
        String _tmpICalData = null;
        if (_tmp_icalData != null) {
          try {
            _tmpICalData = new String(_tmp_icalData, StandardCharsets.UTF_8);
          } catch (Exception ignored) { _tmpICalData = null; }
        }
        _item.ical = _tmpICalData;
        final String _tmpSyncData;
        if (_cursor.isNull(_cursorIndexOfSyncData)) {
          _tmpSyncData = null;
        } else {
          _tmpSyncData = _cursor.getString(_cursorIndexOfSyncData);
        }
        _item.syncData=GenericConverters.parseJson(_tmpSyncData);
        _item.event = _tmpEvent;
        _result[_index] = _item;
        _index++;
      }
      // The finally block still closes the cursor and releases the query after this return.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Stores a rebuilt snapshot window and clears snapshot_aged, but only on the row whose id and
   * sequenceId both match. It returns the number of rows written, which is 0 if the calendar was
   * deleted or its sequence was bumped after the caller read it. In that case the stale rebuild is
   * dropped.
   */
  @Override
  public final int updateSnapshot(final long calendarId, final long sequenceId, final Date notBefore,
      final Date notAfter, final boolean floating, final String timeZone) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateSnapshot.acquire();
    final Long _tmp = GenericConverters.dateToEpochMillis(notBefore);
    if (_tmp == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindLong(1, _tmp);
    }
    final Long _tmp_1 = GenericConverters.dateToEpochMillis(notAfter);
    if (_tmp_1 == null) {
      _stmt.bindNull(2);
    } else {
      _stmt.bindLong(2, _tmp_1);
    }
    // floating is stored as 1 or 0.
    final int _tmp_2 = floating ? 1 : 0;
    _stmt.bindLong(3, _tmp_2);
    if (timeZone == null) {
      _stmt.bindNull(4);
    } else {
      _stmt.bindString(4, timeZone);
    }
    // Parameters 5 and 6 fill the WHERE clause and come after the four SET values, in the
    // placeholder order of UpdateSnapshotStatement.
    _stmt.bindLong(5, calendarId);
    _stmt.bindLong(6, sequenceId);
    try {
      __db.beginTransaction();
      try {
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfUpdateSnapshot.release(_stmt);
    }
  }

  /**
   * Deletes the instances of one event in one calendar that start exactly at begin, and returns
   * how many were removed. begin is compared as epoch millis, so it must match to the millisecond.
   */
  @Override
  public final int removeEventInstance(final long dataId, final String eventId, final Date begin) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveEventInstance.acquire();
    _stmt.bindLong(1, dataId);
    // A null eventId or begin binds NULL, and an equality test against NULL matches nothing, so
    // nothing is deleted.
    if (eventId == null) {
      _stmt.bindNull(2);
    } else {
      _stmt.bindString(2, eventId);
    }
    final Long _tmp = GenericConverters.dateToEpochMillis(begin);
    if (_tmp == null) {
      _stmt.bindNull(3);
    } else {
      _stmt.bindLong(3, _tmp);
    }
    try {
      __db.beginTransaction();
      try {
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfRemoveEventInstance.release(_stmt);
    }
  }

  /**
   * Deletes the instances of one event in one calendar that start at or after from. Example: with
   * from at 1000 millis, instances beginning at 1000 and 5000 are removed and one beginning at 999
   * is kept.
   */
  @Override
  public final int removeEventInstances(final long dataId, final String eventId, final Date from) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveEventInstances.acquire();
    _stmt.bindLong(1, dataId);
    if (eventId == null) {
      _stmt.bindNull(2);
    } else {
      _stmt.bindString(2, eventId);
    }
    // A null from binds NULL, and the >= test is then never true, so nothing is deleted.
    final Long _tmp = GenericConverters.dateToEpochMillis(from);
    if (_tmp == null) {
      _stmt.bindNull(3);
    } else {
      _stmt.bindLong(3, _tmp);
    }
    try {
      __db.beginTransaction();
      try {
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfRemoveEventInstances.release(_stmt);
    }
  }

  /**
   * Deletes every event instance that belongs to calendar dataId, whatever its event or start, and
   * returns how many rows were removed.
   */
  @Override
  public final int removeEventInstancesData(final long dataId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveEventInstancesData.acquire();
    _stmt.bindLong(1, dataId);
    try {
      __db.beginTransaction();
      try {
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfRemoveEventInstancesData.release(_stmt);
    }
  }

  /**
   * Finds the calendar by name.
   */
  public final CalendarData findByName(final String name) {
    // Matches the name with = and reads only the first row the cursor returns; if no row matches,
    // the result is null.
    final String _sql = "SELECT * FROM CalendarData WHERE name = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindString(1, name);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = __db.query(_statement, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfSequenceId = CursorUtil.getColumnIndexOrThrow(_cursor, "sequenceId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfICalData = CursorUtil.getColumnIndexOrThrow(_cursor, "ical");
      final int _cursorIndexOfSyncData = CursorUtil.getColumnIndexOrThrow(_cursor, "syncData");
      final int _cursorIndexOfDefaultContent = CursorUtil.getColumnIndexOrThrow(_cursor, "event_defaultContent");
      final int _cursorIndexOfDefaultTask = CursorUtil.getColumnIndexOrThrow(_cursor, "event_defaultTask");
      final int _cursorIndexOfDefaultPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "event_defaultPriority");
      final int _cursorIndexOfNotBefore = CursorUtil.getColumnIndexOrThrow(_cursor, "snapshot_notBefore");
      final int _cursorIndexOfNotAfter = CursorUtil.getColumnIndexOrThrow(_cursor, "snapshot_notAfter");
      final int _cursorIndexOfAged = CursorUtil.getColumnIndexOrThrow(_cursor, "snapshot_aged");
      final int _cursorIndexOfFloating = CursorUtil.getColumnIndexOrThrow(_cursor, "snapshot_floating");
      final int _cursorIndexOfTimeZone = CursorUtil.getColumnIndexOrThrow(_cursor, "snapshot_timeZone");
      final CalendarData _result;
      if (_cursor.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final long _tmpSequenceId;
        _tmpSequenceId = _cursor.getLong(_cursorIndexOfSequenceId);
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        CalendarData.EventColumns _tmpEvent = null;
        if (! (_cursor.isNull(_cursorIndexOfDefaultContent) && _cursor.isNull(_cursorIndexOfDefaultTask) && _cursor.isNull(_cursorIndexOfDefaultPriority))) {
          _tmpEvent = new CalendarData.EventColumns();
          final String _tmpDefaultContent;
          if (_cursor.isNull(_cursorIndexOfDefaultContent)) {
            _tmpDefaultContent = null;
          } else {
            _tmpDefaultContent = _cursor.getString(_cursorIndexOfDefaultContent);
          }
          _tmpEvent.defaultContent=GenericConverters.parseJson(_tmpDefaultContent);
          final String _tmpDefaultTask;
          if (_cursor.isNull(_cursorIndexOfDefaultTask)) {
            _tmpDefaultTask = null;
          } else {
            _tmpDefaultTask = _cursor.getString(_cursorIndexOfDefaultTask);
          }
          _tmpEvent.defaultTask=GenericConverters.parseJson(_tmpDefaultTask);
          if (_cursor.isNull(_cursorIndexOfDefaultPriority)) {
            _tmpEvent.defaultPriority = null;
          } else {
            _tmpEvent.defaultPriority = _cursor.getInt(_cursorIndexOfDefaultPriority);
          }
        }
        CalendarData.Snapshot _tmpSnapshot = null;
        // The same five-column rule as in queryEvents decides whether a snapshot exists.
        if (! (_cursor.isNull(_cursorIndexOfNotBefore) && _cursor.isNull(_cursorIndexOfNotAfter) && _cursor.isNull(_cursorIndexOfAged) && _cursor.isNull(_cursorIndexOfFloating) && _cursor.isNull(_cursorIndexOfTimeZone))) {
          _tmpSnapshot = new CalendarData.Snapshot();
          final Long _tmp;
          if (_cursor.isNull(_cursorIndexOfNotBefore)) {
            _tmp = null;
          } else {
            _tmp = _cursor.getLong(_cursorIndexOfNotBefore);
          }
          _tmpSnapshot.notBefore = GenericConverters.epochMillisToDate(_tmp);
          final Long _tmp_1;
          if (_cursor.isNull(_cursorIndexOfNotAfter)) {
            _tmp_1 = null;
          } else {
            _tmp_1 = _cursor.getLong(_cursorIndexOfNotAfter);
          }
          _tmpSnapshot.notAfter = GenericConverters.epochMillisToDate(_tmp_1);
          final int _tmp_2;
          _tmp_2 = _cursor.getInt(_cursorIndexOfAged);
          _tmpSnapshot.aged = _tmp_2 != 0;
          final int _tmp_3;
          _tmp_3 = _cursor.getInt(_cursorIndexOfFloating);
          _tmpSnapshot.floating = _tmp_3 != 0;
          if (_cursor.isNull(_cursorIndexOfTimeZone)) {
            _tmpSnapshot.timeZone = null;
          } else {
            _tmpSnapshot.timeZone = _cursor.getString(_cursorIndexOfTimeZone);
          }
        }
        _result= new CalendarData(_tmpId, _tmpSequenceId, _tmpName, _tmpSnapshot);
        byte[] _tmp_icalData;
        if (_cursor.isNull(_cursorIndexOfICalData)) {
          _tmp_icalData = null;
        } else {
          _tmp_icalData = _cursor.getBlob(_cursorIndexOfICalData);
        }
        String _tmpICalData = null;
        if (_tmp_icalData != null) {
          try {
            // Decoded with UTF-8 to match the insert adapter; a NULL blob or a decoding exception
            // leaves ical null.
            _tmpICalData = new String(_tmp_icalData, StandardCharsets.UTF_8);
          } catch (Exception ignored) { _tmpICalData = null; }
        }
        _result.ical = _tmpICalData;
        final String _tmpSyncData;
        if (_cursor.isNull(_cursorIndexOfSyncData)) {
          _tmpSyncData = null;
        } else {
          _tmpSyncData = _cursor.getString(_cursorIndexOfSyncData);
        }
        _result.syncData=GenericConverters.parseJson(_tmpSyncData);
        _result.event = _tmpEvent;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Writes one CalendarEventInstance with INSERT OR REPLACE. As in the calendar adapter, an id of
   * 0 becomes NULL so that SQLite assigns the row id. begin and end are stored as epoch millis so
   * that the range deletes above compare them as numbers.
   */
  static class EventInstanceInsertionAdapter extends EntityInsertionAdapter<CalendarEventInstance> {
    public EventInstanceInsertionAdapter(RoomDatabase __db) {
      super(__db);
    }

    @Override
    public String createQuery() {
      return "INSERT OR REPLACE INTO `CalendarEventInstance` (`id`,`dataId`,`dataSequenceId`,`eventId`,`begin`,`end`,`content`,`task`,`priority`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
    }

    @Override
    public void bind(SupportSQLiteStatement stmt, CalendarEventInstance entity) {
      stmt.bindLong(1, entity.id);
      stmt.bindLong(2, entity.dataId);
      stmt.bindLong(3, entity.dataSequenceId);
      if (entity.eventId == null) {
        stmt.bindNull(4);
      } else {
        stmt.bindString(4, entity.eventId);
      }
      final Long _tmp = GenericConverters.dateToEpochMillis(entity.begin);
      if (_tmp == null) {
        stmt.bindNull(5);
      } else {
        stmt.bindLong(5, _tmp);
      }
      final Long _tmp_1 = GenericConverters.dateToEpochMillis(entity.end);
      if (_tmp_1 == null) {
        stmt.bindNull(6);
      } else {
        stmt.bindLong(6, _tmp_1);
      }
      // content and task are JSON stored as text, and NULL when the conversion gives null.
      final String _tmp_2 = GenericConverters.jsonToString(entity.content);
      if (_tmp_2 == null) {
        stmt.bindNull(7);
      } else {
        stmt.bindString(7, _tmp_2);
      }
      final String _tmp_3 = GenericConverters.jsonToString(entity.task);
      if (_tmp_3 == null) {
        stmt.bindNull(8);
      } else {
        stmt.bindString(8, _tmp_3);
      }
      // priority is always bound as a number, never NULL.
      stmt.bindLong(9, entity.priority);
    }
  }

  /**
   * Removes calendar rows by name; deleteFromJson uses it.
   */
  static class DeleteByNameStatement extends SharedSQLiteStatement {
    public DeleteByNameStatement(RoomDatabase __db) {
      super(__db);
    }

    @Override
    public String createQuery() {
      return "DELETE FROM CalendarData WHERE name = ?";
    }
  }

  /**
   * Adds one to the sequence and marks the snapshot aged in a single statement. A bumped calendar
   * is therefore returned by queryEvents, and an updateSnapshot that still holds the old sequence
   * cannot write to it.
   */
  static class BumpSequenceStatement extends SharedSQLiteStatement {
    public BumpSequenceStatement(RoomDatabase __db) {
      super(__db);
    }

    @Override
    public String createQuery() {
      return "UPDATE CalendarData SET sequenceId = sequenceId + 1, snapshot_aged = 1 WHERE id = ?";
    }
  }

  /**
   * Marks one calendar aged without changing its sequence, so a rebuild in progress can still be
   * written back.
   */
  static class MarkAgedByIdStatement extends SharedSQLiteStatement {
    public MarkAgedByIdStatement(RoomDatabase __db) {
      super(__db);
    }

    @Override
    public String createQuery() {
      return "UPDATE CalendarData SET snapshot_aged = 1 WHERE id = ?";
    }
  }

  /**
   * Ages every calendar whose snapshot_floating is non-zero.
   */
  static class MarkAgedFloatingStatement extends SharedSQLiteStatement {
    public MarkAgedFloatingStatement(RoomDatabase __db) {
      super(__db);
    }

    @Override
    public String createQuery() {
      return "UPDATE CalendarData SET snapshot_aged = 1 WHERE snapshot_floating <> 0";
    }
  }

  /**
   * The IS NOT NULL test keeps rows with no recorded time zone out of the update.
   */
  static class MarkAgedOtherTimeZoneStatement extends SharedSQLiteStatement {
    public MarkAgedOtherTimeZoneStatement(RoomDatabase __db) {
      super(__db);
    }

    @Override
    public String createQuery() {
      return "UPDATE CalendarData SET snapshot_aged = 1 WHERE snapshot_timeZone IS NOT NULL AND snapshot_timeZone <> ?";
    }
  }

  /**
   * Sets snapshot_aged back to 0 in the same statement, so a successful write removes the calendar
   * from the aged condition in queryEvents.
   */
  static class UpdateSnapshotStatement extends SharedSQLiteStatement {
    public UpdateSnapshotStatement(RoomDatabase __db) {
      super(__db);
    }

    @Override
    public String createQuery() {
      return "UPDATE CalendarData SET snapshot_notBefore = ?, snapshot_notAfter = ?, snapshot_floating = ?, snapshot_timeZone = ?, snapshot_aged = 0 WHERE id = ? AND sequenceId = ?";
    }
  }

  /**
   * Exact-start delete used by removeEventInstance.
   */
  static class RemoveEventInstanceStatement extends SharedSQLiteStatement {
    public RemoveEventInstanceStatement(RoomDatabase __db) {
      super(__db);
    }

    @Override
    public String createQuery() {
      return "DELETE FROM CalendarEventInstance WHERE dataId = ? AND eventId = ? AND begin = ?";
    }
  }

  /**
   * Delete from a start time onward, used by removeEventInstances.
   */
  static class RemoveEventInstancesStatement extends SharedSQLiteStatement {
    public RemoveEventInstancesStatement(RoomDatabase __db) {
      super(__db);
    }

    @Override
    public String createQuery() {
      return "DELETE FROM CalendarEventInstance WHERE dataId = ? AND eventId = ? AND begin >= ?";
    }
  }

  /**
   * Delete of every instance of one calendar, used by removeEventInstancesData.
   */
  static class RemoveEventInstancesDataStatement extends SharedSQLiteStatement {
    public RemoveEventInstancesDataStatement(RoomDatabase __db) {
      super(__db);
    }

    @Override
    public String createQuery() {
      return "DELETE FROM CalendarEventInstance WHERE dataId = ?";
    }
  }
}
