/*
 * Holds one stored solution record and converts it to and from JSON. updateFromJson first clears
 * every definition field, then rebuilds each section from the incoming object, keeping only
 * recognized keys in checked form, so the stored fields reflect only the latest input. toJson
 * writes those fields back out and, given a SolutionAccess, fetches this solution's components by
 * id so that SolutionDetails.toJson can add each component's state, progress and content URI next
 * to UTC timestamps. isPlaceholder reads the same fields to spot a solution that carries only an
 * update link. Both conversions dereference details, so it must be assigned after construction.
 */
package com.norrelio.console;

import android.text.TextUtils;

import com.norrelio.adapi.android.IntentUtil;

import java.util.TimeZone;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SolutionData {
    public static abstract class TypeConverters {
        /**
         * Null or unknown names map to null instead of throwing.
         */
        public static SolutionState toSolutionState(String value) {
            SolutionState result = null;
            try {
                // valueOf needs an exact, case-sensitive constant name, so "READY" maps to READY
                // but "ready" or "" reaches the catch and yields null.
                result = (value != null) ? SolutionState.valueOf(value) : null;
            } catch (IllegalArgumentException ignored) {
            }
            return result;
        }
    }

    /**
     * The constant names are the stored and serialized text: toJson writes state.name() and
     * toSolutionState reads it back, so renaming a constant makes older stored values convert to
     * null.
     */
    public enum SolutionState {
        SYNCING,
        READY,
        ERROR,
        UNREADY
    }

    /**
     * Holds the signing info and timestamps of a solution, which toJson combines with the current
     * component rows into the "details" object.
     */
    public static class SolutionDetails {
        public JSONObject signingInfo;


        /**
         * Set only by the constructor; a null value is allowed and just leaves firstInstallTime
         * out of the JSON.
         */
        final public Date firstInstallTime;


        public Date lastCheckTime;


        public Date lastModifyTime;


        public Date lastSyncTime;

        public SolutionDetails(Date firstInstallTime) {
            this.firstInstallTime = firstInstallTime;
        }

        /**
         * Returns null instead of a partial object if any put fails. For example, a non-finite
         * progress value such as NaN is rejected by org.json, which drops the whole details
         * object.
         */
        public final JSONObject toJson(SolutionComponent[] components) {
            // A new formatter is created on each call because SimpleDateFormat is not thread-safe.
            // Times are written in UTC with a literal Z suffix.
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                JSONObject result = new JSONObject();
                // A null signingInfo is skipped by putOpt rather than written as a JSON null.
                result.putOpt("signingInfo", signingInfo);
                if (firstInstallTime != null) {
                    result.putOpt("firstInstallTime", dateFormat.format(firstInstallTime));
                }
                if (lastCheckTime != null) {
                    result.putOpt("lastCheckTime", dateFormat.format(lastCheckTime));
                }
                if (lastModifyTime != null) {
                    result.putOpt("lastModifyTime", dateFormat.format(lastModifyTime));
                }
                if (lastSyncTime != null) {
                    result.putOpt("lastSyncTime", dateFormat.format(lastSyncTime));
                }
                // With null or empty components, componentStatus is left out entirely.
                if ((components != null) && (components.length > 0)) {
                    JSONObject componentStatus = new JSONObject();
                    for (SolutionComponent component : components) {
                        JSONObject entry = new JSONObject();
                        // Each component must have a non-null state, because name() is called on
                        // it directly and that exception is not caught here.
                        entry.putOpt("state", component.state.name());

                        Double progress = null;
                        JSONObject persistedState = component.taskState;
                        if (persistedState != null) {
                            // Only a numeric progress is reported; any other value leaves the key
                            // out, because putOpt skips nulls.
                            Object value = persistedState.opt("progress");
                            if (value instanceof Number) {
                                progress = ((Number) value).doubleValue();
                            }
                        }
                        entry.putOpt("progress", progress);

                        String contentUri = null;
                        persistedState = component.taskState;
                        if (persistedState != null) {
                            // Only a string archiveContentUri is reported as contentUri.
                            Object value = persistedState.opt("archiveContentUri");
                            if (value instanceof String) {
                                contentUri = (String) value;
                            }
                        }
                        entry.putOpt("contentUri", contentUri);
                        // Entries are keyed by component name, so if two components share a name,
                        // the later one in the array replaces the earlier entry.
                        componentStatus.putOpt(component.name, entry);
                    }
                    result.putOpt("componentStatus", componentStatus);
                }
                return result;
            } catch (JSONException ignored) {
            }
            return null;
        }
    }


    /**
     * Used by toJson to look up this solution's components through SolutionAccess.getComponents.
     */
    public final long id;


    public final String name;


    public long sequenceId;


    public String version;


    public JSONObject description;


    public JSONObject update;


    public JSONObject components;


    public JSONObject contents;


    public JSONObject tasks;


    public JSONObject syncData;


    // bit 0: allowUserEdit
    public int flags;


    /**
     * A non-null checkState makes isPlaceholder return false. updateFromJson always clears it, and
     * nothing in this class sets it again.
     */
    public JSONObject checkState;


    /**
     * Must be non-null when toJson runs, since state.name() is called without a check.
     */
    public SolutionState state;


    public Long refreshTime;


    public Long checkTime;


    /**
     * Starts null after construction; updateFromJson and toJson both dereference it, so the caller
     * must assign it first.
     */
    public SolutionDetails details;

    /**
     * Only id and name are fixed here. Every other field, details included, stays at its default
     * until set by the caller or by updateFromJson.
     */
    public SolutionData(long id, String name) {
        this.id = id;
        this.name = name;
    }

    /** Returns the value if it is a non-empty string, otherwise null. */
    public static String nonEmptyString(Object value) {
        // TextUtils.isEmpty treats null as empty, so a non-string value and "" both end up as
        // null.
        String string = (value instanceof String) ? (String) value : null;
        return !TextUtils.isEmpty(string) ? string : null;
    }

    /**
     * Null, empty, or any name starting with "adapi:" counts as a placeholder.
     */
    public static boolean isNullOrAdapi(String name) {
        // startsWith is case-sensitive, so "adapi:x" counts as a placeholder but "ADAPI:x" does
        // not.
        return name == null || name.isEmpty() || name.startsWith("adapi:");
    }

    /** True when the solution only carries an update link and no content of its own. */
    public final boolean isPlaceholder() {
        // A solution with a pending checkState is never update-only, even if it has nothing else.
        if (update != null && checkState == null) {
            // length() counts top-level keys, so an object that holds only empty nested values
            // still counts as content.
            if (components == null || components.length() == 0) {
                if (contents == null || contents.length() == 0) {
                    if (tasks == null || tasks.length() == 0) {
                        if (syncData == null || syncData.length() == 0) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * With a null access, no components are looked up and details omits componentStatus.
     */
    public final JSONObject toJson(SolutionAccess access) {
        try {
            // Component rows are read fresh on every call, so the status reflects the database
            // rather than this object's components definitions.
            SolutionComponent[] solutionComponents = (access == null) ? null : access.getComponents(id);
            JSONObject result = new JSONObject();
            // allowUserEdit is always written as true or false from bit 0 of flags, while the
            // other optional fields are left out when null.
            result.put("name", name).putOpt("version", version).putOpt("description", description)
                    .putOpt("update", update).putOpt("components", components).putOpt("contents", contents)
                    .putOpt("tasks", tasks).putOpt("syncData", syncData)
                    .putOpt("allowUserEdit", (flags & 1) != 0).putOpt("checkState", checkState)
                    .putOpt("state", state.name()).putOpt("details", details.toJson(solutionComponents));
            return result;
        } catch (JSONException ignored) {
            return null;
        }
    }

    /**
     * Replaces the stored definition with a normalized copy of json. Only keys that are present
     * are rebuilt, and each is rebuilt into new objects except tasks and syncData, which are kept
     * as given.
     */
    public final void updateFromJson(JSONObject json) {
        // Every field is reset first, so any key missing from json clears the old value.
        // lastModifyTime is set even when json is null, and lastCheckTime is always cleared.
        Date now = new Date();
        version = null;
        description = null;
        update = null;
        components = null;
        contents = null;
        tasks = null;
        syncData = null;
        checkState = null;
        flags = 0;
        details.lastModifyTime = now;
        details.lastCheckTime = null;
        if (json == null) {
            return;
        }

        if (json.has("version")) {
            // Only a real string is kept, so a numeric version such as 3 is stored as null rather
            // than "3".
            Object value = json.opt("version");
            // A version that is not a string becomes null.
            version = (value instanceof String) ? (String) value : null;
        }

        if (json.has("description")) {
            Object value = json.opt("description");
            JSONObject result;
            try {
                if (value instanceof String) {
                    // A plain string becomes {"default": text}. In a localized object, only string
                    // values are kept, because putOpt skips nulls.
                    result = new JSONObject().put("default", (String) value);
                } else if (value instanceof JSONObject) {
                    result = new JSONObject();
                    JSONObject localized = (JSONObject) value;
                    Iterator<String> keys = localized.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        Object text = localized.opt(key);
                        result.putOpt(key, (text instanceof String) ? (String) text : null);
                    }
                } else {
                    // Any other value, such as a number, an array or JSON null, clears
                    // description.
                    result = null;
                }
            } catch (JSONException ignored) {
                result = null;
            }
            description = result;
        }

        if (json.has("update")) {
            // optJSONObject returns null for a non-object value, which leaves update null.
            JSONObject source = json.optJSONObject("update");
            JSONObject result = null;
            if (source != null) {
                try {
                    String link = nonEmptyString(source.opt("link"));
                    // Only http and https links are accepted; anything else leaves update null.
                    if (link != null && (link.startsWith("http://") || link.startsWith("https://"))) {
                        result = new JSONObject();
                        result.put("link", link);
                    }
                } catch (JSONException ignored) {
                    result = null;
                }
            }
            update = result;
        }

        if (json.has("components")) {
            JSONObject source = json.optJSONObject("components");
            if (source != null) {
                // Only an object resets components; a non-object value leaves it null.
                components = new JSONObject();
                Iterator<String> keys = source.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    JSONObject definition = source.optJSONObject(key);
                    JSONObject component = null;
                    // The type must be a non-empty string; a numeric type or an empty string skips
                    // the switch and drops the entry.
                    String type = (definition != null) ? nonEmptyString(definition.opt("type")) : null;
                    // A definition without a string type, or with an unknown type, gets no
                    // component and is dropped by putOpt below.
                    if (type != null) {
                        try {
                            // Matching is exact, so "apk" or "Media" falls to the default case and
                            // the entry is dropped.
                            switch (type) {
                                case "SPLIT_APK":
                                case "MEDIA": {
                                    // SPLIT_APK and MEDIA require a link; without one, the entry
                                    // is dropped.
                                    String link = nonEmptyString(definition.opt("link"));
                                    if (link == null) {
                                        break;
                                    }
                                    // Only the listed keys are copied. These are the definition
                                    // keys that saveSolution compares when deciding whether
                                    // persisted task state is carried over, so changing which keys
                                    // are written changes that decision.
                                    component = new JSONObject();
                                    component.putOpt("type", type);
                                    component.putOpt("link", link);
                                    String checksum = nonEmptyString(definition.opt("checksum"));
                                    // The checksum algorithm is written only when a checksum is
                                    // present.
                                    if (checksum != null) {
                                        component.putOpt("checksum", checksum);
                                        Object algorithm = definition.opt("checksumAlgorithm");
                                        String checksumAlgorithm = (algorithm instanceof String) ? (String) algorithm : null;
                                        // Unknown algorithms fall back to MD5
                                        if (!"SHA-256".equals(checksumAlgorithm) && !"SHA-384".equals(checksumAlgorithm)
                                                && !"SHA-512".equals(checksumAlgorithm) && !"MD5".equals(checksumAlgorithm)) {
                                            // The match is case-sensitive, so "sha-256" is also
                                            // replaced with MD5.
                                            checksumAlgorithm = "MD5";
                                        }
                                        component.putOpt("checksumAlgorithm", checksumAlgorithm);
                                    }
                                    component.putOpt("mimeType", nonEmptyString(definition.opt("mimeType")));
                                    component.putOpt("etag", nonEmptyString(definition.opt("etag")));
                                    break;
                                }
                                case "APK": {
                                    // APK requires packageName; here the link is optional.
                                    String packageName = nonEmptyString(definition.opt("packageName"));
                                    if (packageName == null) {
                                        break;
                                    }
                                    component = new JSONObject();
                                    component.putOpt("type", type);
                                    component.putOpt("packageName", packageName);
                                    // The version code is stored as a decimal string, not a
                                    // number, whatever form it arrived in.
                                    Object versionValue = definition.opt("versionCode");
                                    String versionCode;
                                    try {
                                        long code;
                                        // Numbers are truncated, so 3.9 gives "3". Strings must be
                                        // base-10 longs, so "42" gives "42". Negative values or
                                        // unparsable text leave versionCode out.
                                        if (versionValue instanceof Number) {
                                            code = ((Number) versionValue).longValue();
                                        } else if (versionValue instanceof String) {
                                            code = Long.parseLong((String) versionValue, 10);
                                        } else {
                                            code = -1L;
                                        }
                                        // A missing or non-numeric, non-string value takes the -1
                                        // path and is dropped, the same as an explicit negative
                                        // code.
                                        versionCode = (code >= 0L) ? Long.toString(code) : null;
                                    } catch (NumberFormatException ignored) {
                                        versionCode = null;
                                    }
                                    component.putOpt("versionCode", versionCode);
                                    component.putOpt("versionName", nonEmptyString(definition.opt("versionName")));
                                    String fingerprint = nonEmptyString(definition.opt("fingerprint"));
                                    // The fingerprint algorithm follows the same MD5 fallback as
                                    // the checksum algorithm.
                                    if (fingerprint != null) {
                                        component.putOpt("fingerprint", fingerprint);
                                        Object algorithm = definition.opt("fingerprintAlgorithm");
                                        String fingerprintAlgorithm = (algorithm instanceof String) ? (String) algorithm : null;
                                        if (!"SHA-256".equals(fingerprintAlgorithm) && !"SHA-384".equals(fingerprintAlgorithm)
                                                && !"SHA-512".equals(fingerprintAlgorithm) && !"MD5".equals(fingerprintAlgorithm)) {
                                            fingerprintAlgorithm = "MD5";
                                        }
                                        component.putOpt("fingerprintAlgorithm", fingerprintAlgorithm);
                                    }
                                    String checksum = nonEmptyString(definition.opt("checksum"));
                                    if (checksum != null) {
                                        component.putOpt("checksum", checksum);
                                        Object algorithm = definition.opt("checksumAlgorithm");
                                        String checksumAlgorithm = (algorithm instanceof String) ? (String) algorithm : null;
                                        if (!"SHA-256".equals(checksumAlgorithm) && !"SHA-384".equals(checksumAlgorithm)
                                                && !"SHA-512".equals(checksumAlgorithm) && !"MD5".equals(checksumAlgorithm)) {
                                            checksumAlgorithm = "MD5";
                                        }
                                        component.putOpt("checksumAlgorithm", checksumAlgorithm);
                                    }
                                    // Unlike SPLIT_APK and MEDIA, an APK entry is kept without a
                                    // link, and putOpt simply leaves link out.
                                    component.putOpt("link", nonEmptyString(definition.opt("link")));
                                    component.putOpt("mimeType", nonEmptyString(definition.opt("mimeType")));
                                    component.putOpt("etag", nonEmptyString(definition.opt("etag")));
                                    Object allowUninstall = definition.opt("allowUninstall");
                                    // Only a real Boolean is kept; the string "true" is dropped.
                                    component.putOpt("allowUninstall", (allowUninstall instanceof Boolean) ? (Boolean) allowUninstall : null);
                                    Object splitsValue = definition.opt("splits");
                                    JSONArray splits = null;
                                    // A splits value that is not an array, such as a single
                                    // string, is ignored and no splits key is written.
                                    if (splitsValue instanceof JSONArray) {
                                        JSONArray splitNames = (JSONArray) splitsValue;
                                        splits = new JSONArray();
                                        // Non-string and empty split names are skipped; an array
                                        // with none left is omitted.
                                        for (int index = 0; index < splitNames.length(); index++) {
                                            String split = nonEmptyString(splitNames.opt(index));
                                            if (split != null) {
                                                splits.put(split);
                                            }
                                        }
                                        if (splits.length() <= 0) {
                                            splits = null;
                                        }
                                    }
                                    component.putOpt("splits", splits);
                                    break;
                                }
                                case "CALENDAR": {
                                    // CALENDAR requires a link; without one, the entry is dropped.
                                    String link = nonEmptyString(definition.opt("link"));
                                    if (link == null) {
                                        break;
                                    }
                                    component = new JSONObject();
                                    component.putOpt("type", type);
                                    component.putOpt("link", link);
                                    String checksum = nonEmptyString(definition.opt("checksum"));
                                    if (checksum != null) {
                                        component.putOpt("checksum", checksum);
                                        Object algorithm = definition.opt("checksumAlgorithm");
                                        String checksumAlgorithm = (algorithm instanceof String) ? (String) algorithm : null;
                                        if (!"SHA-256".equals(checksumAlgorithm) && !"SHA-384".equals(checksumAlgorithm)
                                                && !"SHA-512".equals(checksumAlgorithm) && !"MD5".equals(checksumAlgorithm)) {
                                            checksumAlgorithm = "MD5";
                                        }
                                        component.putOpt("checksumAlgorithm", checksumAlgorithm);
                                    }
                                    component.putOpt("mimeType", nonEmptyString(definition.opt("mimeType")));
                                    component.putOpt("etag", nonEmptyString(definition.opt("etag")));
                                    // Non-object event values reach sanitizeEvent as null through
                                    // optJSONObject.
                                    JSONObject event = CalendarData.sanitizeEvent(definition.optJSONObject("event"));
                                    // An event that normalizes to nothing is omitted rather than
                                    // stored as {}.
                                    if (event == null || event.length() <= 0) {
                                        event = null;
                                    }
                                    component.putOpt("event", event);
                                    break;
                                }
                                default:
                                    break;
                            }
                        } catch (JSONException ignored) {
                            // A failure while building one entry drops only that entry; the loop
                            // continues with the remaining keys.
                            component = null;
                        }
                    }
                    // putOpt with a null component leaves the key out.
                    try {
                        // Keys come from a JSONObject, so they are unique and no entry can
                        // overwrite another here.
                        components.putOpt(key, component);
                    } catch (JSONException ignored) {
                    }
                }
            }
        }

        if (json.has("contents")) {
            JSONObject source = json.optJSONObject("contents");
            if (source != null) {
                // As with components, a non-object contents value leaves the field at the null set
                // by the reset.
                contents = new JSONObject();
                Iterator<String> keys = source.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Entries whose normalized content is null are left out by putOpt.
                    JSONObject content = IntentUtil.sanitizeIntent(source.optJSONObject(key));
                    try {
                        contents.putOpt(key, content);
                    } catch (JSONException ignored) {
                    }
                }
            }
        }

        // Unlike components and contents, tasks is stored as the incoming object itself, without
        // any per-key filtering.
        if (json.has("tasks") && json.optJSONObject("tasks") != null) {
            tasks = json.optJSONObject("tasks");
        }

        if (json.has("syncData")) {
            // syncData is stored as given when it is an object, and becomes null otherwise.
            syncData = json.optJSONObject("syncData");
        }

        Object allowUserEdit = json.opt("allowUserEdit");
        // Only a Boolean true sets bit 0; any other value leaves flags at 0.
        if ((allowUserEdit instanceof Boolean) ? (Boolean) allowUserEdit : Boolean.FALSE) {
            // flags was reset to 0 above, so after this step it is exactly 0 or 1.
            flags |= 1;
        }
    }

}
