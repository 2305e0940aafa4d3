package com.norrelio.adapi.servlet.hardware;

import android.os.PowerManager;
import android.provider.Settings;
import android.view.Display;

import com.norrelio.adapi.servlet.AdapiServlet;
import com.norrelio.adapi.servlet.JSONUtil;

import javax.servlet.ServletException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * /v2/hardware/display when no driver manager serves it: the built-in display (id 0) with its
 * power state and its brightness (fraction 0 to 1 of the system screen brightness 0 to 255).
 * GET lists it; POST {id, brightness, evalOnly} sets the brightness and answers the new state.
 */
public class DisplayServlet extends AdapiServlet {

    public final JSONObject displayToJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", Display.DEFAULT_DISPLAY);
        PowerManager powerManager = (PowerManager) context.getSystemService(android.content.Context.POWER_SERVICE);
        if (powerManager != null) {
            json.put("power", powerManager.isInteractive() ? "on" : "standby");
        }
        try {
            int level = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            json.put("brightness", level / 255.0);
        } catch (Settings.SettingNotFoundException ignored) {
        }
        return json;
    }

    @Override
    public final void handleRequest(NorreLioRequest request) throws ServletException, JSONException {
        // Local clients need no access token; remote clients need a valid one.
        if (!request.isLocalClient() && !hasAccessToken(request.accessToken)) {
            request.response.setStatus(403);
            request.sendError("ACCESSVIOLATION");
            return;
        }

        String method = request.request.getMethod();
        switch (method) {
            case "GET": {
                JSONArray result = new JSONArray();
                result.put(displayToJson());
                request.sendArray(result);
                return;
            }
            case "POST": {
                JSONObject body = request.body == null ? new JSONObject() : request.body;
                Integer id = JSONUtil.getIntOrNull("id", body);
                if (id == null) {
                    request.sendError("id is not specified");
                    return;
                }
                if (id.intValue() != Display.DEFAULT_DISPLAY) {
                    request.sendError("no display with id " + id);
                    return;
                }
                if (body.has("brightness")) {
                    double brightness = body.getDouble("brightness");
                    if (brightness < 0 || brightness > 1) {
                        request.sendError("brightness out of range");
                        return;
                    }
                    boolean evalOnly = body.optBoolean("evalOnly", false);
                    if (!evalOnly) {
                        Settings.System.putInt(context.getContentResolver(),
                                Settings.System.SCREEN_BRIGHTNESS_MODE,
                                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                        Settings.System.putInt(context.getContentResolver(),
                                Settings.System.SCREEN_BRIGHTNESS, (int) Math.round(brightness * 255));
                    }
                }
                JSONArray result = new JSONArray();
                result.put(displayToJson());
                request.sendArray(result);
                return;
            }
            default:
                throw new ServletException("Method " + method + " not supported.");
        }
    }
}
