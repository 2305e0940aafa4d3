/*
 * Keeps a static IP configuration as four plain fields (an address, a gateway, a DNS server list
 * and a domains string) and converts them to and from android.net.StaticIpConfiguration by
 * reflection. The static block resolves the handles once per class load. From Android 12 (S) on it
 * takes the Builder, its setters and the getters; before that it takes the public no-argument
 * constructor and the public fields. toPlatform writes the fields into a new platform object, and
 * the Object constructor reads one back, each choosing the same path by SDK level. equals,
 * hashCode and toString work on the four fields.
 */
package com.norrelio.compat.net;

import android.net.LinkAddress;
import android.os.Build;

import java.util.Objects;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class StaticIpConfigurationCompat {
    /**
     * Its inner linkAddress field is the platform value that toPlatform hands to the setter or the
     * field.
     */
    public LinkAddressCompat linkAddress;
    public InetAddress gateway;
    public String domains;
    /**
     * Final, so callers fill it in place; its order counts for equals and for the list the
     * platform object receives.
     */
    public final ArrayList<InetAddress> dnsServers = new ArrayList<>();

    /**
     * Only one of these is set on a given release: builderConstructor from S on, configConstructor
     * before it. Either one stays null if its lookup failed.
     */
    public static final Constructor builderConstructor;
    public static final Constructor configConstructor;

    public static final Field ipAddressField;
    public static final Field gatewayField;
    public static final Field dnsServersField;
    public static final Field domainsField;

    public static final Method setIpAddressMethod;
    public static final Method setGatewayMethod;
    public static final Method setDnsServersMethod;
    public static final Method setDomainsMethod;
    public static final Method buildMethod;

    public static final Method getIpAddressMethod;
    public static final Method getGatewayMethod;
    public static final Method getDnsServersMethod;
    public static final Method getDomainsMethod;

    static {
        Constructor builderCtor = null;
        Constructor configCtor = null;
        Field ipAddrFld = null;
        Field gatewayFld = null;
        Field dnsServersFld = null;
        Field domainsFld = null;
        Method setIpAddrM = null;
        Method setGatewayM = null;
        Method setDnsServersM = null;
        Method setDomainsM = null;
        Method buildM = null;
        Method getIpAddrM = null;
        Method getGatewayM = null;
        Method getDnsServersM = null;
        Method getDomainsM = null;
        // A failed lookup skips the remaining ones; earlier results are kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                Class configClass = Class.forName("android.net.StaticIpConfiguration");
                Class builderClass = Class.forName("android.net.StaticIpConfiguration$Builder");
                builderCtor = builderClass.getConstructor();
                setIpAddrM = builderClass.getMethod("setIpAddress", LinkAddress.class);
                setGatewayM = builderClass.getMethod("setGateway", InetAddress.class);
                // getMethod needs the exact declared parameter type, so the DNS setter is looked
                // up with Iterable rather than a List type.
                setDnsServersM = builderClass.getMethod("setDnsServers", Iterable.class);
                setDomainsM = builderClass.getMethod("setDomains", String.class);
                buildM = builderClass.getMethod("build");
                getIpAddrM = configClass.getMethod("getIpAddress");
                getGatewayM = configClass.getMethod("getGateway");
                getDnsServersM = configClass.getMethod("getDnsServers");
                getDomainsM = configClass.getMethod("getDomains");
            } catch (Exception e) { }
        } else {
            try {
                Class configClass = Class.forName("android.net.StaticIpConfiguration");
                configCtor = configClass.getConstructor();
                ipAddrFld = configClass.getField("ipAddress");
                gatewayFld = configClass.getField("gateway");
                dnsServersFld = configClass.getField("dnsServers");
                domainsFld = configClass.getField("domains");
            } catch (Exception e) { }
        }

        builderConstructor = builderCtor;
        configConstructor = configCtor;

        ipAddressField = ipAddrFld;
        gatewayField = gatewayFld;
        dnsServersField = dnsServersFld;
        domainsField = domainsFld;

        setIpAddressMethod = setIpAddrM;
        setGatewayMethod = setGatewayM;
        setDnsServersMethod = setDnsServersM;
        setDomainsMethod = setDomainsM;
        buildMethod = buildM;

        getIpAddressMethod = getIpAddrM;
        getGatewayMethod = getGatewayM;
        getDnsServersMethod  = getDnsServersM;
        getDomainsMethod  = getDomainsM;
    }

    /**
     * Returns null when a reflective handle is missing or any lookup, cast or field access fails,
     * because those errors land in the generic catch. An exception thrown by the platform code
     * itself is rethrown as a RuntimeException whose cause is that exception.
     */
    public final Object toPlatform() {
        Object config = null;
        ArrayList dnsServers = this.dnsServers;
        int version = Build.VERSION.SDK_INT;
        try {
            if (version >= Build.VERSION_CODES.S) {
                Object builder = builderConstructor.newInstance();
                // A null linkAddress is passed on as null.
                setIpAddressMethod.invoke(builder, linkAddress == null ? null : linkAddress.linkAddress);
                setGatewayMethod.invoke(builder, gateway);
                setDnsServersMethod.invoke(builder, dnsServers);
                setDomainsMethod.invoke(builder, domains);
                config = buildMethod.invoke(builder);
            } else {
                config = configConstructor.newInstance();
                ipAddressField.set(config, linkAddress == null ? null : linkAddress.linkAddress);
                gatewayField.set(config, gateway);
                // Below S, the platform object's own DNS list is read back and appended to, which
                // requires its constructor to have set it to an ArrayList. With two servers here,
                // the new object's list ends with those two in the same order.
                ArrayList dnsServers_ = (ArrayList) dnsServersField.get(config);
                dnsServers_.addAll(dnsServers);
                domainsField.set(config, domains);
            }
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getTargetException());
        } catch (Exception e) {
            config = null;
        }
        return config;
    }

    //--------------------------------------------------------------------
    // Methods
    //--------------------------------------------------------------------

    @Override
    public final boolean equals(Object o) {
        // Compares the fields in declaration order and returns at the first mismatch. dnsServers
        // uses list equality, so the same servers in another order are unequal.
        boolean ret = true;
        if (this == o) {
            return ret;
        }
        if (!(o instanceof StaticIpConfigurationCompat)) {
            ret = false;
            return ret;
        }
        StaticIpConfigurationCompat that = (StaticIpConfigurationCompat) o;
        if (that == null || !Objects.equals(linkAddress, that.linkAddress)) {
            ret = false;
            return ret;
        }
        if (!Objects.equals(gateway, that.gateway)) {
            ret = false;
            return ret;
        }
        if (!dnsServers.equals(that.dnsServers)) {
            ret = false;
            return ret;
        }
        if (!Objects.equals(domains, that.domains)) {
            ret = false;
            return ret;
        }
        return ret;
    }

    @Override
    public final int hashCode() {
        // Folds the fields in with seed 611 and multiplier 47, adding the DNS list last without a
        // multiply. With every field null and no servers this gives ((611*47)*47)*47 + 1 =
        // 63435854, the 1 being an empty list's hash.
        int ret = (611 + (linkAddress == null ? 0 : linkAddress.linkAddress.hashCode())) * 47;
        ret = (ret + (gateway == null ? 0 : gateway.hashCode())) * 47;
        ret = (ret + (domains == null ? 0 : domains.hashCode())) * 47;
        ret += dnsServers.hashCode();
        return ret;
    }

    @Override
    public final String toString() {
        // With no address, gateway, servers or domains the result is "IP address Gateway  DNS
        // servers: [ ] Domains ", each absent value simply left out.
        int len = dnsServers.size();
        StringBuffer str = new StringBuffer();
        str.append("IP address ");
        if (linkAddress != null) {
            str.append(linkAddress).append(" ");
        }

        str.append("Gateway ");
        if (gateway != null) {
            str.append(gateway.getHostAddress()).append(" ");
        }

        str.append(" DNS servers: [");
        for (int i = 0; i < len; i++) {
            str.append(" ").append(((InetAddress) dnsServers.get(i)).getHostAddress());
        }
        str.append(" ] Domains ");
        if (domains != null) {
            str.append(domains);
        }
        return str.toString();
    }

    //--------------------------------------------------------------------
    // Constructors
    //--------------------------------------------------------------------

    public StaticIpConfigurationCompat() {
    }

    /**
     * Reads the four values through the getters from S on and through the fields before that,
     * choosing by SDK level just as toPlatform does.
     */
    public StaticIpConfigurationCompat(Object src) {
        this();
        int version = Build.VERSION.SDK_INT;
        // All four reads come before any field is set. So a missing handle, a null or wrong-typed
        // src, or an exception thrown by a getter is swallowed, and the object is left empty
        // rather than raising a RuntimeException as toPlatform would.
        try {
            if (version >= Build.VERSION_CODES.S) {
                Object linkAddress = getIpAddressMethod.invoke(src);
                InetAddress gateway = (InetAddress) getGatewayMethod.invoke(src);
                List dnsServers = (List) getDnsServersMethod.invoke(src);
                String domains = (String) getDomainsMethod.invoke(src);
                this.linkAddress = linkAddress != null ? new LinkAddressCompat(linkAddress) : null;
                this.gateway = gateway;
                // A null platform list leaves dnsServers empty rather than failing.
                if (dnsServers != null) {
                    this.dnsServers.addAll(dnsServers);
                }
                this.domains = domains;
            } else {
                Object linkAddress = ipAddressField.get(src);
                InetAddress gateway = (InetAddress) gatewayField.get(src);
                List dnsServers = (List) dnsServersField.get(src);
                String domains = (String) domainsField.get(src);
                this.linkAddress = linkAddress != null ? new LinkAddressCompat(linkAddress) : null;
                this.gateway = gateway;
                if (dnsServers != null) {
                    this.dnsServers.addAll(dnsServers);
                }
                this.domains = domains;
            }
        } catch (Exception e) { }
    }
}
