/*
 * Serves a solution manager API that requires an access token and accepts only POST requests with
 * a single path segment. The request body is passed as a string to the matching ISolutionManager
 * call, and that call's text result is sent back.
 */
package com.norrelio.adapi.servlet.app;

import android.os.RemoteException;

import com.norrelio.adapi.ISolutionManager;
import com.norrelio.adapi.servlet.AdapiServlet;

import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

public class SolutionManagerServlet extends AdapiServlet {
	/**
	 * The method is synchronized on the servlet, so requests run one at a time. The token is
	 * checked before the service lookup, so a caller without a token gets 403 ACCESSVIOLATION even
	 * when the service is disconnected.
	 */
	@Override public final synchronized void handleRequest(NorreLioRequest request) throws RemoteException, ServletException {
		if (!hasAccessToken(request.accessToken)) {
			request.response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			request.sendError("ACCESSVIOLATION");
			return;
		}
		ISolutionManager solutionManager = signageService.getSolutionManager();
		if (solutionManager == null) {
			request.response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			throw new NullPointerException("SolutionManagerService disconnected");
		}
		String method = request.request.getMethod();
		List<String> path = request.getPathSegments();
		// A missing body is passed on as null, not as an empty string.
		String bodyString = request.body==null ? null : request.body.toString();
		
		// Only a single segment is accepted, e.g. "POST /query", and the segment's name picks the
		// ISolutionManager call.
		if (method.equals("POST") && path.size()==1) {
			String api = path.get(0);
			switch (api) {
				case "list": request.sendText(solutionManager.getValue(bodyString)); return;
				case "query": request.sendText(solutionManager.queryValue(bodyString)); return;
				case "insert": request.sendText(solutionManager.fetchItem(bodyString)); return;
				case "update": request.sendText(solutionManager.lookupKey(bodyString)); return;
				case "delete": request.sendText(solutionManager.findEntry(bodyString)); return;
				case "sync": request.sendText(solutionManager.resolveName(bodyString)); return;
			}
		}
		
		// Everything else ends here: a GET, a nested path, or an unknown name such as "POST /foo".
		throw new ServletException("SolutionManagerServlet does not support " + method + " "
				+ request.request.getPathInfo());
	}
}
