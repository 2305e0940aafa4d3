package com.norrelio.runner;

import android.net.IEthernetManager;
import android.net.IpConfiguration;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device's Ethernet service ("ethernet"), which Robolectric doesn't publish: the device has
 * one port, eth0, configured by DHCP until it is given another configuration.
 */
public final class DeviceEthernet {
    private final Map<String, IpConfiguration> configurations = new LinkedHashMap<>();

    private DeviceEthernet() {
        configurations.put("eth0", new IpConfiguration.Builder().build());
    }

    /** Publishes a new service, as each boot is a new device. */
    static void install() {
        ShadowServiceManager.addBinderService("ethernet", IEthernetManager.class,
                ReflectionHelpers.createDelegatingProxy(IEthernetManager.class, new DeviceEthernet()));
    }

    public synchronized String[] getAvailableInterfaces() {
        return configurations.keySet().toArray(new String[0]);
    }

    public synchronized boolean isAvailable(String iface) {
        return configurations.containsKey(iface);
    }

    public synchronized IpConfiguration getConfiguration(String iface) {
        IpConfiguration configuration = configurations.get(iface);
        return configuration != null ? new IpConfiguration(configuration) : null;
    }

    public synchronized void setConfiguration(String iface, IpConfiguration configuration) {
        if (configurations.containsKey(iface)) configurations.put(iface, new IpConfiguration(configuration));
    }
}
