/*
 * Lets a token holder set the device clock or time zone through Android's AlarmManager, choosing
 * the action by the single path segment. The synchronized handler runs one request at a time, and
 * each success answers null.
 */
package com.norrelio.adapi.servlet;

import android.app.AlarmManager;
import android.content.Context;

/**
 * Functions:
 *
 *  * setTime      { millis:1965545 }
 *
 *  * setTimeZone  { timeZone:"PST" }
 *
 */

public class AlarmManagerServlet extends AdapiServlet {
    @Override
    public final synchronized void handleRequest(NorreLioRequest norrelioRequest) throws Exception {
        String action=norrelioRequest.getFunctionName();
        // Checked before any action, so a missing or unknown token never reaches the clock.
        if(!hasAccessToken(norrelioRequest.accessToken)){
            norrelioRequest.response.setStatus(403);
            norrelioRequest.sendError("ACCESSVIOLATION");
            return;
        }
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if(action.equals("setTime")){
            // A missing millis key makes getLong throw a JSONException, which doPost answers as an
            // error.
            alarmManager.setTime(norrelioRequest.body.getLong("millis"));
            norrelioRequest.sendNull();
        }
        else if(action.equals("setTimeZone")){
            alarmManager.setTimeZone(norrelioRequest.body.getString("timeZone"));
            norrelioRequest.sendNull();
        }
        else
            throw new Exception(action+" not supported.");
    }
}
