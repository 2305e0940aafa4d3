package com.norrelio.compat.net;

import android.net.LinkAddress;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;

/**
 * Equality, hash and text come from the platform LinkAddress; the text is "address/prefix".
 */
public class LinkAddressCompat {
    public final LinkAddress linkAddress;

    /**
     * LinkAddress(InetAddress, int), public only from API 30.
     */
    public static final Constructor addressConstructor;

    static {
        Constructor constructor = null;
        try {
            constructor = LinkAddress.class.getConstructor(InetAddress.class, int.class);
        } catch (Exception ignored) {
        }
        addressConstructor = constructor;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof LinkAddressCompat))
            return false;
        return linkAddress.equals(((LinkAddressCompat) o).linkAddress);
    }

    @Override
    public final int hashCode() {
        return linkAddress.hashCode();
    }

    @Override
    public final String toString() {
        return linkAddress.toString();
    }

    /**
     * Throws ClassCastException for anything but a LinkAddress.
     */
    public LinkAddressCompat(Object linkAddress) {
        this.linkAddress = (LinkAddress) linkAddress;
    }

    /**
     * An exception of the platform constructor, such as a prefix length out of range, is
     * rethrown unchecked.
     */
    public LinkAddressCompat(InetAddress address, int prefixLength) {
        try {
            this.linkAddress = (LinkAddress) addressConstructor.newInstance(address, prefixLength);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getTargetException());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
