/*
 * Collects the app.fallback settings from a name/value preference array and merges the separate
 * app.fallback.* fields into one JSON string under "app.fallback". That string is stored in and
 * read from the private shared preferences file "adapi_servlet" under the key "app_fallback". The
 * static helpers form a chain: filterAppFallback narrows the array to the relevant names,
 * buildFallbackJson assembles the object, buildFallbackMap chooses between a raw value and the
 * assembled one, and normalizeFallback writes the result back into the array. The instance methods
 * read context, so it must be assigned first. saveFallback stores only an "app.fallback" entry
 * that is already present, so normalizeFallback or validateFallback should run before it.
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
 * App fallback configuration handler.
 * <p/>
 * Handles the app.fallback.* settings including:
 * - app.fallback.packageName, app.fallback.className, app.fallback.action
 * - app.fallback.data, app.fallback.uri, app.fallback.type, app.fallback.extras
 * - Raw app.fallback JSON value
 */
public class ConfigAppFallback {

	private static final String TAG = "ConfigAppFallback";
	/**
	 * Must be assigned before any instance method runs, because loadFallback and saveFallback call
	 * getSharedPreferences on it directly.
	 */
	public Context context;

	/**
	 * The split field names. In buildFallbackJson the third dot-separated segment of each becomes
	 * a JSON key, so "app.fallback.extras" becomes "extras". The raw "app.fallback" name is not in
	 * this list and is checked separately.
	 */
	public final static List fallbackKeys = new ArrayList<String>() {
		{
			add("app.fallback.packageName");
			add("app.fallback.className");
			add("app.fallback.action");
			add("app.fallback.data");
			add("app.fallback.uri");
			add("app.fallback.type");
			add("app.fallback.extras");
		}
	};

	/**
	 * Filter app fallback related entries from user preferences.
	 */
	public static HashMap filterAppFallback(JSONArray array) {
		HashMap map = JSONUtil.toNameValueMap(array);
		if (map != null) {
			for (Iterator<Map.Entry<String, String>> iterator = map.entrySet().iterator(); iterator.hasNext(); ) {
				Map.Entry<String, String> entry = iterator.next();
				String name = entry.getKey();
				// Keeps only the raw "app.fallback" entry and the split keys. Removing through the
				// iterator avoids a ConcurrentModificationException while the entry set is being
				// walked.
				if (!"app.fallback".equals(name) && !fallbackKeys.contains(name)) {
					iterator.remove();
				}
			}
			// An empty result is returned as null, so callers need a single null check for "no
			// fallback entries".
			if (map.size() <= 0) {
				map = null;
			}
		}
		return map;
	}

	/**
	 * Normalize fallback preferences in user preference list.
	 */
	public static JSONArray normalizeFallback(JSONArray jsonArray) {
		HashMap fallbackMap = filterAppFallback(jsonArray);
		if (fallbackMap != null) {
			// Holds at most the single "app.fallback" entry, or nothing if no value could be
			// built.
			HashMap map = buildFallbackMap(fallbackMap);
			for (String key : (Set<String>) map.keySet()) {
				JSONUtil.putNameValue(jsonArray, key, (String) map.get(key));
			}
			// Every filtered name that did not survive into the merged map is dropped from the
			// array, which in practice removes the split app.fallback.* entries once they have
			// been merged.
			for (String key : (Set<String>) fallbackMap.keySet()) {
				if (!map.keySet().contains(key)) {
					// The array is reassigned because removeByName returns the array that is used
					// from this point on.
					jsonArray = JSONUtil.removeByName(key, jsonArray);
				}
			}
		}
		return jsonArray;
	}

	/**
	 * A raw "app.fallback" value takes priority over the split fields; they are merged only when
	 * the raw value is absent. If neither is present, an empty map is returned.
	 */
	public static HashMap buildFallbackMap(HashMap fallbackMap) {
		HashMap map = new HashMap();
		if (fallbackMap.get("app.fallback") != null) {
			map.put("app.fallback", fallbackMap.get("app.fallback"));
		} else if (buildFallbackJson(fallbackMap) != null) {
			map.put("app.fallback", buildFallbackJson(fallbackMap));
		}
		return map;
	}

	public static String buildFallbackJson(HashMap fallbackMap) {
		String json = null;
		// Returns null when none of the split keys is present.
		if (!Collections.disjoint(fallbackMap.keySet(), fallbackKeys)) {
			JSONObject jsonObject = new JSONObject();
			for (Iterator<Map.Entry<String, String>> iterator = fallbackMap.entrySet().iterator();
				 iterator
					 .hasNext(); ) {
				Map.Entry<String, String> fallbackMapEntry = iterator.next();
				String key = fallbackMapEntry.getKey();
				if (fallbackKeys.contains(key)) {
					try {
						// For example, "app.fallback.action" is stored under the key "action".
						jsonObject.put(key.split("\\.")[2], fallbackMapEntry.getValue());
					} catch (JSONException e) {
						Log.e(TAG, "Resolve user preference failed : " + key);
					}
				}
			}
			// A className has no meaning without a packageName, so it is dropped.
			if (jsonObject.optString("packageName").isEmpty()) {
				try {
					jsonObject.remove("className");
				} catch (Exception e) {
				}
			} else {
				// If packageName is set, className is empty, and data, uri or action is set, then
				// packageName is removed. For example, packageName=a with action=b yields
				// {"action":"b"}.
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
			// The extras string is removed first and added back only if it parses as a JSON array
			// or object. A scalar such as "5", or text that fails to parse, leaves no extras at
			// all.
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
	 * Save app fallback settings to shared preferences.
	 */
	public final synchronized void saveFallback(JSONArray jsonArray) {
		// Only the raw "app.fallback" value is stored; split fields are ignored here. apply()
		// commits the write asynchronously.
		Map map = filterAppFallback(jsonArray);
		if (map != null && map.get("app.fallback") != null) {
			SharedPreferences prefs = context.getSharedPreferences("adapi_servlet", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("app_fallback", (String) map.get("app.fallback"));
				editor.apply();
			}
		} else {
			Log.e(TAG, "Value is null , not update AppFallback");
		}
	}

	public final synchronized JSONArray exportFallback() {
		JSONArray jsonArray = new JSONArray();
		try {
			JSONObject o = new JSONObject("{}");
			// Produces a one-element array of the form {"name":"app.fallback","value":<stored
			// string>}. The value is "{}" when nothing has been saved.
			o.put("name", "app.fallback").put("value", loadFallback());
			jsonArray.put(o);
		} catch (JSONException e2) {
			Log.e(TAG, "'export preference to JSONArray failed; value : " + loadFallback());
		}
		return jsonArray;
	}

	/**
	 * Validate app fallback settings.
	 */
	public final synchronized JSONArray validateFallback(JSONArray jsonArray) {
		// Normalization runs first so that split fields are already merged into "app.fallback"
		// before the value is checked.
		jsonArray = normalizeFallback(jsonArray);
		Map map = filterAppFallback(jsonArray);
		if (map != null) {
			String appfbJson = (String) map.get("app.fallback");
			boolean invalid = true;
			// The value is accepted if it parses as either a JSON object or a JSON array. A
			// missing or unparsable value is replaced with "{}".
			if (appfbJson != null) {
				try {
					new JSONObject(appfbJson);
					invalid = false;
				} catch (JSONException e) {
					try {
						new JSONArray(appfbJson);
						invalid = false;
					} catch (JSONException e2) {
					}
				}
			}
			if (invalid) {
				Log.d(TAG, "Invalid json data:" + appfbJson);
				JSONUtil.putNameValue(jsonArray, "app.fallback", "{}");
			}
		}
		return jsonArray;
	}

	public final synchronized boolean isFallbackChanged(JSONArray jsonArray) {
		boolean changed = false;
		try {
			HashMap map = filterAppFallback(jsonArray);
			if (map != null) {
				HashMap map2 = buildFallbackMap(map);
				if (map2.get("app.fallback") != null) {
					// Both the stored and the incoming values must parse as JSON objects. Any
					// JSONException, such as an incoming array, is swallowed and the method
					// reports false.
					JSONObject jsonObject1 = new JSONObject(loadFallback());
					JSONObject jsonObject2 = new JSONObject((String) map2.get("app.fallback"));
					changed = !JSONUtil.jsonEquals(jsonObject1, jsonObject2);
				}
			}
		} catch (JSONException e) {
		}
		return changed;
	}

	public final String loadFallback() {
		String value = null;
		SharedPreferences prefs = context.getSharedPreferences("adapi_servlet", Context.MODE_PRIVATE);
		if (prefs != null) {
			// Falls back to "{}" when nothing is stored. The result is null only if the
			// preferences object itself is null.
			value = prefs.getString("app_fallback", "{}");
		} else {
			Log.e(TAG, "Shared preferences open failed");
		}
		return value;
	}
}
