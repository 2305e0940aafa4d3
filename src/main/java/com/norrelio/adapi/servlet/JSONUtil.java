/*
 * Static helpers for org.json data, mostly arrays of {"name","value"} objects used as settings
 * lists. They cover lookups, prefix tests, in-place replacement, resetting and removal by name.
 * The getters wrap org.json accessors that throw, and turn a JSONException into null, so callers
 * test for null instead of catching. getValueByName and resetNamesWithPrefix build on getObjectAt
 * and getStringOrNull, and getBooleanOrNull falls back to getIntOrNull. putNameValue and
 * resetNamesWithPrefix change the caller's array in place, while removeByName builds a new array.
 */
package com.norrelio.adapi.servlet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JSONUtil
{
    /**
     * Compares only the optString text of each value, so the number 1 and the string "1" count as
     * equal, and nested objects are compared by their printed form. The length check together with
     * the b.has test makes the two key sets match.
     */
    public static boolean jsonEquals(JSONObject a, JSONObject b)
    {
        if (a.length() != b.length())
            return false;

        for (Iterator<String> it = a.keys(); it.hasNext();)
        {
            String key = it.next();
            String aValue = a.optString(key);
            String bValue = b.optString(key);

            if (!b.has(key) || !aValue.equals(bValue))
                return false;
        }

        return true;
    }

    /**
     * Entries that are not objects are skipped, a missing name or value becomes "" through
     * optString, and a repeated name keeps the last value seen. A null array yields null, not an
     * empty map.
     */
    public static HashMap<String, String> toNameValueMap(JSONArray list)
    {
        HashMap<String, String> map = null;
        if (list != null)
        {
            map = new HashMap<String, String>();
            for (int i = 0; i < list.length(); i++)
            {
                JSONObject item = list.optJSONObject(i);
                if (item != null)
                    map.put(item.optString("name"), item.optString("value"));
            }
        }
        return map;
    }

    /**
     * Takes a real boolean first; when getBoolean throws, a number is used instead, so 1 or 7
     * gives true and 0 or -3 gives false. A missing key or any other value yields null.
     */
    public static Boolean getBooleanOrNull(String key, JSONObject json)
    {
        Boolean output = null;
        try
        {
            output = json.getBoolean(key);
        }
        catch (JSONException e)
        {
            Integer num = getIntOrNull(key, json);
            if (num != null)
                output = num > 0;
        }
        return output;
    }

    /**
     * Returns the value of the first pair whose name matches exactly, or null when none does. A
     * matching pair without a string value also yields null. Entries that are not objects are
     * skipped.
     */
    public static String getValueByName(String name, JSONArray list)
    {
        String value = null;
        for (int i = 0; i < list.length(); i++){
            JSONObject item = getObjectAt(list, i);
            if (item == null)
                continue;
            String itemName = getStringOrNull("name", item);
            value = getStringOrNull("value", item);
            if (itemName != null && itemName.equals(name))
                return value;
        }

        return null;
    }

    /**
     * A missing key or a value that getInt cannot convert gives null rather than an exception.
     */
    public static Integer getIntOrNull(String key, JSONObject json)
    {
        Integer output = null;
        try
        {
            output = json.getInt(key);
        }
        catch (JSONException ignored)
        {
        }
        return output;
    }

    public static JSONArray getJSONArrayOrNull(String key, JSONObject json)
    {
        try
        {
            return json.getJSONArray(key);
        }
        catch (JSONException e)
        {
            return null;
        }
    }

    /**
     * Gives null when the index is out of range or the element is not an object; getValueByName
     * and resetNamesWithPrefix rely on this.
     */
    public static JSONObject getObjectAt(JSONArray list, int index)
    {
        JSONObject object = null;
        try
        {
            object = list.getJSONObject(index);
        }
        catch (JSONException ignored)
        {
        }
        return object;
    }

    /**
     * A JSONException from put makes the result null rather than a half-filled object.
     */
    public static JSONObject createNameValuePair(String name, String value)
    {
        JSONObject object = null;
        try
        {
            object = new JSONObject();
            object.put("name", name);
            object.put("value", value);
        }
        catch (JSONException e) {
            object = null;
        }
        return object;
    }

    /**
     * Same shape as createNameValuePair, but the value is stored as a JSON boolean instead of a
     * string.
     */
    public static JSONObject createNameBooleanPair(String name, boolean value)
    {
        JSONObject object = null;
        try
        {
            object = new JSONObject();
            object.put("name", name);
            object.put("value", value);
        }
        catch (JSONException e) {
            object = null;
        }
        return object;
    }

    public static String getStringOrNull(String key, JSONObject json)
    {
        String output = null;
        try
        {
            output = json.getString(key);
        }
        catch (JSONException ignored)
        {
        }
        return output;
    }

    /**
     * A pair with no name reads as "" through optString, so it matches only an empty prefix. The
     * loop stops at the first match.
     */
    public static boolean hasNameWithPrefix(String prefix, JSONArray list)
    {
        boolean answer = false;
        for (int i = 0; i < list.length(); i++)
        {
            JSONObject item = list.optJSONObject(i);
            if (item != null
                    && item.optString("name") != null
                    && item.optString("name").startsWith(prefix))
            {
                answer = true;
                break;
            }
        }
        return answer;
    }

    // Quotes a value as a JSON string literal; null, booleans and JSON containers are returned as they print
    public static String quoteValue(Object value)
    {
        // A Java null and JSONObject.NULL both print as the bare literal null. Every other value,
        // numbers included, is quoted, so 5 becomes "5" with the quotes.
        if (value == null || value == JSONObject.NULL || value instanceof Boolean
                || value instanceof JSONObject || value instanceof JSONArray)
            return String.valueOf(value);
        StringBuilder sb = new StringBuilder("\"");
        String s = String.valueOf(value);
        for (int i = 0, len = s.length(); i < len; i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
                case '"':
                case '\\':
                // The forward slash is escaped as well, so a/b becomes a\/b; JSON readers decode
                // it back to a slash.
                case '/':
                    sb.append('\\');
                    sb.append(c);
                    break;
                case '\b':
                    sb.append("\\b");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\f':
                    sb.append("\\f");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                default:
                    if (c < ' ')
                        sb.append(String.format("\\u%04x", (int)c));
                    else
                        sb.append(c);
                    break;
            }
        }
        sb.append("\"");
        return sb.toString();
    }

    /**
     * Replaces the first pair whose name equals name at its existing position, or appends a new
     * pair at the end. Only that first duplicate changes. A null value is stored as
     * JSONObject.NULL so the "value" key stays present, and a null array is ignored.
     */
    public static void putNameValue(JSONArray array, String name, String value)
    {
        if (array == null) return;
        try
        {
            int idx = -1;
            for (int i = 0; i < array.length(); i++)
            {
                JSONObject pair = array.optJSONObject(i);
                if (pair != null && name.equals(pair.optString("name")))
                {
                    idx = i;
                    break;
                }
            }

            if (idx >= 0)
                array.put(idx, new JSONObject().put("name", name).put("value", value == null ? JSONObject.NULL : value));
            else
                array.put(new JSONObject().put("name", name).put("value", value == null ? JSONObject.NULL : value));
        }
        catch (JSONException ignored) {}
    }

    public static void resetNamesWithPrefix(String prefix, JSONArray list)
    {
        try
        {
            // Indices are collected in a first pass and replaced in a second, so the scan reads an
            // unchanged list. Each match keeps its name and position, but its value becomes
            // JSONObject.NULL.
            ArrayList<Integer> matched = new ArrayList<Integer>();
            for (int i = 0; i < list.length(); i++)
            {
                JSONObject item = list.optJSONObject(i);
                if (item != null
                        && item.optString("name") != null
                        && item.optString("name").startsWith(prefix))
                {
                    matched.add(i);
                }
            }

            Integer[] indices = matched.toArray(new Integer[]{});
            for (int i = 0; i < indices.length; i++)
            {
                JSONObject item = getObjectAt(list, indices[i]);
                String name = getStringOrNull("name", item);
                list.put(indices[i], new JSONObject().put("name", name).put("value", JSONObject.NULL));
            }
        }
        catch (JSONException ignored) {}
    }

    /**
     * Returns a new array holding every object pair whose name differs, so [a, b, a] minus "a"
     * leaves [b]. The input array is untouched, entries that are not objects are dropped, and a
     * null list gives null.
     */
    public static JSONArray removeByName(String name, JSONArray list)
    {
        if (list != null)
        {
            JSONArray result = new JSONArray();
            for (int i = 0; i < list.length(); i++)
            {
                JSONObject pair = list.optJSONObject(i);
                if (pair != null && !name.equals(pair.optString("name")))
                    result.put(pair);
            }
            return result;
        }
        return null;
    }
}
