package com.norrelio.console;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes the resolved overlay back into the parent content. Returning false stops after the first
 * match, and an unresolved overlay stays as it was.
 */
class SessionManagerService$7 extends SessionManagerService$1SolutionContentConsumer {
    public final JSONObject target;

    public SessionManagerService$7(JSONObject target) {
        this.target = target;
    }

    @Override
    public final boolean accept(String solutionId, JSONObject content, String ref) {
        try {
            this.target.put("overlay", content);
        } catch (JSONException e) {
            Log.e("SessionManagerService", "", e);
        }
        return false;
    }

    @Override
    public final void addContent(JSONObject content) {
    }
}
