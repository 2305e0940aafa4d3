package com.norrelio.console;

import java.net.URL;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Consumes the keys of a JSON object, chosen by code. 0: SolutionManagerService's update check
 * resolves the "link" of each component a solution update lists against the update's URL, so a
 * relative link names a file beside the update.
 */
public class ComponentUrlFixer implements Consumer<String> {
    public final JSONObject object;
    public final URL url;
    public final int code;

    public ComponentUrlFixer(final JSONObject object, final URL url, final int code) {
        this.object = object;
        this.url = url;
        this.code = code;
    }

    @Override
    public final void accept(final String key) {
        switch (code) {
            case 0: {
                final JSONObject component = object.optJSONObject(key);
                final String link = (component == null) ? null : SolutionData.nonEmptyString(component.opt("link"));
                if (link != null) {
                    try {
                        component.put("link", new URL(url, link).toString());
                    } catch (Exception e) {
                        // a link that cannot be resolved is kept as it is
                    }
                }
                break;
            }
            default:
                throw new IllegalArgumentException("unknown code " + code);
        }
    }
}
