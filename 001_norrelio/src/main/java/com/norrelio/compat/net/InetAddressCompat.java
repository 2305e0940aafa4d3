package com.norrelio.compat.net;

import com.google.common.net.InetAddresses;

public abstract class InetAddressCompat {
    /**
     * Only a non-null result counts as an address.
     */
    public static boolean isIpAddress(String ipAddressString) {
        return InetAddresses.b(ipAddressString) != null;
    }
}
