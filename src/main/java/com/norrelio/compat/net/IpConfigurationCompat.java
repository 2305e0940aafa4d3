package com.norrelio.compat.net;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Mutable copy of a platform IpConfiguration: how the address is assigned and, for STATIC, the
 * static configuration. The platform's proxy settings are not carried.
 */
public class IpConfigurationCompat {
    /**
     * Same names as the platform's IpConfiguration.IpAssignment.
     */
    public enum IpAssignment {
        STATIC,
        DHCP,
        UNASSIGNED
    }

    public IpAssignment ipAssignment;
    public StaticIpConfigurationCompat staticIpConfiguration;

    public static final Class ipAssignmentClass;
    public static final Constructor configConstructor;
    public static final Method getIpAssignmentMethod;
    public static final Method setIpAssignmentMethod;
    public static final Method getStaticIpConfigurationMethod;
    public static final Method setStaticIpConfigurationMethod;

    static {
        // A failed lookup skips the remaining ones; earlier results are kept.
        Class ipAssignmentCls = null;
        Constructor configCtor = null;
        Method getIpAssignmentM = null;
        Method setIpAssignmentM = null;
        Method getStaticIpConfigurationM = null;
        Method setStaticIpConfigurationM = null;
        try {
            Class configClass = Class.forName("android.net.IpConfiguration");
            Class staticConfigClass = Class.forName("android.net.StaticIpConfiguration");
            ipAssignmentCls = Class.forName("android.net.IpConfiguration$IpAssignment");
            configCtor = configClass.getConstructor();
            getIpAssignmentM = configClass.getMethod("getIpAssignment");
            setIpAssignmentM = configClass.getMethod("setIpAssignment", ipAssignmentCls);
            getStaticIpConfigurationM = configClass.getMethod("getStaticIpConfiguration");
            setStaticIpConfigurationM = configClass.getMethod("setStaticIpConfiguration", staticConfigClass);
        } catch (Exception e) { }

        ipAssignmentClass = ipAssignmentCls;
        configConstructor = configCtor;
        getIpAssignmentMethod = getIpAssignmentM;
        setIpAssignmentMethod = setIpAssignmentM;
        getStaticIpConfigurationMethod = getStaticIpConfigurationM;
        setStaticIpConfigurationMethod = setStaticIpConfigurationM;
    }

    /**
     * Returns null when a needed reflective member is missing. An exception thrown by the platform
     * call itself is unwrapped and rethrown in a RuntimeException.
     */
    public final Object toIpConfiguration() {
        Object config;
        try {
            config = configConstructor.newInstance();
            setIpAssignmentMethod.invoke(config, Enum.valueOf(ipAssignmentClass, ipAssignment.name()));
            setStaticIpConfigurationMethod.invoke(config,
                    staticIpConfiguration == null ? null : staticIpConfiguration.toPlatform());
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getTargetException());
        } catch (Exception e) {
            config = null;
        }
        return config;
    }

    @Override
    public final String toString() {
        String ret = "IP assignment: " + ipAssignment + "\n";
        if (staticIpConfiguration != null) {
            ret += "Static configuration: " + staticIpConfiguration + "\n";
        }
        return ret;
    }

    public IpConfigurationCompat() {
        this(IpAssignment.UNASSIGNED, null);
    }

    public IpConfigurationCompat(IpAssignment ipAssignment, StaticIpConfigurationCompat staticIpConfiguration) {
        this.ipAssignment = ipAssignment;
        this.staticIpConfiguration = staticIpConfiguration;
    }

    /**
     * Both values are read before any field is assigned, so a failed read leaves this
     * configuration UNASSIGNED. The exception itself is swallowed.
     */
    public IpConfigurationCompat(Object src) {
        this();
        try {
            Enum ipAssignment = (Enum) getIpAssignmentMethod.invoke(src);
            Object staticIpConfiguration = getStaticIpConfigurationMethod.invoke(src);
            this.ipAssignment = IpAssignment.valueOf(ipAssignment.name());
            this.staticIpConfiguration = staticIpConfiguration != null
                    ? new StaticIpConfigurationCompat(staticIpConfiguration) : null;
        } catch (Exception e) { }
    }
}
