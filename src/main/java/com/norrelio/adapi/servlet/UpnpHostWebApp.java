/*
 * Registers UpnpHostServlet at /desc.xml in the web app named /upnphost, with no context listener.
 */
package com.norrelio.adapi.servlet;

import java.util.Collections;

import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletContextListener;

public final class UpnpHostWebApp implements AdapiWebApp {

    /**
     * Built once; getServletMappings returns this same unmodifiable list on every call.
     */
    public static final List servletMappings = Collections.unmodifiableList(Arrays.asList(
            new ServletMapping(UpnpHostServlet.class, "/desc.xml")
    ));

    @Override
    public String getName() {
        return "/upnphost";
    }

    @Override
    public List getServletMappings() {
        return servletMappings;
    }

    @Override
    public ServletContextListener getContextListener() {
        return null;
    }
}
