package com.norrelio.console;

import java.util.Date;

import org.json.JSONObject;

/**
 * One occurrence of a calendar event between begin and end, stored by takeSnapshot. dataId and
 * dataSequenceId name the CalendarData row and the sequenceId it had when the snapshot was taken.
 */
public class CalendarEventInstance {
    public final long id;
    public final long dataId;
    public final long dataSequenceId;
    public final String eventId;
    public final Date begin;
    public final Date end;
    public final JSONObject content;
    public final JSONObject task;
    public final int priority;

    public CalendarEventInstance(long id, long dataId, long dataSequenceId, String eventId, Date begin,
            Date end, JSONObject content, JSONObject task, int priority) {
        this.id = id;
        this.dataId = dataId;
        this.dataSequenceId = dataSequenceId;
        this.eventId = eventId;
        this.begin = begin;
        this.end = end;
        this.content = content;
        this.task = task;
        this.priority = priority;
    }
}
