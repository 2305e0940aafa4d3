/*
 * Describes the launcher web app to the hosting server: its context path /launcher, three servlet
 * mappings, and no context listener.
 */
package com.norrelio.adapi.servlet;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.servlet.ServletContextListener;

public class LauncherWebApp implements AdapiWebApp
{
    @Override
    public final String getName()
    {
        return "/launcher";
    }

    @Override
    public final List<ServletMapping> getServletMappings()
    {
        return SERVLET_MAPPINGS;
    }

    public static final List<ServletMapping> SERVLET_MAPPINGS = Collections.unmodifiableList(
            Arrays.asList(
                new ServletMapping<>( LauncherIconServlet.class, "/image/favicon.png"),
                new ServletMapping<>(LauncherTailoringServlet.class, "/tailoring/*"),
                new ServletMapping<>(    LauncherAssetServlet.class, "/*")));

    @Override
    public final ServletContextListener getContextListener()
    {
        return null;
    }
}
