/*
 * Exposes the device's named lights over an HTTP-style endpoint. GET lists each light with its
 * current parameters, supported modes and saved parameters as JSON. POST builds one parameter
 * Bundle from the request body and applies an adjusted copy of it to each light chosen by name
 * and/or id. bundleToJson and modeName turn light Bundles into the JSON shape both branches
 * return, and retainOnlyKeys trims Bundles to the keys a light supports. init must run before
 * handleRequest, because both branches call the namedLightsManager that init creates.
 */
package com.norrelio.adapi.servlet.hardware;

import android.graphics.Color;
import android.os.Bundle;

import com.norrelio.adapi.servlet.AdapiServlet;
import com.norrelio.compat.lights.NamedLightCompat;
import com.norrelio.compat.lights.NamedLightsManagerCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashSet;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LightServlet extends AdapiServlet {

    /**
     * Maps the integer light mode stored in parameter Bundles to the name used in JSON; the switch
     * in the POST branch holds the reverse mapping, so the two must change together. Any number
     * outside 1..9, including 0, yields null, which callers treat as "leave the mode out".
     */
    public static String modeName(int mode) {
        switch (mode) {
            case 1: return "on";
            case 2: return "flash";
            case 3: return "slowblink";
            case 4: return "fastblink";
            case 5: return "off";
            case 6: return "pacs_data";
            case 7: return "pacs_led";
            case 8: return "pacs_led1";
            case 9: return "pacs_led2";
            default: return null;
        }
    }

    /**
     * Removes in place every key of the bundle that is not listed in keys, while listed keys the
     * bundle lacks are ignored. For example, a bundle {mode, color, brightness} with keys [mode,
     * color] ends as {mode, color}. The keys to drop are first copied into a separate set, so the
     * Bundle is never changed while its own key set is being iterated.
     */
    public static void retainOnlyKeys(Bundle bundle, String[] keys) {
        HashSet<String> removalKeys = new HashSet<>(bundle.keySet());
        for (String key : keys) {
            removalKeys.remove(key);
        }
        for (String key : removalKeys) {
            bundle.remove(key);
        }
    }

    /**
     * Writes the known light parameters into jsonObject, or into a new object when it is null, and
     * returns it; a null bundle returns jsonObject unchanged, which may itself be null. Values
     * meaning "unset" are left out: NaN brightness, a zero color, a mode with no name and zero
     * timing values. A stored 0 therefore looks the same as an absent key.
     */
    public static JSONObject bundleToJson(Bundle bundle, JSONObject jsonObject) throws JSONException {
        if (bundle != null) {
            final float brightness = bundle.getFloat("brightness", Float.NaN);
            // The alpha byte is masked off before formatting, so 0xFF336699 becomes "#336699";
            // pure black becomes 0 and is treated as no color below.
            final int color = (bundle.getInt("color", 0) & 0x00ffffff);
            final int mode = bundle.getInt("mode", 0);
            final String colorString = String.format("#%06x", color);
            final String modeName = modeName(mode);
            final JSONObject result = (jsonObject != null) ? jsonObject : new JSONObject();
            if (!Float.isNaN(brightness)) {
                result.put("brightness", brightness);
            }
            if (color != 0) {
                result.put("color", colorString);
            }
            if (modeName != null) {
                result.put("mode", modeName);
            }
            // tintColors is written whenever the key exists, as an empty array if its value is
            // null, with each entry formatted like color, without alpha.
            if (bundle.containsKey("tintColors")) {
                final int[] tintColors = bundle.getIntArray("tintColors");
                final JSONArray jsonArray = new JSONArray();
                if (tintColors != null) {
                    for (int i : tintColors) {
                        jsonArray.put(String.format("#%06x", i & 0x00ffffff));
                    }
                }
                result.put("tintColors", jsonArray);
            }
            if (bundle.containsKey("flashOnTime")) {
                final int value = bundle.getInt("flashOnTime", 0);
                if (value != 0) {
                    result.put("flashOnTime", value);
                }
            }
            if (bundle.containsKey("flashOffTime")) {
                final int value = bundle.getInt("flashOffTime", 0);
                if (value != 0) {
                    result.put("flashOffTime", value);
                }
            }
            if (bundle.containsKey("slowBlinkOnTime")) {
                final int value = bundle.getInt("slowBlinkOnTime", 0);
                if (value != 0) {
                    result.put("slowBlinkOnTime", value);
                }
            }
            if (bundle.containsKey("slowBlinkOffTime")) {
                final int value = bundle.getInt("slowBlinkOffTime", 0);
                if (value != 0) {
                    result.put("slowBlinkOffTime", value);
                }
            }
            if (bundle.containsKey("fastBlinkOnTime")) {
                final int value = bundle.getInt("fastBlinkOnTime", 0);
                if (value != 0) {
                    result.put("fastBlinkOnTime", value);
                }
            }
            if (bundle.containsKey("fastBlinkOffTime")) {
                final int value = bundle.getInt("fastBlinkOffTime", 0);
                if (value != 0) {
                    result.put("fastBlinkOffTime", value);
                }
            }
            // A boolean has no "unset" value, so persistentWhenScreenOff is copied whenever the
            // key is present, even when false.
            if (bundle.containsKey("persistentWhenScreenOff")) {
                result.put("persistentWhenScreenOff", bundle.getBoolean("persistentWhenScreenOff", false));
            }
            return result;
        } else {
            return jsonObject;
        }
    }

    /**
     * Created in init from the "named_lights" system service and left null when there is no
     * context; both request branches need it to be set.
     */
    public NamedLightsManagerCompat namedLightsManager;

    @Override
    public final void init(ServletConfig config) throws ServletException {
        super.init(config);
        namedLightsManager = (context == null)
                ? null
                : new NamedLightsManagerCompat(context.getSystemService("named_lights"));
    }

    @Override
    public final void handleRequest(NorreLioRequest request) throws ServletException, JSONException {
        // Local clients skip the token check; any other client needs a token that hasAccessToken
        // accepts, or it gets 403 with "ACCESSVIOLATION".
        if (!request.isLocalClient() && !hasAccessToken(request.accessToken)) {
            request.response.setStatus(403);
            request.sendError("ACCESSVIOLATION");
            return;
        }

        String method = request.request.getMethod();
        switch (method) {
            case "GET": {
                NamedLightCompat[] lights = namedLightsManager.getLights();

                JSONArray result = new JSONArray();

                for (NamedLightCompat l : lights) {
                    int id = l.getId();
                    String name = l.getName();

                    // Lights with id -1 or with no name are left out of the listing.
                    if (id == -1 || name == null) {
                        continue;
                    }

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("id", id);
                    jsonObject.put("name", name);

                    bundleToJson(l.getCurrentParameters(), jsonObject);

                    BitSet modes = l.getSupportedLightModes();
                    JSONArray modeNames = new JSONArray();
                    // Each set bit index in the BitSet is a mode number; indices that modeName
                    // cannot name are dropped, so bits {1, 5, 10} give ["on", "off"].
                    for (int i = modes.nextSetBit(0); i >= 0; i = modes.nextSetBit(i + 1)) {
                        String modeName = modeName(i);
                        if (modeName != null) {
                            modeNames.put(modeName);
                        }
                    }
                    jsonObject.put("availableModes", modeNames);

                    // The saved Bundle is trimmed to the light's supported parameters before
                    // conversion; when nothing is saved, bundleToJson returns null and putOpt
                    // leaves savedParameters out.
                    Bundle savedParameters = l.getSavedParameters();
                    if (savedParameters != null) {
                        retainOnlyKeys(savedParameters, l.getSupportedParameters());
                    }
                    jsonObject.putOpt("savedParameters", bundleToJson(savedParameters, null));

                    result.put(jsonObject);
                }

                request.sendArray(result);

                return;
            }
            case "POST": {
                final JSONObject body = request.body;

                // A POST must pick its target lights by name, by id or by both; otherwise it ends
                // with an error and no light is touched.
                if (!body.has("id") && !body.has("name")) {
                    request.sendError("neither id nor name is specified");
                    return;
                }

                final JSONArray result = new JSONArray();
                final ArrayList<NamedLightCompat> targets = new ArrayList<>();

                // Every light sharing the name becomes a target; a non-string name or a failed
                // lookup is swallowed and adds no lights.
                if (body.has("name")) {
                    try {
                        String name = body.getString("name");
                        NamedLightCompat[] lights = namedLightsManager.getLightsByName(name);
                        targets.addAll(Arrays.asList(lights));
                    } catch (Exception ignored) {
                    }
                }

                // The id's light is added only if no name match already has that id, so a light
                // picked by both name and id is set once. A failed lookup adds nothing.
                if (body.has("id")) {
                    try {
                        int id = body.getInt("id");
                        boolean exists = false;
                        for (NamedLightCompat t : targets) {
                            if (t.getId() == id) {
                                exists = true;
                                break;
                            }
                        }
                        if (!exists) {
                            targets.add(namedLightsManager.getLightEx(id));
                        }
                    } catch (Exception ignored) {
                    }
                }

                // When no target is found, the reply is an empty array rather than an error.
                if (targets.isEmpty()) {
                    request.sendArray(result);
                    return;
                }

                // params holds the values every target receives; extraKeys collects keys sent as
                // JSON null, which are filled later from each light's defaults; implicitMode is
                // the on/off mode implied by brightness or color, applied later per light.
                final Bundle params = new Bundle();
                final HashSet<String> extraKeys = new HashSet<>();
                int implicitMode = 0;

                if (body.has("brightness")) {
                    if (body.isNull("brightness")) {
                        extraKeys.add("brightness");
                    } else {
                        try {
                            // Brightness is capped at 1.0, and a negative value is neither stored
                            // nor implies a mode. Zero implies off (5) and any positive value
                            // implies on (1); for example, 1.7 is stored as 1.0 and implies on.
                            float brightness = Math.min(1.0f, (float) body.getDouble("brightness"));
                            if (brightness >= 0.0f) {
                                params.putFloat("brightness", brightness);
                            }
                            if (brightness == 0.0f) {
                                implicitMode = 5;
                            } else if (brightness > 0.0f) {
                                implicitMode = 1;
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }

                if (body.has("color")) {
                    if (body.isNull("color")) {
                        extraKeys.add("color");
                    } else {
                        try {
                            // Alpha is stripped, so "#000000" and "#ff000000" both give 0, which
                            // stores no color and implies off even after a positive brightness. A
                            // non-black color implies on only when brightness implied nothing, so
                            // brightness 0 with red stays off, while red alone turns the light on.
                            int color = Color.parseColor(body.getString("color")) & 0x00ffffff;
                            if (color != 0) {
                                params.putInt("color", color);
                            }
                            if (color == 0) {
                                implicitMode = 5;
                            } else if (implicitMode == 0) {
                                implicitMode = 1;
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }

                // Any mode key, even null or an unrecognised name, clears the implied mode,
                // because the reset at the end of this block runs in every case.
                if (body.has("mode")) {
                    if (body.isNull("mode")) {
                        extraKeys.add("mode");
                    } else {
                        try {
                            int mode = 0;
                            switch (body.getString("mode")) {
                                case "on": mode = 1; break;
                                case "flash": mode = 2; break;
                                case "slowblink": mode = 3; break;
                                case "fastblink": mode = 4; break;
                                case "off": mode = 5; break;
                                case "pacs_data": mode = 6; break;
                                case "pacs_led": mode = 7; break;
                                case "pacs_led1": mode = 8; break;
                                case "pacs_led2": mode = 9; break;
                            }
                            // Unknown mode names leave mode at 0, so no mode is stored for them.
                            if (mode != 0) {
                                params.putInt("mode", mode);
                            }
                        } catch (Exception ignored) {
                        }
                    }
                    // An explicit mode replaces the one implied by brightness or color.
                    implicitMode = 0;
                }

                if (body.has("tintColors")) {
                    if (body.isNull("tintColors")) {
                        extraKeys.add("tintColors");
                    } else {
                        try {
                            // One unparsable entry discards the whole array, so tintColors is
                            // stored only when every entry is a valid color.
                            JSONArray array = body.getJSONArray("tintColors");
                            int len = array.length();
                            int[] colors = new int[len];
                            for (int i = 0; i < len; i++) {
                                colors[i] = Color.parseColor(array.getString(i)) & 0x00ffffff;
                            }
                            params.putIntArray("tintColors", colors);
                        } catch (Exception ignored) {
                        }
                    }
                }

                // Timing values are stored as given, including 0 or negative numbers; a value that
                // cannot be read as an integer is dropped without an error.
                if (body.has("flashOnTime")) {
                    if (body.isNull("flashOnTime")) {
                        extraKeys.add("flashOnTime");
                    } else {
                        try {
                            params.putInt("flashOnTime", body.getInt("flashOnTime"));
                        } catch (Exception ignored) {
                        }
                    }
                }

                if (body.has("flashOffTime")) {
                    if (body.isNull("flashOffTime")) {
                        extraKeys.add("flashOffTime");
                    } else {
                        try {
                            params.putInt("flashOffTime", body.getInt("flashOffTime"));
                        } catch (Exception ignored) {
                        }
                    }
                }

                if (body.has("slowBlinkOnTime")) {
                    if (body.isNull("slowBlinkOnTime")) {
                        extraKeys.add("slowBlinkOnTime");
                    } else {
                        try {
                            params.putInt("slowBlinkOnTime", body.getInt("slowBlinkOnTime"));
                        } catch (Exception ignored) {
                        }
                    }
                }

                if (body.has("slowBlinkOffTime")) {
                    if (body.isNull("slowBlinkOffTime")) {
                        extraKeys.add("slowBlinkOffTime");
                    } else {
                        try {
                            params.putInt("slowBlinkOffTime", body.getInt("slowBlinkOffTime"));
                        } catch (Exception ignored) {
                        }
                    }
                }

                if (body.has("fastBlinkOnTime")) {
                    if (body.isNull("fastBlinkOnTime")) {
                        extraKeys.add("fastBlinkOnTime");
                    } else {
                        try {
                            params.putInt("fastBlinkOnTime", body.getInt("fastBlinkOnTime"));
                        } catch (Exception ignored) {
                        }
                    }
                }

                if (body.has("fastBlinkOffTime")) {
                    if (body.isNull("fastBlinkOffTime")) {
                        extraKeys.add("fastBlinkOffTime");
                    } else {
                        try {
                            params.putInt("fastBlinkOffTime", body.getInt("fastBlinkOffTime"));
                        } catch (Exception ignored) {
                        }
                    }
                }

                if (body.has("persistentWhenScreenOff")) {
                    if (body.isNull("persistentWhenScreenOff")) {
                        extraKeys.add("persistentWhenScreenOff");
                    } else {
                        try {
                            params.putBoolean("persistentWhenScreenOff", body.getBoolean("persistentWhenScreenOff"));
                        } catch (Exception ignored) {
                        }
                    }
                }

                // evalOnly computes and reports each light's parameters without applying them;
                // persistentAfterReboot falls back to the "persistent" key when it is absent and
                // only matters when evalOnly is false.
                final boolean evalOnly = body.optBoolean("evalOnly", false);
                final boolean persistentAfterReboot = body.optBoolean("persistentAfterReboot", body.optBoolean("persistent", false));

                for (NamedLightCompat l : targets) {
                    // Each light gets its own copy of params, because the steps below change it
                    // per light.
                    Bundle tempParams = new Bundle(params);

                    // When the current parameters cannot be read, the parameters are used unfiltered.
                    adjustParams:
                    {
                        // The implied mode is written only when the light is currently on (1) or
                        // off (5) and differs from it. For example, brightness 0 on a lit light
                        // adds mode 5, while a flashing or blinking light keeps its mode.
                        if (implicitMode != 0) {
                            try {
                                Bundle currentParams = l.getCurrentParameters();
                                int currentMode = currentParams.getInt("mode", 0);
                                switch (currentMode) {
                                    case 1:
                                    case 5: {
                                        if (currentMode != implicitMode) {
                                            tempParams.putInt("mode", implicitMode);
                                        }
                                        break;
                                    }
                                }
                            } catch (Exception ignored) {
                                break adjustParams;
                            }
                        }

                        try {
                            if (!extraKeys.isEmpty()) {
                                // For keys sent as null, the light's default values are merged in:
                                // the defaults Bundle is first trimmed to just those keys, then
                                // put into tempParams.
                                Bundle defaultParams = l.getDefaultParameters();
                                if (defaultParams != null) {
                                    ArrayList<String> removalKeys = new ArrayList<>();

                                    for (String key : defaultParams.keySet()) {
                                        if (!extraKeys.contains(key)) {
                                            removalKeys.add(key);
                                        }
                                    }

                                    for (String key: removalKeys) {
                                        defaultParams.remove(key);
                                    }

                                    tempParams.putAll(defaultParams);
                                }
                            }
                            if (!tempParams.isEmpty()) {
                                // A mode the light does not support is dropped, then every key
                                // outside the light's supported parameters is removed. If a step
                                // throws, tempParams keeps whatever changes were made before it.
                                if (tempParams.containsKey("mode")) {
                                    BitSet supportedModes = l.getSupportedLightModes();
                                    if (!supportedModes.get(tempParams.getInt("mode"))) {
                                        tempParams.remove("mode");
                                    }
                                }
                                retainOnlyKeys(tempParams, l.getSupportedParameters());
                            }
                        } catch (Exception ignored) {
                        }
                    }

                    // saveCurrentParameters is called only after setCurrentParameters, so it runs
                    // once the new values have been applied.
                    if (!evalOnly) {
                        l.setCurrentParameters(tempParams);
                        if (persistentAfterReboot) {
                            l.saveCurrentParameters();
                        }
                    }

                    // Each target's entry shows its id, its name and the parameters that were
                    // applied, or with evalOnly would have been applied.
                    result.put(
                        bundleToJson(tempParams, new JSONObject().put("id", l.getId()).put("name", l.getName()))
                    );
                }

                request.sendArray(result);

                return;
            }
        }

        // Methods other than GET and POST fall through the switch to this exception.
        throw new ServletException("Method " + method + " not supported.");
    }
}
