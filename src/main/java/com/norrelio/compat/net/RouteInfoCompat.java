/*
 * Wraps an android.net.RouteInfo and delegates equality, hashing and text to it, so two wrappers
 * compare the same way their routes do.
 */
package com.norrelio.compat.net;

import android.net.RouteInfo;

public class RouteInfoCompat {
    public final RouteInfo routeInfo;

    //--------------------------------------------------------------------
    // Methods
    //--------------------------------------------------------------------

    @Override
    public final boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof RouteInfoCompat))
            return false;
        RouteInfoCompat that = (RouteInfoCompat) o;
        return routeInfo.equals(that.routeInfo);
    }

    @Override
    public final int hashCode() {
        return routeInfo.hashCode();
    }

    @Override
    public final String toString() {
        return routeInfo.toString();
    }

    //--------------------------------------------------------------------
    // Constructors
    //--------------------------------------------------------------------

    public RouteInfoCompat(RouteInfo value) {
        // The parameter type already admits only RouteInfo, so this branch rejects just null,
        // throwing ClassCastException with the message "null cannot be cast to
        // android.net.RouteInfo" instead of storing it.
        if (value instanceof RouteInfo) {
            routeInfo = (RouteInfo) value;
        } else throw new ClassCastException(
                (value == null ? "null" : value.getClass().getName()) + " cannot be cast to " +
                        RouteInfo.class.getName());
    }
}
