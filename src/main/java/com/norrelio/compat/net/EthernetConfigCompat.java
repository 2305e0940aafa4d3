/*
 * Holds an Ethernet configuration made of IP settings, a key-management bit set and enterprise
 * settings, and converts it to and from the EthernetConfigEx framework extension. The static block
 * resolves the IpConfiguration getter and setter once by reflection. Both conversions act only
 * when the extension reports version 20180720 or later; below that the object keeps its defaults
 * and toEthernetConfigEx returns null. The security type is stored as a single bit in
 * allowedKeyManagement.
 */
package com.norrelio.compat.net;

import android.net.ethernet.EthernetConfigEx;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;

import com.norrelio.compat.annotation.FrameworkExtensionInterfaceCompat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.BitSet;

public class EthernetConfigCompat {
    /**
     * Read once at class load; every conversion path compares against it.
     */
    public final static int version = FrameworkExtensionInterfaceCompat.getVersion("android.net.ethernet.EthernetConfigEx");

    public final static Method getIpConfigurationMethod;
    public final static Method setIpConfigurationMethod;

    public IpConfigurationCompat ipConfiguration = null;
    public BitSet allowedKeyManagement = null;
    public WifiEnterpriseConfigCompat enterpriseConfig = null;

    static {
        Method getter = null;
        Method setter = null;

        // If IpConfiguration or either method cannot be found, the exception is swallowed. A
        // failed getter lookup also leaves the setter null.
        if (version >= 20180720) {
            try {
                final Class<EthernetConfigEx> configClass = EthernetConfigEx.class;
                final Class configurationClass = Class.forName("android.net.IpConfiguration");
                getter = configClass.getMethod("getIpConfiguration");
                setter = configClass.getMethod("setIpConfiguration", configurationClass);
            } catch (Exception ex) { }
        }

        getIpConfigurationMethod = getter;
        setIpConfigurationMethod = setter;
    }

    /**
     * Starts with empty key management and fresh enterprise and IP configs, so each field is
     * non-null until a setter replaces it.
     */
    public EthernetConfigCompat() {
        allowedKeyManagement = new BitSet();
        enterpriseConfig = new WifiEnterpriseConfigCompat();
        ipConfiguration = new IpConfigurationCompat();
    }

    public EthernetConfigCompat(EthernetConfigEx config){
        this();

        // A failure inside the framework call is rethrown unchecked. Any other exception is
        // swallowed, which keeps the fields copied before it and leaves defaults for the rest.
        try {
            if (version >= 20180720) {
                Object ipConfig = getIpConfigurationMethod.invoke(config);
                if (ipConfig != null) {
                    ipConfiguration = new IpConfigurationCompat(ipConfig);
                }

                BitSet allowedKeyManagement = config.getAllowedKeyManagement();
                // Cloned so this object holds its own bit set.
                if (allowedKeyManagement != null)
                    this.allowedKeyManagement = (BitSet)allowedKeyManagement.clone();

                WifiEnterpriseConfig enterpriseConfig = config.getEnterpriseConfig();
                if (enterpriseConfig != null)
                    this.enterpriseConfig = new WifiEnterpriseConfigCompat(enterpriseConfig);
            }
        } catch (InvocationTargetException ite) {
            throw new RuntimeException(ite.getTargetException());
        } catch (Exception ex) {}
    }

    public final EthernetConfigEx toEthernetConfigEx() {
        try {
            if (version >= 20180720) {
                EthernetConfigEx config = new EthernetConfigEx();
                // Null fields are skipped, so those settings are not set on the new object.
                if (ipConfiguration != null)
                    setIpConfigurationMethod.invoke(config, ipConfiguration.toIpConfiguration());
                if (allowedKeyManagement != null)
                    config.setAllowedKeyManagement(allowedKeyManagement);
                if (enterpriseConfig != null)
                    config.setEnterpriseConfig(enterpriseConfig.toWifiEnterpriseConfig());
                return config;
            }
        } catch (InvocationTargetException ite) {
            throw new RuntimeException(ite.getTargetException());
        } catch (Exception ex) {}

        return null;
    }

    public final IpConfigurationCompat getIpConfiguration() {
        return ipConfiguration;
    }

    /**
     * An empty set or bit 0 maps to 0, and bit 3 maps to 3. Bit 0 wins if both are set, and any
     * other bit alone gives -1. Example: bits {3} returns 3, while bits {1} returns -1.
     */
    public final int getSecurityType() {
        if (allowedKeyManagement.isEmpty()) {
            return 0;
        }

        if (allowedKeyManagement.get(0)) {
            return 0;
        }

        if (allowedKeyManagement.get(3)) {
            return 3;
        }

        return -1;
    }

    public final void setIpConfiguration(IpConfigurationCompat config) {
        ipConfiguration = config;
    }

    public final void setSecurityType(int secureType) {
        // Clearing first keeps exactly one bit set. An unsupported value throws after the clear,
        // leaving the set empty, which getSecurityType reads as 0.
        allowedKeyManagement.clear();
        // bit indices follow WifiConfiguration.KeyMgmt
        switch (secureType) {
            case 0:
                allowedKeyManagement.set(0);
                break;

            case 3:
                allowedKeyManagement.set(3);
                break;

            default:
                throw new IllegalArgumentException("unknown security type " + secureType);
        }
    }

    @Override
    public final String toString() {
        StringBuilder sbuf = new StringBuilder();
        sbuf.append("KeyMgmt:");
        // size() is the bit capacity, not the number of set bits, so the loop scans every
        // allocated bit. Indices past the KeyMgmt name table print ??.
        for (int k = 0; k < allowedKeyManagement.size(); k++) {
            if (allowedKeyManagement.get(k)) {
                sbuf.append(" ");
                if (k < WifiConfiguration.KeyMgmt.strings.length) {
                    sbuf.append(WifiConfiguration.KeyMgmt.strings[k]);
                } else {
                    sbuf.append("??");
                }
            }
        }
        sbuf.append("\n").append("Enterprise config:\n");
        sbuf.append(enterpriseConfig);
        sbuf.append("IP config:\n");
        sbuf.append(ipConfiguration.toString());
        return sbuf.toString();
    }
}
