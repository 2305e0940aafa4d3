/*
 * Serves device-management requests over HTTP for the player. After access-token checks,
 * handleRequest dispatches on the function name to configuration export, import and commit,
 * factory reset, reboot, power off, screenshots, system-update and task-manager calls, and player
 * notifications. Configuration changes move in three steps: importConfig normalizes and validates
 * a userPref name/value list, stages it into the static pending state of the Config* classes
 * through isNeedUpdate2, and stores it under an MD5 commit id. commitImportedConfig then checks
 * that id and replays the stored list through applyImportedConfig, and applyConfigs pushes each
 * changed group to the system. exportConfig builds the same name/value list from live device
 * state, and isUserPrefChanged compares incoming entries against it.
 */
package com.norrelio.adapi.servlet;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiEnterpriseConfig;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;


import com.google.common.net.InetAddresses;
import com.norrelio.adapi.IPreferenceManager;
import com.norrelio.adapi.ISystemUpdateManager;
import com.norrelio.adapi.ITaskManager;
import com.norrelio.adapi.IUserManager;
import com.norrelio.adapi.config.ConfigAppFallback;
import com.norrelio.adapi.config.ConfigAppStart;
import com.norrelio.adapi.config.ConfigAudio;
import com.norrelio.adapi.config.ConfigDebug;
import com.norrelio.adapi.config.ConfigEthernet;
import com.norrelio.adapi.config.ConfigGlobalProxy;
import com.norrelio.adapi.config.ConfigNorreLioCare;
import com.norrelio.adapi.config.ConfigLED;
import com.norrelio.adapi.config.ConfigMobile;
import com.norrelio.adapi.config.ConfigNFC;
import com.norrelio.adapi.config.ConfigNetworkUtils;
import com.norrelio.adapi.config.ConfigTime;
import com.norrelio.adapi.config.ConfigWifi;
import com.norrelio.adapi.config.NetworkConfigFunction;
import com.norrelio.admin.DeviceAdmin;
import com.norrelio.admin.DeviceAdminFactory;
import com.norrelio.compat.admin.SystemUpdatePolicyCompat;
import com.norrelio.compat.net.EthernetConfigCompat;
import com.norrelio.compat.net.EthernetManagerCompat;
import com.norrelio.compat.net.InetAddressCompat;
import com.norrelio.compat.net.IpConfigurationCompat;
import com.norrelio.compat.net.StaticIpConfigurationCompat;
import com.norrelio.compat.net.WifiEnterpriseConfigCompat;
import com.norrelio.compat.os.BuildCompat;
import com.norrelio.compat.os.SystemPropertiesCompat;
import com.norrelio.compat.provider.SettingsCompat;

import java.util.Arrays;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * handleRequest is synchronized on the servlet instance, so two requests to one instance never run
 * their import, commit or apply steps at the same time. The Config* classes it stages values into
 * keep their pending state in static fields, so that state is shared by every caller in the
 * process.
 */
public class TaskServlet extends AdapiServlet{
	/**
	 * Filled in init with three host names: the empty string, "localhost" and the device's local
	 * hostname as reported by BuildCompat.ADAPI.
	 */
	public HashSet allowedHosts;
	/**
	 * Device-administration helper created in init; reboot, power off and the factory-reset
	 * fallbacks all go through it.
	 */
	public DeviceAdmin deviceAdmin;
	/**
	 * Maps a notify messageId to the millisecond time it was last processed. handleNotify creates
	 * the map on first use and overwrites an id's entry each time that id is processed rather than
	 * suppressed.
	 */
	public static HashMap messageTimes = null;


	/**
	 * Maps each console setting key that the getters and setters below accept to the
	 * SharedPreferences file that holds it. All five keys share one file. A key missing from this
	 * map makes the getters return their default and the setters do nothing.
	 */
	public static final HashMap settingPrefFiles = new HashMap<String, String>() {
		{
			this.put("disableAutoStart", "adapi_app_settings_key_com.norrelio.console");
			this.put("hideIpAddress", "adapi_app_settings_key_com.norrelio.console");
			this.put("disableLockTask", "adapi_app_settings_key_com.norrelio.console");
			this.put("disableTouchScreen", "adapi_app_settings_key_com.norrelio.console");
			this.put("unlockRegion", "adapi_app_settings_key_com.norrelio.console");
		}
	};
	/**
	 * Reads a console boolean. An unmapped key or one never stored returns defaultValue unchanged,
	 * which may be null, so a caller passing null can tell "never set" apart from false;
	 * exportConfig relies on this for disableTouchScreen.
	 */
	public final Boolean getBooleanSetting(String key, Boolean defaultValue) {
		if(!settingPrefFiles.containsKey(key))
			return defaultValue;

		String prefFile = (String)settingPrefFiles.get(key);
		SharedPreferences pref = context.getSharedPreferences(prefFile, Context.MODE_PRIVATE);
		if(pref!=null) {
			try {
				// The contains check means the fallback handed to getBoolean is only a formality,
				// since the key is known to exist; a null default becomes false there only to
				// satisfy the primitive parameter. A value stored under another type makes
				// getBoolean throw, which is swallowed so defaultValue is returned.
				if(pref.contains(key))
					return pref.getBoolean(key, defaultValue == null ? false : defaultValue.booleanValue());
			}catch(Exception e) {}
		}
		return defaultValue;
	}

	/**
	 * Writes a console boolean. Null removes the key, so a later read falls back to the caller's
	 * default instead of a stored false. apply() changes the in-memory value at once and writes
	 * the file asynchronously.
	 */
	public final void setBooleanSetting(String key, Boolean value) {
		if(!settingPrefFiles.containsKey(key))
			return;

		String prefFile = (String)settingPrefFiles.get(key);
		SharedPreferences pref = context.getSharedPreferences(prefFile, Context.MODE_PRIVATE);
		if(pref!=null) {
			SharedPreferences.Editor editor = pref.edit();
			if(value == null) {
				if(pref.contains(key))
					editor.remove(key);
			}
			else
				editor.putBoolean(key, value.booleanValue());
			editor.apply();
		}
	}

	/**
	 * Same lookup as getBooleanSetting but for the string-valued unlockRegion. Returns null when
	 * the key is unmapped, unset, or stored with another type.
	 */
	public final String getUnlockRegion() {
		if(!settingPrefFiles.containsKey("unlockRegion"))
			return null;

		String prefFile = (String)settingPrefFiles.get("unlockRegion");
		SharedPreferences pref = context.getSharedPreferences(prefFile, Context.MODE_PRIVATE);
		if(pref!=null) {
			try {
				if(pref.contains("unlockRegion"))
					return pref.getString("unlockRegion", null);
			}catch(Exception e) {}
		}
		return null;
	}

	/**
	 * Stores unlockRegion. Null removes it, and exportConfig then leaves the entry out because it
	 * only exports a non-empty region.
	 */
	public final void setUnlockRegion(String value) {
		if(!settingPrefFiles.containsKey("unlockRegion"))
			return;

		String prefFile = (String)settingPrefFiles.get("unlockRegion");
		SharedPreferences pref = context.getSharedPreferences(prefFile, Context.MODE_PRIVATE);
		if(pref!=null) {
			SharedPreferences.Editor editor = pref.edit();
			if(value == null) {
				if(pref.contains("unlockRegion"))
					editor.remove("unlockRegion");
			}
			else
				editor.putString("unlockRegion", value);
			editor.apply();
		}
	}

	/**
	 * Screenshot path for SDK levels below 25: runs the screencap binary, buffers its standard
	 * output and writes it to the response. The command is assembled from body options. For
	 * example, displayId 1, quality 70, width 640, height 360 and type image/png give
	 * "/system/bin/screencap -d 1 -q 70 -s 640x360 -p ".
	 */
	public static void captureScreencap(NorreLioRequest norrelioReq)
	{
		JSONObject body = norrelioReq.body;

		HttpServletResponse response = norrelioReq.response;

		String cmd = (String)"/system/bin/screencap ";
		String type = (String)"image/jpeg";

		if(body!=null){
			// This branch replaces cmd outright instead of appending, so it has to run before the
			// quality and size options are added, or they would be lost.
			if (JSONUtil.getIntOrNull("displayId", body) != null)
				cmd = "/system/bin/screencap -d " + JSONUtil.getIntOrNull("displayId", body) + " ";

			if (JSONUtil.getStringOrNull("type", body) != null)
				type = JSONUtil.getStringOrNull("type", body);

			if (JSONUtil.getIntOrNull("quality", body) != null)
				cmd += ("-q " + JSONUtil.getIntOrNull("quality", body) + " ");

			// A size is added only when both width and height are present and positive; otherwise
			// screencap keeps the display's native size.
			if (JSONUtil.getIntOrNull("width", body) != null && JSONUtil.getIntOrNull("height", body) != null)
			{
				int width = JSONUtil.getIntOrNull("width", body).intValue();
				int height = JSONUtil.getIntOrNull("height", body).intValue();
				if(width > 0 && height > 0)
					cmd += ("-s " + width + "x" + height + " ");
			}
		}

		String capture_cmd = cmd;

		// Any type string containing "image/png" selects -p. Every other value, including an
		// unknown type, selects -j, which matches the Content-Type header chosen further down.
		if (type.indexOf("image/png") >= 0)
			capture_cmd += "-p ";
		else
			capture_cmd += "-j ";

		try {
			Process process = Runtime.getRuntime().exec(capture_cmd);
			InputStream input = process.getInputStream();

			ByteArrayOutputStream b = new ByteArrayOutputStream();

			int n = 0;
			long totalByte = 0;
			byte[] buffer = new byte[4096];

			int cnt = 0;

			// Waits for the first output byte for at most 30 polls of 100 ms, about three seconds.
			// After that, reading starts whether or not data has arrived.
			while(input.available()==0 && cnt < 30){
				cnt++;
				Thread.sleep(100);
			}

			// Reads until end of stream (n < 0); a zero-length read simply loops again. Everything
			// is buffered first so Content-Length can be set before any body bytes are written.
			while(true){

				n=input.read(buffer, 0, buffer.length);

				if(n>0)
				{
					totalByte += n;
					b.write(buffer, 0, n);
				}
				else{

					if(n<0)
					{
						break;
					}
					else
					{
						continue;
					}
				}
			}

			// No output at all counts as a failed capture: the status is 500 and the process is
			// destroyed instead of waited for.
			if(totalByte == 0)
			{
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				process.destroy();
			}else{
				input.close();
				// The pipe is drained completely before waitFor, so the child cannot stall on a
				// full output pipe while this thread waits for it to exit.
				process.waitFor();

				response.setStatus(HttpServletResponse.SC_OK);

				if (type.indexOf("image/png") >= 0)
					response.setHeader("Content-Type", "image/png");
				else
					response.setHeader("Content-Type", "image/jpeg");

				// totalByte equals the number of bytes held in b, so the Content-Length header
				// matches what writeTo sends.
				response.setHeader("Content-Length", String.valueOf(totalByte));
				response.setHeader("Content-Location", "in-your-dream");
				response.setHeader("Cache-Control", "no-cache, no-store");
				OutputStream responseOutputStream = response.getOutputStream();

				b.writeTo(responseOutputStream);
				responseOutputStream.close();
			}
		} catch (InterruptedException e) {
			// Each failure path sets 500 and logs the stack trace; the body stays empty.
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			e.printStackTrace();
		} catch (IOException e) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			e.printStackTrace();
		}
	}

	/**
	 * Acts only when AdapiServlet.family has ordinal 1. It writes "0" to the RTC register node in
	 * sysfs, replacing the contents because append is false. Any failure, such as a missing node,
	 * is logged and ignored. applyImportedConfig calls this when a hardware.rtc.0.power entry is
	 * present.
	 */
	public static void closeRtcPower()
	{
		if(AdapiServlet.family.ordinal() == 1){
			String rtc_file = "/sys/class/aml_rtc/rtc_static_reg";
			File file = new File(rtc_file);
			FileOutputStream fos;
			try {
				fos = new FileOutputStream(file, false);
				fos.write("0".getBytes());
				fos.close();
			} catch (Exception e) {
				e.printStackTrace();
				Log.d("TaskServlet", "Close RTC power failed");
			}
		}
	}

	/**
	 * Set changed settings
	 */
	public static void applyConfigs()
	{
		// Groups are pushed in a fixed order: proxy, Wi-Fi, Ethernet, mobile, time, debug, audio,
		// LED, care service, NFC. A group runs only when its class reports pending changes. One
		// try covers all of them, so an exception in one group skips every group after it.
		try{
			/* Apply proxy configs */
			if(ConfigGlobalProxy.hasChanged()){
				ConfigGlobalProxy.apply();
			}
			/* Apply wifi configs */
			if(ConfigWifi.isReconnectRequired()){
				ConfigWifi.applyConfig();
			}
			/* Apply ethernet configs */
			if(ConfigEthernet.isConfigApplied()){
				ConfigEthernet.apply();
			}
			/* Apply mobile configs */
			if(ConfigMobile.isConfigChanged()){
				ConfigMobile.applyConfig();
			}
			/* Apply time configs */
			if(ConfigTime.isChanged()){
				ConfigTime.apply();
			}
			/* Apply debug configs */
			if(ConfigDebug.hasPendingChanges()){
				ConfigDebug.applyPending();
			}
			/* Apply audio configs */
			if(ConfigAudio.hasPendingChanges()){
				ConfigAudio.applyPending();
			}
			/* Apply brightness configs */
			if(ConfigLED.hasPendingChanges()){
				ConfigLED.apply();
			}
			/* Apply NorreLioCare configs */
			if(ConfigNorreLioCare.hasPendingChanges()){
				ConfigNorreLioCare.apply();
			}
			/* Apply NFC configs */
			if(ConfigNFC.isChanged()){
				ConfigNFC.apply();
			}
		}
		catch(Exception e){
			Log.d("TaskServlet", "Set Failed");
			e.printStackTrace();
		}
	}

	@Override
	public final void init(ServletConfig config) throws ServletException
	{
		// The parent initialization runs before any of the lines below read context.
		super.init(config);

		deviceAdmin = DeviceAdminFactory.DEFAULT_INSTANCE.getDeviceAdmin(context);
		allowedHosts = new HashSet();
		allowedHosts.add("");
		allowedHosts.add("localhost");
		// The hostname is resolved once here, so a later hostname change is not reflected in
		// allowedHosts.
		allowedHosts.add(BuildCompat.ADAPI.getLocalHostname(context));
	}

	@Override
	public final synchronized void handleRequest(NorreLioRequest norrelioReq)
			throws Exception {

		// The function name selects the operation. notify is the only one that does not always
		// need an access token.
		String uriPath = norrelioReq.getFunctionName();
		if(uriPath.equals("notify")){
			// A notify from a local client is accepted without a token. A remote notify and every
			// other function must pass hasAccessToken.
			if(!norrelioReq.isLocalClient()) {
				if(!hasAccessToken(norrelioReq.accessToken)){
					// A rejected remote notify gets 403 with only a Date header. This differs from
					// the other functions, which send an ACCESSVIOLATION error body.
					norrelioReq.response.setStatus(HttpServletResponse.SC_FORBIDDEN);
					Date time = new Date();
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
					String date = sdf.format(time);

					HashMap headers = new HashMap<String, String>();
					headers.put("Date", date);
					norrelioReq.setHeaders(headers);
					return;
				}
			}

			handleNotify(norrelioReq);
		}else{
			if(!hasAccessToken(norrelioReq.accessToken))
			{
				norrelioReq.response.setStatus(HttpServletResponse.SC_FORBIDDEN);
				norrelioReq.sendError("ACCESSVIOLATION");
			}else{
				// exportConfiguration sets status 200 before building the export, so the status is
				// already set if building it throws.
				if(uriPath.equals("exportConfiguration")){
					norrelioReq.response.setStatus(HttpServletResponse.SC_OK);
					norrelioReq.sendJson(exportConfig());
				}
				else if(uriPath.equals("importConfiguration")){
					norrelioReq.response.setStatus(HttpServletResponse.SC_OK);
					norrelioReq.sendJson(importConfig(norrelioReq.body));
				}
				else if(uriPath.equals("commitConfiguration")){
					// commitConfiguration sends its result first and applies afterwards. The
					// client therefore gets its answer before network changes, such as a Wi-Fi or
					// Ethernet reconfiguration, take effect. applyConfigs acts on the pending
					// state that commitImportedConfig staged.
					norrelioReq.response.setStatus(HttpServletResponse.SC_OK);
					norrelioReq.sendJson(commitImportedConfig(norrelioReq.body));

					Log.d("TaskServlet", "Set after response");
					applyConfigs();
				}
				else if(uriPath.equals("factoryReset")){
					norrelioReq.response.setStatus(HttpServletResponse.SC_OK);
					norrelioReq.sendJson(factoryReset());
				}
				else if(uriPath.equals("reboot")){
					norrelioReq.response.setStatus(HttpServletResponse.SC_OK);
					// The reboot is requested before the empty JSON reply is written.
					deviceAdmin.rebootDevice();
					JSONObject json = new JSONObject("{}");
					norrelioReq.sendJson(json);
				}
				else if(uriPath.equals("powerOff")){
					norrelioReq.response.setStatus(HttpServletResponse.SC_OK);
					// As with reboot, shutdown is requested before the empty reply is sent.
					deviceAdmin.shutdownDevice();
					JSONObject json = new JSONObject("{}");
					norrelioReq.sendJson(json);
				}
				else if(uriPath.equals("screenshot")){
					// From SDK 25 the screen is captured through a mirrored virtual display. Older
					// releases fall back to the screencap binary.
					if(Build.VERSION.SDK_INT >= 25)
						captureScreenshot(norrelioReq);
					else
						captureScreencap(norrelioReq);
				}
				else if(uriPath.equals("installSystemUpdate")){
					// The body text, or null when there is no body, goes to the update manager's
					// queryStatus, and its string result is returned as plain text. A disconnected
					// service gives status 500 and a thrown exception.
					ISystemUpdateManager usms = signageService.getSystemUpdateManager();
					if(usms != null)
					{
						String requestString = null;
						if(norrelioReq.body != null)
							requestString = norrelioReq.body.toString();
						String result = usms.queryStatus(requestString);
						norrelioReq.sendText(result);
					}
					else{
						norrelioReq.response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
						throw new NullPointerException("SystemUpdateManagerService disconnected");
					}
				}
				else if(uriPath.equals("clearCache")) {
					// clearCache passes the body text to the task manager's startTask and returns
					// the result string as text. A missing service gives 500 and an exception.
					ITaskManager tms = signageService.getTaskManager();
					if(tms != null)
					{
						String result = tms.startTask(norrelioReq.body == null ? null : norrelioReq.body.toString(), null);
						norrelioReq.sendText(result);
					}
					else{
						norrelioReq.response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
						throw new NullPointerException("TaskManagerService disconnected");
					}
				}
				else if(uriPath.equals("clearData")) {
					// clearData uses the same pattern with scheduleTask.
					ITaskManager tms = signageService.getTaskManager();
					if(tms != null)
					{
						String result = tms.scheduleTask(norrelioReq.body == null ? null : norrelioReq.body.toString(), null);
						norrelioReq.sendText(result);
					}
					else{
						norrelioReq.response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
						throw new NullPointerException("TaskManagerService disconnected");
					}
				}
				else {
					// Unknown function names get 500 and an exception naming the function.
					norrelioReq.response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					throw new Exception(uriPath + " not supported.");
				}
			}
		}
	}
	/**
	 * Returns true when any entry in userPref would differ from the device's current state as
	 * given by exportConfig. It skips entries whose value is null. It also skips the prefixes that
	 * isNeedUpdate2 checks in other ways: through the Config* pending flags, the video-out
	 * comparison, or the app start and fallback classes. Example: info.playerName "Lobby" while
	 * the export holds "Hall" returns true.
	 */
	public final boolean isUserPrefChanged(JSONArray userPref) throws JSONException{
		int i;
		JSONObject pref = new JSONObject("{}");
		boolean needUpdate = false;
		// The current configuration is exported once, and each entry is looked up in that snapshot
		// by name.
		JSONArray userprefs = JSONUtil.getJSONArrayOrNull("userPref", exportConfig());

		for (i=0; i<userPref.length(); i++){
			// An element that is not a JSONObject throws ClassCastException. An entry with a value
			// but no name throws at the prefix checks. Both exceptions propagate to the caller.
			JSONObject item = (JSONObject)userPref.get(i);
			String name =  JSONUtil.getStringOrNull("name", item);
			String value =  JSONUtil.getStringOrNull("value", item);

			if(value == null ||
					name.startsWith("hardware.videoOut") ||
					name.startsWith("app.start") ||
					name.startsWith("app.fallback") ||
					name.startsWith("net.global.proxy") ||
					name.startsWith("net.wifi") ||
					name.startsWith("net.ethernet") ||
					name.startsWith("hardware.audioOut") ||
					name.startsWith("time") ||
					name.startsWith("debug") ||
					name.startsWith("hardware.light") ||
					name.startsWith("led") ||
					name.startsWith("service.icare") ||
					name.startsWith("app.settings.com.norrelio.icareservice") ||
					name.startsWith("nfc"))
				continue;

			String userpref = JSONUtil.getValueByName(name, userprefs);

			// A hardware.rtc.0.power entry always counts as a change, whatever its value.
			if(name.equals("hardware.rtc.0.power")){
				Log.d("TaskServlet", "Found need update rtc");
				needUpdate = true;
			}

			// For reboot days, a change is reported when the two split results differ in length,
			// or when any of the seven weekday abbreviations appears in only one of the two
			// strings, compared in upper case.
			if(name.equals("schedule.reboot.days")){
				String[] days = value.split("|");
				String[] oldDays = userpref.split("|");

				if(days.length != oldDays.length){
					needUpdate = true;
				}
				else{
					if((value.toUpperCase().contains("SUN") != userpref.toUpperCase().contains("SUN")) ||
							(value.toUpperCase().contains("MON") != userpref.toUpperCase().contains("MON")) ||
							(value.toUpperCase().contains("TUE") != userpref.toUpperCase().contains("TUE")) ||
							(value.toUpperCase().contains("WED") != userpref.toUpperCase().contains("WED")) ||
							(value.toUpperCase().contains("THU") != userpref.toUpperCase().contains("THU")) ||
							(value.toUpperCase().contains("FRI") != userpref.toUpperCase().contains("FRI")) ||
							(value.toUpperCase().contains("SAT") != userpref.toUpperCase().contains("SAT"))){
						needUpdate = true;
					}
				}
			}
			else if(name.equals("security.users.admin.password")) {
				try {
					IUserManager ums = signageService.getUserManager();
					if(ums != null) {
						long ret = ums.getRemainingTime("admin", value);
						if(ret != 0)
							needUpdate = true;
					}
					else
						throw new NullPointerException("UserManagerService disconnected");
				}catch(Exception e) {
					Log.e("TaskServlet", "check admin password failed!", e);
					needUpdate = true;
				}
			}
			else if(name.equals("system.update.policy")) {
				// For the update policy, the firmware version string is compared with the policy
				// parsed from the current exported value. Failures are ignored and add nothing.
				try {
					ISystemUpdateManager usms = signageService.getSystemUpdateManager();
					if(usms != null) {
						String version = usms.getFirmwareVersion();
						if(!version.equals(SystemUpdatePolicyCompat.fromJson(userpref).toString()))
							needUpdate = true;
					}
				}catch(Exception e) {}
			}

			// A final generic test applies to every entry that gets here. A name missing from the
			// export, or a value that differs as a string, marks a change. The special cases above
			// can therefore only add changes, never clear one.
			if(!(userpref != null && value.equals(userpref)))
				needUpdate = true;
		}
		return needUpdate;
	}

	/**
	 * Second step of the import protocol. It reads the JSON that importConfig stored under
	 * "userPref" in the adapi_import_config file, which holds a commitId, restartRequired and the
	 * userPref array. That list is applied only when the caller's commitId equals the stored one.
	 * With nothing stored, the default "{}" has no commitId, so every id is rejected.
	 */
	public final JSONObject commitImportedConfig(JSONObject body) throws JSONException{
		SharedPreferences pref = context.getSharedPreferences("adapi_import_config", Context.MODE_PRIVATE);
		String commitId = JSONUtil.getStringOrNull("commitId", body);
		JSONObject userPref = new JSONObject(pref.getString("userPref", "{}"));

		if(commitId != null)
		{
			String expectedCommitId = JSONUtil.getStringOrNull("commitId", userPref);

			JSONObject result = new JSONObject("{}");

			if(commitId.equals(expectedCommitId)){
				applyImportedConfig(userPref);
				result.put("commitId", expectedCommitId);
				// restartRequired is copied from the stored import response; importConfig always
				// writes false there.
				result.put("restartRequired", JSONUtil.getBooleanOrNull("restartRequired", userPref));
			}
			else
				result.put("error", "commit id not valid");

			return result;
		}else
			return new JSONObject("{'error':'parameters missed'}");
	}

	/**
	 * Builds {"userPref":[{"name":..,"value":..},...]} from the device's current state. Proxy,
	 * Ethernet, mobile and debug are read under their class's write lock. A group that fails to
	 * read becomes null, is logged and is left out, so the export can be partial instead of
	 * failing. Entries appear in this order: player info, locale, video outputs, app start, app
	 * fallback, console settings, reboot schedule, then audio, proxy, Wi-Fi, Ethernet, mobile,
	 * time, debug, LED, care service and NFC.
	 */
	public final JSONObject exportConfig() throws JSONException{
			/* Get PlayerName and PlayGroup */
		String playerName = "";
		String playGroup = "";
		String playGroupMaster = "";
		// Player name, group and master come from the preference manager's values. Any failure,
		// including a missing service, leaves them as empty strings.
		try {
			IPreferenceManager preferenceService = signageService.getPreferenceManager();
			ContentValues lastest = preferenceService.queryValues(0, null, null);
			if(lastest.containsKey("playerName")){
				playerName= lastest.getAsString("playerName");
			}
			if(lastest.containsKey("playGroup")){
				playGroup= lastest.getAsString("playGroup");
			}
			// the group master is read whenever a play group is present
			if(lastest.containsKey("playGroup")){
				playGroupMaster= lastest.getAsString("playGroupMaster");
			}
		} catch (Exception e) {
		}

		Locale locale;
		// The persisted persist.sys.locale property takes priority. When it is absent or empty,
		// the first resource locale is used: read through getLocales on SDK 24 and later, and
		// through the older locale field before that.
		String currentlocale = SystemPropertiesCompat.getProperty("persist.sys.locale", null);

		if (Build.VERSION.SDK_INT >= 24) {
			locale = context.getResources().getConfiguration().getLocales().get(
					0);
		} else {
			locale = context.getResources().getConfiguration().locale;
		}

		if(currentlocale == null || currentlocale.isEmpty())
			currentlocale = locale.toLanguageTag();

		ConnectivityManager nwcm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

		/* Get audio settings. */
		JSONArray audioconfig;
		try{
			audioconfig = new JSONArray();
			// Volume is exported only when it is finite, and the HDMI sampling rate only when it
			// is positive. Any exception drops the whole audio group.
			double volume = ConfigAudio.audioManager.getVolumeFraction();
			if(!Double.isInfinite(volume) && !Double.isNaN(volume))
				audioconfig.put(new JSONObject().put("name", "hardware.audioOut.0.masterSoundLevel").put("value", volume));
			int samplingRate = ConfigAudio.readHdmiAudioRate();
			if(samplingRate > 0)
				audioconfig.put(new JSONObject().put("name", "hardware.hdmi.audio.samplingrate").put("value", samplingRate));
		}catch (Exception e) {
			audioconfig = null;
		}
		if(audioconfig == null)
			Log.e("TaskServlet", "get audio config failed");

		/* Get Global Proxy Setting */
		JSONArray proxyconfig;
		// The proxy value is read from the console settings file while ConfigGlobalProxy's write
		// lock is held. The finally block releases the lock even when reading throws.
		ConfigGlobalProxy.lockWrite();
		try{
			proxyconfig = new JSONArray();
			String recommendedProxy = ConfigGlobalProxy.context.getSharedPreferences("adapi_app_settings_key_com.norrelio.console", 0).getString("recommendedGlobalProxy", "");
			try{
				JSONObject proxyJson = new JSONObject(recommendedProxy);
				proxyJson.remove("password");
				proxyJson.toString();
			}catch (Exception e) {}
			proxyconfig.put(new JSONObject().put("name", "net.global.proxy")
					.put("value", ConfigGlobalProxy.context.getSharedPreferences("adapi_app_settings_key_com.norrelio.console", 0).getString("recommendedGlobalProxy", "")));
		}catch (Exception e) {
			Log.e("ConfigGlobalProxy", "error = " + e.toString());
			proxyconfig = null;
		}finally{
			ConfigGlobalProxy.unlockWrite();
		}

		if(proxyconfig == null)
			Log.e("TaskServlet", "get proxy config failed");

		/* Get wifi settings. */
		JSONArray wificonfig = ConfigWifi.exportConfig();

		if(wificonfig == null)
			Log.e("TaskServlet", "get wifi config failed");

		/* Get ethernet settings. */
		JSONArray ethernetconfig;
		ConfigEthernet.lockWrite();
		try{
			ethernetconfig = new JSONArray();
			EthernetManagerCompat ethernetManager = ConfigEthernet.ethernetManager;
			// Ethernet is reported enabled only when an Ethernet manager exists and reports itself
			// available. The remaining entries need a configuration for the default interface.
			ConfigEthernet.putValue(ethernetconfig, "net.ethernet.enabled", ethernetManager == null ? false : ethernetManager.isAvailable(), null);
			EthernetConfigCompat ethernetCfg = ethernetManager == null ? null : ethernetManager.getConfiguration(ethernetManager.getDefaultInterface());
			if(ethernetCfg != null){
				IpConfigurationCompat ipConfig = ethernetCfg.ipConfiguration;
				StaticIpConfigurationCompat staticIpConfig = ipConfig.staticIpConfiguration;
				IpConfigurationCompat.IpAssignment assignment = ipConfig.ipAssignment;
				// STATIC maps to dhcp.enabled false, and both DHCP and UNASSIGNED map to true. Any
				// other assignment leaves the entry out.
				if(assignment == IpConfigurationCompat.IpAssignment.STATIC)
					ConfigEthernet.putValue(ethernetconfig, "net.ethernet.dhcp.enabled", Boolean.FALSE, null);
				else if(assignment == IpConfigurationCompat.IpAssignment.DHCP)
					ConfigEthernet.putValue(ethernetconfig, "net.ethernet.dhcp.enabled", Boolean.TRUE, null);
				else if(assignment == IpConfigurationCompat.IpAssignment.UNASSIGNED)
					ConfigEthernet.putValue(ethernetconfig, "net.ethernet.dhcp.enabled", Boolean.TRUE, null);

				// Address, gateway and DNS servers are exported only for a static assignment that
				// has a static configuration. A missing gateway becomes "". The DNS addresses are
				// mapped by NetworkConfigFunction and joined by ConfigNetworkUtils.
				if(assignment == IpConfigurationCompat.IpAssignment.STATIC && staticIpConfig != null){
					ConfigEthernet.putValue(ethernetconfig, "net.ethernet.ip", staticIpConfig.linkAddress, "");
					InetAddress gatewayAddress = staticIpConfig.gateway;
					ConfigEthernet.putValue(ethernetconfig, "net.ethernet.gateway", gatewayAddress != null ? gatewayAddress.getHostAddress() : "", null);
					ConfigEthernet.putValue(ethernetconfig, "net.ethernet.dnsServers",
							ConfigNetworkUtils.joinToString(staticIpConfig.dnsServers.stream().map(new NetworkConfigFunction(0))), null);
				}

				/* 0 is open, 3 is EAP */
				int authType = ethernetCfg.getSecurityType();
				String authentication = null;
				boolean isEap = false;
				// A security type other than 0 or 3 leaves authentication null, which is passed to
				// putValue with "" as its fallback argument.
				if(authType == 0)
					authentication = "OPEN";
				else if(authType == 3){
					authentication = "EAP";
					isEap = true;
				}
				ConfigEthernet.putValue(ethernetconfig, "net.ethernet.authentication", authentication, "");

				// Enterprise fields are exported only for EAP. Method names go through the Eap and
				// Phase2 toName tables, CA aliases are joined into one string, and the client
				// certificate alias is URI-encoded.
				WifiEnterpriseConfigCompat enterpriseConfig = isEap ? ethernetCfg.enterpriseConfig : null;
				if(enterpriseConfig != null){
					WifiEnterpriseConfig wifiEnterpriseConfig = enterpriseConfig.wifiEnterpriseConfig;
					ConfigEthernet.putValue(ethernetconfig, "net.ethernet.eap.method",
							WifiEnterpriseConfigCompat.Eap.toName(wifiEnterpriseConfig.getEapMethod()), null);
					ConfigEthernet.putValue(ethernetconfig, "net.ethernet.eap.phase2Method",
							WifiEnterpriseConfigCompat.Phase2.toName(wifiEnterpriseConfig.getPhase2Method()), null);
					ConfigEthernet.putValue(ethernetconfig, "net.ethernet.eap.identity", wifiEnterpriseConfig.getIdentity(), "");
					ConfigEthernet.putValue(ethernetconfig, "net.ethernet.eap.anonymousIdentity",
							wifiEnterpriseConfig.getAnonymousIdentity(), "");
					ConfigEthernet.putValue(ethernetconfig, "net.ethernet.eap.caPath", enterpriseConfig.getCaPath(), "");
					String[] caCertificates = enterpriseConfig.getCaCertificateAliases();
					String caCert = caCertificates == null ? null : ConfigNetworkUtils.joinToString(Arrays.stream(caCertificates));
					ConfigEthernet.putValue(ethernetconfig, "net.ethernet.eap.caCert", caCert, "");
					String clientCertificate = enterpriseConfig.getClientCertificateAlias();
					String clientCert = clientCertificate == null ? null : Uri.encode(clientCertificate);
					ConfigEthernet.putValue(ethernetconfig, "net.ethernet.eap.clientCert", clientCert, "");
					String domainSuffixMatch;
					// domainSuffixMatch needs API 23 and trustOnFirstUse needs API 33. Older
					// releases export "" and false instead.
					if(Build.VERSION.SDK_INT >= 23)
						domainSuffixMatch = enterpriseConfig.wifiEnterpriseConfig.getDomainSuffixMatch();
					else
						domainSuffixMatch = "";
					ConfigEthernet.putValue(ethernetconfig, "net.ethernet.eap.domainSuffixMatch", domainSuffixMatch, "");
					ConfigEthernet.putValue(ethernetconfig, "net.ethernet.eap.trustOnFirstUse",
							Build.VERSION.SDK_INT >= 33 ? enterpriseConfig.wifiEnterpriseConfig.isTrustOnFirstUseEnabled() : false, null);
				}
			}
		}catch (Exception e) {
			Log.e("ConfigEthernet", "export", e);
			ethernetconfig = null;
		}finally{
			ConfigEthernet.unlockWrite();
		}
		if(ethernetconfig == null)
			Log.e("TaskServlet", "get ethernet config failed");

		/* Get mobile settings. */
		JSONArray mobileconfig;
		ConfigMobile.lockWrite();
		try{
			// APN, user and preferred network come from the current APN values. A pin marked "REJ"
			// adds net.mobile.pin_rejected with value true.
			ContentValues mobileValues = ConfigMobile.getCurrentApnValues();
			mobileconfig = new JSONArray();
			mobileconfig.put(new JSONObject().put("name", "net.mobile.apn")
					.put("value", mobileValues.getAsString("apn")));
			mobileconfig.put(new JSONObject().put("name", "net.mobile.user")
					.put("value", mobileValues.getAsString("user")));
			mobileconfig.put(new JSONObject().put("name", "net.mobile.preferredNetwork")
					.put("value", mobileValues.getAsString("preferredNetwork")));
			if(mobileValues.getAsString("pin").equals("REJ"))
				mobileconfig.put(new JSONObject().put("name", "net.mobile.pin_rejected").put("value", true));
		}catch (Exception e) {
			e.printStackTrace();
			mobileconfig = null;
		}finally{
			ConfigMobile.unlockWrite();
		}

		if(mobileconfig == null)
			Log.e("TaskServlet", "get mobile config failed");

		/* Get reboot schedule. */
		SharedPreferences pref = context.getSharedPreferences("adapi_servlet", Context.MODE_PRIVATE);
		String rebootCfg = "{}";
		if(pref!=null)
			rebootCfg = pref.getString("REBOOT_SCHEDULE", "{}");
		JSONObject rebootCfgJSON = new JSONObject(rebootCfg);

		/* Get date time settings. */
		JSONArray timeconfig = ConfigTime.toJsonArray();

		if(timeconfig == null)
			Log.e("TaskServlet", "get time config failed");

		/* Get debug settings. */
		JSONArray debugconfig;
		ConfigDebug.lock.writeLock().lock();
		try{
			// The adb and adb-over-TCP flags are exported only when readCurrentState provides
			// them.
			ContentValues debugValues = ConfigDebug.readCurrentState();
			Boolean adbEnabled = (Boolean)debugValues.get("debug.adb.enabled");
			Boolean adbTcpEnabled = (Boolean)debugValues.get("debug.adb.tcp.enabled");
			debugconfig = new JSONArray();
			if(adbEnabled != null)
				debugconfig.put(new JSONObject().put("name", "debug.adb.enabled").put("value", adbEnabled.booleanValue()));
			if(adbTcpEnabled != null)
				debugconfig.put(new JSONObject().put("name", "debug.adb.tcp.enabled").put("value", adbTcpEnabled.booleanValue()));
		}catch (Exception e) {
			e.printStackTrace();
			debugconfig = null;
		}finally{
			ConfigDebug.unlockWrite();
		}

		if(debugconfig == null)
			Log.e("TaskServlet", "get debug config failed");

		/* Get Brightness settings. */
		JSONArray brightnessconfig = ConfigLED.getSettings();

		if(brightnessconfig == null)
			Log.e("TaskServlet", "get led config failed");

		/* NorreLioCare config */
		JSONArray norrelioCareConfig = ConfigNorreLioCare.getEnabledSettings();
		if(norrelioCareConfig == null)
			Log.e("TaskServlet", "get NorreLioCare config failed");

		/* NFC config */
		JSONArray nfcConfig = ConfigNFC.toJsonArray();
		if(nfcConfig == null)
			Log.e("TaskServlet", "get NFC config failed");

		// A schedule without a days array exports schedule.reboot.days as "".
		JSONArray rebootCfgDays = JSONUtil.getJSONArrayOrNull("days", rebootCfgJSON);
		String rebootDays = "";
		HardwareVideoOutSettings[] videoOut = HardwareVideoOutSettings.getAllSettings(context);

		if(rebootCfgDays != null)
		{
			// Stored days are joined with "|", so ["MON","FRI"] becomes "MON|FRI".
			// applyImportedConfig splits on the same separator when the value comes back.
			for(int i=0;i<rebootCfgDays.length(); i++){
				rebootDays += rebootCfgDays.getString(i);
				if(i < rebootCfgDays.length() - 1)
					rebootDays += "|";
			}
		}

		String rebootTime = JSONUtil.getStringOrNull("time", rebootCfgJSON);

		JSONObject json = new JSONObject();

		JSONArray userPref = new JSONArray();
		json.put("userPref", userPref);

		/* Get Player Information. */
		userPref.put(JSONUtil.createNameValuePair("info.playerName", playerName));
		userPref.put(JSONUtil.createNameValuePair("info.playGroup", playGroup));
		userPref.put(JSONUtil.createNameValuePair("info.playGroupMaster", playGroupMaster));

		/* Get the locale. */
		userPref.put(JSONUtil.createNameValuePair("system.locale", currentlocale));

		/* Get video out settings. */
		for (int i = 0 ; i < videoOut.length; i ++)
		{
			// Each video output contributes up to three entries, hardware.videoOut.<id>.format,
			// .margin and .rotation, and only for values that are set.
			if(videoOut[i].getFormatName() != null){
				JSONObject format = new JSONObject();
				format.put("name", "hardware.videoOut." + videoOut[i].videoOutId + ".format");
				format.put("value", videoOut[i].getFormatName());
				userPref.put(format);
			}
			if(videoOut[i].getMargin() != null){
				JSONObject margin = new JSONObject();
				margin.put("name", "hardware.videoOut." + videoOut[i].videoOutId + ".margin");
				margin.put("value", videoOut[i].getMargin());
				userPref.put(margin);
			}
			if(videoOut[i].getRotation() != null){
				JSONObject rotation = new JSONObject();
				rotation.put("name", "hardware.videoOut." + videoOut[i].videoOutId + ".rotation");
				rotation.put("value", videoOut[i].getRotation());
				userPref.put(rotation);
			}
		}

		/* Get app start mode settings. */
		ConfigAppStart appStart = new ConfigAppStart();
		appStart.context = this.context;
		JSONArray appStartPref = appStart.exportStart();
		for(int i=0;i<appStartPref.length(); i++)
			userPref.put(appStartPref.optJSONObject(i));

		/* Get app fallback settings. */
		ConfigAppFallback appFallback = new ConfigAppFallback();
		appFallback.context = this.context;
		JSONArray appFallbackPref = appFallback.exportFallback();
		for(int i=0;i<appFallbackPref.length(); i++)
			userPref.put(appFallbackPref.optJSONObject(i));

		// Three console booleans default to false, so they are always exported. disableTouchScreen
		// defaults to null and appears only once it has been stored. unlockRegion appears only
		// when it is non-empty.
		Boolean disableAutoStart = getBooleanSetting("disableAutoStart", Boolean.valueOf(false));
		if(disableAutoStart != null)
			userPref.put(JSONUtil.createNameBooleanPair("app.settings.com.norrelio.console.disableAutoStart", disableAutoStart.booleanValue()));

		Boolean hideIpAddress = getBooleanSetting("hideIpAddress", Boolean.valueOf(false));
		if(hideIpAddress != null)
			userPref.put(JSONUtil.createNameBooleanPair("app.settings.com.norrelio.console.hideIpAddress", hideIpAddress.booleanValue()));

		Boolean disableLockTask = getBooleanSetting("disableLockTask", Boolean.valueOf(false));
		if(disableLockTask != null)
			userPref.put(JSONUtil.createNameBooleanPair("app.settings.com.norrelio.console.disableLockTask", disableLockTask.booleanValue()));

		Boolean disableTouchScreen = getBooleanSetting("disableTouchScreen", null);
		if(disableTouchScreen != null)
			userPref.put(JSONUtil.createNameBooleanPair("app.settings.com.norrelio.console.disableTouchScreen", disableTouchScreen.booleanValue()));

		String unlockRegion = getUnlockRegion();
		if(unlockRegion != null && !unlockRegion.isEmpty())
			userPref.put(JSONUtil.createNameValuePair("app.settings.com.norrelio.console.unlockRegion", unlockRegion));

		userPref.put(JSONUtil.createNameValuePair("schedule.reboot.days", rebootDays));
		userPref.put(JSONUtil.createNameValuePair("schedule.reboot.time", rebootTime));

		/* Get audio config settings. */
		if (audioconfig != null)
		{
			// getJSONArray returns the array already held under "userPref", so each block appends
			// in place. Putting the key again leaves the same array there.
			JSONArray jarray = json.getJSONArray("userPref");
			for (int i = 0; i < audioconfig.length(); i++)
			{
				jarray.put(audioconfig.getJSONObject(i));
			}
			json.put("userPref", jarray);
		}
		else
		{
			Log.e("TaskServlet", "get audio json array failed");
		}

		/* Get global proxy config settings. */
		if (proxyconfig != null)
		{
			JSONArray jarray = json.getJSONArray("userPref");
			for (int i = 0; i < proxyconfig.length(); i++)
			{
				jarray.put(proxyconfig.getJSONObject(i));
			}
			json.put("userPref", jarray);
		}
		else
		{
			Log.e("TaskServlet", "get proxy json array failed");
		}

		/* Get wifi config settings. */
		if (wificonfig != null)
		{
			JSONArray jarray = json.getJSONArray("userPref");
			for (int i = 0; i < wificonfig.length(); i++)
			{
				jarray.put(wificonfig.getJSONObject(i));
			}
			json.put("userPref", jarray);
		}
		else
		{
			Log.e("TaskServlet", "get wifi json array failed");
		}

		/* Get ethernet config settings. */
		if (ethernetconfig != null)
		{
			JSONArray jarray = json.getJSONArray("userPref");
			for (int i = 0; i < ethernetconfig.length(); i++)
			{
				jarray.put(ethernetconfig.getJSONObject(i));
			}
			json.put("userPref", jarray);
		}
		else
		{
			Log.e("TaskServlet", "get ethernet json array failed");
		}

		/* Get mobile config settings. */
		if (mobileconfig != null)
		{
			JSONArray jarray = json.getJSONArray("userPref");
			for (int i = 0; i < mobileconfig.length(); i++)
			{
				jarray.put(mobileconfig.getJSONObject(i));
			}
			json.put("userPref", jarray);
		}
		else
		{
			Log.e("TaskServlet", "get mobile json array failed");
		}

		/* Get date time config settings. */
		if (timeconfig != null)
		{
			JSONArray jarray = json.getJSONArray("userPref");
			for (int i = 0; i < timeconfig.length(); i++)
			{
				jarray.put(timeconfig.getJSONObject(i));
			}
			json.put("userPref", jarray);
		}
		else
		{
			Log.e("TaskServlet", "get time json array failed");
		}

		/* Get debug config settings. */
		if (debugconfig != null)
		{
			JSONArray jarray = json.getJSONArray("userPref");
			for (int i = 0; i < debugconfig.length(); i++)
			{
				jarray.put(debugconfig.getJSONObject(i));
			}
			json.put("userPref", jarray);
		}
		else
		{
			Log.e("TaskServlet", "get time json array failed");
		}
		if (brightnessconfig != null)
		{
			JSONArray jarray = json.getJSONArray("userPref");
			for (int i = 0; i < brightnessconfig.length(); i++)
			{
				jarray.put(brightnessconfig.getJSONObject(i));
			}
			json.put("userPref", jarray);
		}
		else
		{
			Log.e("TaskServlet", "get led json array failed");
		}
		if (norrelioCareConfig != null)
		{
			JSONArray jarray = json.getJSONArray("userPref");
			for (int i = 0; i < norrelioCareConfig.length(); i++)
			{
				jarray.put(norrelioCareConfig.getJSONObject(i));
			}
			json.put("userPref", jarray);
		}
		else
		{
			Log.e("TaskServlet", "get NorreLioCare json array failed");
		}

		if (nfcConfig != null)
		{
			JSONArray jarray = json.getJSONArray("userPref");
			for (int i = 0; i < nfcConfig.length(); i++)
			{
				jarray.put(nfcConfig.getJSONObject(i));
			}
			json.put("userPref", jarray);
		}
		else
		{
			Log.e("TaskServlet", "get NFC json array failed");
		}

		return json;
	}

	/**
	 * Resets the device using the first method that applies. For family ordinal 1, it sets
	 * persist.norrelio.adapireset to "all" and reboots. Otherwise, with non-emulated external
	 * storage, it starts the internal storage formatter service. Failing that, an active device
	 * admin wipes the data. Failing that, a holder of MASTER_CLEAR broadcasts a reset request.
	 * Each return gives an empty object, so the reply does not show which method ran.
	 */
	public final JSONObject factoryReset() throws JSONException
	{
		if(AdapiServlet.family.ordinal() == 1){
			SystemPropertiesCompat.setProperty("persist.norrelio.adapireset", "all");
			deviceAdmin.rebootDevice();
			return new JSONObject("{}");
		}
		else{
			if(!Environment.isExternalStorageEmulated()) {
				try {
					// The intent action and component are read from static fields of the internal
					// class by reflection. Any exception, such as the class being absent, moves on
					// to the device-admin method.
					Class cls = Class.forName("com.android.internal.os.storage.ExternalStorageFormatter");
					Intent intent = new Intent((String)cls.getField("FORMAT_AND_FACTORY_RESET").get(cls));
					intent.setComponent((ComponentName)cls.getField("COMPONENT_NAME").get(cls));
					context.startService(intent);
					return new JSONObject("{}");
				}catch(Exception cnfe) {
				}
			}

			// wipe through the device admin, else ask the system to reset
			try {
				if(deviceAdmin.devicePolicyManager.isAdminActive(deviceAdmin.adminComponent)) {
					// Returns right after wipeData. An inactive admin or an exception moves on to
					// the broadcast method.
					deviceAdmin.devicePolicyManager.wipeData(2);
					return new JSONObject("{}");
				}
			}catch(Exception e) {
			}
			try {
				if(deviceAdmin.hasPermission("android.permission.MASTER_CLEAR")) {
					Context adminContext = deviceAdmin.context;
					// Above SDK 25 the request is a foreground FACTORY_RESET broadcast to package
					// android with a reason extra. Older releases send MASTER_CLEAR.
					if(Build.VERSION.SDK_INT > 25) {
						Intent intent = new Intent("android.intent.action.FACTORY_RESET");
						intent.setPackage("android");
						intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
						intent.putExtra("android.intent.extra.REASON", "MasterClearConfirm");
						adminContext.sendBroadcast(intent);
					}
					else
						adminContext.sendBroadcast(new Intent("android.intent.action.MASTER_CLEAR"));
				}
			}catch(Exception e) {
			}
			return new JSONObject("{}");
		}
	}

	/**
	 * Applies a committed import. It takes the userPref array from the stored object, clears every
	 * group's pending state, and saves app start, app fallback and video-out settings. It then
	 * handles each entry in array order. Some entries act at once: player info, locale, admin
	 * password, update policy, RTC, CEC property, console settings and reboot schedule. The rest
	 * stage values for applyConfigs. One try covers the whole loop, so any exception silently
	 * abandons the remaining entries.
	 */
	public final void applyImportedConfig(JSONObject importedConfig)
    {
		try{
			JSONArray userPref = JSONUtil.getJSONArrayOrNull("userPref", importedConfig);
			if(userPref == null)
				return;

			// Pending state is cleared first so that values staged by an earlier import, but
			// absent from this list, are not carried into applyConfigs.
			ConfigGlobalProxy.lockWrite();
			ConfigGlobalProxy.proxyConfig = null;
			ConfigGlobalProxy.unlockWrite();

			ConfigWifi.resetPending();
			ConfigEthernet.reset();
			ConfigMobile.reset();
			ConfigAudio.lock.writeLock().lock();
			ConfigAudio.pendingVolume = null;
			ConfigAudio.pendingMute = null;
			ConfigAudio.pendingAudioRate = null;
			ConfigAudio.lock.writeLock().unlock();
			ConfigTime.reset();
			ConfigDebug.clearPending();
			ConfigLED.reset();
			ConfigNorreLioCare.reset();
			ConfigNFC.reset();

			ConfigAppStart appStart = new ConfigAppStart();
			appStart.context = context;
			appStart.saveStart(userPref);

			ConfigAppFallback appFallback = new ConfigAppFallback();
			appFallback.context = context;
			appFallback.saveFallback(userPref);

			HardwareVideoOutSettings.applyFromJson(context, userPref);

			for(int i = 0; i < userPref.length(); i++){
				JSONObject item = userPref.getJSONObject(i);
				String name = JSONUtil.getStringOrNull("name", item);
				// Entries without a name are skipped.
				if(name == null)
					continue;

				// Player name, group and master are each written straight away through the
				// preference manager.
				if(name.equals("info.playerName")){
					IPreferenceManager preferenceService = signageService.getPreferenceManager();
					ContentValues cv = new ContentValues();
					cv.put("playerName", JSONUtil.getStringOrNull("value", item));
					preferenceService.updateValues(0, cv);
				}else if(name.equals("info.playGroup")){
					IPreferenceManager preferenceService = signageService.getPreferenceManager();
					ContentValues cv = new ContentValues();
					cv.put("playGroup", JSONUtil.getStringOrNull("value", item));
					preferenceService.updateValues(0, cv);
				}else if(name.equals("info.playGroupMaster")){
					IPreferenceManager preferenceService = signageService.getPreferenceManager();
					ContentValues cv = new ContentValues();
					cv.put("playGroupMaster", JSONUtil.getStringOrNull("value", item));
					preferenceService.updateValues(0, cv);
				}else if(name.equals("system.locale")){
					String strLocale = JSONUtil.getStringOrNull("value", item);
					if(strLocale!=null){
						try{
							// Locale.forLanguageTag parses the stored tag; importConfig has
							// already rewritten forms like en_US into en-US. The system locale
							// changes through the static LocalePicker.updateLocale method found by
							// reflection, and failures are only logged.
							Locale locale = Locale.forLanguageTag(strLocale);
							Class<?> localePickerCls = null;
							localePickerCls = Class.forName("com.android.internal.app.LocalePicker");
							Method mth = localePickerCls.getMethod("updateLocale", Locale.class);
							mth.invoke(null, locale);

						}catch(Exception e){
							Log.d("TaskServlet", "failed to update locale: " + e);
						}
					}
				}else if(name.equals("security.users.admin.password")) {
					try {
						// The admin password goes to the user manager's getUserToken as JSON of
						// the form {"name":"admin","password":value}.
						IUserManager ums = signageService.getUserManager();
						if(ums != null) {
							String adminPass = JSONUtil.getStringOrNull("value", item);
							JSONObject requestString = new JSONObject();
							requestString.put("name", "admin");
							requestString.put("password", adminPass);
							ums.getUserToken(requestString.toString());
						}
						else
							throw new NullPointerException("UserManagerService disconnected");
					}catch(Exception e) {
						Log.e("TaskServlet", "update admin password db failed!");
						// The rethrown exception reaches the outer catch, which ends processing of
						// every later entry.
						throw e;
					}
				}else if(name.equals("system.update.policy")) {
					try {
						ISystemUpdateManager usms = signageService.getSystemUpdateManager();
						if(usms != null) {
							// The policy is parsed from the value and its string form is passed to
							// getVersionInfo. Errors are ignored.
							SystemUpdatePolicyCompat mode = SystemUpdatePolicyCompat.fromJson(JSONUtil.getStringOrNull("value", item));
							usms.getVersionInfo(mode.toString());
						}
					}catch(Exception e) {}
				}else if(name.equals("hardware.rtc.0.power")){
					closeRtcPower();
				}else if(name.equals("net.global.proxy")){
					ConfigGlobalProxy.setConfigJson(JSONUtil.getStringOrNull("value", item));
				}else if(name.equals("net.global.proxy.host") || name.equals("net.proxy.host")){
					ConfigGlobalProxy.setHost(JSONUtil.getStringOrNull("value", item));
				}else if(name.equals("net.global.proxy.port") || name.equals("net.proxy.port")){
					// The port must parse as an integer. A non-numeric value throws and ends the
					// loop.
					ConfigGlobalProxy.setPort(Integer.parseInt(JSONUtil.getStringOrNull("value", item)));
				}else if(name.equals("net.global.proxy.exclusionList") || name.equals("net.proxy.exclusionList")){
					ConfigGlobalProxy.setExclusionList(JSONUtil.getStringOrNull("value", item));
				}else if(name.equals("net.global.proxy.pacFileUrl")){
					ConfigGlobalProxy.setPacFileUrl(JSONUtil.getStringOrNull("value", item));
				}else if(name.equals("net.global.proxy.username")){
					ConfigGlobalProxy.setUsername(JSONUtil.getStringOrNull("value", item));
				}else if(name.equals("net.global.proxy.password")){
					ConfigGlobalProxy.setPassword(JSONUtil.getStringOrNull("value", item));
				}else if(name.equals("net.global.proxy.domain")){
					ConfigGlobalProxy.setDomain(JSONUtil.getStringOrNull("value", item));
				}else if(name.equals("net.global.proxy.authMethod")){
					ConfigGlobalProxy.setAuthMethod(JSONUtil.getStringOrNull("value", item));
				}else if(name.equals("net.wifi.enabled")){
					// Each Wi-Fi entry sets its field under ConfigWifi's write lock and sets
					// ConfigWifi.pending, so the change is picked up later.
					boolean enabled=false;
					enabled = Boolean.parseBoolean(JSONUtil.getStringOrNull("value", item));
					ConfigWifi.lockWrite();
					ConfigWifi.wifiEnabled = new Boolean(enabled);
					ConfigWifi.pending = true;
					ConfigWifi.unlockWrite();
				}else if(name.equals("net.wifi.ssid")){
					String ssid = JSONUtil.getStringOrNull("value", item);
					// An empty SSID is ignored, which keeps whatever SSID is already staged.
					if(ssid.isEmpty())
						continue;
					ConfigWifi.lockWrite();
					ConfigWifi.ssid = ssid;
					ConfigWifi.pending = true;
					ConfigWifi.unlockWrite();
				}else if(name.equals("net.wifi.authentication")){
					ConfigWifi.setSecurity(JSONUtil.getStringOrNull("value", item));
				}else if(name.equals("net.wifi.dhcp.enabled")){
					boolean enabled=false;
					enabled = Boolean.parseBoolean(JSONUtil.getStringOrNull("value", item));
					ConfigWifi.lockWrite();
					ConfigWifi.dhcpEnabled = new Boolean(enabled);
					ConfigWifi.pending = true;
					ConfigWifi.unlockWrite();
				}else if(name.equals("net.wifi.ip")){
					String ipAddress = JSONUtil.getStringOrNull("value", item);
					// An IP is accepted as a plain address or as anything
					// ConfigNetworkUtils.parseLinkAddress accepts. Other values are dropped
					// without a message.
					if(InetAddressCompat.isIpAddress(ipAddress) || ConfigNetworkUtils.parseLinkAddress(ipAddress, null) != null){
						ConfigWifi.lockWrite();
						ConfigWifi.ipAddress = ipAddress;
						ConfigWifi.pending = true;
						ConfigWifi.unlockWrite();
					}
				}else if(name.equals("net.wifi.gateway")){
					String gateway = JSONUtil.getStringOrNull("value", item);
					if(InetAddressCompat.isIpAddress(gateway)){
						ConfigWifi.lockWrite();
						ConfigWifi.gateway = gateway;
						ConfigWifi.pending = true;
						ConfigWifi.unlockWrite();
					}
				}else if(name.equals("net.wifi.netmask")){
					String netmask = JSONUtil.getStringOrNull("value", item);
					// A netmask must be an address that parses as IPv4. IPv6 masks and unparsable
					// text are ignored.
					if(InetAddressCompat.isIpAddress(netmask)){
						InetAddress addr = null;
						try {
							addr = InetAddresses.forString(netmask);
						}
						catch (Exception e) {
						}
						if(addr instanceof Inet4Address) {
							ConfigWifi.lockWrite();
							ConfigWifi.netmask = netmask;
							ConfigWifi.pending = true;
							ConfigWifi.unlockWrite();
						}
					}
				}else if(name.equals("net.wifi.dnsServers")){
					ConfigWifi.setDnsServers(JSONUtil.getStringOrNull("value", item).split(","));
				}else if(name.equals("net.wifi.authentication")){
					ConfigWifi.setSecurity(JSONUtil.getStringOrNull("value", item));
				}else if(name.equals("net.wifi.eap.method")){
					String method = JSONUtil.getStringOrNull("value", item);
					// An EAP method is kept only when it survives the fromName and toName round
					// trip unchanged, so names the table does not know are dropped.
					if(method.equals(WifiEnterpriseConfigCompat.Eap.toName(WifiEnterpriseConfigCompat.Eap.fromName(method)))) {
						ConfigWifi.lockWrite();
						ConfigWifi.pending = true;
						ConfigWifi.eapMethod = method;
						ConfigWifi.unlockWrite();
					}
				}else if(name.equals("net.wifi.eap.phase2Method")){
					String method = JSONUtil.getStringOrNull("value", item);
					if(method.equals(WifiEnterpriseConfigCompat.Phase2.toName(WifiEnterpriseConfigCompat.Phase2.fromName(method)))) {
						ConfigWifi.lockWrite();
						ConfigWifi.pending = true;
						ConfigWifi.phase2Method = method;
						ConfigWifi.unlockWrite();
					}
				}else if(name.equals("net.wifi.eap.identity")){
					String identity = JSONUtil.getStringOrNull("value", item);
					ConfigWifi.lockWrite();
					ConfigWifi.identity = identity;
					ConfigWifi.pending = true;
					ConfigWifi.unlockWrite();
				}else if(name.equals("net.wifi.eap.anonymousIdentity")){
					String anonymousIdentity = JSONUtil.getStringOrNull("value", item);
					ConfigWifi.lockWrite();
					ConfigWifi.anonymousIdentity = anonymousIdentity;
					ConfigWifi.pending = true;
					ConfigWifi.unlockWrite();
				}else if(name.equals("net.wifi.password")){
					String password = JSONUtil.getStringOrNull("value", item);
					ConfigWifi.lockWrite();
					ConfigWifi.password = password;
					ConfigWifi.pending = true;
					ConfigWifi.unlockWrite();
				}else if(name.equals("net.wifi.eap.caPath")){
					String caPath = JSONUtil.getStringOrNull("value", item);
					ConfigWifi.lockWrite();
					ConfigWifi.caPath = caPath;
					ConfigWifi.pending = true;
					ConfigWifi.unlockWrite();
				}else if(name.equals("net.wifi.eap.caCert")){
					String caCert = JSONUtil.getStringOrNull("value", item);
					ConfigWifi.lockWrite();
					ConfigWifi.caCertificates = caCert;
					ConfigWifi.pending = true;
					ConfigWifi.unlockWrite();
				}else if(name.equals("net.wifi.eap.clientCert")){
					String clientCert = JSONUtil.getStringOrNull("value", item);
					ConfigWifi.lockWrite();
					ConfigWifi.clientCertificate = clientCert;
					ConfigWifi.pending = true;
					ConfigWifi.unlockWrite();
				}else if(name.equals("net.wifi.eap.domainSuffixMatch")){
					String suffixMatch = JSONUtil.getStringOrNull("value", item);
					ConfigWifi.lockWrite();
					ConfigWifi.domainSuffixMatch = suffixMatch;
					ConfigWifi.pending = true;
					ConfigWifi.unlockWrite();
				}else if(name.equals("net.wifi.eap.trustOnFirstUse")){
					Boolean trustOnFirstUse = Boolean.parseBoolean(JSONUtil.getStringOrNull("value", item));
					ConfigWifi.lockWrite();
					ConfigWifi.trustOnFirstUse = trustOnFirstUse;
					ConfigWifi.pending = true;
					ConfigWifi.unlockWrite();
				}else if(name.equals("net.ethernet.enabled")){
					boolean enabled=false;
					enabled = Boolean.parseBoolean(JSONUtil.getStringOrNull("value", item));
					ConfigEthernet.lockWrite();
					new Boolean(enabled);
					ConfigEthernet.pendingApply = true;
					ConfigEthernet.unlockWrite();
				}else if(name.equals("net.ethernet.dhcp.enabled")){
					boolean enabled;
					enabled = Boolean.parseBoolean(JSONUtil.getStringOrNull("value", item));
					ConfigEthernet.lockWrite();
					ConfigEthernet.useDhcp = new Boolean(enabled);
					ConfigEthernet.pendingApply = true;
					ConfigEthernet.unlockWrite();
				}else if(name.equals("net.ethernet.ip")){
					String ipAddress = JSONUtil.getStringOrNull("value", item);
					if(InetAddressCompat.isIpAddress(ipAddress) || ConfigNetworkUtils.parseLinkAddress(ipAddress, null) != null){
						ConfigEthernet.lockWrite();
						ConfigEthernet.ipAddress = ipAddress;
						ConfigEthernet.pendingApply = true;
						ConfigEthernet.unlockWrite();
					}
				}else if(name.equals("net.ethernet.gateway")){
					String gateway = JSONUtil.getStringOrNull("value", item);
					if(InetAddressCompat.isIpAddress(gateway)){
						ConfigEthernet.lockWrite();
						ConfigEthernet.gateway = gateway;
						ConfigEthernet.pendingApply = true;
						ConfigEthernet.unlockWrite();
					}
				}else if(name.equals("net.ethernet.netmask")){
					String netmask = JSONUtil.getStringOrNull("value", item);
					if(InetAddressCompat.isIpAddress(netmask)){
						InetAddress addr = null;
						try {
							addr = InetAddresses.forString(netmask);
						}
						catch (Exception e) {
						}
						if(addr instanceof Inet4Address) {
							ConfigEthernet.lockWrite();
							ConfigEthernet.netmask = netmask;
							ConfigEthernet.pendingApply = true;
							ConfigEthernet.unlockWrite();
						}
					}
				}else if(name.equals("net.ethernet.dnsServers")){
					String dnsServers = JSONUtil.getStringOrNull("value", item);
					ConfigEthernet.setDnsServers(dnsServers.split(","));
				}else if(name.equals("net.ethernet.authentication")){
					String authentication = JSONUtil.getStringOrNull("value", item);
					// Only the exact strings EAP and OPEN are accepted, the same two that
					// exportConfig produces.
					if(authentication.equals("EAP")||(authentication.equals("OPEN"))) {
						ConfigEthernet.lockWrite();
						ConfigEthernet.securityType = authentication;
						ConfigEthernet.pendingApply = true;
						ConfigEthernet.unlockWrite();
					}
				}
				else if(name.equals("net.ethernet.eap.method")){
					String method = JSONUtil.getStringOrNull("value", item);
					if(method.equals(WifiEnterpriseConfigCompat.Eap.toName(WifiEnterpriseConfigCompat.Eap.fromName(method)))) {
						ConfigEthernet.lockWrite();
						ConfigEthernet.eapMethod = method;
						ConfigEthernet.pendingApply = true;
						ConfigEthernet.unlockWrite();
					}
				}else if(name.equals("net.ethernet.eap.phase2Method")){
					String method = JSONUtil.getStringOrNull("value", item);
					if(method.equals(WifiEnterpriseConfigCompat.Phase2.toName(WifiEnterpriseConfigCompat.Phase2.fromName(method)))) {
						ConfigEthernet.lockWrite();
						ConfigEthernet.phase2Method = method;
						ConfigEthernet.pendingApply = true;
						ConfigEthernet.unlockWrite();
					}
				}else if(name.equals("net.ethernet.eap.identity")){
					String identity = JSONUtil.getStringOrNull("value", item);
					ConfigEthernet.lockWrite();
					ConfigEthernet.identity = identity;
					ConfigEthernet.pendingApply = true;
					ConfigEthernet.unlockWrite();
				}else if(name.equals("net.ethernet.eap.anonymousIdentity")){
					String anonymousIdentity = JSONUtil.getStringOrNull("value", item);
					ConfigEthernet.lockWrite();
					ConfigEthernet.anonymousIdentity = anonymousIdentity;
					ConfigEthernet.pendingApply = true;
					ConfigEthernet.unlockWrite();
				}else if(name.equals("net.ethernet.password")){
					String password = JSONUtil.getStringOrNull("value", item);
					ConfigEthernet.lockWrite();
					ConfigEthernet.password = password;
					ConfigEthernet.pendingApply = true;
					ConfigEthernet.unlockWrite();
				}else if(name.equals("net.ethernet.eap.caPath")){
					String caPath = JSONUtil.getStringOrNull("value", item);
					ConfigEthernet.lockWrite();
					ConfigEthernet.caPath = caPath;
					ConfigEthernet.pendingApply = true;
					ConfigEthernet.unlockWrite();
				}else if(name.equals("net.ethernet.eap.caCert")){
					String caCert = JSONUtil.getStringOrNull("value", item);
					ConfigEthernet.lockWrite();
					ConfigEthernet.caCertificates = caCert;
					ConfigEthernet.pendingApply = true;
					ConfigEthernet.unlockWrite();
				}else if(name.equals("net.ethernet.eap.clientCert")){
					String clientCert = JSONUtil.getStringOrNull("value", item);
					ConfigEthernet.lockWrite();
					ConfigEthernet.clientCertificate = clientCert;
					ConfigEthernet.pendingApply = true;
					ConfigEthernet.unlockWrite();
				}else if(name.equals("net.ethernet.eap.domainSuffixMatch")){
					String suffixMatch = JSONUtil.getStringOrNull("value", item);
					ConfigEthernet.lockWrite();
					ConfigEthernet.domainSuffixMatch = suffixMatch;
					ConfigEthernet.pendingApply = true;
					ConfigEthernet.unlockWrite();
				}else if(name.equals("net.ethernet.eap.trustOnFirstUse")){
					boolean trustOnFirstUse = Boolean.parseBoolean(JSONUtil.getStringOrNull("value", item));
					ConfigEthernet.lockWrite();
					ConfigEthernet.trustOnFirstUse = trustOnFirstUse;
					ConfigEthernet.pendingApply = true;
					ConfigEthernet.unlockWrite();
				}else if(name.equals("net.mobile.pin")){
					// Mobile entries only set fields under ConfigMobile's write lock; no separate
					// pending flag is set here.
					String pin = JSONUtil.getStringOrNull("value", item);
					ConfigMobile.lockWrite();
					ConfigMobile.pin = pin;
					ConfigMobile.unlockWrite();
				}else if(name.equals("net.mobile.preferredNetwork")){
					String network = JSONUtil.getStringOrNull("value", item);
					ConfigMobile.lockWrite();
					ConfigMobile.preferredNetwork = network;
					ConfigMobile.unlockWrite();
				}else if(name.equals("net.mobile.apn")){
					String apn = JSONUtil.getStringOrNull("value", item);
					ConfigMobile.lockWrite();
					ConfigMobile.apn = apn;
					ConfigMobile.unlockWrite();
				}else if(name.equals("net.mobile.user")){
					String user = JSONUtil.getStringOrNull("value", item);
					ConfigMobile.lockWrite();
					ConfigMobile.user = user;
					ConfigMobile.unlockWrite();
				}else if(name.equals("net.mobile.password")){
					String password = JSONUtil.getStringOrNull("value", item);
					ConfigMobile.lockWrite();
					ConfigMobile.password = password;
					ConfigMobile.unlockWrite();
				}else if(name.equals("time.timeZone") || name.equals("time.tzDescription")){
					String tzDescription = JSONUtil.getStringOrNull("value", item);

					ConfigTime.lockWrite();
					// The value is looked up in ConfigTime.cache in lower case. An unknown zone is
					// ignored here, while isNeedUpdate2 removes it during import.
					String tz = (String)ConfigTime.cache.get(tzDescription.toLowerCase());
					if (tz != null)
						ConfigTime.timeZone = tz;

					ConfigTime.unlockWrite();

				}else if(name.equals("time.autoTime.enabled")){
					boolean autoTimeEnabled = Boolean.parseBoolean(JSONUtil.getStringOrNull("value", item));
					ConfigTime.lockWrite();
					ConfigTime.autoTimeEnabled = new Boolean(autoTimeEnabled);
					ConfigTime.unlockWrite();
				}else if(name.equals("time.autoTime.server")){
					String autoTimeServer = JSONUtil.getStringOrNull("value", item);
					ConfigTime.lockWrite();
					ConfigTime.autoTimeServer = autoTimeServer;
					ConfigTime.unlockWrite();
				}
				else if(name.equals("time.autoUpdate.protocol")) {
					// The protocol is applied together with the time.autoUpdate.server value from
					// the same list. When that entry is missing or unreadable, the server is null.
					String protocol = JSONUtil.getStringOrNull("value", item);
					String server = null;
					try {
						server = JSONUtil.getValueByName("time.autoUpdate.server", userPref);
					}catch(Exception e) {}
					ConfigTime.setAutoTimeServer(protocol, server);
				}
				else if(name.equals("debug.adb.enabled")){
					boolean enabled = Boolean.parseBoolean(JSONUtil.getStringOrNull("value", item));
					ConfigDebug.lock.writeLock().lock();
					ConfigDebug.pendingAdbEnabled = new Boolean(enabled);
					ConfigDebug.unlockWrite();

				}else if(name.equals("debug.adb.tcp.enabled")){
					boolean enabled = Boolean.parseBoolean(JSONUtil.getStringOrNull("value", item));
					ConfigDebug.lock.writeLock().lock();
					ConfigDebug.pendingAdbTcpEnabled = new Boolean(enabled);
					ConfigDebug.unlockWrite();
				}
				else if (name.equals("hardware.audioOut.0.masterSoundLevel") || name.equals("audio.soundLevel")){
					String value = JSONUtil.getStringOrNull("value", item);
					ConfigAudio.setPendingVolume(value);
				}
				else if (name.equals("hardware.hdmi.audio.samplingrate")){
					// The rate is parsed for every family, so a non-numeric value still throws,
					// but it is staged only for family ordinal 2.
					int samplingrate = Integer.parseInt(JSONUtil.getStringOrNull("value", item));
					ConfigAudio.lock.writeLock().lock();
					if(AdapiServlet.family.ordinal() == 2) {
						ConfigAudio.pending = true;
						ConfigAudio.pendingAudioRate = new Integer(samplingrate);
					}
					ConfigAudio.lock.writeLock().unlock();
				}
				else if (name.equals("hardware.videoOut.0.cec.enabled") || name.equals("display.hdmi.cec.enabled")){
					// CEC is written directly to a system property instead of being staged.
					String sysproport="persist.sys.display.cecEnabled";
					SystemPropertiesCompat.setProperty(sysproport, JSONUtil.getStringOrNull("value", item));
				}
				else if (name.equals("app.settings.com.norrelio.console.disableAutoStart")){
					// Console settings take JSON booleans. A null value removes the stored setting
					// through setBooleanSetting.
					Boolean value = JSONUtil.getBooleanOrNull("value", item);
					setBooleanSetting("disableAutoStart", value);
				}
				else if (name.equals("app.settings.com.norrelio.console.hideIpAddress")){
					Boolean value = JSONUtil.getBooleanOrNull("value", item);
					setBooleanSetting("hideIpAddress", value);
				}
				else if (name.equals("app.settings.com.norrelio.console.disableLockTask")){
					Boolean value = JSONUtil.getBooleanOrNull("value", item);
					setBooleanSetting("disableLockTask", value);
				}
				else if (name.equals("app.settings.com.norrelio.console.disableTouchScreen")){
					Boolean value = JSONUtil.getBooleanOrNull("value", item);
					setBooleanSetting("disableTouchScreen", value);
				}
				else if (name.equals("app.settings.com.norrelio.console.unlockRegion")){
					String value = JSONUtil.getStringOrNull("value", item);
					setUnlockRegion(value);
				}
				else if(name.equals("schedule.reboot.days")) {
					Log.d("TaskServlet","reboot days");
					// The stored schedule is read, changed and written back, so writing the days
					// keeps the stored time, and writing the time (below) keeps the days.
					SharedPreferences pref = context.getSharedPreferences("adapi_servlet", Context.MODE_PRIVATE);
					if(pref != null) {
						String rebootCfg = pref.getString("REBOOT_SCHEDULE", "{}");
						JSONObject rebootCfgJSON = new JSONObject(rebootCfg);

						String value = JSONUtil.getStringOrNull("value", item);
						Log.d("TaskServlet",value);
						// The value is trimmed, split on "|" and empty pieces are dropped. For
						// example, "MON||FRI " becomes ["MON","FRI"].
						String[] days = value.trim().split("\\|");
						if(days != null) {
							JSONArray valueArray = new JSONArray();
							for(int j = 0; j < days.length; j ++) {
								if(!days[j].equals(""))
									valueArray.put(days[j]);
							}
							rebootCfgJSON.put("days", valueArray);
							SharedPreferences.Editor editor = pref.edit();
							editor.putString("REBOOT_SCHEDULE", rebootCfgJSON.toString());
							editor.apply();
						}
					}

				}else if(name.equals("schedule.reboot.time")) {
					SharedPreferences pref = context.getSharedPreferences("adapi_servlet", Context.MODE_PRIVATE);
					if(pref != null) {
						String rebootCfg = pref.getString("REBOOT_SCHEDULE", "{}");
						JSONObject rebootCfgJSON = new JSONObject(rebootCfg);
						String value = JSONUtil.getStringOrNull("value", item);
						rebootCfgJSON.put("time", value);

						SharedPreferences.Editor editor = pref.edit();
						editor.putString("REBOOT_SCHEDULE", rebootCfgJSON.toString());
						editor.apply();
					}
				}
				else if (name.equals("led.fullBrightness.enabled")){
					boolean enabled = Boolean.parseBoolean(JSONUtil.getStringOrNull("value", item));
                    // Full brightness is staged only for family ordinal 2. Other families ignore
                    // it here, and isNeedUpdate2 removes it during import.
                    if(AdapiServlet.family.ordinal() == 2) {
						ConfigLED.lock.writeLock().lock();
						ConfigLED.fullBrightness = new Boolean(enabled);
						ConfigLED.unlockWrite();
					}

				}
				else if (name.equals("hardware.light.masterBrightness")){
				    float brightness = Float.parseFloat(JSONUtil.getStringOrNull("value", item));
					// Master brightness is staged only when SettingsCompat.settingsExVersion is at
					// least the threshold in this test.
					if(SettingsCompat.settingsExVersion >= 20220104){
						ConfigLED.lock.writeLock().lock();
						ConfigLED.masterBrightness = brightness;
						ConfigLED.unlockWrite();
					}
				}
				else if (name.equals("service.icare.enabled") || name.equals("app.settings.com.norrelio.icareservice.enabled")){
					boolean enabled = Boolean.parseBoolean(JSONUtil.getStringOrNull("value", item));
					ConfigNorreLioCare.lockWrite();
					ConfigNorreLioCare.enabled = new Boolean(enabled);
					ConfigNorreLioCare.unlockWrite();
				}
				else if (name.equals("service.icare.server.host")){
					String host = JSONUtil.getStringOrNull("value", item);
					ConfigNorreLioCare.lockWrite();
					ConfigNorreLioCare.host = host;
					ConfigNorreLioCare.unlockWrite();
				}
				else if (name.equals("service.icare.server.port")){
					int port = JSONUtil.getIntOrNull("value", item);
					ConfigNorreLioCare.lockWrite();
					ConfigNorreLioCare.port = new Integer(port);
					ConfigNorreLioCare.unlockWrite();
				}
				else if (name.equals("service.icare.server.protocol")){
					String protocol = JSONUtil.getStringOrNull("value", item);
					ConfigNorreLioCare.lockWrite();
					ConfigNorreLioCare.protocol = protocol;
					ConfigNorreLioCare.unlockWrite();
				}
				else if (name.equals("service.icare.prepair.token")){
					String prepairToken = JSONUtil.getStringOrNull("value", item);
					ConfigNorreLioCare.lockWrite();
					ConfigNorreLioCare.prepairToken = prepairToken;
					ConfigNorreLioCare.unlockWrite();
				}
				else if (name.equals("service.icare.prepair.virtualDeviceName")){
					String virtualDeviceName = JSONUtil.getStringOrNull("value", item);
					ConfigNorreLioCare.lockWrite();
					ConfigNorreLioCare.prepairVirtualDeviceName = virtualDeviceName;
					ConfigNorreLioCare.unlockWrite();
				}
				else if (name.equals("nfc.keyboard.enabled")){
					boolean enabled = Boolean.parseBoolean(JSONUtil.getStringOrNull("value", item));
					ConfigNFC.lock.writeLock().lock();
					// Both NFC keyboard values are staged only when ConfigNFC.enabled is true.
					if(ConfigNFC.enabled)
						ConfigNFC.keyboardEnabled = new Boolean(enabled);
					ConfigNFC.unlockWrite();
				}
				else if (name.equals("nfc.keyboard.options")){
					String options = JSONUtil.getStringOrNull("value", item);
					ConfigNFC.lock.writeLock().lock();
					if(ConfigNFC.enabled)
						ConfigNFC.keyboardOptions = options;
					ConfigNFC.unlockWrite();
				}
			}
		}catch (Exception e) {
		}
	}

	/**
	 * Stages userPref into the pending state of the network, proxy, time, debug, audio, LED, care
	 * and NFC groups, the same way applyImportedConfig does, without touching the device. Entries
	 * this device cannot take have their value cleared in userPref itself, so the caller's array
	 * changes and importConfig stores the cleared form. Returns whether anything would change. Any
	 * exception returns false.
	 */
	public final boolean isNeedUpdate2(JSONArray userPref){
		int i;
		String value;
		try{
			// All groups start from an empty pending state, so the change checks at the end see
			// only what this list staged.
			ConfigGlobalProxy.lockWrite();
			ConfigGlobalProxy.proxyConfig = null;
			ConfigGlobalProxy.unlockWrite();

			ConfigWifi.resetPending();
			ConfigEthernet.reset();
			ConfigMobile.reset();
			ConfigAudio.lock.writeLock().lock();
			ConfigAudio.pendingVolume = null;
			ConfigAudio.pendingMute = null;
			ConfigAudio.pendingAudioRate = null;
			ConfigAudio.lock.writeLock().unlock();
			ConfigTime.reset();
			ConfigDebug.clearPending();
			ConfigLED.reset();
			ConfigNorreLioCare.reset();
			ConfigNFC.reset();

			for (i=0; i<userPref.length(); i++){
				JSONObject item = (JSONObject)userPref.get(i);
				String name = JSONUtil.getStringOrNull("name", item);
				// An entry whose value is null is skipped, including one cleared by the validation
				// in importConfig.
				value = JSONUtil.getStringOrNull("value", item);

				// set for entries that this device cannot take
				boolean needRemove = false;
				if(value != null){
					if(name.equals("net.global.proxy")){
						ConfigGlobalProxy.setConfigJson(value);
					}else if(name.equals("net.global.proxy.host") || name.equals("net.proxy.host")){
						ConfigGlobalProxy.setHost(value);
					}else if(name.equals("net.global.proxy.port") || name.equals("net.proxy.port")){
						ConfigGlobalProxy.setPort(Integer.parseInt(value));
					}else if(name.equals("net.global.proxy.exclusionList") || name.equals("net.proxy.exclusionList")){
						ConfigGlobalProxy.setExclusionList(value);
					}else if(name.equals("net.global.proxy.pacFileUrl") || name.equals("net.proxy.pacFileUrl")){
						ConfigGlobalProxy.setPacFileUrl(value);
					}else if(name.equals("net.global.proxy.username")){
						ConfigGlobalProxy.setUsername(value);
					}else if(name.equals("net.global.proxy.password")){
						ConfigGlobalProxy.setPassword(value);
					}else if(name.equals("net.global.proxy.domain")){
						ConfigGlobalProxy.setDomain(value);
					}else if(name.equals("net.global.proxy.authMethod")){
						ConfigGlobalProxy.setAuthMethod(value);
					}else if(name.equals("net.wifi.enabled")){
						boolean enabled = Boolean.parseBoolean(value);
						ConfigWifi.lockWrite();
						ConfigWifi.wifiEnabled = new Boolean(enabled);
						ConfigWifi.pending = true;
						ConfigWifi.unlockWrite();
					}else if(name.equals("net.wifi.ssid")){
						// Skipping an empty SSID also skips the needRemove check, so the entry
						// stays in the list.
						if (value.isEmpty()) {
							continue;
						}
						ConfigWifi.lockWrite();
						ConfigWifi.ssid = value;
						ConfigWifi.pending = true;
						ConfigWifi.unlockWrite();
					}else if(name.equals("net.wifi.dhcp.enabled")){
						boolean enabled = Boolean.parseBoolean(value);
						ConfigWifi.lockWrite();
						ConfigWifi.dhcpEnabled = new Boolean(enabled);
						ConfigWifi.pending = true;
						ConfigWifi.unlockWrite();
					}else if(name.equals("net.wifi.ip")){
						if(InetAddressCompat.isIpAddress(value) || ConfigNetworkUtils.parseLinkAddress(value, null) != null){
							ConfigWifi.lockWrite();
							ConfigWifi.ipAddress = value;
							ConfigWifi.pending = true;
							ConfigWifi.unlockWrite();
						}
					}else if(name.equals("net.wifi.gateway")){
						if(InetAddressCompat.isIpAddress(value)){
							ConfigWifi.lockWrite();
							ConfigWifi.gateway = value;
							ConfigWifi.pending = true;
							ConfigWifi.unlockWrite();
						}
					}else if(name.equals("net.wifi.netmask")){
						if(InetAddressCompat.isIpAddress(value)){
							InetAddress addr = null;
							try {
								addr = InetAddresses.forString(value);
							}
							catch (Exception e) {
							}
							if(addr instanceof Inet4Address) {
								ConfigWifi.lockWrite();
								ConfigWifi.netmask = value;
								ConfigWifi.pending = true;
								ConfigWifi.unlockWrite();
							}
						}
					}else if(name.equals("net.wifi.dnsServers")){
						ConfigWifi.setDnsServers(value.split(","));
					}else if(name.equals("net.wifi.authentication")){
						ConfigWifi.setSecurity(value);
					}else if(name.equals("net.wifi.eap.method")){
						String method = value;
						if(method.equals(WifiEnterpriseConfigCompat.Eap.toName(WifiEnterpriseConfigCompat.Eap.fromName(method)))) {
							ConfigWifi.lockWrite();
							ConfigWifi.pending = true;
							ConfigWifi.eapMethod = method;
							ConfigWifi.unlockWrite();
						}
					}else if(name.equals("net.wifi.eap.phase2Method")){
						String method = value;
						if(method.equals(WifiEnterpriseConfigCompat.Phase2.toName(WifiEnterpriseConfigCompat.Phase2.fromName(method)))) {
							ConfigWifi.lockWrite();
							ConfigWifi.pending = true;
							ConfigWifi.phase2Method = method;
							ConfigWifi.unlockWrite();
						}
					}else if(name.equals("net.wifi.eap.identity")){
						String identity = value;
						ConfigWifi.lockWrite();
						ConfigWifi.identity = identity;
						ConfigWifi.pending = true;
						ConfigWifi.unlockWrite();
					}else if(name.equals("net.wifi.eap.anonymousIdentity")){
						String anonymousIdentity = value;
						ConfigWifi.lockWrite();
						ConfigWifi.anonymousIdentity = anonymousIdentity;
						ConfigWifi.pending = true;
						ConfigWifi.unlockWrite();
					}else if(name.equals("net.wifi.password")){
						String password = value;
						ConfigWifi.lockWrite();
						ConfigWifi.password = password;
						ConfigWifi.pending = true;
						ConfigWifi.unlockWrite();
					}else if(name.equals("net.wifi.eap.caPath")){
						String caPath = value;
						ConfigWifi.lockWrite();
						ConfigWifi.caPath = caPath;
						ConfigWifi.pending = true;
						ConfigWifi.unlockWrite();
					}else if(name.equals("net.wifi.eap.caCert")){
						String caCert = value;
						ConfigWifi.lockWrite();
						ConfigWifi.caCertificates = caCert;
						ConfigWifi.pending = true;
						ConfigWifi.unlockWrite();
					}else if(name.equals("net.wifi.eap.clientCert")){
						String clientCert = value;
						ConfigWifi.lockWrite();
						ConfigWifi.clientCertificate = clientCert;
						ConfigWifi.pending = true;
						ConfigWifi.unlockWrite();
					}else if(name.equals("net.wifi.eap.domainSuffixMatch")){
						String suffixMatch = value;
						ConfigWifi.lockWrite();
						ConfigWifi.domainSuffixMatch = suffixMatch;
						ConfigWifi.pending = true;
						ConfigWifi.unlockWrite();
					}else if(name.equals("net.wifi.eap.trustOnFirstUse")){
						String trustOnFirstUse = value;
						ConfigWifi.lockWrite();
						ConfigWifi.trustOnFirstUse = Boolean.parseBoolean(trustOnFirstUse);
						ConfigWifi.pending = true;
						ConfigWifi.unlockWrite();
					}else if(name.equals("net.ethernet.enabled")){
						boolean enabled = Boolean.parseBoolean(value);
						ConfigEthernet.lockWrite();
						new Boolean(enabled);
						ConfigEthernet.pendingApply = true;
						ConfigEthernet.unlockWrite();
					}else if(name.equals("net.ethernet.dhcp.enabled")){
						boolean enabled = Boolean.parseBoolean(value);
						ConfigEthernet.lockWrite();
						ConfigEthernet.useDhcp = new Boolean(enabled);
						ConfigEthernet.pendingApply = true;
						ConfigEthernet.unlockWrite();
					}else if(name.equals("net.ethernet.ip")){
						String ipAddress = value;
						if(InetAddressCompat.isIpAddress(ipAddress) || ConfigNetworkUtils.parseLinkAddress(ipAddress, null) != null){
							ConfigEthernet.lockWrite();
							ConfigEthernet.ipAddress = ipAddress;
							ConfigEthernet.pendingApply = true;
							ConfigEthernet.unlockWrite();
						}
					}else if(name.equals("net.ethernet.gateway")){
						String gateway = value;
						if(InetAddressCompat.isIpAddress(gateway)){
							ConfigEthernet.lockWrite();
							ConfigEthernet.gateway = gateway;
							ConfigEthernet.pendingApply = true;
							ConfigEthernet.unlockWrite();
						}
					}else if(name.equals("net.ethernet.netmask")){
						String netmask = value;
						if(InetAddressCompat.isIpAddress(netmask)){
							InetAddress addr = null;
							try {
								addr = InetAddresses.forString(netmask);
							}
							catch (Exception e) {
							}
							if(addr instanceof Inet4Address) {
								ConfigEthernet.lockWrite();
								ConfigEthernet.netmask = netmask;
								ConfigEthernet.pendingApply = true;
								ConfigEthernet.unlockWrite();
							}
						}

					}else if(name.equals("net.ethernet.dnsServers")){
						String dnsServers = value;
						ConfigEthernet.setDnsServers(dnsServers.split(","));
					}else if(name.equals("net.ethernet.authentication")){
						String authentication = value;
						if(authentication.equals("EAP")||(authentication.equals("OPEN"))) {
							ConfigEthernet.lockWrite();
							ConfigEthernet.securityType = authentication;
							ConfigEthernet.pendingApply = true;
							ConfigEthernet.unlockWrite();
						}
					}
					else if(name.equals("net.ethernet.eap.method")){
						String method = value;
						if(method.equals(WifiEnterpriseConfigCompat.Eap.toName(WifiEnterpriseConfigCompat.Eap.fromName(method)))) {
							ConfigEthernet.lockWrite();
							ConfigEthernet.eapMethod = method;
							ConfigEthernet.pendingApply = true;
							ConfigEthernet.unlockWrite();
						}
					}else if(name.equals("net.ethernet.eap.phase2Method")){
						String method = value;
						if(method.equals(WifiEnterpriseConfigCompat.Phase2.toName(WifiEnterpriseConfigCompat.Phase2.fromName(method)))) {
							ConfigEthernet.lockWrite();
							ConfigEthernet.phase2Method = method;
							ConfigEthernet.pendingApply = true;
							ConfigEthernet.unlockWrite();
						}
					}else if(name.equals("net.ethernet.eap.identity")){
						String identity = value;
						ConfigEthernet.lockWrite();
						ConfigEthernet.identity = identity;
						ConfigEthernet.pendingApply = true;
						ConfigEthernet.unlockWrite();
					}else if(name.equals("net.ethernet.eap.anonymousIdentity")){
						String anonymousIdentity = value;
						ConfigEthernet.lockWrite();
						ConfigEthernet.anonymousIdentity = anonymousIdentity;
						ConfigEthernet.pendingApply = true;
						ConfigEthernet.unlockWrite();
					}else if(name.equals("net.ethernet.password")){
						String password = value;
						ConfigEthernet.lockWrite();
						ConfigEthernet.password = password;
						ConfigEthernet.pendingApply = true;
						ConfigEthernet.unlockWrite();
					}else if(name.equals("net.ethernet.eap.caPath")){
						String caPath = value;
						ConfigEthernet.lockWrite();
						ConfigEthernet.caPath = caPath;
						ConfigEthernet.pendingApply = true;
						ConfigEthernet.unlockWrite();
					}else if(name.equals("net.ethernet.eap.caCert")){
						String caCert = value;
						ConfigEthernet.lockWrite();
						ConfigEthernet.caCertificates = caCert;
						ConfigEthernet.pendingApply = true;
						ConfigEthernet.unlockWrite();
					}else if(name.equals("net.ethernet.eap.clientCert")){
						String clientCert = value;
						ConfigEthernet.lockWrite();
						ConfigEthernet.clientCertificate = clientCert;
						ConfigEthernet.pendingApply = true;
						ConfigEthernet.unlockWrite();
					}else if(name.equals("net.ethernet.eap.domainSuffixMatch")){
						String suffixMatch = value;
						ConfigEthernet.lockWrite();
						ConfigEthernet.domainSuffixMatch = suffixMatch;
						ConfigEthernet.pendingApply = true;
						ConfigEthernet.unlockWrite();
					}else if(name.equals("net.ethernet.eap.trustOnFirstUse")){
						boolean trustOnFirstUse = Boolean.parseBoolean(value);
						ConfigEthernet.lockWrite();
						ConfigEthernet.trustOnFirstUse = trustOnFirstUse;
						ConfigEthernet.pendingApply = true;
						ConfigEthernet.unlockWrite();
					}else if(name.equals("net.mobile.pin")){
						String pin = value;
						ConfigMobile.lockWrite();
						ConfigMobile.pin = pin;
						ConfigMobile.unlockWrite();
					}else if(name.equals("net.mobile.preferredNetwork")){
						String network = value;
						ConfigMobile.lockWrite();
						ConfigMobile.preferredNetwork = network;
						ConfigMobile.unlockWrite();
					}else if(name.equals("net.mobile.apn")){
						String apn = value;
						ConfigMobile.lockWrite();
						ConfigMobile.apn = apn;
						ConfigMobile.unlockWrite();
					}else if(name.equals("net.mobile.user")){
						String user = value;
						ConfigMobile.lockWrite();
						ConfigMobile.user = user;
						ConfigMobile.unlockWrite();
					}else if(name.equals("net.mobile.password")){
						String password = value;
						ConfigMobile.lockWrite();
						ConfigMobile.password = password;
						ConfigMobile.unlockWrite();
					}else if(name.equals("time.timeZone") || name.equals("time.tzDescription")){
						String tzDescription = value;

						ConfigTime.lockWrite();
						String tz = (String)ConfigTime.cache.get(tzDescription.toLowerCase());
						// A zone missing from ConfigTime.cache marks the entry for removal instead
						// of keeping it.
						if (tz != null) {
							ConfigTime.timeZone = tz;
						}
						else
							needRemove = true;
						ConfigTime.unlockWrite();

					}else if(name.equals("time.autoTime.enabled")){
						boolean autoTimeEnabled = Boolean.parseBoolean(value);
						ConfigTime.lockWrite();
						ConfigTime.autoTimeEnabled = new Boolean(autoTimeEnabled);
						ConfigTime.unlockWrite();
					}else if(name.equals("time.autoTime.server")){
						String autoTimeServer = value;
						ConfigTime.lockWrite();
						ConfigTime.autoTimeServer = autoTimeServer;
						ConfigTime.unlockWrite();
					}
					else if(name.equals("time.autoUpdate.protocol")){
						String protocol = value;

						String server = null;
						try {
							server = JSONUtil.getValueByName("time.autoUpdate.server", userPref);
						}catch(Exception e) {}
						// When setAutoTimeServer rejects the protocol and server, both the
						// protocol entry and its time.autoUpdate.server entry are cleared.
						needRemove = !ConfigTime.setAutoTimeServer(protocol, server);
						if(needRemove && server!=null) {
							JSONUtil.putNameValue(userPref, "time.autoUpdate.server", null);
						}
					}
					else if(name.equals("debug.adb.enabled")){
						boolean enabled = Boolean.parseBoolean(value);
						ConfigDebug.lock.writeLock().lock();
						ConfigDebug.pendingAdbEnabled = new Boolean(enabled);
						ConfigDebug.unlockWrite();
					}else if(name.equals("debug.adb.tcp.enabled")){
						boolean enabled = Boolean.parseBoolean(value);
						ConfigDebug.lock.writeLock().lock();
						ConfigDebug.pendingAdbTcpEnabled = new Boolean(enabled);
						ConfigDebug.unlockWrite();
					}else if (name.equals("hardware.audioOut.0.masterSoundLevel") || name.equals("audio.soundLevel")){
						ConfigAudio.setPendingVolume(value);
					}else if (name.equals("hardware.hdmi.audio.samplingrate")){
						int samplingrate = Integer.parseInt(value);
						ConfigAudio.lock.writeLock().lock();
						if(AdapiServlet.family.ordinal() == 2) {
							ConfigAudio.pending = true;
							ConfigAudio.pendingAudioRate = new Integer(samplingrate);
						}
						ConfigAudio.lock.writeLock().unlock();
					}else if (name.equals("led.fullBrightness.enabled")){
						boolean enabled = Boolean.parseBoolean(value);
						// Families other than ordinal 2 cannot take full brightness, so the entry
						// is cleared.
						if(AdapiServlet.family.ordinal() == 2) {
							ConfigLED.lock.writeLock().lock();
							ConfigLED.fullBrightness = new Boolean(enabled);
							ConfigLED.unlockWrite();
						}
						else
							needRemove = true;
					}
					else if (name.equals("hardware.light.masterBrightness")){
						float brightness = Float.parseFloat(value);
						// Below the settingsExVersion threshold, master brightness is cleared.
						if(SettingsCompat.settingsExVersion >= 20220104){
							ConfigLED.lock.writeLock().lock();
							ConfigLED.masterBrightness = brightness;
							ConfigLED.unlockWrite();
						}
						else
							needRemove = true;
					}
					else if (name.equals("service.icare.enabled") || name.equals("app.settings.com.norrelio.icareservice.enabled")){
						boolean enabled = Boolean.parseBoolean(value);
						ConfigNorreLioCare.lockWrite();
						ConfigNorreLioCare.enabled = new Boolean(enabled);
						ConfigNorreLioCare.unlockWrite();
					}
					else if (name.equals("service.icare.server.host")){
						String host = value;
						ConfigNorreLioCare.lockWrite();
						ConfigNorreLioCare.host = host;
						ConfigNorreLioCare.unlockWrite();
					}
					else if (name.equals("service.icare.server.port")){
						int port = Integer.parseInt(value);
						ConfigNorreLioCare.lockWrite();
						ConfigNorreLioCare.port = new Integer(port);
						ConfigNorreLioCare.unlockWrite();
					}
					else if (name.equals("service.icare.server.protocol")){
						String protocol = value;
						ConfigNorreLioCare.lockWrite();
						ConfigNorreLioCare.protocol = protocol;
						ConfigNorreLioCare.unlockWrite();
					}
					else if (name.equals("service.icare.prepair.token")){
						String prepairToken = value;
						ConfigNorreLioCare.lockWrite();
						ConfigNorreLioCare.prepairToken = prepairToken;
						ConfigNorreLioCare.unlockWrite();
					}
					else if (name.equals("service.icare.prepair.virtualDeviceName")){
						String virtualDeviceName = value;
						ConfigNorreLioCare.lockWrite();
						ConfigNorreLioCare.prepairVirtualDeviceName = virtualDeviceName;
						ConfigNorreLioCare.unlockWrite();
					}
					else if (name.equals("service.icare.settings")){
						String settings = value;
						ConfigNorreLioCare.lockWrite();
						ConfigNorreLioCare.settings = settings;
						ConfigNorreLioCare.unlockWrite();
					}
					else if (name.equals("nfc.keyboard.enabled")){
						boolean enabled = Boolean.parseBoolean(value);
						ConfigNFC.lock.writeLock().lock();
						if(ConfigNFC.enabled)
							ConfigNFC.keyboardEnabled = new Boolean(enabled);
						ConfigNFC.unlockWrite();
					}
					else if (name.equals("nfc.keyboard.options")){
						String options = value;
						ConfigNFC.lock.writeLock().lock();
						if(ConfigNFC.enabled)
							ConfigNFC.keyboardOptions = options;
						ConfigNFC.unlockWrite();
					}
				}

				// The entry's value is cleared through JSONUtil.putNameValue, so the stored import
				// no longer carries it.
				if(needRemove)
					JSONUtil.putNameValue(userPref, name, null);
			}
			// The comparison runs after staging, so entries cleared above no longer count. Every
			// following check can still set needUpdate, and each logs which group it found
			// changed.
			boolean needUpdate = isUserPrefChanged(userPref);

			HardwareVideoOutSettings[] videoOut = HardwareVideoOutSettings.fromJsonArray(userPref);
			// The loop stops at the first video output with changes, since one is enough.
			for (i = 0; i < videoOut.length; i++)
			{
				if(videoOut[i].hasChanges(this.context)){
					Log.d("TaskServlet", "Found video dirty");
					needUpdate = true;
					break;
				}
			}

			/* Check app start mode settings. */
			ConfigAppStart appStart = new ConfigAppStart();
			appStart.context = this.context;
			if(appStart.isStartChanged(userPref)){
				Log.d("TaskServlet", "Found app start dirty");
				needUpdate = true;
			}

			/* Check app fallback settings. */
			ConfigAppFallback appFallback = new ConfigAppFallback();
			appFallback.context = this.context;
			if(appFallback.isFallbackChanged(userPref)){
				Log.d("TaskServlet", "Found app fallback dirty");
				needUpdate = true;
			}

			if (ConfigAudio.hasPendingChanges()){
				Log.d("TaskServlet", "Found audio dirty");
				needUpdate = true;
			}
			if (ConfigGlobalProxy.hasChanged()){
				Log.d("TaskServlet", "Found global proxy dirty");
				needUpdate = true;
			}
			if (ConfigEthernet.isConfigApplied()){
				Log.d("TaskServlet", "Found ethernet dirty");
				needUpdate = true;
			}
			if (ConfigWifi.isReconnectRequired()){
				Log.d("TaskServlet", "Found wifi dirty");
				needUpdate = true;
			}
			if(ConfigMobile.isConfigChanged()){
				Log.d("TaskServlet", "Found mobile dirty");
				needUpdate = true;
			}
			if(ConfigTime.isChanged()){
				Log.d("TaskServlet", "Found time dirty");
				needUpdate = true;
			}
			if(ConfigDebug.hasPendingChanges()){
				Log.d("TaskServlet", "Found debug dirty");
				needUpdate = true;
			}
			if(ConfigLED.hasPendingChanges()){
				Log.d("TaskServlet", "Found led dirty");
				needUpdate = true;
			}
			if(ConfigNorreLioCare.hasPendingChanges()){
				Log.d("TaskServlet", "Found NorreLioCare dirty");
				needUpdate = true;
			}
			if(ConfigNFC.isChanged()){
				Log.d("TaskServlet", "Found NFC dirty");
				needUpdate = true;
			}
            return needUpdate;
		}
		catch (Exception e) {
            Log.d("TaskServlet", "isNeedUpdate(): " + e.toString());
		}
        return false;
	}

	/**
	 * First step of the import protocol. userPref may be an array of name/value objects or a plain
	 * object. An object such as {"net.wifi.ssid":"Lobby"} becomes
	 * [{"name":"net.wifi.ssid","value":"Lobby"}]. The list is validated, staged through
	 * isNeedUpdate2, normalized and hashed into a commit id. The reply holds commitId,
	 * restartRequired false and the resulting userPref. It is stored for commitImportedConfig only
	 * when the commit id is not empty.
	 */
	public final JSONObject importConfig(JSONObject json) throws JSONException{
		SharedPreferences pref = context.getSharedPreferences("adapi_import_config", Context.MODE_PRIVATE);
		//Save to SharedPreference
		JSONArray userPref = null;

		Object ob = json.opt("userPref");
		if(ob instanceof JSONObject){
			JSONObject userPrefObject = (JSONObject)ob;
			if(userPrefObject != null){
				userPref = new JSONArray();
				for(Iterator it = userPrefObject.keys(); it.hasNext();) {
					String name = (String)it.next();
					// optString turns numbers and booleans into text, so true becomes "true",
					// which the staging code parses back with parseBoolean or parseInt.
					String value = userPrefObject.optString(name);
					try{
						JSONObject item = (new JSONObject()).put("name", name).put("value", value);
						userPref.put(item);
					}catch(JSONException ex){}
				}
			}
		}
		else if(ob instanceof JSONArray)
			userPref = (JSONArray)ob;

		if(userPref == null)
			return new JSONObject("{'error':'parameters missed'}");

		// Every group's pending state is cleared before validation, so nothing left from an
		// earlier request influences this one.
		ConfigGlobalProxy.lockWrite();
		ConfigGlobalProxy.proxyConfig = null;
		ConfigGlobalProxy.unlockWrite();
		ConfigEthernet.reset();
		ConfigWifi.resetPending();
		ConfigAudio.lock.writeLock().lock();
		ConfigAudio.pendingVolume = null;
		ConfigAudio.pendingMute = null;
		ConfigAudio.pendingAudioRate = null;
		ConfigAudio.lock.writeLock().unlock();
		ConfigMobile.reset();
		ConfigTime.reset();
		ConfigDebug.clearPending();
		ConfigLED.reset();
		ConfigNorreLioCare.reset();
		ConfigNFC.reset();

		/* Validate app start settings, an invalid start value becomes an empty object. */
		ConfigAppStart appStart = new ConfigAppStart();
		appStart.context = this.context;
		JSONArray startPref;
		synchronized (appStart) {
			// From here on, startPref replaces userPref. An app.start value must be JSON object or
			// array text; anything else, such as "abc", is replaced with "{}".
			startPref = ConfigAppStart.normalizeStart(userPref);
			Map startMap = ConfigAppStart.filterAppStart(startPref);
			if(startMap != null){
				String startValue = (String)startMap.get("app.start");
				boolean isJson = false;
				if(startValue != null){
					try{
						new JSONObject(startValue);
						isJson = true;
					}catch(JSONException e){
						try{
							new JSONArray(startValue);
							isJson = true;
						}catch(JSONException e1){}
					}
				}
				if(!isJson){
					Log.d("ConfigAppStart", "Invalid json data:" + startValue);
					JSONUtil.putNameValue(startPref, "app.start", "{}");
				}
			}
		}

		/* Validate app fallback settings. */
		ConfigAppFallback appFallback = new ConfigAppFallback();
		appFallback.context = this.context;
		// The array returned by validateFallback becomes the working userPref for the rest of the
		// import.
		userPref = appFallback.validateFallback(startPref);

		/* Clear video out values that cannot be parsed. */
		int videoOutCount = HardwareVideoOutSettings.videoOutCount;
		// Each video-out value is checked by feeding it to the matching setter of a throwaway
		// settings object. A setter that throws IllegalArgumentException causes that entry's value
		// to be cleared.
		for(int i = 0; i < userPref.length(); i++){
			JSONObject item = JSONUtil.getObjectAt(userPref, i);
			String name = JSONUtil.getStringOrNull("name", item);
			String value = JSONUtil.getStringOrNull("value", item);
			if(name.startsWith("hardware.videoOut")){
				HardwareVideoOutSettings settings = new HardwareVideoOutSettings();
				try{
					if(name.endsWith("format"))
						settings.setFormat(value);
					else if(name.endsWith("margin"))
						settings.setMargin(value);
					else if(name.endsWith("rotation"))
						settings.setRotation(value);
					else if(name.endsWith("cec.eanbled"))
						settings.setCecEnabled(value);
					else if(name.endsWith("hdcpEnabled"))
						settings.setHdcpEnabled(value);
				}catch(IllegalArgumentException e){
					JSONUtil.putNameValue(userPref, name, null);
				}
			}
		}

		String commitId = "";
		// When nothing would change, commitId stays "", nothing is stored, and an earlier stored
		// import is left in place.
		boolean needUpdate  = isNeedUpdate2(userPref);
		if(needUpdate){
			int i = 0;
			for (i=0; i<userPref.length(); i++){
				JSONObject item = userPref.getJSONObject(i);
				String key = JSONUtil.getStringOrNull("name", item);
				if(key != null){
					// Locales are normalized to language tags. "en_US" matches the pattern and
					// becomes new Locale("en","US"), giving "en-US". "de-CH" goes through
					// Locale.Builder unchanged. A tag the builder rejects leaves locale null, so
					// the value is cleared.
					if(key.equals("system.locale")){
						String value =  JSONUtil.getStringOrNull("value", item);
						if(value != null)
						{
							Locale locale = null;
							try {
								Pattern p = Pattern.compile("([a-z]{2})_([A-Z]{2})");
								Matcher m = p.matcher(value);
								if(m.matches())
									locale = new Locale(m.group(1), m.group(2));
								else
									locale = new Locale.Builder().setLanguageTag(value).build();
							} catch (Exception e) {}

							JSONUtil.putNameValue(userPref, key, locale==null ? null : locale.toLanguageTag());
						}
					}
				}
			}

			// The volume entry is cleared only when audio is pending, the staged volume is missing
			// or outside 0 to 1.0, no mute is staged, and the staged rate is neither 44100 nor
			// 48000. Example: volume 1.5 with no mute and no rate is cleared.
			if(JSONUtil.hasNameWithPrefix("hardware.audioOut.0.masterSoundLevel", userPref)){
				if(ConfigAudio.pending){
					if(ConfigAudio.pendingVolume == null || !(0 <= ConfigAudio.pendingVolume) || !(ConfigAudio.pendingVolume <= 1.0)){
						if(ConfigAudio.pendingMute == null){
							if((ConfigAudio.pendingAudioRate == null) || (ConfigAudio.pendingAudioRate != 44100 && ConfigAudio.pendingAudioRate != 48000))
								JSONUtil.putNameValue(userPref, "hardware.audioOut.0.masterSoundLevel", null);
						}
					}
				}
			}

			JSONUtil.hasNameWithPrefix("net.global.proxy", userPref);

			if(JSONUtil.hasNameWithPrefix("net.wifi", userPref))
			{
				// If the staged Wi-Fi settings do not validate, every net.wifi entry is reset.
				// Ethernet (readiness) and mobile (PIN) are handled the same way below.
				if(!ConfigWifi.isConfigValid()){
					JSONUtil.resetNamesWithPrefix("net.wifi", userPref);
				}
			}

			if(JSONUtil.hasNameWithPrefix("net.ethernet", userPref))
			{
				if(!ConfigEthernet.isReadyToApply()){
					JSONUtil.resetNamesWithPrefix("net.ethernet", userPref);
				}
			}

			if(JSONUtil.hasNameWithPrefix("net.mobile", userPref)){
				if(!ConfigMobile.isPinValid()){
					JSONUtil.resetNamesWithPrefix("net.mobile", userPref);
				}
			}

			if(JSONUtil.hasNameWithPrefix("time", userPref)){
				ReentrantReadWriteLock timeLock = ConfigTime.lock;
			}
			if(JSONUtil.hasNameWithPrefix("debug", userPref)){
				String adbTcpProperty = ConfigDebug.adbTcpProperty;
			}

			// The commit id is the MD5 digest of the final userPref JSON text, written as
			// upper-case hex. The same list produces the same id, and the client must return
			// exactly this string to commitConfiguration.
			String value = userPref.toString();
			String bs = null;
			try{
				byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes("UTF-8"));
				StringBuffer hexString = new StringBuffer();
				for (byte b : digest ) {
					hexString.append(Integer.toHexString(0xFF & b));
				}
				bs = hexString.toString().toUpperCase();
			}
			catch(Exception e){}

			commitId = bs;
		}

		JSONObject jsonResponse = new JSONObject();
		jsonResponse.put("commitId", commitId);
		jsonResponse.put("restartRequired", false);
		jsonResponse.put("userPref", userPref);

		if(!"".equals(commitId)) {
			SharedPreferences.Editor editor = pref.edit();
			// The file is cleared before writing, so only the most recent import can be committed.
			editor.clear();
			editor.putString("userPref", jsonResponse.toString());
			editor.apply();
		}

		Log.d("TaskServlet", "import userprefs, commitId:" + commitId);
		return jsonResponse;
	}

    public final void handleNotify(NorreLioRequest norrelioReq)
    {
		// Only a POST with a body is handled. Everything else falls through to the 400 reply at
		// the end.
		if (norrelioReq.request.getMethod().toLowerCase().equals("post") && norrelioReq.body != null)
		{
			String playerId =  norrelioReq.body.optString("playerId");
			String defaultUuid = BuildCompat.ADAPI.getDefaultUuid(context);
			// optString returns "" for a missing key. The notification is accepted when playerId
			// is absent or empty, when the device has no default UUID, or when playerId matches it
			// ignoring case.
			if(playerId == null || playerId.equals("") || defaultUuid == null || playerId.equalsIgnoreCase(defaultUuid))
			{
				String messageId =  norrelioReq.body.optString("messageId");
				String smilEvent =  norrelioReq.body.optString("smilEvent");

				Log.d("TaskServlet", "==================" + norrelioReq.body.toString());

				if(messageTimes == null)
					messageTimes = new HashMap();

				long currentTime = java.lang.System.currentTimeMillis();
				Long lastTime = null;

				// An empty messageId is never checked for duplicates, though it is still recorded.
				if(messageId == null || messageId.equals("")){
				}
				else
				{
					// Duplicate example: id "m1" is processed at time 0. A repeat 45000 ms later
					// gets 200 without a broadcast and does not refresh the stored time. A repeat
					// at 75000 ms is processed again.
					lastTime = (Long)messageTimes.get(messageId);

					// Avoid duplicate processing. One minute.
					if(lastTime!=null && (currentTime - lastTime.longValue() < 60000)){
						Log.d("TaskServlet", "==================message id is not expired, pass : " + messageId + ", time :" + (currentTime - lastTime.longValue()));
						norrelioReq.response.setStatus(HttpServletResponse.SC_OK);

						Date time = new Date();
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
						String date = sdf.format(time);

						HashMap headers = new HashMap<String, String>();
						headers.put("Date", date);
						norrelioReq.setHeaders(headers);
						return;
					}
				}

				if(lastTime != null){
					messageTimes.remove(messageId);
				}

				messageTimes.put(messageId, currentTime);

				Intent localIntent = new Intent();
				localIntent.setAction("com.norrelio.player.ACTION_NOTIFY");
				localIntent.putExtra("params", norrelioReq.body.toString());
				// The whole body goes out as the "params" string extra of
				// com.norrelio.player.ACTION_NOTIFY.
				context.sendBroadcast(localIntent);
				Log.d("TaskServlet", "==================Fire Event Intent");

				// A processed notification gets 200 with a Date header in the device's default
				// time zone and no body.
				norrelioReq.response.setStatus(HttpServletResponse.SC_OK);

				Date time = new Date();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
				String date = sdf.format(time);

				HashMap headers = new HashMap<String, String>();
				headers.put("Date", date);
				norrelioReq.setHeaders(headers);
				return;
			}
		}

		// A non-POST request, a missing body or another player's id gets 400 with the same Date
		// header.
		norrelioReq.response.setStatus(HttpServletResponse.SC_BAD_REQUEST);

		Date time = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		String date = sdf.format(time);

		HashMap headers = new HashMap<String, String>();
		headers.put("Date", date);
		norrelioReq.setHeaders(headers);
    }

	/**
	 * Captures the default display by mirroring it at its real size and density into an
	 * ImageReader through a temporary virtual display. It waits for a frame, copies it into a
	 * Bitmap, scales it to the requested size, compresses it as PNG or JPEG and writes the bytes
	 * with Content-Length. Quality defaults to 80 and type to image/jpeg.
	 */
	public final void captureScreenshot(NorreLioRequest norrelioReq) {
		JSONObject body = norrelioReq.body;

		HttpServletResponse response = norrelioReq.response;

		// get width and height of the screen
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

		String type = "image/jpeg";
		int targetWidth=0,targetHeight=0, quality=80;

		Point size = new Point();
		DisplayMetrics metrics = new DisplayMetrics();

		wm.getDefaultDisplay().getRealSize(size);
		wm.getDefaultDisplay().getMetrics(metrics);

		// The reader is sized to the real display size before the body is parsed, so the requested
		// width and height only affect the later scaling step.
		ImageReader reader = ImageReader.newInstance(size.x,size.y,0x1,2);

		DisplayManager mDisplayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
		VirtualDisplay mVirtualDisplay = mDisplayManager.createVirtualDisplay("mirror-screen", size.x ,size.y, metrics.densityDpi,reader.getSurface(),16);

		if(body!=null){

			if (JSONUtil.getStringOrNull("type", body) != null)
				type = JSONUtil.getStringOrNull("type", body);

			if (JSONUtil.getIntOrNull("quality", body) != null)
			{
				quality = JSONUtil.getIntOrNull("quality", body);
			}

			if (JSONUtil.getIntOrNull("width", body) != null && JSONUtil.getIntOrNull("height", body) != null)
			{
				targetWidth = JSONUtil.getIntOrNull("width", body).intValue();
				targetHeight = JSONUtil.getIntOrNull("height", body).intValue();
			}
		}

		Image image = null;
		int tryCnt = 0;

		// Tries up to 31 acquisitions, 100 ms apart (about 3.1 seconds), and stops at the first
		// frame it gets.
		while(true){
			try{Thread.sleep(100);}catch(Exception e){};
			image = reader.acquireLatestImage();
			if(tryCnt < 30 && image==null)
				tryCnt++;
			else
				break;
		}
		// The virtual display is released as soon as polling ends, so mirroring stops before the
		// slow conversion.
		mVirtualDisplay.release();

		if(image==null)
			Log.e("TaskServlet", "acquireLatestImage failed");

		Point target = new Point();
		// The target size comes from the body only when both values are positive. Otherwise it
		// equals the display size, and the scaling step keeps the size.
		if(targetWidth > 0 && targetHeight > 0){
			target.x = targetWidth;
			target.y = targetHeight;
		}
		else{
			target.x = size.x;
			target.y = size.y;
		}

		int width = image.getWidth();
		int height = image.getHeight();


		final Image.Plane[] planes = image.getPlanes();
		final ByteBuffer buffer = planes[0].getBuffer();
		int pixelStride = planes[0].getPixelStride();
		int rowStride = planes[0].getRowStride();
		// Rows in the plane buffer can be longer than width pixels. For example, width 1920, pixel
		// stride 4 and row stride 7744 give 64 bytes of padding, so the bitmap is made 1920 + 16 =
		// 1936 pixels wide so that copyPixelsFromBuffer consumes whole rows.
		int rowPadding = rowStride - pixelStride * width;
		// create bitmap
		Bitmap bmp = Bitmap.createBitmap(width+rowPadding/pixelStride, height, Bitmap.Config.ARGB_8888);
		bmp.copyPixelsFromBuffer(buffer);

		// scale bitmap
		bmp = Bitmap.createScaledBitmap(bmp,target.x,target.y,true);

		image.close();

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Quality is used for JPEG; Bitmap.compress ignores it for PNG.
		bmp.compress(type.indexOf("image/png") >= 0 ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, quality, baos);
		byte[] imageRAW = baos.toByteArray();

		bmp.recycle();

		// The compressed bytes are copied again through a stream, so totalByte ends up equal to
		// imageRAW.length. Any exception in this block is swallowed without setting a status.
		try{
			InputStream is = new ByteArrayInputStream(imageRAW);

			int dataRead = 0;
			long totalByte = 0;
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			byte[] buffer2 = new byte[4096];

			int cnt = 0;

			// available() on a ByteArrayInputStream is zero only when the compressed output is
			// empty, so in practice this wait ends at once.
			while(is.available()==0 && cnt < 30){
				cnt++;
				Thread.sleep(100);
			}

			while(true){
				dataRead = is.read(buffer2, 0, buffer2.length);
				if (dataRead > 0) {
					totalByte += dataRead;
					b.write(buffer2, 0, dataRead);
				}
				else
				if(dataRead < 0)
					break;
				else
					continue;
			}

			is.close();

			response.setStatus(HttpServletResponse.SC_OK);

			if (type.indexOf("image/png") >= 0)
				response.setHeader("Content-Type", "image/png");
			else
				response.setHeader("Content-Type", "image/jpeg");

			response.setHeader("Content-Length", String.valueOf(totalByte));
			response.setHeader("Content-Location", "in-your-dream");
			response.setHeader("Cache-Control", "no-cache, no-store");
			OutputStream responseOutputStream = response.getOutputStream();

			b.writeTo(responseOutputStream);
			responseOutputStream.close();
		} catch (Exception e){

		}


	}
}
