package com.norrelio.compat.net;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Inet4Address;

public abstract class NetworkUtilsCompat {
    /**
     * The hidden NetworkUtils.netmaskToPrefixLength, null when it cannot be found.
     */
    public static final Method netmaskToPrefixLengthMethod;

    static {
        Method method = null;
        try {
            method = Class.forName("android.net.NetworkUtils").getMethod("netmaskToPrefixLength", Inet4Address.class);
        } catch (Exception ignored) {
        }
        netmaskToPrefixLengthMethod = method;
    }

    /**
     * 255.255.255.0 gives 24. A netmask whose bits are not contiguous throws
     * IllegalArgumentException, as does a missing framework method.
     */
    public static int netmaskToPrefixLength(Inet4Address netmask) {
        try {
            return (Integer) netmaskToPrefixLengthMethod.invoke(null, netmask);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getTargetException();
            if (cause instanceof IllegalArgumentException) throw (IllegalArgumentException) cause;
            throw new RuntimeException(cause);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }
}
