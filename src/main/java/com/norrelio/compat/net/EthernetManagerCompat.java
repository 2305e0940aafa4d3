/*
 * Reads and writes Ethernet configuration and interface availability by trying sources in order:
 * the EthernetManagerEx framework extension, then the platform EthernetManager through reflection,
 * then generic checks. The static block resolves platform methods once. On Android P and later it
 * uses interface-aware variants; below P it uses single-interface variants, and only the name eth0
 * is served there. Each public method falls through to the next source when one is missing or
 * throws, except that a failure inside a reflected platform call is rethrown as a
 * RuntimeException. Configuration travels as EthernetConfigCompat.
 */
package com.norrelio.compat.net;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.ethernet.EthernetManagerEx;
import android.os.Build;

import com.norrelio.compat.annotation.FrameworkExtensionInterfaceCompat;
import com.norrelio.compat.util.ProxyUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

public class EthernetManagerCompat {
    /**
     * Extension version as reported at class load; methods compare it with thresholds to decide
     * whether to make extension calls.
     */
    public final static int version = FrameworkExtensionInterfaceCompat.getVersion("android.net.ethernet.EthernetManagerEx");

    public final static Method isAvailableMethod;
    public final static Method getConfigurationMethod;
    public final static Method setConfigurationMethod;
    public final static Method getAvailableInterfacesMethod;
    public final static Method isAvailableWithIfaceMethod;
    public final static Method getConfigurationWithIfaceMethod;
    public final static Method setConfigurationWithIfaceMethod;

    public final ConnectivityManager connectivityManager;
    public final EthernetManagerEx managerEx;
    public final Object service;
    public final PackageManager packageManager;

    static {
        // Lookups run in order inside one try. A failure leaves later methods null but keeps those
        // already found. isAvailable is looked up on both branches.
        Method getConfigurationWithIface = null;
        Method setConfigurationWithIface = null;
        Method isAvailableWithIface = null;
        Method getConfiguration = null;
        Method setConfiguration = null;
        Method isAvailable = null;
        Method getAvailableInterfaces = null;

        try {
            Class<?> managerClass;
            Class<?> configurationClass;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                managerClass = Class.forName("android.net.EthernetManager");
                configurationClass = Class.forName("android.net.IpConfiguration");
                isAvailable = managerClass.getMethod("isAvailable");
                getConfigurationWithIface = managerClass.getMethod("getConfiguration", String.class);
                setConfigurationWithIface = managerClass.getMethod("setConfiguration", String.class, configurationClass);
                isAvailableWithIface = managerClass.getMethod("isAvailable", String.class);
                getAvailableInterfaces = managerClass.getMethod("getAvailableInterfaces");
            } else {
                managerClass = Class.forName("android.net.EthernetManager");
                configurationClass = Class.forName("android.net.IpConfiguration");
                getConfiguration = managerClass.getMethod("getConfiguration");
                setConfiguration = managerClass.getMethod("setConfiguration", configurationClass);
                isAvailable = managerClass.getMethod("isAvailable");
            }
        } catch (Exception ex) {}

        getConfigurationWithIfaceMethod = getConfigurationWithIface;
        setConfigurationWithIfaceMethod = setConfigurationWithIface;
        isAvailableWithIfaceMethod = isAvailableWithIface;
        getConfigurationMethod = getConfiguration;
        setConfigurationMethod = setConfiguration;
        isAvailableMethod = isAvailable;
        getAvailableInterfacesMethod = getAvailableInterfaces;
    }

    /**
     * managerEx stays null unless the extension version is positive and the cast succeeds. The raw
     * service is kept for the reflective calls.
     */
    public EthernetManagerCompat(Object service, Context context) {
        EthernetManagerEx managerEx = null;
        try {
            if (version > 0)
                managerEx = (EthernetManagerEx) ProxyUtil.castIfAllInstances(service, EthernetManagerEx.class);
        } catch (Exception ex) {}

        this.service = service;
        this.managerEx = managerEx;
        this.connectivityManager = (ConnectivityManager)  context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.packageManager = context.getPackageManager();
    }


    /**
     * Returns null when the ethernet system service is absent.
     */
    public static EthernetManagerCompat create(Context context) {
        Object service = context.getSystemService("ethernet");
        if (service != null)
            return new EthernetManagerCompat(service, context);

        return null;
    }

    public final String[] getAvailableInterfaces() {
        try {
            // Stage one is the extension list, used from version 20230306 on; its errors are
            // swallowed.
            if (managerEx != null && version >= 20230306) {
                return this.managerEx.getAvailableInterfacesEx();
            }
        } catch (Exception ex) { }

        try {
            // Stage two: on P and later the platform list is returned as is, even when empty, so
            // later stages run only if that method is missing. Below P, a true isAvailable yields
            // just eth0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (getAvailableInterfacesMethod != null) {
                    return (String[]) getAvailableInterfacesMethod.invoke(this.service);
                }
            } else {
                if (isAvailableMethod != null) {
                    if ((Boolean) isAvailableMethod.invoke(this.service))
                        return new String[]{"eth0"};
                }
            }
        } catch (InvocationTargetException ite) {
            throw new RuntimeException(ite.getTargetException());
        } catch (Exception ex) { }

        try {
            // Stage three passes ConnectivityManager's networks through EthernetNetworkFilter and
            // NetworkNameMapper; only a non-empty result is returned.
            String[] interfaceNames = (String[]) Arrays.stream(connectivityManager.getAllNetworks())
                    .filter(new EthernetNetworkFilter(this))
                    .map(new NetworkNameMapper(this))
                    .toArray(size -> new String[size]);

            if (interfaceNames != null && interfaceNames.length > 0)
                return interfaceNames;
        } catch (Exception ex) {
        }

        try {
            // Stage four returns eth0 if a network interface of that name exists; otherwise the
            // result is an empty array.
            if (NetworkInterfaceCompat.getByName("eth0") != null)
                return new String[] { "eth0" };
        } catch (Exception ex) {
        }

        return new String[] {};
    }

    public final EthernetConfigCompat getConfiguration(String iface) {
        // A null name yields a default config rather than null.
        if (iface == null)
            return new EthernetConfigCompat();

        try {
            if (managerEx != null) {
                // On P and later, the extension serves any name from version 20200110 on. Below P
                // it serves only eth0, from version 20180720 on. Other cases, and any extension
                // errors, drop to reflection.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    if (version >= 20200110)
                        return new EthernetConfigCompat(managerEx.getConfigEx(iface));
                } else {
                    if (version >= 20180720 && "eth0".equals(iface))
                        return new EthernetConfigCompat(managerEx.getConfigEx());
                }
            }
        } catch (Exception ex) { }

        // The reflective path fills only the IP part; key management and enterprise settings stay
        // at their defaults. A missing reflected method ends in a swallowed exception, and this
        // default config is returned.
        EthernetConfigCompat config = new EthernetConfigCompat();
        try {
            Object ipConfig = null;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ipConfig = getConfigurationWithIfaceMethod.invoke(service, iface);
            } else {
                if ("eth0".equals(iface))
                    ipConfig = getConfigurationMethod.invoke(service);
            }

            if (ipConfig != null) {
                config.setIpConfiguration(new IpConfigurationCompat(ipConfig));
            }
        } catch (InvocationTargetException ite) {
            throw new RuntimeException(ite.getTargetException());
        } catch (Exception ex) {
        }

        return config;
    }

    public final String getDefaultInterface() {
        // Below P, or when no interface is found, the answer is eth0. Example: on P with eth1 and
        // eth0 available in that order, eth1 is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String[] interfaceNames = getAvailableInterfaces();
            if (interfaceNames.length > 0) {
                return interfaceNames[0];
            }
        }

        return "eth0";
    }

    public final boolean isAvailable() {
        try {
            // Tries the platform isAvailable first, then the android.hardware.ethernet feature
            // flag, then whether getAvailableInterfaces returns any name.
            if (isAvailableMethod != null) {
                return (Boolean) isAvailableMethod.invoke(this.service);
            }
        } catch (InvocationTargetException ite) {
            throw new RuntimeException(ite.getTargetException());
        } catch (Exception ex) { }

        if (packageManager.hasSystemFeature("android.hardware.ethernet"))
            return true;

        String[] interfaceNames = getAvailableInterfaces();
        return interfaceNames != null && interfaceNames.length > 0;
    }

    public final boolean isInterfaceAvailable(String iface) {
        try {
            // Below P, only eth0 is checked through isAvailable. Other names, or a missing method,
            // fall to membership in getAvailableInterfaces. Example: below P, eth1 counts as
            // available only if that list contains it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (isAvailableWithIfaceMethod != null) {
                    return (Boolean) isAvailableWithIfaceMethod.invoke(this.service, iface);
                }
            } else {
                if (isAvailableMethod != null) {
                    if ("eth0".equals(iface))
                        return (Boolean) isAvailableMethod.invoke(this.service);
                }
            }
        } catch (InvocationTargetException ite) {
            throw new RuntimeException(ite.getTargetException());
        } catch (Exception ex) { }

        String[] interfaceNames = getAvailableInterfaces();
        return interfaceNames != null && Arrays.asList(interfaceNames).contains(iface);
    }

    public final void setConfiguration(String iface, EthernetConfigCompat config) {
        // A null name is ignored.
        if (iface == null)
            return;

        try {
            if (managerEx != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    if (version >= 20200110) {
                        // The whole config, including key management and enterprise settings, goes
                        // through the extension.
                        managerEx.setConfigEx(iface, config.toEthernetConfigEx());
                        return;
                    }
                } else {
                    // Below P, with the extension at version 20180720 or later, the method returns
                    // here even for names other than eth0, and those are not written anywhere.
                    if (version >= 20180720) {
                        if ("eth0".equals(iface))
                            managerEx.setConfigEx(config.toEthernetConfigEx());
                        return;
                    }
                }
            }
        } catch (Exception ex) { }

        try
        {
            // Only the IP configuration is sent on this path, and below P it is applied only for
            // eth0. Reflection failures other than those thrown by the platform call itself are
            // swallowed.
            Object ipConfig = config.getIpConfiguration().toIpConfiguration();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                setConfigurationWithIfaceMethod.invoke(this.service, iface, ipConfig);
            } else {
                if ("eth0".equals(iface))
                    setConfigurationMethod.invoke(this.service, ipConfig);
            }
        } catch (InvocationTargetException ite) {
             throw new RuntimeException(ite.getTargetException());
        } catch (Exception ex) {}

    }
}
