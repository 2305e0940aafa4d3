package com.norrelio.compat.net;

/**
 * Stands for the network that a connectivity broadcast names; ConnectivityManagerCompat only
 * tells by it whether one was named.
 */
public class NetworkCompat {
}
