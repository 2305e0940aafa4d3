/*
 * Static helpers that turn intent descriptions stored as JSON into launchable ones. resolveIntent
 * passes anything that is not a navigation intent through IntentUtil.sanitizeIntent and rewrites
 * its data URI with AdapiUrlSubstitutor. When only a URI was given, it also adds a player to open
 * it. Navigation intents and any failure come back as an empty JSONObject.
 */
package com.norrelio.console;

import android.content.Context;

import com.norrelio.adapi.android.IntentUtil;
import com.norrelio.util.AdapiUrlSubstitutor;

import org.json.JSONArray;
import org.json.JSONObject;

abstract class ContentUtil {
    /**
     * Any non-String value, including null, JSONObject.NULL or a number, gives defValue.
     */
    public static String stringOrDefault(final Object obj, final String defValue) {
        return obj instanceof String ? (String) obj : defValue;
    }

    /**
     * Malformed JSON or a failure while sanitizing yields an empty object, never an exception.
     */
    public static JSONObject parseIntentJson(final String jsonString) {
        try {
            return IntentUtil.sanitizeIntent(new JSONObject(jsonString));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * A non-empty data or uri outranks every package check. Examples: null or {} gives true;
     * {"uri":"x"} gives false; the built-in player package with any action gives true;
     * {"action":"A"} with no package gives false; {"packageName":"p"} gives false.
     */
    public static boolean isNavigationIntent(final JSONObject json) {
        if (json == null || json.length() == 0)
            return true;
        if (!stringOrDefault(json.opt("data"), "").isEmpty() || !stringOrDefault(json.opt("uri"), "").isEmpty()) {
            return false;
        } else switch (stringOrDefault(json.opt("packageName"), "")) {
            case "com.norrelio.player":
                return true;
            case "":
                return stringOrDefault(json.opt("action"), "").isEmpty();
            default:
                return false;
        }
    }

    //
    // resolve intent and other parameter
    //
    public static JSONObject resolveIntent(final JSONObject initJson, final Context context) {
        try {
            if (!isNavigationIntent(initJson)) {
                final JSONObject resolvedJson = IntentUtil.sanitizeIntent(initJson);
                final String data = resolveDataUri(resolvedJson, context);
                // if only a content uri is given then set the app player
                if (data != null && !data.isEmpty()
                        && resolvedJson.optString("packageName").isEmpty()
                        && resolvedJson.optString("action").isEmpty()
                        && resolvedJson.optString("type").isEmpty()
                ) {
                    final String defaultPlayer;
                    // A non-empty defaultPlayer in the app's private preferences wins and is
                    // launched with the PLAY action and the APP_PLAYER category; with no context
                    // or no setting, the built-in player activity is targeted with ACTION_VIEW.
                    if (context != null && !(defaultPlayer = context.getSharedPreferences("adapi_app_settings_key_com.norrelio.console", Context.MODE_PRIVATE).getString("defaultPlayer", "")).isEmpty()) {
                        //
                        // use selected player
                        //
                        resolvedJson.put("packageName", defaultPlayer);
                        resolvedJson.put("action", "com.norrelio.console.action.PLAY");
                        // Existing categories are kept and APP_PLAYER is appended to them.
                        JSONArray categories = resolvedJson.optJSONArray("categories");
                        if (categories == null) {
                            categories = new JSONArray();
                            resolvedJson.put("categories", categories);
                        }
                        categories.put("com.norrelio.console.category.APP_PLAYER");
                    } else {
                        //
                        // use default player
                        //
                        resolvedJson.put("packageName", "com.norrelio.player");
                        resolvedJson.put("className", "com.norrelio.player.SmilActivity");
                        resolvedJson.put("action", "android.intent.action.VIEW");
                    }
                }
                return resolvedJson;
            }
        } catch (Exception e) {
        }
        return new JSONObject();
    }

    /**
     * data wins over uri, and a non-String data falls back to uri; e.g. {"data":"a","uri":"b"}
     * uses "a". A successful substitution is written back into data and returned, so a uri-only
     * JSON gains a data field. With no context, or when substitution returns null, the raw value
     * is returned unchanged.
     */
    public static String resolveDataUri(final JSONObject json, final Context context) {
        if (json != null) {
            String uri = stringOrDefault(json.opt("data"), stringOrDefault(json.opt("uri"), null));
            if (uri != null && context != null) {
                String resolved = AdapiUrlSubstitutor.substitute(context, uri);
                if (resolved != null) {
                    try {
                        json.putOpt("data", resolved);
                        return resolved;
                    } catch (Exception e) {
                        return uri;
                    }
                }
            }
            return uri;
        }
        return null;
    }
}
