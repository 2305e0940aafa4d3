package com.norrelio.console;

import org.json.JSONObject;

/**
 * One row of the CalendarSummary view. event is the only non-final field and is not set by
 * the constructor.
 */
public class CalendarSummary {
    public CalendarData.EventColumns event;
    public final long sequenceId;
    public final String name;
    public final JSONObject syncData;

    public CalendarSummary(long sequenceId, String name, JSONObject syncData) {
        this.sequenceId = sequenceId;
        this.name = name;
        this.syncData = syncData;
    }
}
