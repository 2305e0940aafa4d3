/*
 * Keeps several groups of settings in SharedPreferences and exposes them through a bound
 * IPreferenceManager binder. Each integer type (0 to 4) has a TrackerFactory and a pair of raw
 * resource ids in static tables, and onCreate hands each factory entry to a SettingsApplier.
 * Binder calls look up a PreferenceTracker in the trackers map by type, and return null or do
 * nothing when that type has no tracker. Reads go through buildFilteredValues, which matches keys
 * against literal names and globs. Writes go through PreferenceTracker.applyValues, where each
 * tracker's transform decides which values are kept. Static helpers convert between ContentValues
 * and JSONObject.
 */
package com.norrelio.console;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.PatternMatcher;
import android.util.Log;

import com.norrelio.adapi.IPreferenceManager;
import com.norrelio.util.StringReaders;

import java.util.Collections;
import java.util.Objects;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PreferenceManagerService extends Service {
    /**
     * Maps each settings type number to its factory. Keys are 0 to 4, each factory is built with
     * its own key, and the map is read-only once class init finishes.
     */
    public static final Map<Integer, TrackerFactory> trackerTypes;

    /**
     * For each type, a read-only list of two raw resource ids, the default resource first and the
     * sku resource second. Its keys are the same as in trackerTypes.
     */
    public static final Map<Integer, List<Integer>> rawResourceLists;

    static {
        Integer playerInfoType = 0;
        TrackerFactory playerInfoFactory = new TrackerFactory(0);
        Integer metadataType = 1;
        TrackerFactory metadataFactory = new TrackerFactory(1);
        Integer systemSettingsType = 2;
        TrackerFactory systemSettingsFactory = new TrackerFactory(2);
        Integer internalSettingsType = 3;
        TrackerFactory internalSettingsFactory = new TrackerFactory(3);
        Integer uiTailoringsType = 4;
        TrackerFactory uiTailoringsFactory = new TrackerFactory(4);
        Map.Entry[] factoryEntries = {new AbstractMap.SimpleEntry<>(playerInfoType, playerInfoFactory),
                new AbstractMap.SimpleEntry<>(metadataType, metadataFactory),
                new AbstractMap.SimpleEntry<>(systemSettingsType, systemSettingsFactory),
                new AbstractMap.SimpleEntry<>(internalSettingsType, internalSettingsFactory),
                new AbstractMap.SimpleEntry<>(uiTailoringsType, uiTailoringsFactory)};
        // Entries are copied one at a time. A null key or value is rejected, and a repeated key
        // throws IllegalArgumentException, so the finished table holds exactly one factory per
        // type.
        HashMap factories = new HashMap<>(5);
        for (int i = 0; i < 5; i++) {
            Map.Entry entry = factoryEntries[i];
            Object key = entry.getKey();
            Objects.requireNonNull(key);
            Object value = entry.getValue();
            Objects.requireNonNull(value);
            if (factories.put(key, value) != null) {
                throw new IllegalArgumentException("duplicate key: " + key);
            }
        }
        trackerTypes = Collections.unmodifiableMap(factories);

        // The resource lists get the same null check and keep their order, default id before sku
        // id.
        Object[] playerInfoIds = {R.raw.default_player_info, R.raw.sku_player_info};
        ArrayList playerInfoList = new ArrayList<>(2);
        for (int i = 0; i < 2; i++) {
            Object id = playerInfoIds[i];
            Objects.requireNonNull(id);
            playerInfoList.add(id);
        }
        List playerInfoResources = Collections.unmodifiableList(playerInfoList);

        Object[] metadataIds = {R.raw.default_metadata, R.raw.sku_metadata};
        ArrayList metadataList = new ArrayList<>(2);
        for (int i = 0; i < 2; i++) {
            Object id = metadataIds[i];
            Objects.requireNonNull(id);
            metadataList.add(id);
        }
        List metadataResources = Collections.unmodifiableList(metadataList);

        Object[] systemSettingsIds = {R.raw.default_system_settings, R.raw.sku_system_settings};
        ArrayList systemSettingsList = new ArrayList<>(2);
        for (int i = 0; i < 2; i++) {
            Object id = systemSettingsIds[i];
            Objects.requireNonNull(id);
            systemSettingsList.add(id);
        }
        List systemSettingsResources = Collections.unmodifiableList(systemSettingsList);

        Object[] internalSettingsIds = {R.raw.default_internal_settings, R.raw.sku_internal_settings};
        ArrayList internalSettingsList = new ArrayList<>(2);
        for (int i = 0; i < 2; i++) {
            Object id = internalSettingsIds[i];
            Objects.requireNonNull(id);
            internalSettingsList.add(id);
        }
        List internalSettingsResources = Collections.unmodifiableList(internalSettingsList);

        Object[] uiTailoringsIds = {R.raw.default_ui_tailorings, R.raw.sku_ui_tailorings};
        ArrayList uiTailoringsList = new ArrayList<>(2);
        for (int i = 0; i < 2; i++) {
            Object id = uiTailoringsIds[i];
            Objects.requireNonNull(id);
            uiTailoringsList.add(id);
        }
        List uiTailoringsResources = Collections.unmodifiableList(uiTailoringsList);

        Map.Entry[] resourceEntries = {new AbstractMap.SimpleEntry<>(playerInfoType, playerInfoResources),
                new AbstractMap.SimpleEntry<>(metadataType, metadataResources),
                new AbstractMap.SimpleEntry<>(systemSettingsType, systemSettingsResources),
                new AbstractMap.SimpleEntry<>(internalSettingsType, internalSettingsResources),
                new AbstractMap.SimpleEntry<>(uiTailoringsType, uiTailoringsResources)};
        HashMap resources = new HashMap<>(5);
        for (int i = 0; i < 5; i++) {
            Map.Entry entry = resourceEntries[i];
            Object key = entry.getKey();
            Objects.requireNonNull(key);
            Object value = entry.getValue();
            Objects.requireNonNull(value);
            if (resources.put(key, value) != null) {
                throw new IllegalArgumentException("duplicate key: " + key);
            }
        }
        rawResourceLists = Collections.unmodifiableMap(resources);

        Collection typeKeys = trackerTypes.keySet();
        ArrayList typeKeyList = new ArrayList<>(typeKeys.size());
        for (Object key : typeKeys) {
            Objects.requireNonNull(key);
            typeKeyList.add(key);
        }
        Collections.unmodifiableList(typeKeyList);
    }

    /**
     * Live trackers by type, read by every binder call. When a type is absent here, queries return
     * null and writes do nothing.
     */
    public final HashMap<Integer, PreferenceTracker> trackers = new HashMap<>();

    /**
     * Copies each ContentValues pair into a JSON object. putOpt skips null values, so null entries
     * disappear instead of becoming JSONObject.NULL. Any pair that JSONObject rejects, such as a
     * NaN or infinite double, is dropped by the empty catch. Returns null only for null input.
     */
    public static JSONObject toJson(ContentValues values) {
        if (values == null) return null;

        JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> item : values.valueSet()) {
            try {
                json.putOpt(item.getKey(), item.getValue());
            } catch (Exception ignored) {}
        }
        return json;
    }

    /**
     * Returns the String items of the array under key, in order, and skips items of other types;
     * for example ["a", 3, "b"] gives [a, b]. Returns null for null json or when the key is
     * missing or is not an array. An empty array gives an empty list.
     */
    public static ArrayList<String> getStringList(String key, JSONObject json) {
        if (json == null) return null;

        JSONArray list = json.optJSONArray(key);
        if (list == null) return null;

        ArrayList<String> stringList = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            Object item = list.opt(i);
            if (item instanceof String) {
                try {
                    stringList.add((String) item);
                } catch (Exception ignored) {}
            }
        }

        return stringList;
    }

    /**
     * Converts each JSON member with putValue, so JSONObject.NULL becomes a null entry and nested
     * arrays or objects become their JSON text. Returns null for null input.
     */
    public static ContentValues toContentValues(JSONObject json) {
        if (json == null) return null;

        ContentValues values = new ContentValues();
        for (Iterator<String> iter = json.keys(); iter.hasNext(); ) {
            String key = iter.next();
            Object value = json.opt(key);
            if (key != null) {
                putValue(values, key, value);
            }
        }

        return values;
    }

    /**
     * Stores value under key using the matching ContentValues overload. Both Java null and
     * JSONObject.NULL give a null entry. Any other type, for example a String, a JSONArray or a
     * Character, is stored as its toString() text.
     */
    public static void putValue(ContentValues values, String key, Object value) {
        if (value == null || value.equals(JSONObject.NULL)) {
            values.putNull(key);
        } else if (value instanceof Boolean) {
            values.put(key, (Boolean) value);
        } else if (value instanceof Byte) {
            values.put(key, (Byte) value);
        } else if (value instanceof Short) {
            values.put(key, (Short) value);
        } else if (value instanceof Integer) {
            values.put(key, (Integer) value);
        } else if (value instanceof Long) {
            values.put(key, (Long) value);
        } else if (value instanceof Float) {
            values.put(key, (Float) value);
        } else if (value instanceof Double) {
            values.put(key, (Double) value);
        } else {
            // for anything else/unknown type, just stringify
            values.put(key, value.toString());
        }
    }

    @Override
    public final void onCreate() {
        super.onCreate();

        // Each type/factory pair from the static table goes, in HashMap iteration order, to a
        // SettingsApplier built with this service.
        trackerTypes.forEach(new SettingsApplier(0, this));
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // The system does not recreate the service by itself after killing it; only a new start or
        // bind brings it back.
        return START_NOT_STICKY;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // Every client binds to this same stub instance.
        return binder;
    }

    public final IPreferenceManager.Stub binder = new IPreferenceManager.Stub() {
        public static final int STUB_ID = 0;

        @Override
        public final ContentValues queryValues(int type, List<String> names, List<String> globs) {
            // If both names and globs are null, every stored key is returned; see
            // buildFilteredValues.
            return buildFilteredValues(type, names, (ArrayList<String>) globs);
        }

        @Override
        public final ContentValues updateValues(int type, ContentValues values) {
            PreferenceTracker tracker = trackers.get(type);
            // Merges values into the existing preferences without clearing them. Returns only the
            // entries accepted after transform, or null when the type has no tracker.
            return tracker == null ? null : tracker.applyValues(values, false);
        }

        @Override
        public final void putValues(int type, ContentValues values) {
            PreferenceTracker tracker = trackers.get(type);
            // Replaces the whole preference file. applyValues clears it first, so any key not in
            // values is deleted. The accepted-values result is discarded.
            if (tracker != null) tracker.applyValues(values, true);
        }

        @Override
        public final String queryString(int type, String expression) {
            // Each string lookup builds a fresh reader per call. The two lookups differ only in
            // the mode number passed to ValueReaderProvider: 0 here and 1 in getStringValue.
            return StringReaders.create(new ValueReaderProvider(PreferenceManagerService.this, 0))
                    .read(type, expression);
        }

        @Override
        public final String getStringValue(int type, String name) {
            return StringReaders.create(new ValueReaderProvider(PreferenceManagerService.this, 1))
                    .read(type, name);
        }
    };

    /**
     * Collects the tracker's stored entries whose keys match any of the given literal names or
     * simple globs. If both lists are null, a single ".*" glob matches every key. If either list
     * is given, only those patterns are used, so an empty names list with null globs returns an
     * empty result. The matcher loop stops at the first match, so each key is added at most once.
     * Values pass through tracker.transform and are left out when it returns null. Returns null
     * for an unknown type.
     */
    public final ContentValues buildFilteredValues(int type, List<String> names, ArrayList<String> globs) {
        PreferenceTracker tracker = trackers.get(type);
        if (tracker == null) return null;

        ArrayList<PatternMatcher> matchers = new ArrayList<>();
        if (names == null && globs == null) {
            matchers.add(new PatternMatcher(".*", PatternMatcher.PATTERN_SIMPLE_GLOB));
        } else {
            if (names != null) {
                for (String name : names) {
                    matchers.add(new PatternMatcher(name, PatternMatcher.PATTERN_LITERAL));
                }
            }
            if (globs != null) {
                for (String glob : globs) {
                    matchers.add(new PatternMatcher(glob, PatternMatcher.PATTERN_SIMPLE_GLOB));
                }
            }
        }

        ContentValues values = new ContentValues();
        // getAll returns each stored value as its SharedPreferences type: Boolean, Integer, Long,
        // Float, String or a set of strings.
        for (Map.Entry<String, ?> entry : tracker.prefs.getAll().entrySet()) {
            String key = entry.getKey();
            for (PatternMatcher matcher : matchers) {
                if (matcher.match(key)) {
                    Object value = tracker.transform(entry.getValue(), key);
                    if (value != null) {
                        // A stored string set has no ContentValues overload, so putValue writes it
                        // as its toString() text.
                        putValue(values, key, value);
                    }
                    break;
                }
            }
        }

        return values;
    }

    public interface CastFunction {
        Object apply(Object value);
    }

    /**
     * Key-to-cast-function table owned by one tracker; the base transform looks keys up here. Only
     * the enclosing class can construct it.
     */
    public static class CastFunctionMap extends HashMap<String, CastFunction> {
        private CastFunctionMap() {
            super();
        }

        /**
         * Registers each name with its own new DefaultCastFunction(1). A repeated name replaces
         * the earlier entry.
         */
        public final void registerFunctions(String... names) {
            for (String name : names) {
                put(name, new DefaultCastFunction(1));
            }
        }
    }

    /**
     * Wraps one SharedPreferences file, opened in private mode (0) under the tracker's name,
     * together with its cast-function table. transform decides which values may be stored and in
     * what form, and subclasses override it.
     */
    public abstract static class PreferenceTracker {
        public final String name;
        public final Context context;
        public final SharedPreferences prefs;
        public final CastFunctionMap functions = new CastFunctionMap();

        public PreferenceTracker(Context context, String name) {
            this.context = context;
            this.name = name;
            this.prefs = context.getSharedPreferences(name, 0);
        }

        /**
         * A key with no registered cast function gives null. Callers treat null as rejected, so
         * nothing is stored or returned for that key.
         */
        public Object transform(Object value, String key) {
            CastFunction func = functions.get(key);
            return func == null ? null : func.apply(value);
        }

        /**
         * Writes values through one editor and commits once. With overwrite, clear runs first;
         * SharedPreferences applies a clear before the puts at commit, so the new values survive
         * it. A null value removes its key. Other values go through transform and are dropped when
         * it returns null. The result holds each accepted key with its transformed value. Removals
         * caused by JSONObject.NULL appear there as null entries, but removals caused by a null
         * input value do not.
         */
        public final ContentValues applyValues(ContentValues values, boolean overwrite) {
            ContentValues result = new ContentValues();

            SharedPreferences.Editor editor = prefs.edit();
            if (overwrite) editor.clear();
            if (values != null) {
                for (Map.Entry<String, Object> entry : values.valueSet()) {
                    String key = entry.getKey();
                    Object value = entry.getValue();
                    if (value == null)
                        editor.remove(key);
                    else {
                        CastFunction cast = functions.get(key);
                        Object finalValue = transform(value, key);
                        if (finalValue != null) {
                            if (finalValue instanceof Boolean) {
                                editor.putBoolean(key, (Boolean) finalValue);
                            } else if (finalValue instanceof Byte ||
                                    finalValue instanceof Short ||
                                    finalValue instanceof Integer) {
                                // Byte and Short widen to int; for example a Short 7 is stored
                                // with putInt and read back as Integer 7.
                                editor.putInt(key, ((Number) finalValue).intValue());
                            } else if (finalValue instanceof Long) {
                                editor.putLong(key, (Long) finalValue);
                            } else if (finalValue instanceof Float ||
                                    finalValue instanceof Double) {
                                // Doubles are narrowed to float, so a Double 0.1 is stored as 0.1f
                                // and loses precision.
                                editor.putFloat(key, ((Number) finalValue).floatValue());
                            } else if (finalValue.equals(JSONObject.NULL)) {
                                // A transformed JSON null deletes the key, but putValue still
                                // reports it in result as a null entry.
                                editor.remove(key);
                            } else {
                                editor.putString(key, finalValue.toString());
                            }
                            putValue(result, key, finalValue);
                        }
                    }
                }
            }

            // commit writes synchronously and returns false on failure. A failure is only logged,
            // and result is returned as if the write had succeeded.
            if (!editor.commit()) {
                String message = "failed to write preferences to persistent storage " + name;
                String tag = "PreferenceManagerService";
                Log.e(tag, message);
            }

            return result;
        }
    }

    /**
     * Uses the base transform, so only keys registered in its functions table are stored or
     * returned.
     */
    public static class PlayerInfoPreferenceTracker extends PreferenceTracker {
        public PlayerInfoPreferenceTracker(Context context, String name) {
            super(context, name);
        }
    }

    /**
     * Turns every non-null value into its String.valueOf text, so applyValues always stores
     * metadata with putString; for example Integer 5 becomes "5".
     */
    public static class MetadataPreferenceTracker extends PreferenceTracker {
        @Override
        public final Object transform(Object value, String key) {
            try {
                return value == null ? null : String.valueOf(value);
            } catch (Exception ignored) {
                return null;
            }
        }

        public MetadataPreferenceTracker(Context context, String name) {
            super(context, name);
        }
    }

    /**
     * Uses the base transform, like the player-info tracker.
     */
    public static class SystemSettingsPreferenceTracker extends PreferenceTracker {
        public SystemSettingsPreferenceTracker(Context context, String name) {
            super(context, name);
        }
    }

    public static class InternalSettingsPreferenceTracker extends PreferenceTracker {
        public InternalSettingsPreferenceTracker(Context context, String name) {
            super(context, name);
        }
    }

    public static class UiTailoringsPreferenceTracker extends PreferenceTracker {
        public UiTailoringsPreferenceTracker(Context context, String name) {
            super(context, name);
        }

        /**
         * Passes every value through unchanged, so no key needs a cast function.
         */
        @Override
        public final Object transform(Object value, String key) {
            return value;
        }
    }

    public static class AppSettingsPreferenceTracker extends PreferenceTracker {
        public AppSettingsPreferenceTracker(Context context, String name) {
            super(context, name);
        }

        /**
         * Passes every value through unchanged, as the UI tailorings tracker does.
         */
        @Override
        public final Object transform(Object value, String key) {
            return value;
        }
    }
}
