package com.norrelio.compat.net;

import android.net.Network;
import android.net.NetworkCapabilities;

import java.util.function.Predicate;

/**
 * Keeps the networks that run over Ethernet.
 */
public class EthernetNetworkFilter implements Predicate<Network> {
    public final EthernetManagerCompat manager;

    public EthernetNetworkFilter(EthernetManagerCompat manager) {
        this.manager = manager;
    }

    @Override
    public final boolean test(Network network) {
        NetworkCapabilities capabilities = manager.connectivityManager.getNetworkCapabilities(network);
        return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
    }
}
