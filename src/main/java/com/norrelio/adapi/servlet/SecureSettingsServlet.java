/*
 * Reads and writes Android secure settings for callers that hold an access token. For getString,
 * the setting named in the body comes back as a quoted JSON value with no-cache headers. For
 * putString, the body's name and value are written and the platform's boolean result is returned.
 * Other names throw.
 */
package com.norrelio.adapi.servlet;

import android.provider.Settings;

import java.net.HttpURLConnection;

public class SecureSettingsServlet extends AdapiServlet {
	@Override
	public final synchronized void handleRequest(NorreLioRequest ir) throws Exception {
		final String fName = ir.getFunctionName();
		final boolean hasAccessToken = hasAccessToken(ir.accessToken);

		if (!hasAccessToken) {
			ir.response.setStatus(HttpURLConnection.HTTP_FORBIDDEN);
			ir.sendError("ACCESSVIOLATION");
		} else {
			if (fName.equals("getString")) {
				// getString throws JSONException if the body has no "name" field.
				String name = ir.body.getString("name");					
				String result = Settings.Secure.getString(context.getContentResolver(), name);
	            ir.setNoCacheHeaders();
				ir.writeResponse(JSONUtil.quoteValue(result));
			} else if (fName.equals("putString")) {
				String name = ir.body.getString("name");
                String value = ir.body.getString("value");
                boolean result = Settings.Secure.putString(context.getContentResolver(), name, value);               
            	ir.sendBoolean(result);
			} else
				throw new Exception(fName + " not supported.");
		}
	}
}
