package com.norrelio.compat.net;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.function.Function;

/**
 * A network interface seen by java.net, by the kernel's /sys/class/net, or by both. Apps may be
 * refused the java.net view of some interfaces; their attributes are then read from the
 * interface directory.
 */
public class NetworkInterfaceCompat {
    public static final File interfacesDir = new File("/sys/class/net");

    public final String name;
    /**
     * Null when java.net does not list the interface.
     */
    public final NetworkInterface networkInterface;
    public final File interfaceDir;

    public NetworkInterfaceCompat(String name, NetworkInterface networkInterface) {
        this.name = name;
        this.networkInterface = networkInterface;
        this.interfaceDir = new File(interfacesDir, name);
    }

    /**
     * Returns null when neither java.net nor /sys/class/net knows the name.
     */
    public static NetworkInterfaceCompat getByName(String name) {
        NetworkInterface networkInterface = null;
        try {
            networkInterface = NetworkInterface.getByName(name);
        } catch (Exception ignored) {
        }
        if (networkInterface == null && !new File(interfacesDir, name).isDirectory()) {
            return null;
        }
        return new NetworkInterfaceCompat(name, networkInterface);
    }

    /**
     * The interfaces java.net lists, in its order, then those only /sys/class/net lists.
     */
    public static Enumeration<NetworkInterfaceCompat> getNetworkInterfaces() {
        LinkedHashMap<String, NetworkInterfaceCompat> interfaces = new LinkedHashMap<>();
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                interfaces.put(networkInterface.getName(), new NetworkInterfaceCompat(networkInterface.getName(), networkInterface));
            }
        } catch (Exception ignored) {
        }
        String[] names = interfacesDir.list();
        if (names != null) {
            for (String name : names) {
                if (!interfaces.containsKey(name)) {
                    interfaces.put(name, new NetworkInterfaceCompat(name, null));
                }
            }
        }
        return Collections.enumeration(interfaces.values());
    }

    /**
     * Reads the first line of the interface attribute, e.g. "mtu" or "address", and converts it.
     * Returns null when the attribute cannot be read or converted.
     */
    public final Object readAttribute(String attribute, Function<? super String, ?> converter) {
        try (BufferedReader reader = new BufferedReader(new FileReader(new File(interfaceDir, attribute)))) {
            String line = reader.readLine();
            return line != null ? converter.apply(line.trim()) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A null array, an empty one and one of zeros all count as no address.
     */
    public static boolean isEmptyAddress(byte[] address) {
        if (address != null) {
            for (byte b : address) {
                if (b != 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Parses six hex octets separated by ":" or "-", e.g. "00:1A:2b:3c:4d:5e". Returns null for
     * any other text and for the empty address 00:00:00:00:00:00.
     */
    public static byte[] parseMacAddress(String text) {
        if (text == null) {
            return null;
        }
        String[] octets = text.trim().split("[:-]", -1);
        if (octets.length != 6) {
            return null;
        }
        byte[] address = new byte[6];
        for (int i = 0; i < 6; i++) {
            if (!octets[i].matches("[0-9A-Fa-f]{2}")) {
                return null;
            }
            address[i] = (byte) Integer.parseInt(octets[i], 16);
        }
        return isEmptyAddress(address) ? null : address;
    }
}
