package com.norrelio.compat.net;

import com.google.common.net.InetAddresses;

public abstract class InetAddressCompat {
    /**
     * True for an IPv4 or IPv6 address literal.
     */
    public static boolean isIpAddress(String ipAddressString) {
        return InetAddresses.isInetAddress(ipAddressString);
    }
}
