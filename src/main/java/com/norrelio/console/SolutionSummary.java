/*
 * Data holder for one solution's summary, with final fields for name, version, JSON payloads,
 * flags, state and a nested details record; only the details record has behavior, turning its
 * dates and signing info into JSON.
 */
package com.norrelio.console;

import java.util.TimeZone;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SolutionSummary {
	public static class SolutionSummaryDetails {
		public final Date firstInstallTime;
		public final Date lastSyncTime;
		public final Date lastModifyTime;
		public final Date lastCheckTime;
		public final JSONObject signingInfo;

		public SolutionSummaryDetails(Date firstInstallTime, Date lastSyncTime,
			Date lastModifyTime, Date lastCheckTime, JSONObject signingInfo) {
			this.firstInstallTime = firstInstallTime;
			this.lastSyncTime = lastSyncTime;
			this.lastModifyTime = lastModifyTime;
			this.lastCheckTime = lastCheckTime;
			this.signingInfo = signingInfo;
		}

		/**
		 * Returns a new JSONObject holding only the non-null fields, with each date written as a
		 * UTC timestamp string.
		 */
		public final JSONObject toJson() {
			// A fresh formatter per call keeps SimpleDateFormat, which holds mutable state, from
			// being shared between threads.
			final DateFormat jsonDateFormat =
				new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
			// UTC makes the literal Z suffix accurate; e.g. a Date at epoch millis 0 becomes
			// 1970-01-01T00:00:00Z.
			jsonDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

			try {
				JSONObject jsonObj = new JSONObject();
				// putOpt ignores a null value, so a null signingInfo simply leaves that key out.
				jsonObj.putOpt("signingInfo", signingInfo);
				if(firstInstallTime != null)
					jsonObj.putOpt("firstInstallTime",
						jsonDateFormat.format(firstInstallTime));
				if(lastCheckTime != null)
					jsonObj.putOpt("lastCheckTime",
						jsonDateFormat.format(lastCheckTime));
				if(lastModifyTime != null)
					jsonObj.putOpt("lastModifyTime",
						jsonDateFormat.format(lastModifyTime));
				if (lastSyncTime != null)
					jsonObj.putOpt("lastSyncTime",
						jsonDateFormat.format(lastSyncTime));

				return jsonObj;
			} catch(JSONException ignored) {
				// A JSONException yields null instead of a partial object.
				return null;
			}
		}
	}

	public final String name;
	public final String version;
	public final JSONObject description;
	public final JSONObject update;
	public final JSONObject syncData;
	public final int flags;
	public final JSONObject checkState;
	public final SolutionData.SolutionState state;
	public final SolutionSummaryDetails details;
	
	public SolutionSummary(String name, String version, JSONObject description,
		JSONObject update, JSONObject syncData, int flags, JSONObject checkState,
		SolutionData.SolutionState state, SolutionSummaryDetails details) {
		this.name = name;
		this.version = version;
		this.description = description;
		this.update = update;
		this.syncData = syncData;
		this.flags = flags;
		this.checkState = checkState;
		this.state = state;
		this.details = details;
	}
}
