package com.norrelio.console;

import com.norrelio.util.JsonStringFunction;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON calls of PreferenceManagerService's binder on one preference type, chosen by code.
 * 0 queryString ("update" of /v2/system/playerInfo, prefs, metadata): the argument object's
 * entries are merged into the type's store; gives the values that were accepted. 1 getStringValue
 * ("list"): gives the stored values whose keys match "names" (literal) or "globs" (simple globs);
 * with neither, all of them.
 */
public final class ValueReaderProvider implements JsonStringFunction.FunctionOfJsonObjectEx<Integer> {
    public final PreferenceManagerService service;
    public final int code;

    public ValueReaderProvider(final PreferenceManagerService service, final int code) {
        this.service = service;
        this.code = code;
    }

    @Override
    public final Object apply(final JSONObject args, final Integer type) throws JSONException {
        switch (code) {
            case 0: {
                final PreferenceManagerService.PreferenceTracker tracker = service.trackers.get(type);
                // an unknown type gives null, as the binder's updateValues does
                return tracker == null ? null : PreferenceManagerService.toJson(
                        tracker.applyValues(PreferenceManagerService.toContentValues(args), false));
            }
            case 1:
                return PreferenceManagerService.toJson(service.buildFilteredValues(type,
                        PreferenceManagerService.getStringList("names", args),
                        PreferenceManagerService.getStringList("globs", args)));
            default:
                throw new IllegalArgumentException("unknown code " + code);
        }
    }
}
