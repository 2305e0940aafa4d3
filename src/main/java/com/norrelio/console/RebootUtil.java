/*
 * Schedules a single reboot broadcast from a JSON schedule containing optional `days` and `time`
 * fields. It first cancels any alarm already set for the same broadcast, so each call replaces the
 * previous schedule, and a schedule without `time` or without valid days just clears it. Day names
 * are matched case-insensitively by full name or three-letter prefix, then written back in
 * canonical form. The alarm is set for the first matching weekday at the given time that is not
 * already past. The schedule object is returned after being modified in place.
 */
package com.norrelio.console;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RebootUtil {

	private static String TAG = "RebootUtil";
	private static final String SCHEDULE_REBOOT = "com.norrelio.console.SCHEDULE_REBOOT";
	public static JSONObject ScheduleReboot(Context serverContext,
			JSONObject schedule) throws JSONException, IllegalArgumentException {

		AlarmManager am = (AlarmManager) serverContext
				.getSystemService(Context.ALARM_SERVICE);
		Intent rebootintent = new Intent();
		rebootintent.setAction(SCHEDULE_REBOOT);
		// Same action and request code 0 on every call, so this PendingIntent matches the one set
		// earlier and the cancel below removes it.
		PendingIntent pendingintent = PendingIntent.getBroadcast(serverContext,
				0, rebootintent, PendingIntent.FLAG_UPDATE_CURRENT);
		// Cancel scheduled Alarm
		am.cancel(pendingintent);
		// Indexed by Calendar.DAY_OF_WEEK (Sunday is 1, Saturday is 7); index 0 is never set.
		boolean[] dayinweek = new boolean[8];
		for (int i = 0; i < 8; i++)
			dayinweek[i] = false;
		// Check days
		if (!(schedule.has("days"))) {
			Log.d(TAG, "days of schedule is not found. ");
		} else {
			JSONArray days = schedule.getJSONArray("days");
			if (days.length() > 0) {
				HashMap<String, Integer> weekdays = new HashMap<String, Integer>();
				weekdays.put("Sunday", 1);
				weekdays.put("Monday", 2);
				weekdays.put("Tuesday", 3);
				weekdays.put("Wednesday", 4);
				weekdays.put("Thursday", 5);
				weekdays.put("Friday", 6);
				weekdays.put("Saturday", 7);
				JSONArray writeback = new JSONArray();
				for (int i = 0; i < days.length(); i++) {
					boolean found = false;
					for (String key : weekdays.keySet()) {
						// "mon", "MON" and "Monday" all match Monday; "Mond" matches nothing.
						String input_upper = days.getString(i).toUpperCase();
						String weekday_upper = key.toUpperCase();
						if (input_upper.equals(weekday_upper)
								|| input_upper.equals(weekday_upper.substring(
										0, 3))) {
							dayinweek[weekdays.get(key)] = true;
							writeback.put(key);
							found = true;
							break;
						}
					}

					// An invalid name throws after the old alarm has already been cancelled,
					// leaving no reboot scheduled.
					if (!found)
						throw new IllegalArgumentException(days.getString(i)
								+ " is invalid for days.");
				}
				// Canonical names in input order, with duplicates kept, so ["mon","Monday"]
				// becomes ["Monday","Monday"].
				schedule.put("days", writeback);
			}
		}
		if (!(schedule.has("time"))) {
			Log.d(TAG, "time of schedule is not found.");
		} else {
			String time_str = schedule.getString("time");
			if (null == time_str)
				throw new IllegalArgumentException(
						"{'error':'\"time\" is invalid. Format is \"hh:mm\"'}");
			// The limit of 2 keeps anything after a second colon in the minute part, which then
			// fails to parse.
			String[] hhmm = time_str.split(":", 2);
			if (null == hhmm || hhmm.length != 2)
				throw new IllegalArgumentException(
						"{'error':'\"time\" is invalid. Format is \"hh:mm\"'}");

			Integer hh, mm;
			try {
				hh = Integer.parseInt(hhmm[0]);
				mm = Integer.parseInt(hhmm[1]);
			} catch (NumberFormatException e) {
				e.printStackTrace();
				Log.d(TAG,
						"{'error':'\"time\" is invalid. Format is \"hh:mm\"'}");
				throw new IllegalArgumentException(
						"\"time\" is invalid. Format is \"hh:mm\"", e);
			}

			Calendar now = Calendar.getInstance();
			Calendar next = Calendar.getInstance();
			next.set(Calendar.HOUR_OF_DAY, hh);
			next.set(Calendar.MINUTE, mm);
			next.set(Calendar.SECOND, 0);

			// A time earlier than now today moves to tomorrow, so an alarm is never set in the
			// past.
			if (next.before(now)) {
				// That time already passed, increment day of month by 1
				next.add(Calendar.DATE, 1);
			}

			boolean reboot_scheduled = false;

			// The seven checks cover one full week; for example, on Wednesday at 10:00 with time
			// "03:30" and days ["mon"], the candidate goes from Thursday through Sunday and Monday
			// 03:30 is set on the fifth check.
			for (int i = 0; i < 7; i++) {
				if (dayinweek[next.get(Calendar.DAY_OF_WEEK)] == false)
					next.add(Calendar.DATE, 1);
				else {
					am.set(AlarmManager.RTC, next.getTimeInMillis(),
							pendingintent);
					reboot_scheduled = true;
					SimpleDateFormat format = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					Log.d(TAG, "Next reboot scheduled at "
							+ format.format(next.getTime()));
					break;
				}

			}

			// This happens when `days` is missing or empty, since no weekday flag is then set.
			if (!reboot_scheduled)
				Log.d(TAG, "There is no reboot schedule.");

			Log.d(TAG, "Schedule:" + schedule);
		}

		// The same object the caller passed in, with `days` replaced by the canonical names.
		return schedule;
	}

}
