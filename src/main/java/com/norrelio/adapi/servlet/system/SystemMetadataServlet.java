/*
 * Serves authenticated POST requests by passing the raw body and the constant 1 to the preference
 * manager from signageService, then returning its text reply. The checks run in order: the token,
 * then whether the manager is present, then a one-segment path of list or update. list selects
 * getStringValue and update selects queryString. Other methods or paths end in a ServletException
 * naming them.
 */
package com.norrelio.adapi.servlet.system;

import android.os.RemoteException;

import com.norrelio.adapi.IPreferenceManager;
import com.norrelio.adapi.servlet.AdapiServlet;

import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

public class SystemMetadataServlet extends AdapiServlet {
    public SystemMetadataServlet() {
    }

    @Override
    public final synchronized void handleRequest(NorreLioRequest request) throws RemoteException, ServletException {
        if (!hasAccessToken(request.accessToken)) {
            // A missing token gives 403 and ACCESSVIOLATION without touching the manager.
            request.response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            request.sendError("ACCESSVIOLATION");
        } else {
            IPreferenceManager manager = signageService.getPreferenceManager();
            if (manager == null) {
                // Status 500 is set first, because the throw ends handling.
                request.response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                throw new NullPointerException("PreferenceManagerService disconnected");
            } else {
                String method = request.request.getMethod();
                List<String> paths = request.getPathSegments();
                // A null body reaches the manager as null.
                String reqBody = request.body == null ? null : request.body.toString();
                // e.g. POST /update calls queryString(1, body); SystemPrefsServlet makes the same
                // two calls with 2 instead of 1.
                if (method.equals("POST") && paths.size() == 1) {
                    switch (paths.get(0)) {
                        case "list":
                            request.sendText(manager.getStringValue(1, reqBody));
                            return;
                        case "update":
                            request.sendText(manager.queryString(1, reqBody));
                            return;
                    }
                }
                throw new ServletException("SystemMetadataServlet does not support " + method + " " + request.request.getPathInfo());
            }
        }
    }
}
