/*
 * Declares the abstract calendar storage operations: querying events in a date range, updating a
 * calendar's snapshot and sequence, removing event instances or their data, and marking calendars
 * aged.
 */
package com.norrelio.console;

import java.util.Date;

/**
 * Calendar storage queries, obtained through CalendarDatabase.getCalendarAccess. queryEvents takes
 * a start and end date.
 */
public abstract class CalendarAccess
{
    public abstract CalendarData[] queryEvents(Date notBefore, Date notAfter);

    public abstract int markAgedById(long calendarId);

    /**
     * The date range, floating flag and time zone mirror the fields of CalendarData.Snapshot.
     */
    public abstract int updateSnapshot(long calendarId, long sequenceId, Date notBefore, Date notAfter, boolean floating, String timeZone);

    public abstract int removeEventInstance(long dataId, String eventId, Date begin);

    public abstract int removeEventInstances(long dataId, String eventId, Date from);

    public abstract int removeEventInstancesData(long dataId);

    public abstract int markAgedOtherTimeZone(String currentTimeZone);
}
