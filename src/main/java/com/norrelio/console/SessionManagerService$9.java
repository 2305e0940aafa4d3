package com.norrelio.console;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Replaces records[index] with the resolved item. Returning false stops after the first match, and
 * an unresolved entry stays as it was.
 */
class SessionManagerService$9 extends SessionManagerService$1SolutionContentConsumer {
    public final JSONArray array;
    public final int index;

    public SessionManagerService$9(JSONArray array, int index) {
        this.array = array;
        this.index = index;
    }

    @Override
    public final boolean accept(String solutionId, JSONObject content, String ref) {
        try {
            this.array.put(this.index, content);
        } catch (JSONException e) {
            Log.e("SessionManagerService", "", e);
        }

        return false;
    }

    @Override
    public final void addContent(JSONObject content) {
    }
}
