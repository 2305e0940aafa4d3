package com.norrelio.console;

import android.util.Log;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Consumer for the main content. It follows each reference one level down and appends items that
 * are not references to the list.
 */
class SessionManagerService$11 extends SessionManagerService$1SolutionContentConsumer {

    public final SessionManagerService service;

    public final String ref;

    public final List contents;

    public final Set contentKeys;

    public final int maxContents;

    public final HashSet visitedRefs;

    public SessionManagerService$11(SessionManagerService service, String ref, List contents, Set contentKeys, int maxContents, HashSet visitedRefs) {
        this.service = service;
        this.ref = ref;
        this.contents = contents;
        this.contentKeys = contentKeys;
        this.maxContents = maxContents;
        this.visitedRefs = visitedRefs;
    }

    /**
     * Recurses with the referenced solution as the new default, and returns true to go on with the
     * other ids.
     */
    @Override
    public final boolean accept(String solutionId, JSONObject content, String ref) {
        this.service.resolveContents(content, this.contents, this.contentKeys, ref, this.maxContents, this.visitedRefs, solutionId);
        return true;
    }

    /**
     * An item without an id gets the ref it was reached through. When nothing resolved, this is an
     * empty object that then holds only that id. No limit is checked here.
     */
    @Override
    public final void addContent(JSONObject content) {
        try {
            if (!content.has("id")) {
                content.put("id", this.ref);
            }
        } catch (JSONException e) {
            Log.e("SessionManagerService", "", e);
        }

        this.contents.add(content);
    }
}
