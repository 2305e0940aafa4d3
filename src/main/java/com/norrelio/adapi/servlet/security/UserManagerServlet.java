/*
 * Relays authenticated user requests to the user manager from signageService and sends back its
 * string results as text. After the token and manager checks, dispatch runs on method, then on a
 * single path segment, then on its name. GET routes take no body and send fixed JSON arguments.
 * POST routes pass the body through, or rewrite it for admin. Unmatched requests raise a
 * ServletException.
 */
package com.norrelio.adapi.servlet.security;

import android.os.RemoteException;

import com.norrelio.adapi.IUserManager;
import com.norrelio.adapi.servlet.AdapiServlet;

import java.util.List;

import javax.servlet.ServletException;

import org.json.JSONException;
import org.json.JSONObject;

public class UserManagerServlet extends AdapiServlet {

	public UserManagerServlet() {
	}

	@Override
	public synchronized final void handleRequest(NorreLioRequest request) throws RemoteException, ServletException, JSONException {
		if (!hasAccessToken(request.accessToken)) {
			request.response.setStatus(403);
			request.sendError("ACCESSVIOLATION");
			return;
		}
		final IUserManager user_manager = signageService.getUserManager();
		if (user_manager == null) {
			request.response.setStatus(500);
			throw new NullPointerException("UserManagerService disconnected");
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
				case "admin":
					method_handled = true;
					// GET admin sends the fixed object {"name":"admin"} to getUserRole.
					request.sendText(user_manager.getUserRole(new JSONObject()
					.put("name", "admin")
					.toString()));
					break;
				case "list":
					method_handled = true;
					// GET list calls the same method as POST list, but with "{}" in place of a
					// body.
					request.sendText(user_manager.getUserName("{}"));
					break;
				}
				break;
			}
			break;
		case "POST":
			switch (path.size()) {
			case 1:
				switch (path.get(0)) {
				case "list":
					method_handled = true;
					request.sendText(user_manager.getUserName(body));
					break;
				case "query":
					method_handled = true;
					request.sendText(user_manager.getUserRole(body));
					break;
				case "update":
					method_handled = true;
					request.sendText(user_manager.getUserToken(body));
					break;
				case "admin":
					method_handled = true;
					// The posted body is parsed, and its name field is set to admin, replacing any
					// name the client sent, before it goes to getUserToken. A body that is not
					// valid JSON makes the constructor throw JSONException, which this method
					// declares.
					request.sendText(user_manager.getUserToken(new JSONObject(body)
					.put("name", "admin")
					.toString()));
					break;
				}
				break;
			}
			break;
		}
		if (!method_handled) {
			throw new ServletException("UserManagerServlet does not support " + method + " " + request.request.getPathInfo());
		}
	}
}
