/*
 * Schedules and performs timed device reboots. A SET_NEXT_REBOOT broadcast, or a SCHEDULE_REBOOT
 * one while the skip file exists, reads the REBOOT_SCHEDULE JSON from the adapi_servlet
 * preferences and arms one AlarmManager alarm, replacing any earlier one, that broadcasts
 * SCHEDULE_REBOOT at the next matching day and time. When that alarm fires, the device reboots
 * through an android.intent.action.REBOOT activity, either at once or, for the Scala variant, 15
 * seconds after asking a local HTTP service to close its databases. The alarm is one-shot, so
 * within this receiver a new one is armed only by SET_NEXT_REBOOT or by the skip-file path.
 */
package com.norrelio.console;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.norrelio.adapi.android.ContextWrapper;
import com.norrelio.android.ReflectionUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RebootScheduleReceiver extends BroadcastReceiver{
	private static final String TAG = "RebootScheduleReceiver";
	private static final String SCHEDULE_REBOOT = "com.norrelio.console.SCHEDULE_REBOOT";
	public static final String SET_NEXT_REBOOT = "com.norrelio.console.SET_NEXT_REBOOT";
	private static final String FILE_SKIP_SCHEDULE_REBOOT =
			"/norrelio_hack/skip_schedule_reboot";

	/**
	 * Built once when the class loads by splitting the ro.adapi.factoryDefaults property on
	 * commas; entries may keep surrounding spaces, which onReceive trims.
	 */
	private static Set<String> g_ModelVariants = new HashSet<String>(
			Arrays.asList(ReflectionUtil.getSystemProperty("ro.adapi.factoryDefaults").split(",")));

	private static SharedPreferences.OnSharedPreferenceChangeListener g_prefListenerReboot = null;

	/**
	 * An invalid day or time makes ScheduleReboot throw after it has already cancelled the
	 * previous alarm, so no alarm stays armed. A stored string that is not JSON fails before that
	 * and leaves the old alarm in place. The default "{}" has no days and no time, so it only
	 * cancels.
	 */
	private void setNext(Context context)
	{
		try {
			SharedPreferences preference = context.getSharedPreferences("adapi_servlet", Context.MODE_PRIVATE);
			String schedule_str = preference.getString("REBOOT_SCHEDULE", "{}");
			JSONObject schedule_obj = new JSONObject(schedule_str);
			ScheduleReboot(schedule_obj, context);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	private JSONObject ScheduleReboot(JSONObject schedule, Context context) throws JSONException, IllegalArgumentException
	{
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent rebootintent = new Intent();
		rebootintent.setAction(SCHEDULE_REBOOT);
		PendingIntent pendingintent = PendingIntent.getBroadcast(context, 0, rebootintent, PendingIntent.FLAG_UPDATE_CURRENT);

		// The same action and request code 0 make this PendingIntent match the one armed by
		// earlier calls, so this removes any pending reboot alarm before the schedule is parsed.
		am.cancel(pendingintent);

		//parsing schedule and set next reboot.
		//Schedule:{
		//	'days':['Monday', 'Tuesday', 'Wednesday','Thursday','Friday','Saturday','Sunday'],
		//	'time':'12:00'
		//}
			//If days is not found, no weekday is enabled and no reboot is scheduled.
			//If time is not found, just out of schedule.

		boolean dayinweek[] = new boolean[8];
		// Indexed by Calendar.DAY_OF_WEEK, which runs from 1 (Sunday) to 7 (Saturday), so slot 0
		// is never used.
		for (int i=0; i<8; i++){
			dayinweek[i] = false;
		}
		if(!schedule.has("days")) {
			Log.d(TAG, "days of schedule is not found. ");
		}else {

			JSONArray days = schedule.getJSONArray("days");
			if(days.length() > 0){
				/*
				 * Calendar day-of-week values, Sunday first
				 */
				HashMap<String, Integer> weekdays = new HashMap<String, Integer>();
				weekdays.put("Sunday", Calendar.SUNDAY); weekdays.put("Monday", Calendar.MONDAY);
				weekdays.put("Tuesday", Calendar.TUESDAY); weekdays.put("Wednesday", Calendar.WEDNESDAY);
				weekdays.put("Thursday", Calendar.THURSDAY); weekdays.put("Friday", Calendar.FRIDAY);
				weekdays.put("Saturday", Calendar.SATURDAY); 
				JSONArray writeback = new JSONArray();
				for(int i=0; i<days.length(); i++){
					boolean found = false;
					// Matching ignores case and accepts the full name or its first three letters,
					// so "mon", "MON" and "Monday" all select Monday and are written back as
					// "Monday".
					for(String key : weekdays.keySet()){
						String input_upper = days.getString(i).toUpperCase();
						String weekday_upper = key.toUpperCase();
						if(input_upper.equals(weekday_upper) || 
								input_upper.equals(weekday_upper.substring(0,3))){
							dayinweek[weekdays.get(key)] = true;
							found = true;
							writeback.put(key);
							break;
						}
					}
					if (!found){
						throw new IllegalArgumentException(String.format("%s is invalid for days.", days.getString(i)));
					}
				}
				// Replaces the caller's days with canonical names and keeps duplicates; for
				// example, ["Mon","monday"] becomes ["Monday","Monday"].
				schedule.put("days", writeback);
			}
		}
		if(!schedule.has("time")){
			Log.d(TAG, "time of schedule is not found.");

		}else {
			String time_str = schedule.getString("time");
			if(time_str == null){
				throw new IllegalArgumentException(
						"{'error':'\"time\" is invalid. Format is \"hh:mm\"'}");
			}
			// With a limit of 2, everything after the first colon goes to the minutes part, so
			// "12:30:00" fails parseInt on "30:00" and is rejected.
			String hhmm[] = time_str.split(":", 2);
			if(hhmm==null || hhmm.length != 2){
				throw new IllegalArgumentException(
						"{'error':'\"time\" is invalid. Format is \"hh:mm\"'}");
			}
			Integer hh, mm;
			try {
				// Out-of-range values are not rejected here; the default lenient Calendar rolls
				// them over, so "25:00" becomes 01:00 of the following day.
				hh = Integer.parseInt(hhmm[0]);
				mm = Integer.parseInt(hhmm[1]);
			} catch (NumberFormatException e) {
				e.printStackTrace();
				Log.d(TAG, "{'error':'\"time\" is invalid. Format is \"hh:mm\"'}");
				throw new IllegalArgumentException("\"time\" is invalid. Format is \"hh:mm\"", e);
			}
			Calendar now = Calendar.getInstance();
			Calendar next = Calendar.getInstance();
			next.set(Calendar.HOUR_OF_DAY, hh);
			next.set(Calendar.MINUTE, mm);
			next.set(Calendar.SECOND, 0);
			next.set(Calendar.MILLISECOND, 0);
			// A time equal to or earlier than now moves to tomorrow; for example, "12:00"
			// requested at 12:00:30 starts from tomorrow at 12:00.
			if(!next.after(now)) {
				next.add(Calendar.DATE, 1);
			}			
			boolean reboot_scheduled = false;
			// Tries at most seven consecutive dates from that candidate, which covers each weekday
			// once. For example, on Thursday at 14:00 with time "03:00" and days ["Mon"], the
			// candidate is Friday 03:00, then Saturday and Sunday, and the alarm lands on Monday
			// 03:00. If no day is enabled, nothing is armed.
			for(int i=0; i<7;i++){
				if(dayinweek[next.get(Calendar.DAY_OF_WEEK)]){
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						// set() is inexact from KitKat on
						am.setExact(AlarmManager.RTC, next.getTimeInMillis(), pendingintent);
					} else {
						am.set(AlarmManager.RTC, next.getTimeInMillis(), pendingintent);
					}
					reboot_scheduled = true;
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					Log.d(TAG, "Next reboot scheduled at " + format.format(next.getTime()) );
					break;
				}
				next.add(Calendar.DATE, 1);
			}
			
			if(!reboot_scheduled){
				Log.d(TAG, "There is no reboot schedule.");
			}
			Log.d(TAG, "Schedule:"+schedule);
		}
		return schedule;
	}


	@Override
	public void onReceive(Context context, Intent intent) {
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent rebootintent = new Intent("android.intent.action.REBOOT");
		PendingIntent pendingintent = null;
		// Only the Scala path uses this PendingIntent, and it was captured before the nowait,
		// interval and window extras are added, so those extras reach only the direct start below.
		pendingintent = PendingIntent.getActivity(context, 0, rebootintent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		/* SCALA hack start here */
		boolean Scala_variant = false;
		// Checks every listed variant after trimming it; an entry exactly equal to "Scala"
		// (case-sensitive) selects the delayed reboot.
		for (String var : g_ModelVariants) {
			var = var.trim();
			if ("Scala".equals(var)) {
				Scala_variant = true;
			}
		}
		/* SCALA hack end here */

		String action = intent.getAction();
		if(action.equals(SCHEDULE_REBOOT)) {

			// The skip file takes priority over both reboot paths: instead of rebooting, the next
			// occurrence is armed, so the schedule keeps running.
			if (new File(FILE_SKIP_SCHEDULE_REBOOT).exists()) {
				Log.d(TAG, "The reboot_file exists in "+FILE_SKIP_SCHEDULE_REBOOT);
				setNext(context);
			} else if (Scala_variant) { /* Scala variant */
				Log.d(TAG, "Reboot schedule for Scala variant");
				// The close request runs off the main thread, and the 15-second alarm below does
				// not wait for it, so the reboot follows whether or not the request succeeds.
				new ScalaCloseDBTask().execute();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					// set() is inexact from KitKat on
					am.setExact(AlarmManager.RTC, System.currentTimeMillis() + 15*1000, pendingintent);
				} else {
					am.set(AlarmManager.RTC, System.currentTimeMillis() + 15*1000, pendingintent);
				}
			}
			/* normal variants */
			else {
				// NEW_TASK is required to start an activity from a receiver's context.
				rebootintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				rebootintent.putExtra("nowait", 1);
				rebootintent.putExtra("interval", 1);
				rebootintent.putExtra("window", 0);
				ContextWrapper.startActivity(context, rebootintent);
			}

		} else if (action.equals(SET_NEXT_REBOOT)) {
			setNext(context);
		}
	}
	
	/**
	 * Asks a service on local port 9090 to close all its databases; any failure, including nothing
	 * listening, is only logged.
	 */
	private class ScalaCloseDBTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {

			// request close db
			HttpClient httpclient = new DefaultHttpClient();
			HttpGet httpget = new HttpGet("http://localhost:9090/close_all_db");
			try {
				// execute local HTTP GET request
				HttpResponse response = httpclient.execute(httpget);
				Log.d(TAG, "Response Code : " + response.getStatusLine().getStatusCode());
			} catch (Exception e) {
				Log.e(TAG, "HttpGet exception: " + e + " " + e.getMessage());
			}

			return null;
		}

		protected void onPostExecute(Long result) {
		}

	}
}
