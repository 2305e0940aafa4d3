/*
 * Collects the app.start settings from a name/value preference array and reduces them to one JSON
 * string under "app.start". That string is stored in the private shared preferences file
 * "adapi_servlet" under the key "app_start". The value comes from one of three sources, in
 * priority order: a raw "app.start" entry, the split app.start.* fields, or the
 * content.bootFromServer and content.serverUrl pair. filterAppStart narrows the array,
 * buildStartMap chooses the source, and normalizeStart rewrites the array so that only "app.start"
 * remains. The instance methods need context assigned first, and saveStart stores only an
 * "app.start" entry that already exists.
 */
package com.norrelio.adapi.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.norrelio.adapi.servlet.JSONUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * App start configuration handler.
 * <p/>
 * Handles the app.start.* settings including:
 * - app.start.packageName, app.start.className, app.start.action
 * - app.start.data, app.start.uri, app.start.type, app.start.extras
 * - Raw app.start JSON value and server-based start configuration
 */
public class ConfigAppStart {

	private static final String TAG = "ConfigAppStart";
	/**
	 * Must be assigned before any instance method runs, because loadStart and saveStart
	 * dereference it directly.
	 */
	public Context context;

	/**
	 * The third dot-separated segment of each name becomes a JSON key in buildStartJson, so
	 * "app.start.uri" becomes "uri".
	 */
	public final static List startKeys = new ArrayList<String>() {
		{
			add("app.start.packageName");
			add("app.start.className");
			add("app.start.action");
			add("app.start.data");
			add("app.start.uri");
			add("app.start.type");
			add("app.start.extras");
		}
	};

	/**
	 * filterAppStart keeps these entries, and they never appear in buildStartMap's output. As a
	 * result, normalizeStart removes them from the array once "app.start" has been derived.
	 */
	public final static List contentKeys = new ArrayList<String>() {
		{
			add("content.bootFromServer");
			add("content.serverUrl");
		}
	};

	/**
	 * Filter app start related entries from user preferences.
	 */
	public static HashMap filterAppStart(JSONArray array) {
		HashMap map = JSONUtil.toNameValueMap(array);
		if (map != null) {
			for (Iterator<Map.Entry<String, String>> iterator = map.entrySet().iterator(); iterator.hasNext(); ) {
				Map.Entry<String, String> entry = iterator.next();
				String name = entry.getKey();
				// Keeps the raw "app.start" entry, the split fields and the content keys. Removal
				// goes through the iterator to keep the iteration valid.
				if (!"app.start".equals(name) && !startKeys.contains(name) && !contentKeys.contains(name)) {
					iterator.remove();
				}
			}
			// An empty result is returned as null.
			if (map.size() <= 0) {
				map = null;
			}
		}
		return map;
	}

	/**
	 * Normalize start configuration in user preference list.
	 */
	public static JSONArray normalizeStart(JSONArray jsonArray) {
		HashMap map = filterAppStart(jsonArray);
		if (map != null) {
			HashMap map2 = buildStartMap(map);
			for (String key : (Set<String>) map2.keySet()) {
				JSONUtil.putNameValue(jsonArray, key, (String) map2.get(key));
			}
			// Drops every filtered name that is not "app.start", including the content keys. The
			// array is reassigned because removeByName returns the array used afterwards.
			for (String key : (Set<String>) map.keySet()) {
				if (!map2.keySet().contains(key)) {
					jsonArray = JSONUtil.removeByName(key, jsonArray);
				}
			}
		}
		return jsonArray;
	}

	/**
	 * The first non-null source wins. For example, with only content.bootFromServer=true and
	 * content.serverUrl=X present, the first two checks fail and the server-based JSON is used.
	 */
	public static HashMap buildStartMap(HashMap map) {
		HashMap map2 = new HashMap();
		if (map.get("app.start") != null) {
			map2.put("app.start", map.get("app.start"));
		} else if (buildStartJson(map) != null) {
			map2.put("app.start", buildStartJson(map));
		} else if (buildServerStartJson(map) != null) {
			map2.put("app.start", buildServerStartJson(map));
		}
		return map2;
	}

	public static String buildStartJson(HashMap map) {
		String json = null;
		// Returns null unless at least one split key is present.
		if (!Collections.disjoint(map.keySet(), startKeys)) {
			JSONObject jsonObject = new JSONObject();
			for (Iterator<Map.Entry<String, String>> iterator = map.entrySet().iterator(); iterator.hasNext(); ) {
				Map.Entry<String, String> entry = iterator.next();
				String key = entry.getKey();
				if (startKeys.contains(key)) {
					try {
						jsonObject.put(key.split("\\.")[2], entry.getValue());
					} catch (JSONException e) {
						Log.e(TAG, "Resolve user preference failed : " + key);
					}
				}
			}
			// Without a packageName, any className is dropped.
			if (jsonObject.optString("packageName").isEmpty()) {
				try {
					jsonObject.remove("className");
				} catch (Exception e) {
				}
			} else {
				// A packageName with no className is removed when data, uri or action is set. For
				// example, packageName=p with uri=u yields {"uri":"u"}.
				if (jsonObject.optString("className").isEmpty()) {
					if (!jsonObject.optString("data").isEmpty() || !jsonObject.optString("uri").isEmpty() ||
							!jsonObject.optString("action").isEmpty()) {
						try {
							jsonObject.remove("packageName");
						} catch (Exception e) {
						}
					}
				}
			}
			// The extras string is removed before parsing and restored only as a nested JSON array
			// or object. Scalar or unparsable text removes extras completely.
			if (!jsonObject.optString("extras").isEmpty()) {
				try {
					String extras = jsonObject.getString("extras");
					jsonObject.remove("extras");
					Object json2 = new JSONTokener(extras).nextValue();
					if (json2 instanceof JSONArray) {
						jsonObject.put("extras", new JSONArray(extras));
					} else if (json2 instanceof JSONObject) {
						jsonObject.put("extras", new JSONObject(extras));
					}
				} catch (Exception e) {
				}
			}
			json = jsonObject.toString();
			Log.d(TAG, "appobj:" + json);
		}
		return json;
	}

	/**
	 * Returns null only when neither content key is present. If a content key is present but
	 * bootFromServer is not true, the result is "{}", and that non-null value is still selected by
	 * buildStartMap.
	 */
	public static String buildServerStartJson(HashMap map) {
		String json = null;
		if (!Collections.disjoint(map.keySet(), contentKeys)) {
			JSONObject jsonObject = new JSONObject();
			boolean bootFromServer = false;
			String serverUrl = "";
			Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, String> entry = it.next();
				String key2 = entry.getKey();
				if ("content.bootFromServer".equals(key2)) {
					// Boolean.parseBoolean is true only for "true" in any letter case; any other
					// text, or null, gives false.
					bootFromServer = Boolean.parseBoolean(entry.getValue());
				} else if ("content.serverUrl".equals(key2)) {
					serverUrl = entry.getValue();
				}
			}
			if (bootFromServer) {
				try {
					// Fixes the package, activity and VIEW action, and passes serverUrl as the
					// uri. serverUrl stays "" when it is not supplied.
					jsonObject.put("packageName", "com.norrelio.player");
					jsonObject.put("className", "com.norrelio.player.SmilActivity");
					jsonObject.put("action", "android.intent.action.VIEW");
					jsonObject.put("uri", serverUrl);
				} catch (JSONException e) {
					Log.e(TAG, "Generate server smil app start failed");
				}
			}
			json = jsonObject.toString();
		}
		return json;
	}

	/**
	 * Save app start settings to shared preferences.
	 */
	public final synchronized void saveStart(JSONArray jsonArray) {
		Map map = filterAppStart(jsonArray);
		// Only the raw "app.start" value is stored. apply() commits asynchronously.
		if (map != null && map.get("app.start") != null) {
			SharedPreferences prefs = context.getSharedPreferences("adapi_servlet", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("app_start", (String) map.get("app.start"));
				editor.apply();
			}
		} else {
			Log.e(TAG, "Value is null , not update AppStart");
		}
	}

	public final synchronized JSONArray exportStart() {
		JSONArray jsonArray = new JSONArray();
		try {
			JSONObject o = new JSONObject("{}");
			// Produces a one-element array of the form {"name":"app.start","value":<stored
			// string>}, where the value defaults to "{}".
			o.put("name", "app.start").put("value", loadStart());
			jsonArray.put(o);
		} catch (JSONException e2) {
			Log.e(TAG, "'export preference to JSONArray failed; value : " + loadStart());
		}
		return jsonArray;
	}

	public final synchronized boolean isStartChanged(JSONArray jsonArray) {
		boolean changed = false;
		try {
			HashMap map = filterAppStart(jsonArray);
			if (map != null) {
				HashMap map2 = buildStartMap(map);
				if (map2.get("app.start") != null) {
					// Both values must parse as JSON objects. A JSONException is swallowed and the
					// method reports no change.
					JSONObject jsonObject1 = new JSONObject(loadStart());
					JSONObject jsonObject2 = new JSONObject((String) map2.get("app.start"));
					changed = !JSONUtil.jsonEquals(jsonObject1, jsonObject2);
				}
			}
		} catch (JSONException e) {
		}
		return changed;
	}

	public final String loadStart() {
		String value = null;
		SharedPreferences prefs = context.getSharedPreferences("adapi_servlet", Context.MODE_PRIVATE);
		if (prefs != null) {
			// Falls back to "{}" when nothing is stored.
			value = prefs.getString("app_start", "{}");
		} else {
			Log.e(TAG, "Shared preferences open failed");
		}
		return value;
	}
}
