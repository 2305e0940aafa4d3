/*
 * Answers a GET from any caller holding the access token with the signage service's policy states
 * as a JSON object; a caller without the token gets 403 ACCESSVIOLATION.
 */
package com.norrelio.adapi.servlet.service;

import android.os.RemoteException;

import com.norrelio.adapi.servlet.AdapiServlet;

import javax.servlet.ServletException;

import org.json.JSONException;
import org.json.JSONObject;

public class ServicePolicyServlet extends AdapiServlet {

	public ServicePolicyServlet() {
	}

	@Override
	public final void handleRequest(final NorreLioRequest request) throws RemoteException, ServletException, JSONException {
		// The token is checked before the method, so a tokenless caller gets 403 even for a method
		// that would otherwise throw ServletException.
		if (!hasAccessToken(request.accessToken)) {
			request.response.setStatus(403);
			request.sendError("ACCESSVIOLATION");
			return;
		}

		final String method = request.request.getMethod();
		// Only GET is served, for any path; policy text that is not a JSON object throws
		// JSONException.
		switch (method) {
		case "GET":
			request.sendJson(new JSONObject(signageService.getPolicyStates()));
			break;
		default:
			throw new ServletException("Method "+method+" not supported.");
		}
	}
}
