/*
 * Wraps a WifiConfiguration and adds access to its IP configuration, security type, SSID and
 * pre-shared key. The static block looks up, by reflection, the IP configuration getter and
 * setter, the integer setSecurityParams from Android 10 (Q) on, and the macRandomizationSetting
 * field from Q up to before 13 (TIRAMISU). The IP configuration methods pass values through
 * IpConfigurationCompat. getSecurityType reads the wrapped object's bit sets, while
 * setSecurityType writes them directly below Q. The SSID and key setters add double quotes, which
 * getSsid strips again for the SSID.
 */
package com.norrelio.compat.net;

import android.net.wifi.WifiConfiguration;
import android.os.Build;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.BitSet;

public class WifiConfigurationCompat {
    public final WifiConfiguration wifiConfiguration;

    public static final Method getIpConfigurationMethod;
    public static final Method setIpConfigurationMethod;
    public static final Method setSecurityParamsMethod;

    public static final Field macRandomizationField;

    static {
        Method getIpConfigurationM;
        Method setIpConfigurationM;
        Method setSecurityParamsM;
        Field macRandomizationFld;
        // The loop body runs once. Each handle is reset to null first, and a failed lookup leaves
        // the later handles null while earlier ones keep their values.
        do {
            getIpConfigurationM = null;
            setIpConfigurationM = null;
            setSecurityParamsM = null;
            macRandomizationFld = null;
            try {
                final int version = Build.VERSION.SDK_INT;
                Class ipConfigClass = Class.forName("android.net.IpConfiguration");
                getIpConfigurationM = WifiConfiguration.class.getMethod("getIpConfiguration");
                setIpConfigurationM = WifiConfiguration.class.getMethod("setIpConfiguration", ipConfigClass);
                if (version >= Build.VERSION_CODES.Q) {
                    setSecurityParamsM = WifiConfiguration.class.getMethod("setSecurityParams", int.class);
                    if (version < Build.VERSION_CODES.TIRAMISU) {
                        macRandomizationFld = WifiConfiguration.class.getField("macRandomizationSetting");
                    }
                }
            } catch (Exception e) { }
        } while (false);

        getIpConfigurationMethod = getIpConfigurationM;
        setIpConfigurationMethod = setIpConfigurationM;
        setSecurityParamsMethod = setSecurityParamsM;

        macRandomizationField = macRandomizationFld;
    }

    /**
     * Returns null when the getter handle is missing or wrapping the result fails. An exception
     * thrown by the platform getter is rethrown as a RuntimeException with that cause.
     */
    public final IpConfigurationCompat getIpConfiguration() {
        IpConfigurationCompat configuration = null;
        try {
            Object ipConfig = getIpConfigurationMethod.invoke(wifiConfiguration);
            configuration = new IpConfigurationCompat(ipConfig);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getTargetException());
        } catch (Exception e) { }
        return configuration;
    }

    /**
     * Returns the security type of the wrapped {@link WifiConfiguration}.
     */
    public final int getSecurityType() {
        // Tests key-management bits in a fixed order and returns at the first one that is set, so
        // bits 1 and 8 together give 2. Bit 0 gives 1 only when the first WEP key is set and 0
        // otherwise, and if none of the tested bits is set the result is -1.
        int ret;
        do {
            WifiConfiguration config = wifiConfiguration;
            BitSet allowedKeyManagement = config.allowedKeyManagement;
            if (allowedKeyManagement.get(0)) {
                ret = config.wepKeys[0] != null ? 1 : 0;
                break;
            }
            if (config.allowedKeyManagement.get(1)) {
                ret = 2;
                break;
            }
            if (config.allowedKeyManagement.get(2)) {
                // With key-management bit 2 set, this also needs protocol bit 1, pairwise-cipher
                // bit 3 and group-cipher bit 5. When all three hold, bit 10 gives 5 and its
                // absence 9; if any one is missing the result is 3.
                boolean wpa3 = config.allowedProtocols.get(1)
                        && config.allowedPairwiseCiphers.get(3)
                        && config.allowedGroupCiphers.get(5);
                if (wpa3) {
                    if (config.allowedKeyManagement.get(10)) {
                        ret = 5;
                        break;
                    }
                    ret = 9;
                    break;
                }
                ret = 3;
                break;
            }
            if (config.allowedKeyManagement.get(8)) {
                ret = 4;
                break;
            }
            if (config.allowedKeyManagement.get(9)) {
                ret = 6;
                break;
            }
            if (config.allowedKeyManagement.get(13)) {
                ret = 7;
                break;
            }
            if (config.allowedKeyManagement.get(14)) {
                ret = 8;
                break;
            }
            ret = -1;
            break;
        } while (false);
        return ret;
    }

    public final String getSsid() {
        String ssid = this.wifiConfiguration.SSID;
        // Strips exactly one pair of surrounding double quotes, so a stored quoted net comes back
        // as net. An unquoted value, or one only a single character long, is returned unchanged.
        if (ssid != null && ssid.matches("^(\".*\")$")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * A null argument, a missing setter handle or a failed conversion is swallowed and leaves the
     * configuration unchanged. Only an exception from the platform setter is rethrown, as a
     * RuntimeException.
     */
    public final void setIpConfiguration(IpConfigurationCompat configuration) {
        try {
            Object ipConfig = configuration.toIpConfiguration();
            setIpConfigurationMethod.invoke(wifiConfiguration, ipConfig);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getTargetException());
        } catch (Exception e) { }
    }
    public final void setSecurityType(int securityType) {
        int version = Build.VERSION.SDK_INT;
        WifiConfiguration config = this.wifiConfiguration;
        if (version >= Build.VERSION_CODES.R) {
            config.setSecurityParams(securityType);
        } else if (version >= Build.VERSION_CODES.Q) {
            try {
                setSecurityParamsMethod.invoke(config, securityType);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e.getTargetException());
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        } else {
            // Below Q all five bit sets are cleared first so no bits from an earlier type remain.
            // Then only types 0 to 3 are written, and any other value throws
            // IllegalArgumentException after the clearing.
            config.allowedKeyManagement.clear();
            config.allowedProtocols.clear();
            config.allowedAuthAlgorithms.clear();
            config.allowedPairwiseCiphers.clear();
            config.allowedGroupCiphers.clear();
            switch (securityType) {
                case 0:
                    config.allowedKeyManagement.set(0);
                    break;
                // When read back by getSecurityType this gives 1 only if wepKeys[0] is set, and 0
                // otherwise.
                case 1:
                    config.allowedKeyManagement.set(0);
                    config.allowedAuthAlgorithms.set(0);
                    config.allowedAuthAlgorithms.set(1);
                    break;
                case 2:
                    config.allowedKeyManagement.set(1);
                    break;
                // getSecurityType returns 3 for this, since the cleared protocol and cipher sets
                // fail its extra check.
                case 3:
                    config.allowedKeyManagement.set(2);
                    config.allowedKeyManagement.set(3);
                    break;
                default:
                    throw new IllegalArgumentException("unknown security type " + securityType);
            }
        }
    }

    /**
     * Sets the Service Set Identifier (SSID) of the network.
     */
    public final void setSsid(String ssid) {
        // Null and empty values are stored unchanged. Anything else is wrapped in double quotes
        // even if it already has them, so net is stored quoted once and getSsid returns net.
        if (ssid != null && !ssid.isEmpty()) {
            ssid = "\"" + ssid + "\"";
        }
        this.wifiConfiguration.SSID = ssid;
    }

    /**
     * The SAE test reads the key-management bits already on the wrapped object, so the security
     * type must be set before the key for that test to apply.
     */
    public final void setPreSharedKey(String key) {
        // Uses the same quoting as setSsid, except that a raw key of 64 hexadecimal digits is
        // stored as given unless the network is SAE (type 4), which takes no raw key. A key that
        // is already quoted gets a second pair.
        if (key != null && !key.isEmpty()
                && (getSecurityType() == WifiConfiguration.SECURITY_TYPE_SAE || !key.matches("[0-9a-fA-F]{64}"))) {
            key = "\"" + key + "\"";
        }
        this.wifiConfiguration.preSharedKey = key;
    }

    //--------------------------------------------------------------------
    // Methods
    //--------------------------------------------------------------------

    @Override
    public final String toString() {
        return wifiConfiguration.toString();
    }

    //--------------------------------------------------------------------
    // Constructors
    //--------------------------------------------------------------------

    public WifiConfigurationCompat() {
        wifiConfiguration = new WifiConfiguration();
    }

    /**
     * Wraps cfg itself, so the setters here change the caller's object.
     */
    public WifiConfigurationCompat(WifiConfiguration cfg) {
        wifiConfiguration = cfg;
    }

    public WifiConfigurationCompat(WifiConfigurationCompat o) {
        // Wraps a new WifiConfiguration built from o's object rather than o's instance itself.
        wifiConfiguration = new WifiConfiguration(o.wifiConfiguration);
    }


}
