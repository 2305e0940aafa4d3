/*
 * Holds pending Ethernet settings in static fields and pushes them to the default interface
 * through EthernetManagerCompat. All state is guarded by one reentrant read-write lock, and every
 * method here that locks takes the write side. The usual flow starts with setting the fields and
 * marking pendingApply. isReadyToApply and isConfigApplied then check the pending values against
 * the live configuration, and apply() writes them as a read-modify-write of that configuration.
 * reset() clears everything, and putValue is a helper for building name/value JSON arrays.
 */
package com.norrelio.adapi.config;

import android.net.InetAddresses;
import android.net.Uri;
import android.net.wifi.WifiEnterpriseConfig;
import android.os.Build;
import android.util.Log;

import com.norrelio.adapi.ISignageService;
import com.norrelio.compat.net.EthernetConfigCompat;
import com.norrelio.compat.net.EthernetManagerCompat;
import com.norrelio.compat.net.IpConfigurationCompat;
import com.norrelio.compat.net.WifiEnterpriseConfigCompat;

import java.util.Arrays;
import java.util.stream.Collectors;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ConfigEthernet {

    /**
     * Shared by every method here. It is reentrant, so apply() and the other locked methods can
     * call each other on the same thread without deadlock.
     */
    public static final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    public static ISignageService signageService;
    public static EthernetManagerCompat ethernetManager;

    /**
     * Gates both apply() and isReadyToApply(): nothing is written until it is true. setDnsServers
     * is the only method here that sets it; apply() clears it only after a successful write.
     */
    public static boolean pendingApply = false;

    /**
     * Null means "leave the IP assignment as it is". True selects DHCP, and false selects static
     * addressing built from the four address fields below.
     */
    public static Boolean useDhcp = null;
    public static String ipAddress = null;
    public static String netmask = null;
    public static String gateway = null;
    public static List<String> dnsServers = null;

    /**
     * Null leaves security untouched. "OPEN" and "EAP" are the values acted on; isReadyToApply
     * rejects any other string.
     */
    public static String securityType = null;
    public static String eapMethod = null;
    public static String phase2Method = null;
    public static String identity = null;
    public static String anonymousIdentity = null;
    public static String password = null;
    public static String caPath = null;
    public static String caCertificates = null;
    public static String clientCertificate = null;
    public static String domainSuffixMatch = null;
    public static Boolean trustOnFirstUse = null;

    static public void setDnsServers(String[] dnsServers) {

        // Keeps only numeric IP literals, and parseNumericAddress does no DNS lookup. For example,
        // a list holding one dotted-quad address and one hostname stores just the address. An
        // empty array stores an empty list and still marks the settings pending, while a null
        // array throws from Arrays.stream.
        List<String> goodDnsServers = Arrays.stream(dnsServers)
                .filter(dns -> {
                    InetAddress ipAddress;
                    try {
                        ipAddress = InetAddresses.parseNumericAddress(dns);
                    } catch (IllegalArgumentException iae) {
                        return false;
                    }
                    return ipAddress != null;
                })
                .collect(Collectors.toList());

        if (!goodDnsServers.stream().allMatch(dns -> {
            InetAddress ipAddress;
            try {
                ipAddress = InetAddresses.parseNumericAddress(dns);
            } catch (IllegalArgumentException iae) {
                return false;
            }
            return ipAddress != null;
        })) {
            return;
        }

        // The list is swapped in and pendingApply is raised under the write lock, so a concurrent
        // apply() sees both or neither.
        lockWrite();
        ConfigEthernet.dnsServers = goodDnsServers;
        pendingApply = true;
        unlockWrite();
    }

    static public void apply() {

        // lockWrite sits inside the try, so every early return below still reaches the unlock in
        // finally.
        try {
            lockWrite();
            if (!pendingApply) {
                return;
            }

            EthernetManagerCompat ethernetManager = ConfigEthernet.ethernetManager;
            if (ethernetManager == null) {
                return;
            }

            // Starts from the current configuration, so any field left null here keeps its
            // existing value when the configuration is written back.
            EthernetConfigCompat config = ethernetManager.getConfiguration(ethernetManager.getDefaultInterface());

            if (ConfigEthernet.useDhcp != null) {

                if (ConfigEthernet.useDhcp) {
                    config.ipConfiguration = new IpConfigurationCompat(IpConfigurationCompat.IpAssignment.DHCP, null);
                } else {
                    // Static mode takes whatever ipAddress, netmask, gateway and dnsServers hold
                    // at this moment; callers are expected to have passed isReadyToApply, which
                    // checks the address and mask.
                    config.ipConfiguration = new IpConfigurationCompat(IpConfigurationCompat.IpAssignment.STATIC,
                            com.norrelio.adapi.config.ConfigNetworkUtils.buildStaticIpConfig(ipAddress, netmask,
                                    gateway, dnsServers));
                }
            }

            // Set only when a new enterprise configuration is built, and used afterwards to decide
            // whether the certificate listing is requested.
            boolean enterpriseChanged = false;
            if (ConfigEthernet.securityType != null) {

                // security type codes: 0 = open, 3 = EAP
                switch (ConfigEthernet.securityType) {
                    case "OPEN":
                        config.setSecurityType(0);
                        break;
                    case "EAP":
                        config.setSecurityType(3);

                        // With "EAP" but no eapMethod, the security type still changes but the
                        // existing enterprise configuration is kept.
                        if (eapMethod != null) {
                            enterpriseChanged = true;

                            WifiEnterpriseConfigCompat enterpriseConfig = new WifiEnterpriseConfigCompat();
                            final WifiEnterpriseConfig wifiEnterpriseConfig = enterpriseConfig.wifiEnterpriseConfig;

                            wifiEnterpriseConfig.setEapMethod(WifiEnterpriseConfigCompat.Eap.fromName(eapMethod));
                            wifiEnterpriseConfig.setPhase2Method(WifiEnterpriseConfigCompat.Phase2.fromName(phase2Method));
                            wifiEnterpriseConfig.setIdentity(identity);
                            wifiEnterpriseConfig.setAnonymousIdentity(anonymousIdentity);
                            wifiEnterpriseConfig.setPassword(password);
                            enterpriseConfig.setCaPath(caPath);
                            enterpriseConfig.setCaCertificateAliases(ConfigNetworkUtils.parseAddressList(caCertificates));
                            // clientCertificate is percent-decoded before use.
                            enterpriseConfig.setClientCertificateAlias(ConfigEthernet.clientCertificate != null ? Uri.decode(ConfigEthernet.clientCertificate) : null);

                            String domainSuffixMatch = ConfigEthernet.domainSuffixMatch;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                wifiEnterpriseConfig.setDomainSuffixMatch(domainSuffixMatch);
                            }

                            Boolean trustOnFirstUse = ConfigEthernet.trustOnFirstUse;
                            // A null trustOnFirstUse counts as false. Both this and
                            // domainSuffixMatch are applied only on API 23 (M) and later.
                            boolean tofu = trustOnFirstUse != null ? trustOnFirstUse : false;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                wifiEnterpriseConfig.enableTrustOnFirstUse(tofu);
                            }

                            // Runs after all setters, so every value set above is part of what
                            // gets attached to config.
                            enterpriseConfig.applyChanges();

                            config.enterpriseConfig = enterpriseConfig;
                        }
                        break;
                }
            }

            ethernetManager.setConfiguration(ethernetManager.getDefaultInterface(), config);

            ISignageService signageService = ConfigEthernet.signageService;
            // Requests a certificate listing only when EAP credentials were replaced, passing the
            // usage filter as a JSON string such as {"usages":["EAP-ETHERNET"]}.
            if (signageService != null && enterpriseChanged) {

                final JSONObject eventObject = new JSONObject()
                        .put("usages", new JSONArray().put("EAP-ETHERNET"));

                signageService.getCertificateManager().listCertificates(eventObject.toString());
            }

            // Reached only when everything above succeeded. On an exception pendingApply stays
            // true, so a later apply() retries with the same values.
            pendingApply = false;
        } catch (Exception e) {
            Log.e("ConfigEthernet", "apply", e);
        } finally {
            unlockWrite();
        }
    }

    // returns true when the pending settings differ from the current configuration
    static public boolean isConfigApplied() {

        try {

            lockWrite();

            // A configuration that is not ready is reported as having nothing to apply, so callers
            // never try to push incomplete settings.
            if (!isReadyToApply()) {
                return false;
            }

            EthernetManagerCompat ethernetManager = ConfigEthernet.ethernetManager;
            if (ethernetManager == null) {
                return false;
            }

            EthernetConfigCompat config = ethernetManager.getConfiguration(ethernetManager.getDefaultInterface());

            final Boolean useDhcp = ConfigEthernet.useDhcp;
            if (useDhcp != null) {

                IpConfigurationCompat ipConfiguration = config.ipConfiguration;

                // For DHCP only the assignment mode is compared. For static mode the full address
                // block is compared as well, using the same builder apply() uses.
                if (useDhcp) {

                    if (ipConfiguration.ipAssignment != IpConfigurationCompat.IpAssignment.DHCP) {
                        return true;
                    }
                } else {
                    if (ipConfiguration.ipAssignment != IpConfigurationCompat.IpAssignment.STATIC) {
                        return true;
                    }

                    if (!ConfigNetworkUtils.buildStaticIpConfig(ipAddress, netmask, gateway, dnsServers)
                            .equals(ipConfiguration.staticIpConfiguration)) {
                        return true;
                    }
                }
            }

            if (ConfigEthernet.securityType != null) {

                int securityType = config.getSecurityType();

                switch (ConfigEthernet.securityType) {
                    case "OPEN":
                        if (securityType != 0) {
                            return true;
                        }
                        break;
                    // Any security type other than "OPEN" counts as differing without reading the
                    // live settings, so an "EAP" request always reports a pending change.
                    default:
                        return true;
                }
            }

            return false;
        } catch (Exception e) {
            return false;
        } finally {
            unlockWrite();
        }
    }

    /**
     * Reads the fields without locking; isConfigApplied calls it while already holding the write
     * lock. For example, pendingApply=true with useDhcp=false and an address and mask that
     * parseLinkAddress cannot combine gives false.
     */
    public static boolean isReadyToApply() {

        if (!pendingApply ||
                useDhcp != null && !useDhcp && com.norrelio.adapi.config.ConfigNetworkUtils
                        .parseLinkAddress(ipAddress, netmask) == null) {
            return false;
        }

        String securityType = ConfigEthernet.securityType;
        if (securityType != null) {

            // "OPEN" needs nothing more, "EAP" needs an eapMethod, and any other string makes the
            // whole configuration not ready.
            switch (securityType) {
                case "OPEN":
                    break;
                case "EAP":
                    if (eapMethod == null) {
                        return false;
                    }
                    break;
                default:
                    return false;
            }
        }

        return true;
    }

    /**
     * Appends {"name": name, "value": v} where v is the value, or def if the value is null. For
     * example, putValue(a, "x", null, "auto") appends "auto" as the value.
     */
    public static void putValue(JSONArray array, String name, Object value, String def) throws JSONException {

        Object v = value != null ? value : def;
        // Skips the entry when both value and def are null or the chosen value equals "".
        // Non-string values such as 0 or false are still appended.
        if (v == null || v.equals("")) {
            return;
        }

        array.put(new JSONObject()
                .put("name", name)
                .put("value", v));
    }

    /**
     * Clears pendingApply together with every setting, so a later apply() does nothing until new
     * values are marked pending.
     */
    static public void reset() {

        lockWrite();

        pendingApply = false;

        useDhcp = null;
        ipAddress = null;
        netmask = null;
        gateway = null;
        dnsServers = null;

        securityType = null;
        eapMethod = null;
        phase2Method = null;
        identity = null;
        anonymousIdentity = null;
        password = null;
        caPath = null;
        caCertificates = null;
        clientCertificate = null;
        domainSuffixMatch = null;
        trustOnFirstUse = null;

        unlockWrite();
    }


    /**
     * Every call must be matched by unlockWrite on the same thread; unlocking a lock the thread
     * does not hold throws IllegalMonitorStateException.
     */
    static public void lockWrite() {

        final ReentrantReadWriteLock lock = ConfigEthernet.lock;

        lock.writeLock().lock();
    }

    static public void unlockWrite() {

        final ReentrantReadWriteLock lock = ConfigEthernet.lock;

        lock.writeLock().unlock();
    }
}
