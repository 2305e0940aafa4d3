package com.norrelio.console;

import org.json.JSONObject;

/**
 * One row of the CalendarSummary view. eventColumns is the only non-final field and is not set by
 * the constructor.
 */
public class CalendarSummary {
    public CalendarData.EventColumns eventColumns;
    public final long id;
    public final String name;
    public final JSONObject syncData;

    public CalendarSummary(long id, String name, JSONObject syncData) {
        this.id = id;
        this.name = name;
        this.syncData = syncData;
    }
}
