/*
 * Returns the device's data-connection state or SIM state as a status reply to callers that pass
 * the access-token check. Other callers get HTTP 403 with ACCESSVIOLATION, and any other function
 * name throws.
 */
package com.norrelio.adapi.servlet;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.net.HttpURLConnection;

public class TelephonyManagerServlet extends AdapiServlet {
	@Override
	public final synchronized void handleRequest(NorreLioRequest ir) throws Exception {
		final String fName = ir.getFunctionName();
		final boolean hasAccessToken = hasAccessToken(ir.accessToken);

		if (!hasAccessToken) {
			ir.response.setStatus(HttpURLConnection.HTTP_FORBIDDEN);
			ir.sendError("ACCESSVIOLATION");
			return;
		}

		final TelephonyManager tel = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		// Both values are TelephonyManager's integer state constants, passed to sendStatus
		// unchanged.
		if (fName.equals("getDataState"))
			ir.sendStatus(tel.getDataState());
		else if (fName.equals("getSimState"))
			ir.sendStatus(tel.getSimState());
		else
			throw new Exception(fName + " not supported.");
	}
}
