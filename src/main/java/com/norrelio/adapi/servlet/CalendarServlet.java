/*
 * Returns the current time as a JSON snapshot of a Calendar, either in the device's default zone
 * or in a zone named by the request. toJson copies the main calendar fields, the epoch
 * milliseconds, and the zone's ID, offsets and display names into nested objects. handleRequest
 * sends that snapshot after the token check.
 */
package com.norrelio.adapi.servlet;

import java.util.TimeZone;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Function "getInstance", with an empty body or with a time zone:
 *    { }
 *    { timezone:"GMT" }
 *    { timezone:"PST" }
 */

public class CalendarServlet extends AdapiServlet {
    /**
     * The result has the shape {fields:{YEAR,...}, timeInMillis, timeZone:{ID, DSTSavings,
     * rawOffset, displayName:{SHORT:[..], LONG:[..]}}}. MONTH is zero-based, so January is 0, and
     * DAY_OF_WEEK runs from 1 for Sunday. All offsets are in milliseconds.
     */
    public static JSONObject toJson(Calendar cal) throws JSONException {
        JSONObject json = new JSONObject();
        JSONObject fields = new JSONObject();
        // Returns the value of the specified calendar field. return an int value.
        fields.put("YEAR", cal.get(cal.YEAR));
        fields.put("MONTH", cal.get(cal.MONTH));
        fields.put("DAY_OF_MONTH", cal.get(cal.DAY_OF_MONTH));
        fields.put("DAY_OF_WEEK", cal.get(cal.DAY_OF_WEEK));
        fields.put("HOUR_OF_DAY", cal.get(cal.HOUR_OF_DAY));
        fields.put("MINUTE", cal.get(cal.MINUTE));
        fields.put("SECOND", cal.get(cal.SECOND));
        fields.put("MILLISECOND", cal.get(cal.MILLISECOND));
        fields.put("ZONE_OFFSET", cal.get(cal.ZONE_OFFSET));
        fields.put("DST_OFFSET", cal.get(cal.DST_OFFSET));
        json.put("fields", fields);

        // Returns this Calendar's time value in milliseconds. return a long value.
        json.put("timeInMillis", cal.getTimeInMillis());

        // The calendar's time zone.
        JSONObject jsonTimeZone = new JSONObject();
        TimeZone tmz = cal.getTimeZone();

        jsonTimeZone.put("ID", tmz.getID());                        // e.g PST
        jsonTimeZone.put("DSTSavings", tmz.getDSTSavings());
        jsonTimeZone.put("rawOffset", tmz.getRawOffset());
        JSONObject jsonDisplayName = new JSONObject();
        JSONArray jsonSHORT = new JSONArray();
        // Each display-name array holds the standard-time name first and the daylight-time name
        // second.
        jsonSHORT.put(tmz.getDisplayName(false, TimeZone.SHORT));
        jsonSHORT.put(tmz.getDisplayName(true, TimeZone.SHORT));
        jsonDisplayName.put("SHORT", jsonSHORT);
        JSONArray jsonLONG = new JSONArray();
        jsonLONG.put(tmz.getDisplayName(false, TimeZone.LONG));     // e.g Pacific Standard Time
        jsonLONG.put(tmz.getDisplayName(true, TimeZone.LONG));      // e.g Pacific Daylight Time
        jsonDisplayName.put("LONG", jsonLONG);
        jsonTimeZone.put("displayName", jsonDisplayName);
        json.put("timeZone", jsonTimeZone);

        return json;
    }

    @Override
    public final synchronized void handleRequest(NorreLioRequest norrelioRequest) throws Exception {
        String action=norrelioRequest.getFunctionName();
        if(!hasAccessToken(norrelioRequest.accessToken)){
            norrelioRequest.response.setStatus(403);
            norrelioRequest.sendError("ACCESSVIOLATION");
        }
        else if(action.equals("getInstance")){
            // Only a body that prints exactly as {} uses the default zone. Any other body must
            // carry timezone, or getString throws and the client gets an error.
            if(norrelioRequest.body.toString().equals("{}")) {
                Calendar cal = Calendar.getInstance();
                norrelioRequest.sendJson(toJson(cal));
            }
            else{
                String tz = norrelioRequest.body.getString("timezone");
                // TimeZone.getTimeZone falls back to GMT for an ID it does not know, so a misspelt
                // zone still gets an answer, in GMT.
                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(tz));
                norrelioRequest.sendJson(toJson(cal));
            }
        }
        else
            throw new Exception(action+" not supported.");
    }
}
