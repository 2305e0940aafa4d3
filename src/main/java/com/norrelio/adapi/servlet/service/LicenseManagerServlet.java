/*
 * Relays authenticated license requests to the license manager from signageService and sends its
 * string results back as text. Dispatch checks the access token, then the manager, then the
 * method, a single path segment and its name. GET routes call the manager without arguments. POST
 * routes pass the raw body, null when absent. Unmatched requests raise a ServletException.
 */
package com.norrelio.adapi.servlet.service;

import android.os.RemoteException;

import com.norrelio.adapi.ILicenseManager;
import com.norrelio.adapi.servlet.AdapiServlet;

import java.util.List;

import javax.servlet.ServletException;

import org.json.JSONObject;

public class LicenseManagerServlet extends AdapiServlet {

	public LicenseManagerServlet() {
	}

	@Override
	public synchronized final void handleRequest(NorreLioRequest request) throws RemoteException, ServletException {
		if (!hasAccessToken(request.accessToken)) {
			request.response.setStatus(403);
			request.sendError("ACCESSVIOLATION");
			return;
		}
		final ILicenseManager license_manager = signageService.getLicenseManager();
		if (license_manager == null) {
			request.response.setStatus(500);
			throw new NullPointerException("LicenseManagerService disconnected");
		}

		final String method = request.request.getMethod();
		final List<String> path = request.getPathSegments();
		final String body = request.body == null ? null : request.body.toString();
		boolean method_handled = false;
		switch (method) {
		case "GET":
			switch (path.size()) {
			case 1:
				switch (path.get(0)) {
				case "status":
					method_handled = true;
					// status and deviceSignature ignore any request body.
					request.sendText(license_manager.getInfo());
					break;
				case "deviceSignature":
					method_handled = true;
					request.sendText(license_manager.getDeviceSignature());
					break;
				}
				break;
			}
			break;
		case "POST":
			switch (path.size()) {
			case 1:
				switch (path.get(0)) {
				case "activate":
					method_handled = true;
					// activate goes to applyTransform and renew goes to processRequest, each
					// receiving the body string.
					request.sendText(license_manager.applyTransform(body));
					break;
				case "renew":
					method_handled = true;
					request.sendText(license_manager.processRequest(body));
					break;
				}
				break;
			}
			break;
		}
		// For example, GET /activate or POST /status is not routed and ends here.
		if (!method_handled) {
			throw new ServletException("LicenseManagerServlet does not support " + method + " " + request.request.getPathInfo());
		}
	}
}
