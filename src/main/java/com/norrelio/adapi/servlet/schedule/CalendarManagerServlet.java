/*
 * Relays authenticated calendar requests to the calendar manager from signageService and sends
 * back its string result as text. A request must pass the access token check, find a connected
 * manager, and then match POST, exactly one path segment and a known segment name. Only that
 * segment name chooses the manager call, and the request body goes to it unchanged as a string.
 * Any other combination leaves the handled flag false and ends in a ServletException.
 */
package com.norrelio.adapi.servlet.schedule;

import android.os.RemoteException;

import com.norrelio.adapi.ICalendarManager;
import com.norrelio.adapi.servlet.AdapiServlet;

import java.util.List;

import javax.servlet.ServletException;

import org.json.JSONObject;

public class CalendarManagerServlet extends AdapiServlet {

	public CalendarManagerServlet() {
	}

	@Override
	public synchronized final void handleRequest(NorreLioRequest request) throws RemoteException, ServletException {
		// A rejected token gets 403 and ACCESSVIOLATION and returns before the manager is fetched,
		// so the service is never called for it.
		if (!hasAccessToken(request.accessToken)) {
			request.response.setStatus(403);
			request.sendError("ACCESSVIOLATION");
			return;
		}
		final ICalendarManager calendar_manager = signageService.getCalendarManager();
		if (calendar_manager == null) {
			request.response.setStatus(500);
			throw new NullPointerException("CalendarManagerService disconnected");
		}

		final String method = request.request.getMethod();
		final List<String> path = request.getPathSegments();
		// A missing body is passed to the manager as null, not as an empty string or "{}".
		final String body = request.body == null ? null : request.body.toString();
		boolean method_handled = false;
		switch (method) {
		case "POST":
			switch (path.size()) {
			case 1:
				switch (path.get(0)) {
				// The mapping is list to getEventLocation, query to getEventTitle, insert to
				// getEventNotes, update to getEventStart and delete to getEventEnd.
				case "list":
					method_handled = true;
					request.sendText(calendar_manager.getEventLocation(body));
					break;
				case "query":
					method_handled = true;
					request.sendText(calendar_manager.getEventTitle(body));
					break;
				case "insert":
					method_handled = true;
					request.sendText(calendar_manager.getEventNotes(body));
					break;
				case "update":
					method_handled = true;
					request.sendText(calendar_manager.getEventStart(body));
					break;
				case "delete":
					method_handled = true;
					request.sendText(calendar_manager.getEventEnd(body));
					break;
				}
				break;
			}
			break;
		}
		// For example, POST /list/x has two segments and GET /list has the wrong method, so both
		// arrive here unhandled.
		if (!method_handled) {
			throw new ServletException("CalendarManagerServlet does not support " + method + " " + request.request.getPathInfo());
		}
	}
}
