/*
 * Routes authenticated GET and POST requests to the system update manager from signageService and
 * returns each call's text reply. After the token and manager checks, the HTTP method and a single
 * path segment pick the call. GET calls take no body, and POST calls get the raw body string. The
 * segment policy leads to different calls under GET and under POST.
 */
package com.norrelio.adapi.servlet.system;

import android.os.RemoteException;

import com.norrelio.adapi.ISystemUpdateManager;
import com.norrelio.adapi.servlet.AdapiServlet;

import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

public class SystemUpdateManagerServlet extends AdapiServlet {
    public SystemUpdateManagerServlet() {
    }

    @Override
    public final synchronized void handleRequest(NorreLioRequest request) throws RemoteException, ServletException {
        if (!hasAccessToken(request.accessToken)) {
            // A missing token gives 403 and ACCESSVIOLATION, and the manager is never fetched.
            request.response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            request.sendError("ACCESSVIOLATION");
        } else {
            ISystemUpdateManager manager = signageService.getSystemUpdateManager();
            if (manager == null) {
                // Status 500 is set first, because the throw ends handling.
                request.response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                throw new NullPointerException("SystemUpdateManagerService disconnected");
            } else {
                String method = request.request.getMethod();
                List<String> paths = request.getPathSegments();
                String reqBody = request.body == null ? null : request.body.toString();
                // GET policy calls getFirmwareVersion and GET info calls getSystemStatus; neither
                // reads reqBody.
                if (method.equals("GET") && paths.size() == 1) {
                    switch (paths.get(0)) {
                        case "policy":
                            request.sendText(manager.getFirmwareVersion());
                            return;
                        case "info":
                            request.sendText(manager.getSystemStatus());
                            return;
                    }
                } else if (method.equals("POST") && paths.size() == 1) {
                    // POST accepts policy, check and install; e.g. POST /install hands the body to
                    // queryStatus. An unmatched segment under either method leaves the switch and
                    // reaches the exception below.
                    switch (paths.get(0)) {
                        case "policy":
                            request.sendText(manager.getVersionInfo(reqBody));
                            return;
                        case "check":
                            request.sendText(manager.queryUpdate(reqBody));
                            return;
                        case "install":
                            request.sendText(manager.queryStatus(reqBody));
                            return;
                    }
                }
                throw new ServletException("SystemUpdateManagerServlet does not support " + method + " " + request.request.getPathInfo());
            }
        }
    }
}
