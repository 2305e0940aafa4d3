package com.norrelio.console;

import java.util.Date;

/**
 * Calendar storage queries, obtained through CalendarDatabase.getCalendarAccess. queryEvents takes
 * a start and end date.
 */
public abstract class CalendarAccess
{
    public abstract CalendarData[] queryEvents(Date from, Date to);

    public abstract int getEventStatus(long eventId);

    public abstract int scheduleEvent(long calendarId, long syncId, Date dtStart, Date dtEnd, boolean allDay, String calendarName);

    public abstract int insertEvent(long Id, String calendarName, Date lastModified);

    public abstract int updateEvent(long Id, String calendarName, Date lastModified);

    public abstract int deleteEvent(long eventId);

    public abstract int deleteCalendar(String calendarName);
}
