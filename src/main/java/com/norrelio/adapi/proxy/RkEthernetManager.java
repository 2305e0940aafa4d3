/*
 * Adapts a platform ethernet service, reached only through reflection, to the EthernetManager API.
 * A static initializer looks up the platform class and five of its methods once, and each instance
 * calls them on the "ethernet" system service taken from the constructor's Context. Static IP
 * settings are written to and read back from Settings.System keys, and DHCP results come from
 * "dhcp.<interface>." system properties. An interface counts as present only when
 * getEthernetIfaceName returns a non-empty name, and isEthDeviceUp combines the Settings.Secure
 * "ethernet_on" flag with the interface, carrier and connect states.
 */
package com.norrelio.adapi.proxy;

import android.content.ContentResolver;
import android.content.Context;
import android.net.DhcpInfo;
import android.provider.Settings;
import android.util.Log;

import com.norrelio.android.ReflectionUtil;

import java.lang.reflect.Method;
import java.net.InetAddress;

@SuppressWarnings({"rawtypes","unchecked"})
public class RkEthernetManager extends EthernetManager {

    private static final String TAG = "RkEthernetManager";
    private static final Class gEthernetManagerClass;


    // Values of the platform connect and carrier states; within this class only DISCONNECTED (0)
    // is compared, in isEthDeviceUp.
    public static final int ETHER_STATE_DISCONNECTED    = 0;
    public static final int ETHER_STATE_CONNECTING      = 1;
    public static final int ETHER_STATE_CONNECTED       = 2;

    // Interface states; isEthDeviceUp requires ETHER_IFACE_STATE_UP (1).
    public static final int ETHER_IFACE_STATE_DOWN      = 0;
    public static final int ETHER_IFACE_STATE_UP        = 1;


    static {
        // A failed load leaves emc null; each getMethod call below then throws inside its own try,
        // logs and stores null, so the static block itself does not fail.
        Class emc = getClass("android.net.ethernet.EthernetManager");

        // Parameter-type arrays for getMethod's exact-signature lookup: no arguments for the
        // getters, one primitive boolean for setEthernetEnabled.
        Class[] VOID = new Class[]{};
        Class[] PROTO_Boolean = new Class[]{ boolean.class };

        gEthernetManagerClass = emc;
        gMethod_getEthernetConnectState = getMethod(emc, "getEthernetConnectState", VOID);
        gMethod_getEthernetIfaceState = getMethod(emc, "getEthernetIfaceState", VOID);
        gMethod_getEthernetCarrierState = getMethod(emc, "getEthernetCarrierState", VOID);
        gMethod_setEthernetEnabled = getMethod(emc, "setEthernetEnabled", PROTO_Boolean);
        gMethod_getEthernetIfaceName = getMethod(emc, "getEthernetIfaceName", VOID);
    }

    private static Class getClass(String clsname) {
        try {
            return Class.forName(clsname);
        } catch (Exception ex) {
            Log.e(TAG, "getClass:" + clsname + ":  ex = " + ex.toString());
            return null;
        }
    }

    // Looks up a public method by name and exact parameter types; any failure, including a null
    // class, is logged and yields null.
    private static Method getMethod(Class cls, String method, Class[] proto) {
        try {
            return cls.getMethod(method, proto);
        } catch (Exception ex) {
            Log.e(TAG, "getMethod: " + method + ": ex = " + ex.toString());
            return null;
        }
    }

    // Keeps the ContentResolver for settings access and the "ethernet" system service object as
    // the receiver of every reflective call; any exception from the Context is rethrown unchecked.
    public RkEthernetManager(Context ctx) {
        try {
            mContentResolver = ctx.getContentResolver();
            mEthernetManager = ctx.getSystemService("ethernet");

        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    // Integer.decode accepts decimal and prefixed forms, so "86400" gives 86400 and "0x10" gives
    // 16; null or unparseable text gives 0.
    private static int parseInteger(String str) {
        try {
            return Integer.decode(str);
        } catch (Exception ex) {
            return 0;
        }
    }

    private static int parseInetAddress(String ipaddr) {
        try {
            if (ipaddr == null || ipaddr.isEmpty()) return 0;
            byte[] bytes = InetAddress.getByName(ipaddr).getAddress();

            return (((bytes[3] & 0xff)<<24) | ((bytes[2] & 0xff)<<16) | ((bytes[1] & 0xff)<<8) | (bytes[0] & 0xff));
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Reflective wrappers around the platform EthernetManager:
     */
    public  int getEthernetConnectState() {
        try {
            // Each wrapper unboxes the reflective result and wraps any failure, including a null
            // Method from the static lookup, in a RuntimeException.
            return (Integer) gMethod_getEthernetConnectState.invoke(mEthernetManager, NO_ARGS);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
    public int getEthernetIfaceState() {
        try {
            return (Integer) gMethod_getEthernetIfaceState.invoke(mEthernetManager, NO_ARGS);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
    public int getEthernetCarrierState() {
        try {
            return (Integer) gMethod_getEthernetCarrierState.invoke(mEthernetManager, NO_ARGS);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public boolean setEthernetEnabled(boolean enable) {
        try {
            // The boolean is autoboxed as the single varargs argument, matching the boolean.class
            // signature looked up above.
            return (Boolean) gMethod_setEthernetEnabled.invoke(mEthernetManager, enable);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
    public String getEthernetIfaceName() {
        try {
            return (String) gMethod_getEthernetIfaceName.invoke(mEthernetManager, NO_ARGS);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public boolean isEthConfigured() {
        // Always reports configured, so ethConfigured also always returns true.
        return true;
    }

    @Override
    public EthernetDevInfo getSavedEthConfig() {
        EthernetDevInfo info = new EthernetDevInfo();
        info.setIfName(getEthernetIfaceName());
        info.setIpAddress(Settings.System.getString(mContentResolver, ETHERNET_STATIC_IP));
        info.setNetMask(Settings.System.getString(mContentResolver, ETHERNET_STATIC_NETMASK));
        info.setRouteAddr(Settings.System.getString(mContentResolver, ETHERNET_STATIC_GATEWAY));
        String dns1 = Settings.System.getString(mContentResolver, ETHERNET_STATIC_DNS1);
        String dns2 = Settings.System.getString(mContentResolver, ETHERNET_STATIC_DNS2);
        if (dns1 != null && dns1.isEmpty()) dns1 = null;
        if (dns2 != null && dns2.isEmpty()) dns2 = null;
        if (dns1 == null && dns2 != null) {
            dns1 = dns2; dns2 = null;
        }
        if (dns1 == null) info.setDnsAddr(dns2);
        else if (dns2 == null) info.setDnsAddr(dns1);
        else info.setDnsAddr(dns1 + "," + dns2);
        // Mode is "manual" only when the stored flag is 1; an unset or other value reads as
        // "dhcp".
        info.setConnectMode(Settings.System.getInt(mContentResolver, ETHERNET_USE_STATIC_IP, 0) == 1 ? "manual" : "dhcp");
        return info;
    }

    @Override
    public void updateEthDevInfo(EthernetDevInfo info) {
        Settings.System.putString(mContentResolver, ETHERNET_STATIC_IP, info.getIpAddress());
        Settings.System.putString(mContentResolver, ETHERNET_STATIC_NETMASK, info.getNetMask());
        Settings.System.putString(mContentResolver, ETHERNET_STATIC_GATEWAY, info.getRouteAddr());
        String dnsAddr = info.getDnsAddr();
        // The DNS string is split on commas; only the first two entries are stored, and a missing
        // entry is written as an empty string, which getSavedEthConfig reads back as absent.
        String[] dnses = dnsAddr != null ? dnsAddr.split(",") : new String[0];
        Settings.System.putString(mContentResolver, ETHERNET_STATIC_DNS1, dnses.length > 0 ? dnses[0] : "");
        Settings.System.putString(mContentResolver, ETHERNET_STATIC_DNS2, dnses.length > 1 ? dnses[1] : "");
        // Only the exact text "manual" stores 1; any other mode, including null, stores 0.
        Settings.System.putInt(mContentResolver, ETHERNET_USE_STATIC_IP, "manual".equals(info.getConnectMode()) ? 1 : 0);
    }

    @Override
    public String[] getDeviceNameList() {
        String ethname = getEthernetIfaceName();
        if (ethname != null && !ethname.isEmpty())
            return new String[] { ethname };
        else
            return new String[] {};
    }

    @Override
    public void setEthEnabled(boolean yes) {
        setEthernetEnabled(yes);
    }

    // Read from Settings.Secure, unlike the static-IP keys kept in Settings.System; treated as on
    // when unset.
    private static final String ETHERNET_ON = "ethernet_on";
    
    @Override
    public int getEthState() {
    	// Returns 2 only when an interface name exists and "ethernet_on" is 1 or unset, otherwise
    	// 1; isEthDeviceUp treats 2 as enabled.
    	String ethname = getEthernetIfaceName();
        if (ethname != null && !ethname.isEmpty())
        	return Settings.Secure.getInt(mContentResolver, ETHERNET_ON, 1) == 1 ? 2 : 1;
        else
        	return 1;
    }

    @Override
    public boolean ethConfigured() {
        return isEthConfigured();
    }

    @Override
    public DhcpInfo getDhcpInfo() {
        DhcpInfo info = new DhcpInfo();
        String intf = getEthernetIfaceName();
        // Without an interface name every field keeps its DhcpInfo default; with "eth0", values
        // come from properties such as "dhcp.eth0.ipaddress", and missing or unparseable ones
        // become 0.
        if (intf != null && !intf.isEmpty()) {
            String prefix = "dhcp." + intf + ".";
            info.dns1 = parseInetAddress(ReflectionUtil.getSystemProperty(prefix + "dns1"));
            info.dns2 = parseInetAddress(ReflectionUtil.getSystemProperty(prefix + "dns2"));
            info.gateway = parseInetAddress(ReflectionUtil.getSystemProperty(prefix + "gateway"));
            info.ipAddress = parseInetAddress(ReflectionUtil.getSystemProperty(prefix + "ipaddress"));
            info.leaseDuration = parseInteger(ReflectionUtil.getSystemProperty(prefix + "leasetime"));
            info.netmask = parseInetAddress(ReflectionUtil.getSystemProperty(prefix + "mask"));
            info.serverAddress = parseInetAddress(ReflectionUtil.getSystemProperty(prefix + "server"));
        }
        return info;
    }

    @Override
    public int getTotalInterface() {
        String intf = getEthernetIfaceName();
        return intf != null && !intf.isEmpty() ? 1 : 0;
    }

    @Override
    public void ethSetDefaultConf() {
        // Overwrites the stored static settings with whatever a newly constructed EthernetDevInfo
        // holds.
        updateEthDevInfo(new EthernetDevInfo());
    }

    @Override
    public boolean isEthDeviceUp() {
        // The && chain short-circuits in order, so the reflective state calls run only once the
        // enabled check passes; carrier and connect states need only be non-zero.
        return getEthState() == 2 &&
                getEthernetIfaceState() == ETHER_IFACE_STATE_UP &&
                getEthernetCarrierState() != ETHER_STATE_DISCONNECTED &&
                getEthernetConnectState() != ETHER_STATE_DISCONNECTED;
    }

    @Override
    public boolean isEthDeviceAdded() {
        String intf = getEthernetIfaceName();
        return intf != null && !intf.isEmpty();
    }

    /* private and fields: */
    private final ContentResolver mContentResolver;
    private final Object mEthernetManager;

    private static final String ETHERNET_USE_STATIC_IP = "ethernet_use_static_ip";
    private static final String ETHERNET_STATIC_IP = "ethernet_static_ip";
    private static final String ETHERNET_STATIC_GATEWAY = "ethernet_static_gateway";
    private static final String ETHERNET_STATIC_NETMASK = "ethernet_static_netmask";
    private static final String ETHERNET_STATIC_DNS1 = "ethernet_static_dns1";
    private static final String ETHERNET_STATIC_DNS2 = "ethernet_static_dns2";
    private static final Object[] NO_ARGS = new Object[0];

    private static final Method gMethod_getEthernetConnectState;
    private static final Method gMethod_getEthernetIfaceState;
    private static final Method gMethod_getEthernetCarrierState;
    private static final Method gMethod_setEthernetEnabled;
    private static final Method gMethod_getEthernetIfaceName;

}
