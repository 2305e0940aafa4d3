package com.norrelio.compat.util;

import androidx.annotation.NonNull;

public abstract class ProxyUtil {

    /**
     * Returns the given object if it is an instance of every given class, otherwise null.
     */
    public static Object castIfAllInstances(Object obj, @NonNull Class<?>... interfaces ){
        // With no classes the object comes back unchanged; a null object fails any given class.
        for(Class<?> iface:interfaces){
            if (!iface.isInstance(obj)) {
                obj = null;
                break;
            }
        }
        return obj;
    }

}
