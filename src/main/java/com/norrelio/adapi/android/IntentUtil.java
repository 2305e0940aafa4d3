/*
 * Turns loosely typed JSON intent descriptions into Android Intents, and also reduces such
 * descriptions to cleaned JSON that keeps only known fields. buildIntent fills an Intent in six
 * fixed steps: target, action, data, categories, extras and flags. It uses toExtrasObject so
 * extras may be an object, a JSON string or a name/value array. sanitizeIntent builds the cleaned
 * copy by calling nested sanitizers for extras, overlay styles, BLE advertising, NFC tags and
 * screensaver, which rely on the as* coercion helpers that return null for invalid input. Those
 * null results go through JSONObject.putOpt, which skips nulls, so invalid or empty fields drop
 * out of the output.
 */
package com.norrelio.adapi.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.norrelio.compat.pm.PackageManagerCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Converts a json object into an Intent and sanitizes json intent descriptions.
 */
public abstract class IntentUtil
{
    /**
     * Keys whose extras values sanitizeExtras coerces with asBoolean; a value that is neither a
     * Boolean nor the exact string "true" or "false" makes the key disappear from the sanitized
     * extras.
     */
    public static final HashSet booleanOptionKeys = new HashSet(Arrays.asList(
        "adapi:trust",
        "adapi:forceWebAppMode",
        "adapi:desktopMode",
        "adapi:supportZoom",
        "adapi:supportViewport",
        "adapi:loadWithOverviewMode",
        "adapi:ignoreCertificateErrors",
        "adapi:reloadOnNetworkConnect",
        "adapi:failOnNetworkDisconnect",
        "adapi:autoGrantRuntimePermission",
        "adapi:autoGrantUsbPermission",
        "adapi:forceImmersiveMode",
        "adapi:ignoreWebAppErrors",
        "adapi:disableWebViewHardwareAcceleration",
        "adapi:enableVideoPosterInjection",
        "adapi:nfcBackgroundDispatch",
        "adapi:clearWebStorageOnSessionStart",
        "adapi:clearWebCacheOnSessionStart",
        "adapi:requestFocus",
        "adapi:noninteractive",
        "adapi:inheritWidgetOrigin"));

    /**
     * Keys whose extras values sanitizeExtras keeps only as non-empty strings, so numbers,
     * booleans or "" under these keys are dropped.
     */
    public static final HashSet stringOptionKeys = new HashSet(Arrays.asList(
        "adapi:additionalPackages",
        "adapi:mimeType",
        "adapi:trustZones"));

    private static final HashSet numberOptionKeysOptional =
        new HashSet(Arrays.asList(
        "adapi:webAppResponseTimeout",
        "adapi:minRepeatInterval"));

    /**
     * Exact, case-sensitive orientation values accepted by sanitizeScreen; "Landscape" would be
     * dropped.
     */
    public static final HashSet orientations = new HashSet(Arrays.asList(
        "landscape",
        "portrait"));

    /**
     * Group 1 follows the JSON number grammar (optional minus, no leading zeros, optional fraction
     * and exponent) and group 2 is an optional unit, where the empty alternative allows a bare
     * number; "1.5e2px" and "10" match, while "01px", ".5vw" and "10em" do not.
     */
    public static final Pattern dimensionPattern =
        Pattern.compile("^(-?(?:0|[1-9][0-9]*)(?:\\.[0-9]+)?(?:[eE][-+]?[0-9]+)?)(%|vw|vh|vmin|vmax|in|mm|cm|pt|pc|dp|dip|sp|px|)$");

    /**
     * sanitizeStyle matches this against a trimmed, lower-cased value, so case does not matter;
     * only 6- or 8-digit hex forms are accepted, so "#fff" fails.
     */
    public static final Pattern colorPattern = Pattern.compile(
    		"^(transparent|#\\p{XDigit}{8}|#\\p{XDigit}{6}|red|blue|green|black|white|gray|cyan|magenta|"
    		+ "yellow|lightgray|darkgray|grey|lightgrey|darkgrey|aqua|fuchsia|lime|maroon|navy|olive|purple|"
    		+ "silver|teal)$");

    /**
     * Accepts real Booleans and only the exact lower-case strings "true" and "false"; anything
     * else, such as "TRUE", 1 or null, yields null so callers can drop the field with putOpt.
     */
    public static Boolean asBoolean(Object obj)
    {
        if (obj instanceof Boolean) {
            return (Boolean)obj;
        }

        if (obj instanceof String) {
            switch ((String)obj) {
                case "true": return Boolean.TRUE;
                case "false": return Boolean.FALSE;
            }
        }
        return null;
    }

    public static JSONObject nullIfEmpty(JSONObject obj)
    {
        // A missing object and an object with no keys both map to null, which lets putOpt omit
        // empty sections.
        return obj == null || obj.length() <= 0 ? null : obj;
    }

    public static String asNonEmptyString(Object obj)
    {
        if (obj instanceof String) {
            String str = (String)obj;
            // Strings are not trimmed, so "  " passes; only the empty string and non-String values
            // give null.
            if (!str.isEmpty()) {
                return str;
            }
        }
        return null;
    }

    /**
     * A Number becomes its JSON string form, so 12.5 becomes "12.5"; a String is trimmed, matched
     * against dimensionPattern and returned with its unit, so " 10vw " becomes "10vw". Negative
     * values in either form give null, as for -3 or "-5px", and any exception, such as
     * numberToString throwing on NaN or infinity, is swallowed into null.
     */
    public static String asDimensionString(Object obj)
    {
        String dim = null;
        try {
            if (obj instanceof Number) {
                double d = ((Number)obj).doubleValue();
                if (!(d < 0)) {
                    dim = JSONObject.numberToString(d);
                }
            }
            else
            if (obj instanceof String) {
                String str = ((String)obj).trim();
                Matcher m = dimensionPattern.matcher(str);
                if (m.matches()) {
                    // The pattern already proved group 1 is numeric; it is parsed only for the
                    // sign check, since "-5px" passes the pattern.
                    double d = Double.parseDouble(m.group(1));
                    if (!(d < 0)) {
                        dim = str;
                    }
                }
            }
        }
        catch (Exception ignore) {}
        return dim;
    }

    /**
     * Numbers are used as they are and strings are parsed as Double, so "30" becomes 30.0; both
     * bounds are inclusive and a null bound leaves that side open. With bounds 1 and 86400, "0"
     * and 86401 fail while 1 passes.
     */
    public static Number asNumberInRange(Object obj, Number min, Number max)
    {
        try {
            Number num = null;

            if (obj instanceof Number)
                num = (Number)obj;
            else
            if (obj instanceof String)
                num = new Double((String)obj);

            if (num != null && (min == null || num.doubleValue() >= min.doubleValue())
                && (max == null || num.doubleValue() <= max.doubleValue()))
            {
                // numberToString throws on NaN or infinity, and the catch then returns null, so
                // the strings "NaN" or "Infinity" are rejected even when both bounds are null.
                if (JSONObject.numberToString(num) != null) {
                    return num;
                }
            }
        }
        catch (Exception ignore) {}
        return null;
    }

    /**
     * Never returns null: a null array gives an empty list, and entries that are not non-empty
     * strings are skipped, so ["a", 3, "", "b"] yields [a, b].
     */
    public static ArrayList<String> toStringList(JSONArray array)
    {
        ArrayList<String> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); ++i) {
                String s = asNonEmptyString(array.opt(i));
                if (s != null) {
                    list.add(s);
                }
            }
        }
        return list;
    }

    /**
     * The null fallbacks make missing keys read as null, so each later step only acts on fields
     * present in params. The flags key is read twice, once as an array of constant names and once
     * as an integer; an array value leaves iflags at its 0 fallback.
     */
    public static Intent buildIntent(JSONObject params, Context context)
    {
        Intent intent = new Intent();

        String packageName = params.optString("packageName", null);
        String className = params.optString("className", null);
        String action = params.optString("action", null);
        String data = params.optString("data", null);
        String uri = params.optString("uri", null);
        String type = params.optString("type", null);
        String category = params.optString("category", null);
        JSONArray categories = params.optJSONArray("categories");
        JSONObject extras = toExtrasObject(params.opt("extras"));
        JSONArray flags = params.optJSONArray("flags");
        int iflags = params.optInt("flags",0);

        // 1. Component name or package name

        if (packageName != null) {

            // When a package manager exists, the name returned by toCurrentPackageName replaces
            // the given one for every later step; without one the name is used unchanged.
            final PackageManagerCompat packageManager = PackageManagerCompat.fromContext(context);

            if (packageManager != null) {
                packageName = packageManager.toCurrentPackageName(packageName);
            }

            // A class name makes the intent explicit. Otherwise, if any routing field is present
            // or there is no package manager, setPackage only limits resolution to that package.
            // With none of them, the package's launch intent supplies the target.
            if (className != null) {
                // component
                intent.setClassName(packageName, className);
            }
            else
            if (action != null || data != null || uri != null || type != null
                || category != null || categories != null || packageManager == null)
            {
                // package
                intent.setPackage(packageName);
            }
            else {
                // launch to foreground
                Intent launchIntent = packageManager.packageManager.getLaunchIntentForPackage(packageName);
                if (launchIntent != null) {
                    // FILL_IN_COMPONENT is required because fillIn does not copy the component
                    // without it; setFlags(0) then clears the flags, so only flags from params
                    // apply in step 6. If there is no launch intent, the intent is left with
                    // neither package nor component.
                    intent.fillIn(launchIntent, Intent.FILL_IN_COMPONENT);
                    intent.setFlags(0);
                }
            }
        }

        // 2. Action

        if (action != null) {
            // An explicit action wins; data or uri given without an action implies ACTION_VIEW.
            intent.setAction(action);
        }
        else
        if (data != null || uri != null) {
            intent.setAction(Intent.ACTION_VIEW);
        }

        // 3. Data

        if (data != null) {
            // data + type
            if (type != null) {
                // data takes precedence and uri is read only when data is absent. The combined
                // setter is used because setting data alone clears the type, and the normalize
                // variants lower-case the URI scheme and the MIME type.
                intent.setDataAndTypeAndNormalize(Uri.parse(data), type);
            }
            else {
                // data
                intent.setDataAndNormalize(Uri.parse(data));
            }
        }
        else
        if (uri != null) {
            // uri + type
            if (type != null) {
                intent.setDataAndTypeAndNormalize(Uri.parse(uri), type);
            }
            else {
                // uri
                intent.setDataAndNormalize(Uri.parse(uri));
            }
        }
        else
        if (type != null) {
            // type
            intent.setTypeAndNormalize(type);
        }

        // 4. Categories

        if (category != null) {
            // The single category and each array entry are all added; Intent keeps categories as a
            // set, so duplicates collapse.
            intent.addCategory(category);
        }
        if (categories != null) {
            for (int i = 0; i < categories.length(); ++i) {
                // optString turns non-string entries into their text form rather than skipping
                // them.
                category = categories.optString(i);
                if (category != null) {
                    intent.addCategory(category);
                }
            }
        }

        // 5. Extras

        if (extras != null) {
            for (Iterator<String> iter = extras.keys(); iter.hasNext(); ) {
                String key = iter.next();
                Object value = extras.opt(key);

                // The extra's type follows the Java class org.json produced: a parsed 5 is an
                // Integer and goes in as int, 5.0 is a Double and goes in as double, and any other
                // Number subclass falls back to double. Booleans become boolean extras, null and
                // JSON null are skipped, and every other value, including nested objects and
                // arrays, is stored as its JSON text.
                if (value instanceof Number) {
                    Number num = (Number)value;
                    if (num instanceof Double) {
                        intent.putExtra(key, num.doubleValue());
                    }
                    else
                    if (num instanceof Float) {
                        intent.putExtra(key, num.floatValue());
                    }
                    else
                    if (num instanceof Long) {
                        intent.putExtra(key, num.longValue());
                    }
                    else
                    if (num instanceof Integer) {
                        intent.putExtra(key, num.intValue());
                    }
                    else
                    if (num instanceof Short) {
                        intent.putExtra(key, num.shortValue());
                    }
                    else
                    if (num instanceof Byte) {
                        intent.putExtra(key, num.byteValue());
                    }
                    else {
                        intent.putExtra(key, num.doubleValue());
                    }
                }
                else
                if (value instanceof Boolean) {
                    intent.putExtra(key, ((Boolean)value).booleanValue());
                }
                else
                if (value != null && value != JSONObject.NULL)
                {
                    intent.putExtra(key, value.toString());
                }
            }
        }

        // 6. Flags

        if (flags != null) {
            for (int i = 0; i < flags.length(); ++i) {
                String flag = flags.optString(i);
                if (flag != null && flag.startsWith("FLAG_")) {
                    try {
                        // The name is resolved by reflection against Intent's static fields, so
                        // "FLAG_ACTIVITY_NEW_TASK" becomes its int constant. The FLAG_ prefix
                        // limits lookups to such names, and unknown or non-int fields are ignored
                        // by the empty catch. For a static field, the argument given to getInt is
                        // ignored.
                        int num = Intent.class.getField(flag).getInt(Intent.class);
                        intent.addFlags(num);
                    } catch(Exception e) {}
                }
            }
        }
        if (iflags != 0) {
            // The integer form is OR-ed into whatever flags are already set, so it adds bits
            // rather than replacing them.
            intent.addFlags(iflags);
        }

        return intent;
    }


    /**
     * Accepts extras as a JSON object, a string holding JSON, or an array of name/value entries,
     * and returns a new top-level object whose nested values are shared with the input. A string
     * that fails to parse stays a String and yields null, as does any other type.
     */
    public static JSONObject toExtrasObject(Object extras)
    {
        if (extras instanceof String) {
            try {
                // A string such as {"a":1} parses into a JSONObject and takes the copy branch,
                // while a string holding an array takes the name/value branch.
                extras = new JSONTokener((String) extras).nextValue();
            }
            catch(Exception exc) {}
        }
        if (extras instanceof JSONObject) {
            JSONObject ret = new JSONObject();
            JSONObject jobj = (JSONObject)extras;
            for (Iterator<String> iter = jobj.keys(); iter.hasNext(); ) {
                String key = iter.next();
                try {
                    // put throws for values such as NaN doubles; only those keys are skipped, and
                    // the rest of the copy goes on.
                    ret.put(key, jobj.opt(key));
                } catch(Exception ignore) {}
            }
            return ret;
        }
        else
        if (extras instanceof JSONArray) {
            // array of {"name": ..., "value": ...} entries
            JSONObject ret = new JSONObject();
            JSONArray jarr = (JSONArray)extras;
            for (int i = 0; i < jarr.length(); ++i) {
                JSONObject item = jarr.optJSONObject(i);
                if (item != null) {
                    Object name = item.opt("name");
                    if (name instanceof String) {
                        try {
                            // Later entries with the same name overwrite earlier ones, and entries
                            // without a string name are skipped, so
                            // [{"name":"k","value":1},{"name":"k","value":2}] gives {"k":2}. An
                            // entry without a value makes put remove that name.
                            ret.put((String) name, item.opt("value"));
                        }
                        catch (Exception ignore) {}
                    }
                }
            }
            return ret;
        }
        else {
            return null;
        }
    }

    /**
     * Keeps only a non-empty beacons list and an allowEnableBluetooth value that asBoolean
     * accepts. A null input gives null, while input with neither field gives an empty object,
     * which sanitizeIntent drops with nullIfEmpty.
     */
    public static JSONObject sanitizeBleAdvertising(JSONObject obj)
    {
        if (obj == null)
            return null;

        JSONObject ret = new JSONObject();
        try {
            JSONArray beacons = sanitizeBleBeacons(obj.opt("beacons"));
            ret.putOpt("beacons", beacons == null || beacons.length() <= 0 ? null : beacons);
            ret.putOpt("allowEnableBluetooth", asBoolean(obj.opt("allowEnableBluetooth")));
        } catch(Exception ignore) {}

        return ret;
    }

    /**
     * Keeps data, type and txPowerLevel as non-empty strings, a scanResponse rebuilt from only its
     * own data and type, and measuredTxPower as any finite number with no bounds.
     */
    public static JSONObject sanitizeBleBeacon(JSONObject obj)
    {
        if (obj == null)
            return null;

        JSONObject ret = new JSONObject();

        try {
            ret.putOpt("data", asNonEmptyString(obj.opt("data")));
            ret.putOpt("type", asNonEmptyString(obj.opt("type")));

            JSONObject tmp = obj.optJSONObject("scanResponse");
            if (tmp != null) {
                JSONObject tmp1 = new JSONObject();
                try {
                    tmp1.putOpt("data", asNonEmptyString(tmp.opt("data")));
                    tmp1.putOpt("type", asNonEmptyString(tmp.opt("type")));
                } catch (Exception ignore) {}

                // The rebuilt object replaces the original so that no other scanResponse keys pass
                // through; if neither field survives, nullIfEmpty omits scanResponse.
                tmp = tmp1;
            }
            ret.putOpt("scanResponse", nullIfEmpty(tmp));

            ret.putOpt("txPowerLevel", asNonEmptyString(obj.opt("txPowerLevel")));
            ret.putOpt("measuredTxPower", asNumberInRange(obj.opt("measuredTxPower"), null, null));

        } catch(Exception ignore) {}

        return ret;
    }

    /**
     * A single object is treated as a one-element array. Entries that are not objects, or that
     * sanitize to empty, are dropped, so the result can be an empty array; null is returned only
     * when arg is neither an object nor an array.
     */
    public static JSONArray sanitizeBleBeacons(Object arg)
    {
        JSONArray ret = null;
        JSONArray src = null;

        if (arg instanceof JSONObject) {
            src = new JSONArray();
            src.put(arg);
        }
        else
        if (arg instanceof JSONArray) {
            src = (JSONArray)arg;
        }
        if (src != null) {
            ret = new JSONArray();
            try {
                for (int i = 0; i < src.length(); ++i) {
                    JSONObject v = sanitizeBleBeacon(src.optJSONObject(i));
                    v = nullIfEmpty(v);
                    if (v != null) {
                        ret.put(v);
                    }
                }
            }
            catch (Exception ignore) {}
        }
        return ret;
    }

    /**
     * Keys in booleanOptionKeys and stringOptionKeys are coerced and dropped when coercion fails,
     * and every other key is copied unchanged, so {"adapi:trust":"yes","foo":1} becomes {"foo":1}.
     * Extras that toExtrasObject cannot read give null.
     */
    public static JSONObject sanitizeExtras(Object extras)
    {
        JSONObject src = toExtrasObject(extras);
        if (src == null)
            return null;

        JSONObject dst = new JSONObject();

        try {
            for (Iterator<String> iter = src.keys(); iter.hasNext(); ) {
                String key = iter.next();
                Object val = src.opt(key);
                if (booleanOptionKeys.contains(key)) {
                    val = asBoolean(val);
                    dst.putOpt(key, val);
                }
                else if (stringOptionKeys.contains(key)) {
                    val = asNonEmptyString(val);
                    dst.putOpt(key, val);
                }
                else {
                    dst.putOpt(key, val);
                }
            }
        }
        catch (Exception ignore) {}

        return dst;
    }

    /**
     * Builds a copy that keeps only the keys read here: invalid values vanish through putOpt, and
     * empty nested sections are removed with nullIfEmpty. The result keeps the shape buildIntent
     * reads, with uri folded into data and category folded into categories.
     */
    public static JSONObject sanitizeIntent(JSONObject src)
    {
        if (src == null)
            return null;

        JSONObject dst = new JSONObject();

        try {

            // id

            dst.putOpt("id", asNonEmptyString(src.opt("id")));

            // simple fields

            dst.putOpt("packageName", asNonEmptyString(src.opt("packageName")));
            dst.putOpt("className", asNonEmptyString(src.opt("className")));
            dst.putOpt("action", asNonEmptyString(src.opt("action")));
            dst.putOpt("data", asNonEmptyString(src.opt("data")));

            if (!dst.has("data")) {
                // emulate behaviour of buildIntent(), which merges the values of data and uri intent params
                dst.putOpt("data", asNonEmptyString(src.opt("uri")));
            }

            dst.putOpt("type", asNonEmptyString(src.opt("type")));

            // category + categories

            String category = asNonEmptyString(src.opt("category"));
            JSONArray tmp = src.optJSONArray("categories");

            // The single category comes first, followed by the array's non-empty string entries,
            // so category "A" with categories ["B", ""] gives ["A","B"]; an empty result leaves
            // categories out.
            JSONArray categories = new JSONArray();
            if (category != null) {
                categories.put(category);
            }
            if (tmp != null) {
                for (String str : toStringList(tmp)) {
                    categories.put(str);
                }
            }
            if (categories.length() > 0) {
                dst.putOpt("categories", categories);
            }

            // extras

            JSONObject extras = sanitizeExtras(src.opt("extras"));
            dst.putOpt("extras", nullIfEmpty(extras));

            // flags

            Object flags_ = src.opt("flags");
            // An array keeps only its non-empty string entries and a number is stored as a long;
            // any other type drops flags.
            if (flags_ instanceof JSONArray) {

                JSONArray flags = new JSONArray();
                for (String str : toStringList((JSONArray)flags_)) {
                    flags.put(str);
                }
                if (flags.length() > 0) {
                    dst.putOpt("flags", flags);
                }
            }
            else
            if(flags_ instanceof Number) {
                dst.putOpt("flags", ((Number)flags_).longValue());
            }

            // overlay

            JSONObject overlay = sanitizeOverlay(src.optJSONObject("overlay"));
            dst.putOpt("overlay", nullIfEmpty(overlay));

            // bleAdvertising

            JSONObject bleAdvertising = sanitizeBleAdvertising(src.optJSONObject("bleAdvertising"));
            dst.putOpt("bleAdvertising", nullIfEmpty(bleAdvertising));

            // nfcTag

            JSONObject nfcTag = sanitizeNfcTag(src.optJSONObject("nfcTag"));
            dst.putOpt("nfcTag", nullIfEmpty(nfcTag));

            // screensaver

            dst.putOpt("screensaver", sanitizeScreensaver(src.opt("screensaver")));

        }
        catch (Exception ignore) {}

        return dst;
    }

    /**
     * Keeps only data and type as non-empty strings; a record with neither becomes an empty
     * object, which sanitizeNfcRecords drops.
     */
    public static JSONObject sanitizeNfcRecord(JSONObject obj)
    {
        if (obj == null)
            return null;

        JSONObject ret = new JSONObject();
        try {
            ret.putOpt("data", asNonEmptyString(obj.opt("data")));
            ret.putOpt("type", asNonEmptyString(obj.opt("type")));
        }
        catch (Exception ignore) {}

        return ret;
    }

    /**
     * Follows the same rules as sanitizeBleBeacons: one object counts as a one-element array,
     * empty or non-object records are dropped, and any other input type gives null.
     */
    public static JSONArray sanitizeNfcRecords(Object arg)
    {
        JSONArray ret = null;
        JSONArray src = null;

        if (arg instanceof JSONObject) {
            src = new JSONArray();
            src.put(arg);
        }
        else
        if (arg instanceof JSONArray) {
            src = (JSONArray)arg;
        }
        if (src != null) {
            ret = new JSONArray();
            try {
                for (int i = 0; i < src.length(); ++i) {
                    JSONObject v = sanitizeNfcRecord(src.optJSONObject(i));
                    v = nullIfEmpty(v);
                    if (v != null) {
                        ret.put(v);
                    }
                }
            }
            catch (Exception ignore) {}
        }
        return ret;
    }

    /**
     * An empty or missing records list is omitted, so a tag with no valid records becomes an empty
     * object, which sanitizeIntent drops.
     */
    public static JSONObject sanitizeNfcTag(JSONObject obj)
    {
        if (obj == null)
            return null;

        JSONObject ret = new JSONObject();
        try {
            JSONArray records = sanitizeNfcRecords(obj.opt("records"));
            ret.putOpt("records", records == null || records.length() <= 0 ? null : records);
        }
        catch (Exception ignore) {}

        return ret;
    }

    /**
     * Keeps data, type, sanitized extras and styles; styles may be given as one style object or as
     * an array, and is stored as an array either way.
     */
    public static JSONObject sanitizeOverlay(JSONObject src)
    {
        if (src == null)
            return null;

        JSONObject dst = new JSONObject();

        try {

            // simple fields

            dst.putOpt("data", asNonEmptyString(src.opt("data")));
            dst.putOpt("type", asNonEmptyString(src.opt("type")));

            // extras

            JSONObject extras = sanitizeExtras(src.opt("extras"));
            dst.putOpt("extras", nullIfEmpty(extras));

            // styles

            JSONArray styles = null;

            Object objstyles = src.opt("styles");

            if (objstyles instanceof JSONObject) {
                styles = new JSONArray();
                try {
                    // A single style object is added even if it sanitizes to empty, which gives
                    // [{}].
                    styles.put(sanitizeStyle((JSONObject)objstyles));
                }
                catch (Exception ignore) {}
            }
            else
            if (objstyles instanceof JSONArray) {
                JSONArray styles_ = (JSONArray)objstyles;
                styles = new JSONArray();
                try {
                    for (int i = 0; i < styles_.length(); ++i) {
                        // Non-object entries make sanitizeStyle return null and are skipped, but
                        // empty style objects are kept.
                        JSONObject style = sanitizeStyle(styles_.optJSONObject(i));
                        if (style != null) {
                            styles.put(style);
                        }
                    }
                }
                catch (Exception ignore) {}
            }
            dst.putOpt("styles", styles != null && styles.length() > 0 ? styles : null);

        }
        catch (Exception exc) {}

        return dst;
    }

    /**
     * Boolean true yields an empty object, which sanitizeIntent stores without nullIfEmpty, so the
     * key is still present; false and non-object values yield null, which omits the key. For an
     * object, timeout must lie between 1 and 86400 (60*60*24) inclusive, and interactive must pass
     * asBoolean.
     */
    public static JSONObject sanitizeScreensaver(Object src)
    {
        if (src instanceof Boolean) {
            if (((Boolean)src).booleanValue())
                return new JSONObject();
            else
                return null;
        }

        if (!(src instanceof JSONObject))
            return null;

        JSONObject dst = null;

        if (src != null) {

            dst = new JSONObject();
            try {

                // simple fields

                dst.putOpt("data", asNonEmptyString(((JSONObject)src).opt("data")));
                dst.putOpt("type", asNonEmptyString(((JSONObject)src).opt("type")));

                // extras

                JSONObject extras = sanitizeExtras(((JSONObject)src).opt("extras"));
                dst.putOpt("extras", nullIfEmpty(extras));

                // timeout

                dst.putOpt("timeout", asNumberInRange(((JSONObject)src).opt("timeout"),1L,60L*60*24));

                // interactive

                dst.putOpt("interactive", asBoolean(((JSONObject)src).opt("interactive")));

            }
            catch (Exception e) {}

        }

        return dst;
    }

    /**
     * Reads the nested "screen" object and keeps only a valid orientation, returning either {} or
     * {"screen": {"orientation": ...}}; sanitizeStyle drops the first form with nullIfEmpty.
     */
    public static JSONObject sanitizeScreen(JSONObject obj)
    {
        if (obj == null)
            return null;

        JSONObject ret = new JSONObject();

        try {
            JSONObject src = obj.optJSONObject("screen");
            JSONObject dst = null;
            if (src != null) {
                dst = new JSONObject();
                try {
                    Object orientation = src.opt("orientation");
                    if (orientation instanceof String) {
                        orientation = ((String) orientation).isEmpty() ? null : ((String) orientation);
                    }
                    // Non-string values end up here too: a number is never in the set, so it also
                    // becomes null.
                    if (orientation != null && !orientations.contains(orientation)) {
                        orientation = null;
                    }
                    dst.putOpt("orientation", orientation);
                } catch (Exception e) {}
            }
            ret.putOpt("screen", nullIfEmpty(dst));
        }
        catch (Exception e) {}

        return ret;
    }

    /**
     * Dimension fields take non-negative numbers or unit strings through asDimensionString,
     * aspectRatio must lie between 1/65536 and 65536 inclusive, and constraint is passed through
     * sanitizeScreen.
     */
    public static JSONObject sanitizeStyle(JSONObject src)
    {
        if (src == null)
            return null;

        JSONObject dst = new JSONObject();

        try {

            // simple fields

            dst.putOpt("left", asDimensionString(src.opt("left")));
            dst.putOpt("top", asDimensionString(src.opt("top")));
            dst.putOpt("right", asDimensionString(src.opt("right")));
            dst.putOpt("bottom", asDimensionString(src.opt("bottom")));

            dst.putOpt("width", asDimensionString(src.opt("width")));
            dst.putOpt("height", asDimensionString(src.opt("height")));
            dst.putOpt("maxWidth", asDimensionString(src.opt("maxWidth")));
            dst.putOpt("maxHeight", asDimensionString(src.opt("maxHeight")));

            dst.putOpt("aspectRatio",
                       asNumberInRange(src.opt("aspectRatio"),
                                       1 / 65536.f,
                                       65536.f));

            // background color

            Object color = src.opt("backgroundColor");
            try {
                if (color instanceof String) {
                    // Trimming and lower-casing before the match mean " #FF00AA " is stored as
                    // "#ff00aa" and "Red" as "red"; anything else, such as "orange" or a number,
                    // becomes null and is omitted.
                    color = ((String) color).trim().toLowerCase();
                    if (colorPattern.matcher((String)color).matches()) {
                        color = (String) color;
                    }
                    else {
                        color = null;
                    }
                }
                else {
                    color = null;
                }
            } catch (Exception e) {
                color = null;
            }
            dst.putOpt("backgroundColor", color);

            // optional container constraint

            JSONObject obj = src.optJSONObject("constraint");
            if (obj != null) {
                // A constraint with no valid screen orientation sanitizes to {} and is then left
                // out.
                obj = sanitizeScreen(obj);
                obj = nullIfEmpty(obj);
            }
            dst.putOpt("constraint", obj);

        }
        catch (Exception exc) {}

        return dst;
    }
}
