/*
 * Answers two POST calls about Ethernet after checking the caller's access token. The single path
 * segment selects the call. Any other method, segment count or name ends in a ServletException
 * naming the method and path. When no Ethernet manager can be created, it reports an empty
 * interface list and false availability instead of failing.
 */
package com.norrelio.adapi.servlet;

import com.norrelio.compat.net.EthernetManagerCompat;

import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;

public class EthernetManagerServlet extends AdapiServlet {


    @Override
    public final synchronized void handleRequest(NorreLioRequest norreLioRequest) throws ServletException, JSONException {
        if (!hasAccessToken(norreLioRequest.accessToken)) {
            norreLioRequest.response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            norreLioRequest.sendError("ACCESSVIOLATION");
            return;
        }

        // A null manager is tolerated by both branches below.
        EthernetManagerCompat ethernetManager = EthernetManagerCompat.create(context);
        String method = norreLioRequest.request.getMethod();
        List<String> pathSegments = norreLioRequest.getPathSegments();
        if ("POST".equals(method) && pathSegments.size() == 1) {
            switch (pathSegments.get(0)) {
                case "getAvailableInterfaces":
                    norreLioRequest.sendArray(
                        new JSONArray(
                            ethernetManager != null ?
                                ethernetManager.getAvailableInterfaces() :
                                new String[0]));
                    return;
                case "isAvailable":
                    // Without a name, overall availability is reported; with one, only that
                    // interface is checked, so {"name":"eth0"} leads to
                    // isInterfaceAvailable("eth0").
                    String ifaceName = norreLioRequest.body.optString("name", null);
                    norreLioRequest.sendBoolean(
                        ethernetManager == null ?
                            false :
                            ifaceName == null ?
                                ethernetManager.isAvailable() :
                                ethernetManager.isInterfaceAvailable(ifaceName));
                    return;
            }
        }

        // Unknown segment names fall out of the switch and reach this line too.
        throw new ServletException("EthernetManagerServlet does not support " + method + " " + norreLioRequest.request.getPathInfo());
    }
}
