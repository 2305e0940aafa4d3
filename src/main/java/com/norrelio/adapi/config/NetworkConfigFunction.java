package com.norrelio.adapi.config;

import com.google.common.net.InetAddresses;

import java.net.InetAddress;
import java.util.function.Function;

/**
 * The small conversions of network settings, chosen by code. 0: an InetAddress to its host
 * address text. 1: address text to an InetAddress, null when it does not parse. 2 and 3: text
 * trimmed. 5: text to an Integer (an interface attribute such as "mtu" or "carrier"). 7: text as
 * it is (the "address" attribute).
 */
public class NetworkConfigFunction implements Function<Object, Object> {
    public final int code;

    public NetworkConfigFunction(int code) {
        this.code = code;
    }

    @Override
    public final Object apply(Object value) {
        switch (code) {
            case 0:
                return ((InetAddress) value).getHostAddress();
            case 1:
                try {
                    return InetAddresses.forString(((String) value).trim());
                } catch (Exception e) {
                    return null;
                }
            case 2:
            case 3:
                return ((String) value).trim();
            case 5:
                return Integer.valueOf((String) value);
            case 7:
                return value;
            default:
                throw new IllegalArgumentException("unknown code " + code);
        }
    }
}
