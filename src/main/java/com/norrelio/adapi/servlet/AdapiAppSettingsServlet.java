/*
 * Serves an HTTP API that stores named groups of typed settings, each group in its own Android
 * SharedPreferences file under the app's shared_prefs directory. handleRequest splits the request
 * path into a group key and a function, checks the access token, then sends group-level operations
 * (list, new, delete) to their own methods and everything else to norrelioSettings. A group's
 * preference name and file name come from getPreferenceName, and listing reverses that encoding
 * from the file names it finds. norrelioSettings answers 404 while a group's backing file does not
 * exist, so a group has to be created before its values can be read or written.
 */
package com.norrelio.adapi.servlet;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.norrelio.json.JSONUtil;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdapiAppSettingsServlet extends AdapiServlet {
    /**
     * Error code used both for a missing group file and for a setting name that is not stored.
     */
    private static final String KEY_DOES_NOT_EXIST = "INVALID_NAME";
    /**
     * Error code for a setting whose value is not a boolean, number or string.
     */
    private static final String VALUE_TYPE_IS_INVALID = "INVALID_VALUE";
    private static final String FUNCTION_IS_NOT_SUPPORTED = "function is not supported";
    private static final String TAG = AdapiAppSettingsServlet.class.getSimpleName();
    /**
     * With this false, Logd prints nothing.
     */
    private static final boolean DEBUG = false;

    /**
     * URL-encoding keeps characters such as "/" out of the file name, e.g. key "my app" becomes
     * "adapi_app_settings_key_my+app"; if encoding throws, the raw key is appended instead.
     */
    private static String getPreferenceName(String key) {
        try {
            return "adapi_app_settings_key_" + URLEncoder.encode(key, "UTF-8");
        } catch (Exception e) {
            return "adapi_app_settings_key_" + key;
        }
    }

    /**
     * SharedPreferences keeps its XML files in this directory under the app's data dir.
     */
    private File getPreferencesDir() {
        return new File(context.getApplicationInfo().dataDir, "shared_prefs");
    }

    /**
     * The ".xml" suffix matches how SharedPreferences names its files, so this points at the file
     * behind getPreferenceName(key); used for existence checks and deletion.
     */
    private File getPreferencesFile(String key) {
        String pref_name = getPreferenceName(key) + ".xml";
        return new File(getPreferencesDir(), pref_name);
    }

    /**
     * Lists groups by scanning shared_prefs for files with the group prefix, e.g.
     * "adapi_app_settings_key_my+app.xml" yields key "my app"; other preference files and
     * subdirectories are skipped.
     */
    @SuppressWarnings("unused")
    private JSONObject norrelioListKeys(JSONObject param) throws JSONException, IOException {
        JSONArray keys = new JSONArray();

        File[] files = getPreferencesDir().listFiles();
        if (files != null) {
            for (File file: files) {
                if (!file.isDirectory()) {
                    String pref_file_name = file.getName();
                    if (pref_file_name.startsWith("adapi_app_settings_key_")) {
                        // Cuts at the last dot to drop ".xml" before decoding the prefix-stripped
                        // rest.
                        String pref_name = pref_file_name.substring(0, pref_file_name.lastIndexOf("."));
                        String key = URLDecoder.decode(pref_name.substring("adapi_app_settings_key_".length()), "UTF-8");
                        try {
                            JSONObject json = new JSONObject();
                            json.put("key", key);
                            keys.put(json);
                        } catch(Exception ignore) {}
                    }
                }
            }
        }

        // Reply shape is {"keys":[{"key":...}]}; if listFiles returns null the array is simply
        // empty.
        return new JSONObject().put("keys", keys);
    }

    /**
     * Creates a group or resets an existing one by clearing all its values; a missing or empty key
     * gets a format error instead.
     */
    @SuppressWarnings("unused")
    private JSONObject norrelioNewKey(JSONObject param) throws JSONException, IOException {
        String key = JSONUtil.getString(param, "key");
        if (key == null || key.length() <= 0) {
            Loge("norrelioNewKey(): key is null");
            return new JSONObject("{'error':'json format error'}");
        }

        SharedPreferences preference = context.getSharedPreferences(getPreferenceName(key), Context.MODE_PRIVATE);
        // apply writes asynchronously, so "new" on an existing group wipes every setting it held.
        preference.edit().clear().apply();

        return new JSONObject("{}");
    }

    /**
     * Removes a whole group: its values are cleared, then its file is deleted; a null key or the
     * key "public" is refused with an error reply.
     */
    @SuppressWarnings("unused")
    private JSONObject norrelioDeleteKey(JSONObject param) throws JSONException, IOException {
        String key = JSONUtil.getString(param, "key");
        if (key == null) {
            Loge("norrelioNewKey(): key is null");
            return new JSONObject("{'error':'json format error'}");
        } else if ("public".equals(key)) {
            Loge("norrelioNewKey(): Key \"public\" can not be deleted");
            return new JSONObject("{'error':'Key \"public\" can not be deleted'}");
        }

        SharedPreferences preference = context.getSharedPreferences(getPreferenceName(key), Context.MODE_PRIVATE);
        // commit writes synchronously, so the cleared state is on disk before the file is removed
        // below.
        preference.edit().clear().commit();

        File pref_file = getPreferencesFile(key);
        // The result of delete is not checked, so the reply is {} whether or not the file existed.
        pref_file.delete();

        return new JSONObject("{}");
    }

    /**
     * Handles one group's values, chosen by op: "new", "delete", "all", "update", or otherwise op
     * is the name of a single setting to read; the group file must exist or the reply is 404.
     */
    @SuppressWarnings("all")
    private JSONObject norrelioSettings(String key, String op, NorreLioRequest R) throws JSONException, IOException {
        JSONObject param = R.body;

        File pref_file = getPreferencesFile(key);
        if (!pref_file.exists()) {
            R.response.setStatus(404);
            return new JSONObject()
                    .put("key", key)
                    .put("error", KEY_DOES_NOT_EXIST);
        }
        SharedPreferences preference = context.getSharedPreferences(getPreferenceName(key), Context.MODE_PRIVATE);

        // "new" stores each entry's "default" value, creating the name or overwriting it.
        if ("new".equals(op)) {
            JSONArray settings_in = JSONUtil.getJSONArray(param, "settings");
            JSONArray settings_out = new JSONArray();

            if (settings_in != null && settings_in.length() > 0) {
                SharedPreferences.Editor editor = preference.edit();

                // Entries that are not objects or have no name are skipped and leave no trace in
                // the reply.
                for (int i = 0; i < settings_in.length(); i++) {
                    JSONObject setting = JSONUtil.getJSONObject(settings_in, i);
                    if (setting == null) {
                        continue;
                    }

                    String name = JSONUtil.getString(setting, "name");
                    if (name == null || name.length() <= 0) {
                        continue;
                    }

                    // Double and Float are tested before the generic Number so decimals are kept
                    // as float rather than cut to long; e.g. 3 is stored with putLong as 3, 2.5
                    // with putFloat as 2.5f. Any other type is reported with VALUE_TYPE_IS_INVALID
                    // and not stored.
                    Object value_obj = JSONUtil.getJavaObject(setting, "default");
                    if (value_obj instanceof Boolean) {
                        boolean value = (Boolean)value_obj;
                        editor.putBoolean(name, value);
                        settings_out.put(new JSONObject().put("name", name).put("value", value));
                    } else if (value_obj instanceof Double || value_obj instanceof Float) {
                        float value = ((Number)value_obj).floatValue();
                        editor.putFloat(name, value);
                        settings_out.put(new JSONObject().put("name", name).put("value", value));
                    } else if (value_obj instanceof Number) {
                        long value = ((Number)value_obj).longValue();
                        editor.putLong(name, value);
                        settings_out.put(new JSONObject().put("name", name).put("value", value));
                    } else if (value_obj instanceof String) {
                        String value = (String)value_obj;
                        editor.putString(name, value);
                        settings_out.put(new JSONObject().put("name", name).put("value", value));
                    } else {
                        settings_out.put(new JSONObject()
                                .put("name", name)
                                .put("value", JSONObject.NULL)
                                .put("error", VALUE_TYPE_IS_INVALID));
                    }
                }

                // One apply covers the whole batch, so all valid entries are written together.
                editor.apply();
            }

            return new JSONObject().put("settings", settings_out);
        } else if ("delete".equals(op)) {
            String name = JSONUtil.getString(param, "name");
            if (name != null && preference.contains(name)) {
                SharedPreferences.Editor editor = preference.edit();
                editor.remove(name);
                editor.apply();
            }

            return new JSONObject("{}");
        } else if ("all".equals(op)) {
            JSONArray settings_out = new JSONArray();
            for (Map.Entry<String, ?> entry: preference.getAll().entrySet()) {
                String name = entry.getKey();
                Object value_obj = entry.getValue();

                if (name != null && name.length() > 0) {
                    if (value_obj instanceof Boolean) {
                        boolean value = (Boolean)value_obj;
                        settings_out.put(new JSONObject().put("name", name).put("value", value));
                    } else if (value_obj instanceof Double || value_obj instanceof Float) {
                        double value = ((Number)value_obj).doubleValue();
                        settings_out.put(new JSONObject().put("name", name).put("value", value));
                    } else if (value_obj instanceof Number) {
                        long value = ((Number)value_obj).longValue();
                        settings_out.put(new JSONObject().put("name", name).put("value", value));
                    } else if (value_obj instanceof String) {
                        String value = (String)value_obj;
                        settings_out.put(new JSONObject().put("name", name).put("value", value));
                    } else {
                        // Stored types outside the four handled above are listed with a null value
                        // and no error.
                        settings_out.put(new JSONObject()
                                .put("name", name)
                                .put("value", JSONObject.NULL));
                    }
                }
            }

            return new JSONObject().put("settings", settings_out);
        } else if ("update".equals(op)) {
            JSONArray settings_in = JSONUtil.getJSONArray(param, "settings");
            JSONArray settings_out = new JSONArray();
            if (settings_in != null && settings_in.length() > 0) {
                SharedPreferences.Editor editor = preference.edit();

                for (int i = 0; i < settings_in.length(); i++) {
                    JSONObject setting = JSONUtil.getJSONObject(settings_in, i);
                    if (setting == null) {
                        continue;
                    }

                    String name = JSONUtil.getString(setting, "name");
                    if (name == null || name.length() <= 0) {
                        continue;
                    }

                    Object value_obj = JSONUtil.getJavaObject(setting, "value");
                    // The check reads the stored state before this batch, so update cannot add a
                    // name even when an earlier entry in the same array names it.
                    if (!preference.contains(name)) {
                        settings_out.put(new JSONObject()
                                .put("name", name)
                                .put("value", JSONObject.NULL)
                                .put("error", KEY_DOES_NOT_EXIST));
                    } else if (value_obj instanceof Boolean) {
                        boolean value = (Boolean)value_obj;
                        editor.putBoolean(name, value);
                        settings_out.put(new JSONObject().put("name", name).put("value", value));
                    } else if (value_obj instanceof Double || value_obj instanceof Float) {
                        float value = ((Number)value_obj).floatValue();
                        editor.putFloat(name, value);
                        settings_out.put(new JSONObject().put("name", name).put("value", value));
                    } else if (value_obj instanceof Number) {
                        long value = ((Number)value_obj).longValue();
                        editor.putLong(name, value);
                        settings_out.put(new JSONObject().put("name", name).put("value", value));
                    } else if (value_obj instanceof String) {
                        String value = (String)value_obj;
                        editor.putString(name, value);
                        settings_out.put(new JSONObject().put("name", name).put("value", value));
                    } else {
                        settings_out.put(new JSONObject()
                                .put("name", name)
                                .put("value", JSONObject.NULL)
                                .put("error", VALUE_TYPE_IS_INVALID));
                    }
                }

                editor.apply();
            }

            return new JSONObject().put("settings", settings_out);
        } else {
            // Any other op is one setting's name, e.g. path /v2/app/settings/myapp/volume returns
            // {"name":"volume","value":...}; a setting called "new", "delete", "all" or "update"
            // cannot be read this way because those ops match first.
            String name = op;
            if (preference.contains(name)) {
                // getAll is used so the value can be fetched without knowing its stored type.
                Object value_obj = preference.getAll().get(name);
                if (value_obj instanceof Boolean) {
                    boolean value = (Boolean)value_obj;
                    return new JSONObject().put("name", name).put("value", value);
                } else if (value_obj instanceof Double) {
                    double value = ((Number)value_obj).doubleValue();
                    return new JSONObject().put("name", name).put("value", value);
                } else if (value_obj instanceof Float) {
                    double value = ((Number)value_obj).doubleValue();
                    return new JSONObject().put("name", name).put("value", value);
                } else if (value_obj instanceof Number) {
                    long value = ((Number)value_obj).longValue();
                    return new JSONObject().put("name", name).put("value", value);
                } else if (value_obj instanceof String) {
                    String value = (String)value_obj;
                    return new JSONObject().put("name", name).put("value", value);
                } else {
                    return new JSONObject()
                            .put("name", name)
                            .put("value", JSONObject.NULL);
                }
            } else {
                // A missing name gets the same 404 and error code as a missing group.
                R.response.setStatus(404);
                return new JSONObject()
                        .put("name", name)
                        .put("value", JSONObject.NULL)
                        .put("error", KEY_DOES_NOT_EXIST);
            }
        }
    }

    /**
     * Parses the path, checks the access token, then sends the reply from the matching operation.
     */
    @Override
    public void handleRequest(NorreLioRequest R) throws Exception {
        URL url = new URL(R.request.getRequestURL().toString());
        String part4_key = null;
        String part5_func = null;
        // The limit of 6 leaves anything past the fifth slash inside parts[5]; e.g.
        // "/v2/app/settings/myapp/a/b" gives key "myapp" and func "a/b".
        String[] parts = url.getPath().split("/", 6);
        // expected path: /v2/app/settings/<key>/<func>
        for (int i = 0; i < parts.length; i++) {
            // Each segment is URL-decoded before matching, so "my%20app" becomes key "my app",
            // which getPreferenceName encodes again.
            String part = URLDecoder.decode(parts[i], "UTF-8");
            Logd("part[" + i + "/" + parts.length + "] = " + part);
            // A mismatch in the first four segments sets i to parts.length to end the loop,
            // leaving key and func null so the request falls through to the unsupported reply.
            switch (i) {
                case 0:
                    if (!"".equals(part)) {
                        i = parts.length;
                    }
                    break;
                case 1:
                    if (!"v2".equals(part)) {
                        i = parts.length;
                    }
                    break;
                case 2:
                    if (!"app".equals(part)) {
                        i = parts.length;
                    }
                    break;
                case 3:
                    if (!"settings".equals(part)) {
                        i = parts.length;
                    }
                    break;
                case 4:
                    part4_key = part;
                    break;
                case 5:
                    part5_func = part;
                    break;
                default:
                    i = parts.length;
                    break;
            }
        }

        // The token is checked before any dispatch; without it the reply is 403 with
        // "ACCESSVIOLATION".
        if (!hasAccessToken(R.accessToken)) {
            R.response.setStatus(403);
            R.sendError("ACCESSVIOLATION");
            return;
        } else if ("list".equals(part4_key)) {
            R.sendJson(norrelioListKeys(R.body));
        } else if ("new".equals(part4_key)) {
            R.sendJson(norrelioNewKey(R.body));
        } else if ("delete".equals(part4_key)) {
            R.sendJson(norrelioDeleteKey(R.body));
        } else if (part4_key != null && part5_func != null) {
            R.sendJson(norrelioSettings(part4_key, part5_func, R));
        } else {
            // This reply keeps the response's default status.
            R.sendJson(new JSONObject("{'error':'" + FUNCTION_IS_NOT_SUPPORTED + "'}"));
        }
    }

    /**
     * Debug output is printed only while DEBUG is true.
     */
    private static void Logd(String msg) {
        if (DEBUG)
            Log.d(TAG, msg);
    }

    /**
     * Errors are always logged, whatever DEBUG is set to.
     */
    private static void Loge(String msg) {
        Log.e(TAG, msg);
    }
}
