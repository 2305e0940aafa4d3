/*
 * Stands in for a class of the device's vendor framework, which is not part of AOSP. The app
 * compiles against this stand-in; on the device the framework's own class is used.
 */
package android.net.ethernet;

import android.net.IpConfiguration;
import android.net.wifi.WifiEnterpriseConfig;

import java.util.BitSet;

public class EthernetConfigEx {

    public EthernetConfigEx() {
    }

    /**
     * Looked up by reflection with getMethod("getIpConfiguration").
     */
    public IpConfiguration getIpConfiguration() {
        return null;
    }

    /**
     * Looked up by reflection with getMethod("setIpConfiguration", IpConfiguration.class).
     */
    public void setIpConfiguration(IpConfiguration ipConfiguration) {
    }

    public BitSet getAllowedKeyManagement() {
        return null;
    }

    public void setAllowedKeyManagement(BitSet allowedKeyManagement) {
    }

    public WifiEnterpriseConfig getEnterpriseConfig() {
        return null;
    }

    public void setEnterpriseConfig(WifiEnterpriseConfig enterpriseConfig) {
    }
}
