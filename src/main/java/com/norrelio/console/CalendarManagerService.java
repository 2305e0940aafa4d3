/*
 * Keeps a Room database of calendar event instances expanded from iCalendar sources, and reports
 * the instances active at a given moment to clients bound through a binder stub. Binder calls go
 * to the calendar access object through CallUtil; the calls that change data wake the worker
 * thread afterwards. takeSnapshot parses one source and inserts one row per occurrence that
 * overlaps a time window, then records that window. nextRecheckTime finds the instances covering a
 * moment, sends their JSON to callbacks when it differs from the last result, and returns the
 * earliest time that result could change. The stopped flag, pendingState, wakeSignal, activeEvents
 * and timeZoneVersion are guarded by lock, while the callbacks set uses its own monitor.
 */
package com.norrelio.console;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;

import biweekly.ICalendar;
import biweekly.component.VEvent;
import biweekly.io.TimezoneAssignment;
import biweekly.io.TimezoneInfo;
import biweekly.io.chain.ChainingTextParser;
import biweekly.parameter.Range;
import biweekly.property.DateEnd;
import biweekly.property.DateStart;
import biweekly.property.Description;
import biweekly.property.DurationProperty;
import biweekly.property.Priority;
import biweekly.property.RecurrenceDates;
import biweekly.property.RecurrenceId;
import biweekly.property.TimezoneId;
import biweekly.property.Uid;
import biweekly.util.Duration;
import biweekly.util.Google2445Utils;
import biweekly.util.ICalDate;
import biweekly.util.ICalDateFormat;
import biweekly.util.Period;
import biweekly.util.com.google.ical.compat.javautil.DateIterator;

import com.norrelio.adapi.ICalendarManager;
import com.norrelio.adapi.IGeneralCallback;
import com.norrelio.adapi.android.IntentUtil;
import com.norrelio.compat.os.BuildCompat;
import com.norrelio.util.CallUtil;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CalendarManagerService extends Service
{
  private static final String __CLASS__NAME__ = "CalendarManagerService";

  public static final Pattern TASK_PATTERN = Pattern.compile("(?<=^@task=)\\{.*",
      Pattern.MULTILINE | Pattern.DOTALL);
  public static final Pattern CONTENT_PATTERN = Pattern.compile("(?<=^@content=)\\{.*",
      Pattern.MULTILINE | Pattern.DOTALL);

  /**
   * Set in onCreate and cleared in onDestroy; they stay null if the database fails to open.
   */
  public CalendarDatabase database;
  public CalendarAccess access;
  public Thread worker;
  public BroadcastReceiver timeZoneReceiver;
  /**
   * Format string with two %s slots, filled with the encoded calendar name and event id for
   * calendars that are not reserved.
   */
  public String eventLinkFormat;

  /**
   * Guards the mutable state below and serves as the monitor that wakeWorker and onDestroy notify.
   */
  public final Object lock = new Object();
  /**
   * Set only by onDestroy; once true, wakeWorker does nothing, so the signal that onDestroy opened
   * stays open.
   */
  public boolean stopped;
  public int pendingState;
  /**
   * Closed by wakeWorker and opened again after nextRecheckTime publishes, so anything blocking on
   * it waits for a fresh active-event result.
   */
  public ConditionVariable wakeSignal;
  /**
   * Last published result, compared by its string form to detect changes.
   */
  public JSONArray activeEvents;
  public HashSet callbacks;
  /**
   * Incremented on each time zone broadcast; takeSnapshot compares it before and after its work.
   */
  public long timeZoneVersion;

  public CalendarManagerService()
  {
  }

  /**
   * Runs under lock so that the check of stopped, the closing of the signal and the notify happen
   * as one step for any thread waiting on lock.
   */
  public static void wakeWorker(CalendarManagerService instance)
  {
    synchronized (instance.lock) {
      if (!instance.stopped) {
        instance.wakeSignal.close();
        instance.lock.notify();
      }
    }
  }

  /**
   * Matches on the underlying binder rather than on the proxy object, and removes every entry that
   * shares that binder, so duplicate registrations go together.
   */
  public final void removeCallback(IGeneralCallback callback)
  {
    synchronized (callbacks) {
      callbacks.removeIf(registered -> ((IGeneralCallback)registered).asBinder() == callback.asBinder());
    }
  }

  @Override
  public final IBinder onBind(Intent intent)
  {
    return binder;
  }

  /**
   * Each call forwards to CallUtil with a CalendarAccessCall that carries the access object and a
   * numeric code, and passes dictionary and request through unchanged.
   */
  public final ICalendarManager.Stub binder = new ICalendarManager.Stub() {
    @Override
    public final void registerCallback(IBinder callback)
    {
      synchronized (callbacks) {
        callbacks.add(IGeneralCallback.Stub.asInterface(callback));
      }
    }

    @Override
    public final void unregisterCallback(IBinder callback)
    {
      removeCallback(IGeneralCallback.Stub.asInterface(callback));
    }

    @Override
    public final int getCount()
    {
      // Read under lock so the caller sees the latest value written under the same monitor.
      synchronized (lock) {
        return pendingState;
      }
    }

    @Override
    public final String getVersionName()
    {
      // Runs a ServiceCall on this service through CallUtil.runAsync and waits for its result with
      // get().
      return CallUtil.runAsync(new ServiceCall(0, CalendarManagerService.this)).get();
    }

    @Override
    public final String getEventsByDate(String request, boolean dictionary)
    {
      return CallUtil.run(new CalendarAccessCall(access, 2)).execute(dictionary, request);
    }

    // This method and the four after it forward to the two-argument methods below with dictionary
    // set to false: getEventTitle to addEvent, getEventLocation to getEventsByDate, getEventStart
    // to findEvents, getEventEnd to removeEvent, getEventNotes to updateEvent.
    @Override
    public final String getEventTitle(String response)
    {
      return addEvent(response, false);
    }

    @Override
    public final String getEventLocation(String response)
    {
      return getEventsByDate(response, false);
    }

    @Override
    public final String getEventStart(String response)
    {
      return findEvents(response, false);
    }

    @Override
    public final String getEventEnd(String response)
    {
      return removeEvent(response, false);
    }

    @Override
    public final String getEventNotes(String response)
    {
      return updateEvent(response, false);
    }

    // The wake in finally runs even when the call throws, so the worker rechecks after each
    // attempt. updateEvent and removeEvent follow the same pattern.
    @Override
    public final String findEvents(String request, boolean dictionary)
    {
      try {
        return CallUtil.run(new CalendarAccessCall(access, 0)).execute(dictionary, request);
      } finally {
        wakeWorker(CalendarManagerService.this);
      }
    }

    @Override
    public final String addEvent(String request, boolean dictionary)
    {
      return CallUtil.run(new CalendarAccessCall(access, 4)).execute(dictionary, request);
    }

    @Override
    public final String updateEvent(String request, boolean dictionary)
    {
      try {
        return CallUtil.run(new CalendarAccessCall(access, 1)).execute(dictionary, request);
      } finally {
        wakeWorker(CalendarManagerService.this);
      }
    }

    @Override
    public final String removeEvent(String request, boolean dictionary)
    {
      try {
        return CallUtil.run(new CalendarAccessCall(access, 3)).execute(dictionary, request);
      } finally {
        wakeWorker(CalendarManagerService.this);
      }
    }
  };

  /**
   * Moves base forward by the duration, or backward when exactly one of reverse and
   * duration.isPrior() is true. With a time zone, Calendar field arithmetic follows local days, so
   * a one-day step across a daylight-saving change can last 23 or 25 hours. Without one, every
   * unit is a fixed number of milliseconds.
   */
  public static Date shiftByDuration(TimeZone timeZone, Duration duration,
      Date base, boolean reverse)
  {
    // XOR example: a prior duration (isPrior true) with reverse true cancels out and moves
    // forward.
    reverse = duration.isPrior() ^ reverse;

    Integer weeks = duration.getWeeks();
    Integer days = duration.getDays();
    Integer hours = duration.getHours();
    Integer minutes = duration.getMinutes();
    Integer seconds = duration.getSeconds();
    // Calendar.add carries overflow into larger fields, so adding 90 minutes at 10:45 gives 12:15.
    if (timeZone != null) {
      Calendar calendar = Calendar.getInstance(timeZone);
      calendar.setTime(base);
      if (weeks != null) {
        calendar.add(Calendar.DATE, weeks * 7 * (reverse ? -1 : 1));
      }
      if (days != null) {
        calendar.add(Calendar.DATE, days * (reverse ? -1 : 1));
      }
      if (hours != null) {
        calendar.add(Calendar.HOUR_OF_DAY, hours * (reverse ? -1 : 1));
      }
      if (minutes != null) {
        calendar.add(Calendar.MINUTE, minutes * (reverse ? -1 : 1));
      }
      if (seconds != null) {
        calendar.add(Calendar.SECOND, seconds * (reverse ? -1 : 1));
      }
      return calendar.getTime();
    }
    // The long literals (7L, 24L, 60L, 1000L) force long arithmetic. For example, 4 weeks is
    // 2,419,200,000 ms, which would overflow an int.
    long milliseconds = 0;
    if (weeks != null) {
      milliseconds += weeks * 7L * 24 * 60 * 60 * 1000;
    }
    if (days != null) {
      milliseconds += days * 24L * 60 * 60 * 1000;
    }
    if (hours != null) {
      milliseconds += hours * 60L * 60 * 1000;
    }
    if (minutes != null) {
      milliseconds += minutes * 60L * 1000;
    }
    if (seconds != null) {
      milliseconds += seconds * 1000L;
    }
    return new Date(base.getTime() + milliseconds * (reverse ? -1 : 1));
  }

  /**
   * Loads up to 64 instances with begin <= fromTime < end, builds a JSON entry for each, publishes
   * the array if it changed, and returns the minimum of the earliest active end, the next begin
   * after fromTime, and one day before the earliest snapshot_notAfter. It returns Long.MAX_VALUE
   * when none exist. It returns 0 early, without publishing or opening wakeSignal, when an
   * instance's calendar is missing or its sequence id has changed.
   */
  public final long nextRecheckTime(long fromTime) throws JSONException
  {
    Date from = new Date(fromTime);

    JSONArray nextEvents = new JSONArray();
    long nextFireTime = Long.MAX_VALUE;

    CalendarAccess_Impl impl = (CalendarAccess_Impl)access;
    // fromTime is bound to both placeholders to form the half-open interval [begin, end), so an
    // instance ending exactly at fromTime is no longer active. The ordering puts the lowest
    // priority number first, then the latest begin.
    RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT event.* FROM ( SELECT * FROM CalendarEventInstance WHERE begin <= ? AND ? < end ) event INNER JOIN CalendarData data ON event.dataId = data.id ORDER BY event.priority ASC, event.begin DESC, data.name COLLATE NOCASE DESC, event.eventId COLLATE NOCASE DESC, event.end ASC LIMIT ?", 3);
    Long fromValue = GenericConverters.dateToEpochMillis(from);
    if (fromValue == null) {
      query.bindNull(1);
    } else {
      query.bindLong(1, fromValue);
    }
    fromValue = GenericConverters.dateToEpochMillis(from);
    if (fromValue == null) {
      query.bindNull(2);
    } else {
      query.bindLong(2, fromValue);
    }
    query.bindLong(3, 64);
    RoomDatabase db = impl.__db;
    db.assertNotSuspendingTransaction();
    Cursor cursor = db.query(query, null);
    CalendarEventInstance[] nextActiveEvents;
    try {
      int idColumn = CursorUtil.getColumnIndexOrThrow(cursor, "id");
      int dataIdColumn = CursorUtil.getColumnIndexOrThrow(cursor, "dataId");
      int dataSequenceIdColumn = CursorUtil.getColumnIndexOrThrow(cursor, "dataSequenceId");
      int eventIdColumn = CursorUtil.getColumnIndexOrThrow(cursor, "eventId");
      int beginColumn = CursorUtil.getColumnIndexOrThrow(cursor, "begin");
      int endColumn = CursorUtil.getColumnIndexOrThrow(cursor, "end");
      int contentColumn = CursorUtil.getColumnIndexOrThrow(cursor, "content");
      int taskColumn = CursorUtil.getColumnIndexOrThrow(cursor, "task");
      int priorityColumn = CursorUtil.getColumnIndexOrThrow(cursor, "priority");
      // The array is sized from the cursor count and filled in query order, which the JSON output
      // keeps.
      nextActiveEvents = new CalendarEventInstance[cursor.getCount()];
      int index = 0;
      while (cursor.moveToNext()) {
        nextActiveEvents[index] = new CalendarEventInstance(
            cursor.getLong(idColumn),
            cursor.getLong(dataIdColumn),
            cursor.getLong(dataSequenceIdColumn),
            cursor.isNull(eventIdColumn) ? null : cursor.getString(eventIdColumn),
            GenericConverters.epochMillisToDate(cursor.isNull(beginColumn) ?
                null : Long.valueOf(cursor.getLong(beginColumn))),
            GenericConverters.epochMillisToDate(cursor.isNull(endColumn) ?
                null : Long.valueOf(cursor.getLong(endColumn))),
            GenericConverters.parseJson(cursor.isNull(contentColumn) ?
                null : cursor.getString(contentColumn)),
            GenericConverters.parseJson(cursor.isNull(taskColumn) ?
                null : cursor.getString(taskColumn)),
            cursor.getInt(priorityColumn));
        index++;
      }
    } finally {
      cursor.close();
      query.release();
    }

    // Each active instance needs its calendar's current name, sequence id, sync data and event
    // defaults, fetched by dataId.
    for (CalendarEventInstance event : nextActiveEvents) {
      RoomSQLiteQuery calendarQuery = RoomSQLiteQuery.acquire("SELECT * FROM CalendarSummary WHERE id = ?", 1);
      calendarQuery.bindLong(1, event.dataId);
      db.assertNotSuspendingTransaction();
      Cursor calendarCursor = db.query(calendarQuery, null);
      CalendarSummary calendar;
      try {
        int idColumn = CursorUtil.getColumnIndexOrThrow(calendarCursor, "id");
        int sequenceIdColumn = CursorUtil.getColumnIndexOrThrow(calendarCursor, "sequenceId");
        int nameColumn = CursorUtil.getColumnIndexOrThrow(calendarCursor, "name");
        int defaultContentColumn = CursorUtil.getColumnIndexOrThrow(calendarCursor, "event_defaultContent");
        int defaultTaskColumn = CursorUtil.getColumnIndexOrThrow(calendarCursor, "event_defaultTask");
        int defaultPriorityColumn = CursorUtil.getColumnIndexOrThrow(calendarCursor, "event_defaultPriority");
        int syncDataColumn = CursorUtil.getColumnIndexOrThrow(calendarCursor, "syncData");
        if (calendarCursor.moveToFirst()) {
          calendarCursor.getLong(idColumn);
          long sequenceId = calendarCursor.getLong(sequenceIdColumn);
          String name = calendarCursor.isNull(nameColumn) ?
              null : calendarCursor.getString(nameColumn);
          JSONObject syncData = GenericConverters.parseJson(
              calendarCursor.isNull(syncDataColumn) ? null : calendarCursor.getString(syncDataColumn));
          // columns stays null only when all three default columns are null, so a null
          // calendar.event means no defaults exist.
          CalendarData.EventColumns columns;
          if (calendarCursor.isNull(defaultContentColumn) &&
              calendarCursor.isNull(defaultTaskColumn) &&
              calendarCursor.isNull(defaultPriorityColumn)) {
            columns = null;
          } else {
            columns = new CalendarData.EventColumns();
            columns.defaultContent = GenericConverters.parseJson(
                calendarCursor.isNull(defaultContentColumn) ? null : calendarCursor.getString(defaultContentColumn));
            columns.defaultTask = GenericConverters.parseJson(
                calendarCursor.isNull(defaultTaskColumn) ? null : calendarCursor.getString(defaultTaskColumn));
            if (calendarCursor.isNull(defaultPriorityColumn)) {
              columns.defaultPriority = null;
            } else {
              columns.defaultPriority = calendarCursor.getInt(defaultPriorityColumn);
            }
          }
          calendar = new CalendarSummary(sequenceId, name, syncData);
          calendar.event = columns;
        } else {
          calendar = null;
        }
      } finally {
        calendarCursor.close();
        calendarQuery.release();
      }

      // A missing calendar means its instances are orphaned. Marking it aged and returning 0 at
      // once skips every remaining event and leaves activeEvents untouched.
      if (calendar == null) {
        Log.d(__CLASS__NAME__, "calendar of active event has been deleted");
        access.markAgedById(event.dataId);
        return 0;
      }

      // A different sequence id means these instances were expanded from an older version of the
      // calendar, so their rows are dropped instead of shown.
      if (calendar.sequenceId != event.dataSequenceId) {
        Log.d(__CLASS__NAME__, "calendar of active event has been changed");
        access.removeEventInstancesData(event.dataId);
        return 0;
      }

      String ref;
      Uri uri;
      if (!CalendarData.isReserved(calendar.name)) {
        ref = String.format(this.eventLinkFormat,
            Uri.encode(calendar.name), Uri.encode(event.eventId));
      } else {
        if (calendar.syncData == null) {
          uri = Uri.EMPTY;
        } else {
          uri = Uri.parse(calendar.syncData.optString("ref"));
        }
        String fragment = uri.getEncodedFragment();
        Uri fragmentUri = (fragment == null) ? Uri.EMPTY : Uri.parse(fragment);
        fragment = fragmentUri.buildUpon()
            .appendQueryParameter("event", event.eventId).build().toString();
        ref = uri.buildUpon().encodedFragment(fragment).build().toString();
      }

      // A value set on the instance wins; otherwise the calendar default is used, or null when the
      // calendar has no defaults.
      JSONObject content;
      if ((content = event.content) == null) {
        if (calendar.event == null) {
          content = null;
        } else {
          content = calendar.event.defaultContent;
        }
      }
      JSONObject task;
      if ((task = event.task) == null) {
        if (calendar.event == null) {
          task = null;
        } else {
          task = calendar.event.defaultTask;
        }
      }
      // putOpt skips null values, so absent fields are simply missing keys instead of JSON nulls.
      nextEvents.put(new JSONObject()
          .putOpt("id", event.eventId)
          .putOpt("begin", event.begin)
          .putOpt("end", event.end)
          .putOpt("priority", event.priority)
          .putOpt("content", content)
          .putOpt("task", task)
          .putOpt("calendar", new JSONObject()
              .putOpt("name", calendar.name)
              .putOpt("sequenceId", calendar.sequenceId))
          .putOpt("ref", ref)
      );

      // The active set changes when any active instance ends, so the earliest end bounds the next
      // recheck.
      if (event.end != null) {
        nextFireTime = Math.min(nextFireTime, event.end.getTime());
      }
    }
    // Comparing string forms means an identical recomputed result sends no callback. Callbacks run
    // while lock is held, and opening wakeSignal afterwards releases anything blocked since the
    // last wakeWorker.
    synchronized (lock) {
      String currentActiveEvents = String.valueOf(nextEvents);
      if (!currentActiveEvents.equals(String.valueOf(activeEvents))) {
        activeEvents = nextEvents;
        Log.d(__CLASS__NAME__, "ACTIVE EVENTS CHANGED: " + currentActiveEvents);
        notifyCallbacks(currentActiveEvents);
      }
      wakeSignal.open();
    }

    // The next begin strictly after fromTime is when a new instance may become active. MIN returns
    // a single row whose value is NULL when nothing matches, hence the isNull check.
    RoomSQLiteQuery beginQuery = RoomSQLiteQuery.acquire("SELECT MIN(begin) FROM CalendarEventInstance WHERE ? < begin", 1);
    fromValue = GenericConverters.dateToEpochMillis(from);
    if (fromValue == null) {
      beginQuery.bindNull(1);
    } else {
      beginQuery.bindLong(1, fromValue);
    }
    db.assertNotSuspendingTransaction();
    Cursor beginCursor = db.query(beginQuery, null);
    Date nextEventTime;
    try {
      if (beginCursor.moveToFirst()) {
        nextEventTime = GenericConverters.epochMillisToDate(beginCursor.isNull(0) ?
            null : Long.valueOf(beginCursor.getLong(0)));
      } else {
        nextEventTime = null;
      }
    } finally {
      beginCursor.close();
      beginQuery.release();
    }
    if (nextEventTime != null) {
      nextFireTime = Math.min(nextFireTime, nextEventTime.getTime());
    }

    // The recheck is scheduled one day before the earliest snapshot_notAfter; for example, a
    // notAfter of T ms yields T − 86,400,000.
    RoomSQLiteQuery expireQuery = RoomSQLiteQuery.acquire("SELECT MIN(snapshot_notAfter) FROM CalendarData", 0);
    db.assertNotSuspendingTransaction();
    Cursor expireCursor = db.query(expireQuery, null);
    Date nextExpireTime;
    try {
      if (expireCursor.moveToFirst()) {
        nextExpireTime = GenericConverters.epochMillisToDate(expireCursor.isNull(0) ?
            null : Long.valueOf(expireCursor.getLong(0)));
      } else {
        nextExpireTime = null;
      }
    } finally {
      expireCursor.close();
      expireQuery.release();
    }
    if (nextExpireTime != null) {
      nextFireTime = Math.min(nextFireTime,
          nextExpireTime.getTime() - 24 * 60 * 60 * 1000);
    }
    return nextFireTime;
  }

  /**
   * The set is copied under its monitor, and the binder calls then run on the copy outside it.
   * removeCallback can therefore lock the set during the loop without disturbing the iteration. A
   * callback that throws is dropped only if its binder is dead.
   */
  public final void notifyCallbacks(String activeEvents)
  {
    IGeneralCallback[] callbacks;

    synchronized (this.callbacks) {
      callbacks = (IGeneralCallback[])this.callbacks
          .toArray(new IGeneralCallback[0]);
    }

    for (IGeneralCallback callback : callbacks) {
      try {
        callback.onCallback(activeEvents);
      } catch (Exception ignore) {
        if (!callback.asBinder().isBinderAlive()) {
          removeCallback(callback);
        }
      }
    }
  }

  public final Reader openSource(String source) throws FileNotFoundException
  {
    if (source.startsWith("content://")) {
      InputStream inputStream = getContentResolver().openInputStream(Uri.parse(source));
      return new InputStreamReader(inputStream, StandardCharsets.UTF_8);
    } else {
      return new StringReader(source);
    }
  }

  /**
   * Drops the calendar's existing instance rows and marks it aged, then expands the first calendar
   * in the source into rows overlapping [timeBegin, timeEnd], with one transaction per row. The
   * finally block records the window through updateSnapshot even after an error or an empty
   * source. It skips that step when timeZoneVersion moved while the method ran.
   */
  public final void takeSnapshot(CalendarData snapshot,
      Date timeBegin, Date timeEnd)
  {
    TimeZone timeZone;
    String timeZoneID;
    long timeZoneVersion;

    // The zone and its version are read together under lock so the later comparison refers to the
    // zone actually used.
    synchronized (lock) {
      timeZone = TimeZone.getDefault();
      timeZoneVersion = this.timeZoneVersion;
    }

    boolean timeZoneFloat = false;
    try {
      access.removeEventInstancesData(snapshot.id);
      access.markAgedById(snapshot.id);
      // This return still goes through finally, so an empty source is recorded as a snapshot with
      // no instances.
      if (snapshot.ical == null || snapshot.ical.isEmpty()) {
        return;
      }

      try (BufferedReader reader = new BufferedReader(openSource(snapshot.ical))) {
        // first() takes only the first calendar object from the stream.
        ICalendar calendar = new ChainingTextParser<>(reader).first();
        TimezoneInfo tzInfo = calendar.getTimezoneInfo();
        // Defaults to 5 unless the calendar supplies a default within 1..9.
        int defaultPriority = 5;
        if (snapshot.event != null && snapshot.event.defaultPriority != null) {
          int priority = snapshot.event.defaultPriority;
          if (1 <= priority && priority <= 9) {
            defaultPriority = priority;
          }
        }
        for (VEvent data : calendar.getComponents(VEvent.class)) {
          // Events without a UID or DTSTART cannot be keyed or placed in time, so they are
          // skipped.
          if (data.getProperty(Uid.class) == null) {
            continue;
          }
          String insertEventID = data.getProperty(Uid.class).getValue();
          if (data.getProperty(DateStart.class) == null) {
            continue;
          }

          ICalDate dateStart = data.getProperty(DateStart.class).getValue();

          TimezoneAssignment timeZoneAssigned = null;
          if (tzInfo != null) {
            DateStart p = data.getProperty(DateStart.class);
            timeZoneAssigned = tzInfo.getTimezone(p);
          }

          TimeZone tzEvent = (timeZoneAssigned != null) ?
              timeZoneAssigned.getTimeZone() : null;
          // With no resolvable zone the event floats in the device's default zone. timeZoneFloat
          // makes updateSnapshot store that zone id.
          if (tzEvent == null) {
            timeZoneFloat = true;
            if (timeZoneAssigned != null && timeZoneAssigned.getComponent() != null) {
              timeZoneAssigned.getComponent().getProperty(TimezoneId.class);
            }
            tzEvent = timeZone;
          }

          // durations taken from an end time or a zero length are applied without a time zone
          Duration duration = null;
          TimeZone tzDuration = tzEvent;
          // The duration comes from the first rule that applies: DTEND minus DTSTART, then
          // DURATION, then zero for a start with a time, then one day for a date-only start. For
          // example, DTSTART 09:00 and DTEND 10:30 give 5,400,000 ms.
          if (data.getProperty(DateEnd.class) != null) {
            Date dateEnd = data.getProperty(DateEnd.class).getValue();
            duration = biweekly.util.Duration.fromMillis(
                dateEnd.getTime() - dateStart.getTime());
            tzDuration = null;
          } else if (data.getProperty(DurationProperty.class) != null) {
            duration = data.getProperty(DurationProperty.class).getValue();
          } else if (dateStart.hasTime()) {
            duration = biweekly.util.Duration.fromMillis(0L);
            tzDuration = null;
          } else {
            Duration.Builder builder = new Duration.Builder();
            builder.days(1);
            duration = builder.build();
          }

          JSONObject task = null;
          JSONObject content = null;
          // Content and task are each parsed independently from "@content=" and "@task=" lines.
          // Content passes through IntentUtil.sanitizeIntent. Any parse or cast failure leaves
          // that value null without affecting the other.
          if (data.getProperty(Description.class) != null) {
            JSONTokener t;
            String description = data.getProperty(Description.class).getValue();
            try {
              JSONObject value = null;
              Matcher matcher = CONTENT_PATTERN.matcher(description);
              if (matcher.find()) {
                t = new JSONTokener(matcher.group());
                value = (JSONObject)t.nextValue();
              }
              content = IntentUtil.sanitizeIntent(value);
            } catch (Exception ignore) {
            }
            try {
              Matcher matcher = TASK_PATTERN.matcher(description);
              if (matcher.find()) {
                t = new JSONTokener(matcher.group());
                task = (JSONObject)t.nextValue();
              }
            } catch (Exception ignore) {
            }
          }

          // A PRIORITY outside 1..9, including 0, falls back to the default.
          int priority = defaultPriority;
          if (data.getProperty(Priority.class) != null) {
            priority = data.getProperty(Priority.class).getValue();
            if (!(1 <= priority && priority <= 9)) {
              priority = defaultPriority;
            }
          }

          // An overriding instance first deletes rows of the same UID at its RECURRENCE-ID; a
          // RANGE of THIS_AND_FUTURE selects the plural removal call. Only rows already inserted
          // are affected, so this relies on the overridden occurrence having been expanded earlier
          // in the loop.
          if (data.getProperty(RecurrenceId.class) != null) {
            RecurrenceId id = data.getProperty(RecurrenceId.class);
            Date recurrenceId = id.getValue();
            Range recurrenceRange = null;
            String value = id.getParameter("RANGE");
            if (value != null) {
              recurrenceRange = (Range)Range.get(value);
            }
            if (recurrenceRange == Range.THIS_AND_FUTURE) {
              access.removeEventInstances(snapshot.id,
                  insertEventID, recurrenceId);
            } else {
              access.removeEventInstance(snapshot.id,
                  insertEventID, recurrenceId);
            }
          }

          // Subtracting the duration from timeBegin gives the earliest start that can still reach
          // the window. For example, with 2 hours and a 12:00 window start the bound is 10:00, so
          // a 10:30–12:30 occurrence is kept.
          Date dateRange = shiftByDuration(tzDuration,
              duration, timeBegin, true);

          // RDATE periods become plain dates for the iterator, with each explicit end stored in
          // leftDates keyed by start. Clearing the periods stops the iterator from seeing them
          // twice. Lowering dateRange to a kept period's start keeps advanceTo from skipping it.
          HashMap leftDates = new HashMap();
          for (RecurrenceDates recurrenceDates : data.getRecurrenceDates()) {
            Date date = null;
            ArrayList dates = (ArrayList)recurrenceDates.getDates();
            ArrayList periods = (ArrayList)recurrenceDates.getPeriods();
            for (Period period : (ArrayList<Period>)periods) {
              date = period.getStartDate();
              if (date.after(timeEnd)) {
                continue;
              }

              Date right = null;
              if (period.getDuration() != null) {
                right = shiftByDuration(tzDuration,
                    period.getDuration(), date, false);
              } else {
                // A period with neither a duration nor an end is treated as zero length.
                right = (period.getEndDate() == null) ? date : period.getEndDate();
              }
              if (right.before(date) || right.before(timeBegin)) {
                continue;
              }

              dates.add(date);
              leftDates.put(date, right);
              if (date.before(dateRange)) {
                dateRange = date;
              }
            }
            periods.clear();
          }

          // The iterator yields starts in the event's zone. advanceTo skips those before dateRange
          // instead of walking from DTSTART.
          DateIterator icalIterator = Google2445Utils.getDateIterator(data, tzEvent);
          if (icalIterator.hasNext()) {
            icalIterator.advanceTo(dateRange);
          }

          // Starts arrive in ascending order, so the first one after timeEnd ends the expansion.
          while (icalIterator.hasNext()) {
            Date date = icalIterator.next();
            if (date.after(timeEnd)) {
              break;
            }

            Date right = null;
            // An RDATE period's own end takes precedence over the event duration.
            if (leftDates.containsKey(date)) {
              right = (Date)leftDates.get(date);
            } else {
              right = shiftByDuration(tzDuration, duration, date, false);
            }
            // before() is strict, so an instance ending exactly at timeBegin is still inserted.
            if (right.before(date) || right.before(timeBegin)) {
              continue;
            }

            CalendarEventInstance[] activeEvents = {
                new CalendarEventInstance(0, snapshot.id,
                    snapshot.sequenceId, insertEventID, date, right,
                    content, task, priority)
            };

            CalendarAccess_Impl impl = (CalendarAccess_Impl)access;
            RoomDatabase db = impl.__db;
            db.assertNotSuspendingTransaction();
            // Each row commits on its own, so a later exception leaves earlier rows in place
            // before the catch logs it.
            db.beginTransaction();
            try {
              impl.__insertionAdapterOfCalendarEventInstance.insertAndReturnIdsArray(activeEvents);
              db.setTransactionSuccessful();
            } finally {
              db.endTransaction();
            }
          }
        }
      }
    } catch (Exception error) {
      // The window is logged in UTC basic format to identify which snapshot failed.
      ICalDateFormat format = ICalDateFormat.UTC_TIME_BASIC;
      Log.e(__CLASS__NAME__,
          "exception occurred when taking snapshot of " + snapshot.name +
          " within time range from " + format.getDateFormat(null).format(timeBegin) +
          " to " + format.getDateFormat(null).format(timeEnd), error);
    } finally {
      synchronized (lock) {
        // A zone change mid-run makes the expanded times suspect, so the window is not recorded
        // and the calendar stays aged from the start of the method.
        if (this.timeZoneVersion != timeZoneVersion) {
          Log.w(__CLASS__NAME__, "default time zone changed when taking snapshot");
          return;
        }
      }

      if (timeZoneFloat) {
        timeZoneID = timeZone.getID();
      } else {
        timeZoneID = null;
      }
      access.updateSnapshot(snapshot.id, snapshot.sequenceId,
          timeBegin, timeEnd, timeZoneFloat, timeZoneID);
    }
  }

  /**
   * Opens the "Calendar" Room database, registers for time and time zone broadcasts, builds the
   * event link format, initialises shared state and starts the worker. A database failure is only
   * logged.
   */
  @Override
  public final void onCreate()
  {
    super.onCreate();

    try {
      database = Room.databaseBuilder(this, CalendarDatabase.class, "Calendar").build();
      access = database.getCalendarAccess();
    } catch (Exception error) {
      Log.e(__CLASS__NAME__, "database open: " + error);
    }

    timeZoneReceiver = new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        // A clock change only wakes the worker, while a zone change also bumps timeZoneVersion;
        // any other action returns without waking.
        switch (intent.getAction()) {
        case Intent.ACTION_TIME_CHANGED:
          break;
        case Intent.ACTION_TIMEZONE_CHANGED:
          synchronized (lock) {
            timeZoneVersion += 1;
          }
          break;
        default:
          return;
        }

        wakeWorker(CalendarManagerService.this);
      }
    };

    IntentFilter filter = new IntentFilter();
    filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
    filter.addAction(Intent.ACTION_TIME_CHANGED);
    registerReceiver(timeZoneReceiver, filter);

    new Handler();

    eventLinkFormat = BuildCompat.ADAPI
        .buildAdapiUri(this, "schedule/calendars#%s?event=%s");

    // These fields are written before worker.start(), and Thread.start makes them visible to the
    // new thread.
    stopped = false;
    pendingState = -1;
    wakeSignal = new ConditionVariable();
    activeEvents = new JSONArray();
    callbacks = new HashSet();
    timeZoneVersion = 0;

    worker = new Thread(new AlarmRunnable(7, this), __CLASS__NAME__);
    worker.start();
  }

  /**
   * Sets stopped, opens the signal and notifies lock so the worker can leave any wait, then waits
   * up to 30 seconds for it before closing the database. Failures to unregister or join are
   * ignored.
   */
  @Override
  public final void onDestroy()
  {
    super.onDestroy();

    try {
      unregisterReceiver(timeZoneReceiver);
    } catch (Exception ignore) {
    }

    synchronized (lock) {
      stopped = true;
      wakeSignal.open();
      lock.notify();
    }
    try {
      worker.join(30000);
    } catch (Exception ignore) {
    }

    try {
      database.close();
    } catch (Exception error) {
      Log.e(__CLASS__NAME__, "database close: " + error);
    }

    worker = null;
    timeZoneReceiver = null;
    access = null;
    database = null;
  }

  @Override
  public final int onStartCommand(Intent intent, int flags, int startId)
  {
    super.onStartCommand(intent, flags, startId);
    // START_NOT_STICKY means the system does not recreate the service after killing it unless a
    // new start request arrives.
    return START_NOT_STICKY;
  }
}
