/*
 * Describes a deployable web app: its name, each servlet class paired with the path it is mapped
 * to, and a context listener.
 */
package com.norrelio.adapi.servlet;

import java.util.List;

import javax.servlet.Servlet;
import javax.servlet.ServletContextListener;

/**
 * Adapi web apps return their servlet mappings through this interface.
 */
public interface AdapiWebApp {
    public final class ServletMapping<T extends Servlet> {
        public final Class servletClass;
        public final String path;

        public ServletMapping(Class servletClass, String path) {
            this.servletClass = servletClass;
            this.path = path;
        }
    }

    public String getName();
    public List<ServletMapping> getServletMappings();
    public ServletContextListener getContextListener();
}
