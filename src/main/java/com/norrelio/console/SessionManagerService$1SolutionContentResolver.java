/*
 * Expands an intent whose data is a solution reference into the intents or components that
 * solution lists, and hands each result to a consumer. resolve matches the data against
 * SessionManagerService.adapiUriPattern, fills in a default host, solution and query, and asks the
 * solution manager for the solution's details. It then walks the content and component ids named
 * in the query. Each hit becomes a continuation intent passed to consumer.accept with a ref naming
 * that single item. Input that is not a reference goes to consumer.addContent unchanged, and a
 * reference that yields nothing adds an empty object there. The seenSolutions and visitedRefs sets
 * belong to the caller and grow across calls, so one resolver can detect cycles over a whole
 * recursive expansion.
 */
package com.norrelio.console;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SessionManagerService$1SolutionContentResolver {

    public final SessionManagerService service;

    /**
     * Solution id used when a reference names none itself. It may be null, in which case
     * references without a host are passed through unresolved.
     */
    public final String defaultSolution;

    /**
     * Receives each solution id that gets looked up. resolveContents passes its content-key set
     * here, so those keys end up holding solution ids.
     */
    public final Set seenSolutions;

    /**
     * Refs already expanded during one top-level resolution. It is consulted only when resolve is
     * called with checkRecursion.
     */
    public final HashSet visitedRefs;

    public SessionManagerService$1SolutionContentResolver(SessionManagerService service, String defaultSolution, Set seenSolutions, HashSet visitedRefs) {
        this.service = service;
        this.defaultSolution = defaultSolution;
        this.seenSolutions = seenSolutions;
        this.visitedRefs = visitedRefs;
    }

    /**
     * With dataOnly, content targets must carry only data and type, and components must be MEDIA;
     * they are merged into a copy of contentIntent. With checkRecursion, each ref is handed on at
     * most once per visitedRefs. The method ends early when consumer.accept returns false.
     */
    public void resolve(JSONObject contentIntent, boolean dataOnly, boolean checkRecursion, SessionManagerService$1SolutionContentConsumer consumer) throws JSONException {
        Matcher refMatcher = null;
        if (contentIntent != null) {
            String data = SessionManagerService.stringOrDefault(contentIntent.opt("data"), null);
            if (data != null) {
                refMatcher = SessionManagerService.adapiUriPattern.matcher(data);
            }
        }

        // Not a reference: a null intent, data that is missing or not a string, or data that fails
        // the pattern is passed through unchanged.
        if (refMatcher == null || !refMatcher.matches()) {
            consumer.addContent(contentIntent);
            return;
        }

        // The groups are host, solution id and query. A bare "#sol?…" reference has no host group,
        // so host is null.
        String host = SessionManagerService.decodeUri(refMatcher.group(1));
        String defaultSolution = SessionManagerService.decodeUri(refMatcher.group(2));
        String query = refMatcher.group(3);
        // Without either a host or a default solution there is nothing to resolve against.
        if (host == null && this.defaultSolution == null) {
            consumer.addContent(contentIntent);
            return;
        }
        if (TextUtils.isEmpty(host)) {
            host = "localhost";
        }
        if (TextUtils.isEmpty(defaultSolution)) {
            defaultSolution = this.defaultSolution;
        }
        // An empty query asks for the solution's start and fallback content entries.
        if (TextUtils.isEmpty(query)) {
            query = "content=start,fallback";
        }

        JSONObject components = null, contents = null, componentStatus = null;
        // Only allowed hosts are queried. Otherwise contents and components stay null, nothing is
        // requested, and the reference ends up as the empty placeholder.
        if (this.service.allowedHosts.contains(host) && defaultSolution != null) {
            this.seenSolutions.add(defaultSolution);
            try {
                JSONObject details = new JSONObject(this.service.solutionManager.queryWithFlag(new JSONObject().put("name", defaultSolution).toString(), true));
                // A lookup failure or any state other than READY is swallowed and gives the same
                // placeholder result.
                if ("READY".equals(SessionManagerService.stringOrDefault(details.opt("state"), null))) {
                    contents = details.optJSONObject("contents");
                    components = details.optJSONObject("components");
                    JSONObject statusDetails = details.optJSONObject("details");
                    if (statusDetails != null) {
                        componentStatus = statusDetails.optJSONObject("componentStatus");
                    }
                }
            } catch (Exception ignore) {
            }
        }

        boolean requested = false;
        // The query looks like "content=a,b&component=c". Pairs without '=' and unknown keys are
        // ignored. Ids are comma-separated and URI-decoded one by one, while the ref keeps the
        // encoded form.
        for (String pair : query.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2) {
                String key = parts[0];
                String value = parts[1];
                switch (key) {
                    case "content": {
                        if (contents != null) {
                            for (String encodedContentId : value.split(",")) {
                                String contentId = SessionManagerService.decodeUri(encodedContentId);
                                JSONObject targetIntent = contents.optJSONObject(contentId);
                                if (targetIntent != null) {
                                    // The ref names a single item. For example, solution sol and
                                    // id start fill solutionUriFormat with sol, content and start.
                                    String ref = String.format(this.service.solutionUriFormat, Uri.encode(defaultSolution), key, encodedContentId);
                                    if (dataOnly && !SessionManagerService.isDataOnly(targetIntent)) {
                                        Log.e("SessionManagerService", "non-data-only reference: " + ref);
                                        continue;
                                    }

                                    boolean startChild = true;
                                    if (checkRecursion) {
                                        // A repeated ref is logged and not handed on. It still
                                        // counts as requested, so no placeholder is added for it.
                                        if (this.visitedRefs.contains(ref)) {
                                            Log.e("SessionManagerService", "recursive reference: " + ref);
                                            startChild = false;
                                        } else {
                                            this.visitedRefs.add(ref);
                                        }
                                    }

                                    JSONObject continuation = targetIntent;
                                    if (dataOnly) {
                                        // The copy is made through toString so the caller's intent
                                        // keeps its own data and type; only the target's data and
                                        // type replace them.
                                        continuation = new JSONObject(contentIntent.toString())
                                                .put("data", targetIntent.opt("data"))
                                                .put("type", targetIntent.opt("type"));
                                    }

                                    // A false from accept ends the whole resolve and skips the
                                    // placeholder. The side-section consumers return false, so
                                    // only their first hit is used.
                                    if (startChild && !consumer.accept(defaultSolution, continuation, ref)) {
                                        return;
                                    }
                                    requested = true;
                                }
                            }
                        }
                        break;
                    }

                    case "component": {
                        if (components != null) {
                            for (String encodedComponentId : value.split(",")) {
                                String componentId = SessionManagerService.decodeUri(encodedComponentId);
                                JSONObject component = components.optJSONObject(componentId);
                                if (component != null) {
                                    String ref = String.format(this.service.solutionUriFormat, Uri.encode(defaultSolution), key, encodedComponentId);
                                    String type = component.optString("type");

                                    // Data-only callers accept only MEDIA components. Full intents
                                    // may also start APK components.
                                    if (dataOnly) {
                                        if (!"MEDIA".equals(type)) {
                                            Log.e("SessionManagerService", "non-data-only reference: " + ref);
                                            continue;
                                        }
                                    } else if ("APK".equals(type) || "MEDIA".equals(type)) {
                                        // 允許
                                    } else {
                                        Log.e("SessionManagerService", "non-playable reference: " + ref);
                                        continue;
                                    }

                                    boolean startChild = true;
                                    if (checkRecursion) {
                                        if (this.visitedRefs.contains(ref)) {
                                            Log.e("SessionManagerService", "recursive reference: " + ref);
                                            startChild = false;
                                        } else {
                                            this.visitedRefs.add(ref);
                                        }
                                    }

                                    // In org.json, put with a null value removes the key. A
                                    // data-only continuation therefore keeps the caller's other
                                    // fields but drops the old data and type.
                                    JSONObject continuation = dataOnly
                                            ? new JSONObject(contentIntent.toString()).put("data", null).put("type", null)
                                            : new JSONObject();

                                    // optString returns an empty string when type is absent, so
                                    // this switch never sees null. Types other than APK and MEDIA
                                    // were already filtered out above.
                                    switch (type) {
                                        case "APK": {
                                            String packageName = component.optString("packageName");
                                            if (!TextUtils.isEmpty(packageName)) {
                                                continuation.put("packageName", packageName);
                                            }
                                            break;
                                        }

                                        case "MEDIA": {
                                            if (componentStatus != null) {
                                                JSONObject status = componentStatus.optJSONObject(componentId);
                                                if (status != null) {
                                                    // The media's data comes from componentStatus.
                                                    // Without a contentUri, a data-only continuation is
                                                    // left with no data at all.
                                                    String contentUri = status.optString("contentUri");
                                                    if (!TextUtils.isEmpty(contentUri)) {
                                                        continuation.put("data", contentUri);
                                                        if (contentUri.startsWith("content://")) {
                                                            Object flags = continuation.opt("flags");
                                                            if (flags instanceof JSONArray) {
                                                                ((JSONArray) flags).put("FLAG_GRANT_READ_URI_PERMISSION");
                                                            } else if (flags instanceof Number) {
                                                                continuation.put("flags", ((Number) flags).longValue() | 1L);
                                                            } else {
                                                                continuation.put("flags", new JSONArray().put("FLAG_GRANT_READ_URI_PERMISSION"));
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                            break;
                                        }
                                    }

                                    if (startChild && !consumer.accept(defaultSolution, continuation, ref)) {
                                        return;
                                    }
                                    requested = true;
                                }
                            }
                        }
                        break;
                    }
                }
            }
        }

        // A reference that matched nothing usable still yields one empty entry, so the consumer
        // always receives a result.
        if (!requested) {
            consumer.addContent(new JSONObject());
        }
    }
}
