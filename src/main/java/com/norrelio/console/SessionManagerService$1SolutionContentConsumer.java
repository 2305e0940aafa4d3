/*
 * Receives the results of resolving a solution reference: accept gets each resolved child, and
 * addContent gets input that was left unresolved.
 */
package com.norrelio.console;

import org.json.JSONObject;

abstract class SessionManagerService$1SolutionContentConsumer {
    public abstract boolean accept(String solutionId, JSONObject content, String ref);

    public abstract void addContent(JSONObject content);
}
