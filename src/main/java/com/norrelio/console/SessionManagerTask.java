package com.norrelio.console;

import com.norrelio.util.JsonStringFunction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SessionManagerService's binder calls, chosen by code. Supplier (get): 0 the session
 * (getSessionId): {"mode", "sessionId"}; 1 the content list (getSessionStatus): {"mode",
 * "contents", "index", "reloadIndex", "networkConnected"}. FunctionOfJsonObject (apply): 2 to 6 set
 * the mode NONE (lookupKey), HOME (encryptText), SETTINGS (decryptToken), START (readConfig)
 * and FALLBACK (fetchSetting), with the optional "sessionId" of the argument, and give the
 * session as 0 does. ConsumerOfJsonArray (accept): 7 the active calendar events
 * (calendarCallback) become the scheduled contents; 8 a change of solutions
 * (solutionCallback) rebuilds the content list when it used one of them.
 */
public class SessionManagerTask implements JsonStringFunction.Supplier, JsonStringFunction.FunctionOfJsonObject, JsonStringFunction.ConsumerOfJsonArray {
    public final SessionManagerService service;
    public final int code;

    public SessionManagerTask(final SessionManagerService service, final int code) {
        this.service = service;
        this.code = code;
    }

    public static JSONObject getSession(final SessionManagerService service) throws JSONException {
        synchronized (service.lock) {
            return new JSONObject()
                    .put("mode", service.mode.name())
                    .putOpt("sessionId", service.sessionId);
        }
    }

    @Override
    public final Object get() throws JSONException {
        switch (code) {
            case 0:
                return getSession(service);
            case 1:
                synchronized (service.lock) {
                    return new JSONObject()
                            .put("mode", service.mode.name())
                            .put("contents", new JSONArray(service.contents))
                            .put("index", service.contentIndex)
                            .put("reloadIndex", service.reloadIndex)
                            .put("networkConnected", service.networkConnected);
                }
            default:
                throw new IllegalArgumentException("unknown code " + code);
        }
    }

    @Override
    public final Object apply(final JSONObject args) throws JSONException {
        switch (code) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6: {
                final SessionManagerService.SessionMode mode = SessionManagerService.SessionMode.values()[code - 2];
                final String sessionId = (args == null) ? null : SessionManagerService.stringOrDefault(args.opt("sessionId"), null);
                service.setMode(mode, sessionId);
                return getSession(service);
            }
            default:
                throw new IllegalArgumentException("unknown code " + code);
        }
    }

    @Override
    public final void accept(final JSONArray args) {
        switch (code) {
            case 7:
                service.setScheduledContents(args);
                break;
            case 8:
                synchronized (service.lock) {
                    boolean used = (args == null);
                    for (int i = 0; !used && i < args.length(); ++i) {
                        used = service.contentKeys.contains(args.optString(i));
                    }
                    if (used) {
                        service.updateContentList();
                    }
                }
                break;
            default:
                throw new IllegalArgumentException("unknown code " + code);
        }
    }
}
