/*
 * Forwards POST requests to the USB dock manager service, passing the request body as JSON text
 * and replying with the text the service returns. A single path segment (query, update,
 * attachCdromMedia or detachCdromMedia) selects which manager call runs. Every caller needs an
 * accepted access token, local clients included, and the synchronized handler serves one request
 * at a time per instance.
 */
package com.norrelio.adapi.servlet.hardware;

import android.os.RemoteException;

import com.norrelio.adapi.IUsbDockManager;
import com.norrelio.adapi.servlet.AdapiServlet;

import java.util.List;

import javax.servlet.ServletException;

import org.json.JSONObject;

public class UsbDockManagerServlet extends AdapiServlet {
    @Override
    public final synchronized void handleRequest(final NorreLioRequest request) throws RemoteException, ServletException {
        if (!hasAccessToken(request.accessToken)) {
            request.response.setStatus(403);
            request.sendError("ACCESSVIOLATION");
            return;
        }

        // The manager is fetched on every request; when it is unavailable, the status is set to
        // 500 before the exception is thrown.
        final IUsbDockManager manager = HardwareServices.getUsbDockManager();
        if (manager == null) {
            request.response.setStatus(500);
            throw new NullPointerException("UsbDockManagerService disconnected");
        }

        String method = request.request.getMethod();
        List<String> pathSegments = request.getPathSegments();
        JSONObject body = request.body;
        // A missing body is passed to the manager as null.
        String bodyString = (body == null) ? null : body.toString();

        switch (method) {
            case "POST":
                // Only a POST with exactly one known path segment is answered; anything else
                // reaches the exception at the end.
                if (pathSegments.size() == 1) {
                    switch (pathSegments.get(0)) {
                        case "query":
                            request.sendText(manager.getDockStatus(bodyString));
                            return;
                        case "update":
                            request.sendText(manager.getDockVersion(bodyString));
                            return;
                        case "attachCdromMedia":
                            request.sendText(manager.queryDockConfig(bodyString));
                            return;
                        case "detachCdromMedia":
                            request.sendText(manager.queryDockState(bodyString));
                            return;
                    }
                }
        }

        throw new ServletException("UsbDockManagerServlet does not support " + method + " " + request.request.getPathInfo());
    }
}
