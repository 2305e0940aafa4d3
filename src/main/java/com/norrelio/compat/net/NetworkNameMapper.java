package com.norrelio.compat.net;

import android.net.LinkProperties;
import android.net.Network;

import java.util.function.Function;

/**
 * Gives a network's interface name, or null when the network has no link properties.
 */
public class NetworkNameMapper implements Function<Network, String> {
    public final EthernetManagerCompat manager;

    public NetworkNameMapper(EthernetManagerCompat manager) {
        this.manager = manager;
    }

    @Override
    public final String apply(Network network) {
        LinkProperties linkProperties = manager.connectivityManager.getLinkProperties(network);
        return linkProperties != null ? linkProperties.getInterfaceName() : null;
    }
}
