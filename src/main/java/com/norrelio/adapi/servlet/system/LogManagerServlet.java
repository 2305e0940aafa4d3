/*
 * Serves authenticated POST requests for log data by passing the raw request body to the log
 * manager from signageService and returning its text reply. handleRequest runs its checks in a
 * fixed order: first the access token, then whether the manager is available, then the HTTP method
 * and a single path segment. Any request that matches nothing ends in a ServletException naming
 * the method and path.
 */
package com.norrelio.adapi.servlet.system;

import android.os.RemoteException;

import com.norrelio.adapi.ILogManager;
import com.norrelio.adapi.servlet.AdapiServlet;

import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

public class LogManagerServlet extends AdapiServlet {
    public LogManagerServlet() {
    }

    @Override
    public final synchronized void handleRequest(NorreLioRequest request) throws RemoteException, ServletException {
        // Without a valid token the reply is 403 with an ACCESSVIOLATION error, and the manager is
        // never called.
        if (!hasAccessToken(request.accessToken)) {
            request.response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            request.sendError("ACCESSVIOLATION");
        } else {
            ILogManager manager = signageService.getLogManager();
            if (manager == null) {
                // The 500 status is set before the throw, because nothing after the throw runs.
                request.response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                throw new NullPointerException("LogManagerService disconnected");
            } else {
                String method = request.request.getMethod();
                List<String> paths = request.getPathSegments();
                // A null body is passed on as null, not as text.
                String reqBody = request.body == null ? null : request.body.toString();
                // Only a one-segment POST is dispatched; e.g. POST with segments [list] reaches
                // queryLogByName, while [list, x] or any GET falls through to the exception.
                if (method.equals("POST") && paths.size() == 1) {
                    switch (paths.get(0)) {
                        case "list":
                            request.sendText(manager.queryLogByName(reqBody));
                            return;
                        case "query":
                            request.sendText(manager.queryLogByKey(reqBody));
                            return;
                    }
                }
                throw new ServletException("LogManagerServlet does not support " + method + " " + request.request.getPathInfo());
            }
        }
    }
}
