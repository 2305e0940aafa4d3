/*
 * Exposes the runtime's time-zone data to callers holding the access token: the list of all zone
 * IDs, the default zone, or a zone looked up by ID. The last two are rendered as JSON by
 * describeTimeZone. A request without the token gets HTTP 403 with ACCESSVIOLATION, and an unknown
 * function name throws.
 */
package com.norrelio.adapi.servlet;

import java.net.HttpURLConnection;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimeZoneServlet extends AdapiServlet {
	/**
	 * Builds an object with ID, DSTSavings and rawOffset, both offsets in milliseconds, plus a
	 * displayName object holding SHORT and LONG arrays in the default locale.
	 */
	public static JSONObject describeTimeZone(TimeZone tz) throws JSONException {
		JSONObject result = new JSONObject();

		result.put("ID", tz.getID());
		result.put("DSTSavings", tz.getDSTSavings());
		result.put("rawOffset", tz.getRawOffset());
		JSONObject displayName = new JSONObject();
		JSONArray shortNames = new JSONArray();
		// Style 0 is TimeZone.SHORT and 1 is TimeZone.LONG. The boolean selects the daylight form,
		// so index 0 of each array is the standard name and index 1 the daylight name.
		shortNames.put(tz.getDisplayName(false, 0, Locale.getDefault()));
		shortNames.put(tz.getDisplayName(true, 0, Locale.getDefault()));
		displayName.put("SHORT", shortNames);
		JSONArray longNames = new JSONArray();
		longNames.put(tz.getDisplayName(false, 1, Locale.getDefault()));
		longNames.put(tz.getDisplayName(true, 1, Locale.getDefault()));
		displayName.put("LONG", longNames);
		result.put("displayName", displayName);
		return result;
	}

	@Override
	public final synchronized void handleRequest(NorreLioRequest ir) throws Exception {
		final String fName = ir.getFunctionName();
		final boolean hasAccessToken = hasAccessToken(ir.accessToken);

		if (!hasAccessToken) {
			ir.response.setStatus(HttpURLConnection.HTTP_FORBIDDEN);
			ir.sendError("ACCESSVIOLATION");
			return;
		}

		if (fName.equals("getAvailableIDs")) {
			final String[] availableIDs = TimeZone.getAvailableIDs();
			final JSONArray result = new JSONArray();
			for (int i = 0; i < availableIDs.length; i++) {
				result.put(availableIDs[i]);
			}
			ir.sendArray(result);
		} else if (fName.equals("getDefault")) {
			final TimeZone tz = TimeZone.getDefault();
			ir.sendJson(describeTimeZone(tz));
		} else if (fName.equals("getTimeZone")) {
			// getString throws JSONException when ID is missing. An unrecognized ID does not fail,
			// because TimeZone.getTimeZone falls back to GMT, so "Nowhere/City" is described as
			// GMT.
			String ID = ir.body.getString("ID");
			final TimeZone tz = TimeZone.getTimeZone(ID);
			ir.sendJson(describeTimeZone(tz));
		} else
			throw new Exception(fName + " not supported.");
	}
}
