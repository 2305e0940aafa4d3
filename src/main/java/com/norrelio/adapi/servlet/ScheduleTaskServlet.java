/*
 * Serves one token-guarded function, "reboot", which reads or replaces a JSON reboot schedule kept
 * in private SharedPreferences. handleRequest rejects callers without an access token, then hands
 * the HTTP method and body to rebootSchedule and sends back whatever it returns. Any other
 * function name gets status 500 and an exception.
 */
package com.norrelio.adapi.servlet;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleTaskServlet extends AdapiServlet {
    @Override
    public final synchronized void handleRequest(NorreLioRequest ir) throws Exception {
        final String fName = ir.getFunctionName();
        final boolean hasAccessToken = hasAccessToken(ir.accessToken);

        if (!hasAccessToken) {
            ir.response.setStatus(HttpURLConnection.HTTP_FORBIDDEN);
            ir.sendError("ACCESSVIOLATION");
            return;
        }

        if(fName.equals("reboot")) {
        	ir.response.setStatus(HttpURLConnection.HTTP_OK);
            ir.sendJson(rebootSchedule(ir.request.getMethod(), ir.body));
        }
        else {
            ir.response.setStatus(HttpURLConnection.HTTP_INTERNAL_ERROR);
            throw new Exception(fName + " not supported.");
        }
    }
    /**
     * On GET it returns the stored schedule, or an empty object if none was saved. On any other
     * method it stores body.toString() under REBOOT_SCHEDULE and returns null, so the caller sends
     * a null JSON reply.
     */
    public final JSONObject rebootSchedule(String method, JSONObject body) throws JSONException {
    	JSONObject result = null;
    	final SharedPreferences prefs = context.getSharedPreferences("adapi_servlet", Context.MODE_PRIVATE);
        if (prefs == null) {
        	 result = new JSONObject("{'error':'SharedPreferences is not found'}");
        } else {
            // The method is upper-cased first, so "get" also counts as a read.
            if ("GET".equals(method.toUpperCase())) {
            	final String schedule = prefs.getString("REBOOT_SCHEDULE", "{}");
            	result = new JSONObject(schedule);
            } else {
            	final SharedPreferences.Editor edit = prefs.edit();
            	edit.putString("REBOOT_SCHEDULE", body.toString());
            	edit.apply();
            	edit.commit();
            }
        }
        return result;
    }
}
