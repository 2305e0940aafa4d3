/*
 * Wraps org.json lookups on JSONObject and JSONArray so that a missing key, a bad index or a value
 * the library refuses to convert gives null or a default instead of a JSONException. The nullable
 * getters catch the exception and return null. The boolean and String overloads that take a
 * default call those getters and swap in the default on null. The methods are static and share no
 * state.
 */
package com.norrelio.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil {
    public static long getLong(JSONObject json,
            String name,
            long defValue) {
        // Starts at defValue so that if getLong throws, the default is returned unchanged; a
        // missing "size" with defValue 0 gives 0.
        long rc = defValue;
        try {
            rc = json.getLong(name);
        } catch(JSONException e) {
            // Use default value as fallback
        }

        return rc;
    }

    public static Long getLong(JSONObject json, String name) {
        Long rc = null;
        try {
            // The null set in the catch lets callers tell an absent value from a stored 0.
            rc = json.getLong(name);
        } catch(JSONException e) {
            rc = null;
        }

        return rc;
    }

    public static Integer getInteger(JSONObject json, String name) {
        Integer rc = null;
        try {
            rc = json.getInt(name);
        } catch(JSONException e) {
            rc = null;
        }

        return rc;
    }

    public static boolean getBoolean(JSONObject json,
            String name,
            boolean defValue) {
        // A missing or unconvertible value becomes null and then defValue, while a stored false
        // still returns false.
        Boolean rc = getBoolean(json, name);

        return rc != null ? rc : defValue;
    }

    public static Boolean getBoolean(JSONObject json, String name) {
        Boolean rc = null;
        try {
            rc = json.getBoolean(name);
        } catch(JSONException e) {
            rc = null;
        }

        return rc;
    }

    public static String getString(JSONObject json,
            String name,
            String defValue) {
        String rc = getString(json, name);

        return rc != null ? rc : defValue;
    }

    public static String getString(JSONObject json, String name) {
        String rc = null;
        try {
            rc = json.getString(name);
        } catch (JSONException e) {
            rc = null;
        }

        return rc;
    }

    public static Object getJavaObject(JSONObject json, String name) {
        Object rc = null;
        try {
            // org.json stores a JSON null as JSONObject.NULL, so this can return that sentinel
            // rather than Java null.
            rc = json.get(name);
        } catch (JSONException e) {
            rc = null;
        }

        return rc;
    }

    public static JSONObject getJSONObject(JSONObject json, String name) {
        JSONObject rc = null;
        try {
            rc = json.getJSONObject(name);
        } catch (JSONException e) {
            rc = null;
        }

        return rc;
    }

    public static JSONArray getJSONArray(JSONObject json, String idx) {
        JSONArray rc = null;
        try {
            rc = json.getJSONArray(idx);
        } catch (JSONException e) {
            rc = null;
        }

        return rc;
    }

    public static String getString(String jsonString,
            String name,
            String defValue) {
        // Preset because unparseable text throws before the lookup runs; a parsed object that
        // lacks the key also yields defValue.
        String rc = defValue;
        try {
            JSONObject json = new JSONObject(jsonString);

            rc = getString(json, name, defValue);
        } catch (JSONException e) {
            // Use the default value as fallback
        }
        return rc;
    }

    public static JSONObject getJSONObject(JSONArray array, int idx) {
        JSONObject rc = null;
        try {
            // An index outside the array, or an element that is not an object, throws here and
            // yields null.
            rc = array.getJSONObject(idx);
        } catch (JSONException e) {
            rc = null;
        }

        return rc;
    }

    public static Object getJavaObject(JSONArray array, int idx) {
        Object rc = null;
        try {
            rc = array.get(idx);
        } catch (JSONException e) {
            rc = null;
        }

        return rc;
    }

    /**
     * Keeps the class static-only.
     */
    private JSONUtil() {
        // Can't be instantiated
    }
}
