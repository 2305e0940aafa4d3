package com.norrelio.compat.net;

import android.net.wifi.WifiEnterpriseConfig;
import android.os.Build;
import android.text.TextUtils;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * Wraps a WifiEnterpriseConfig itself, not a copy. The CA certificates can be given as key store
 * aliases or as certificates, and the client credential as a certificate alias, a key pair alias
 * (API 31) or a key entry. Each setter writes its form at once; applyChanges then clears the other
 * forms of what was set last, because the platform keeps them side by side and installs an
 * embedded certificate or key entry in place of an alias.
 */
public class WifiEnterpriseConfigCompat {
    public final WifiEnterpriseConfig wifiEnterpriseConfig;

    /**
     * The CA form set last: 0 none, 1 aliases, 2 certificates.
     */
    public int caCertificateForm;
    /**
     * The client credential set last: 0 none, 1 certificate alias, 2 key pair alias, 3 key entry.
     */
    public int clientCredentialForm;

    public WifiEnterpriseConfigCompat() {
        this(new WifiEnterpriseConfig());
    }

    public WifiEnterpriseConfigCompat(WifiEnterpriseConfig config) {
        wifiEnterpriseConfig = config;
    }

    public final WifiEnterpriseConfig toWifiEnterpriseConfig() {
        return wifiEnterpriseConfig;
    }

    /**
     * Only PEAP, TLS and TTLS check the server certificate.
     */
    public final boolean supportsCaCertificate() {
        int eap = wifiEnterpriseConfig.getEapMethod();
        return eap == WifiEnterpriseConfig.Eap.PEAP || eap == WifiEnterpriseConfig.Eap.TLS
                || eap == WifiEnterpriseConfig.Eap.TTLS;
    }

    public final String getCaPath() {
        return wifiEnterpriseConfig.getCaPath();
    }

    public final void setCaPath(String path) {
        wifiEnterpriseConfig.setCaPath(path);
    }

    public final String[] getCaCertificateAliases() {
        return wifiEnterpriseConfig.getCaCertificateAliases();
    }

    /**
     * False, with nothing changed, for no aliases or when the platform refuses them.
     */
    public final boolean setCaCertificateAliases(String[] aliases) {
        if (aliases == null || aliases.length == 0) {
            return false;
        }
        try {
            wifiEnterpriseConfig.setCaCertificateAliases(aliases);
        } catch (Exception e) {
            return false;
        }
        caCertificateForm = 1;
        return true;
    }

    /**
     * Throws IllegalArgumentException when one of them is not a CA certificate.
     */
    public final void setCaCertificates(X509Certificate[] certificates) {
        wifiEnterpriseConfig.setCaCertificates(certificates);
        caCertificateForm = 2;
    }

    public final String getClientCertificateAlias() {
        return wifiEnterpriseConfig.getClientCertificateAlias();
    }

    /**
     * False, with nothing changed, for an empty alias or when the platform refuses it.
     */
    public final boolean setClientCertificateAlias(String alias) {
        if (TextUtils.isEmpty(alias)) {
            return false;
        }
        try {
            wifiEnterpriseConfig.setClientCertificateAlias(alias);
        } catch (Exception e) {
            return false;
        }
        clientCredentialForm = 1;
        return true;
    }

    /**
     * An alias of a KeyChain key pair granted to Wi-Fi authentication. False, with nothing
     * changed, below API 31, for an empty alias or when the platform refuses it.
     */
    public final boolean setClientKeyPairAlias(String alias) {
        if (Build.VERSION.SDK_INT < 31 || TextUtils.isEmpty(alias)) {
            return false;
        }
        try {
            wifiEnterpriseConfig.setClientKeyPairAlias(alias);
        } catch (Exception e) {
            return false;
        }
        clientCredentialForm = 2;
        return true;
    }

    /**
     * The chain starts with the client certificate. Below API 30 only that certificate is kept.
     */
    public final void setClientKeyEntry(PrivateKey privateKey, X509Certificate[] chain) {
        if (Build.VERSION.SDK_INT >= 30) {
            wifiEnterpriseConfig.setClientKeyEntryWithCertificateChain(privateKey, chain);
        } else {
            wifiEnterpriseConfig.setClientKeyEntry(privateKey, chain != null && chain.length > 0 ? chain[0] : null);
        }
        clientCredentialForm = 3;
    }

    /**
     * Takes a key entry set straight on wifiEnterpriseConfig as the client credential set last.
     */
    public final void refreshClientKeyEntry() {
        clientCredentialForm = 3;
    }

    /**
     * Clears the CA form and the client credentials other than the ones set last.
     */
    public final void applyChanges() {
        WifiEnterpriseConfig config = wifiEnterpriseConfig;
        switch (caCertificateForm) {
            case 1:
                config.setCaCertificates(null);
                break;
            case 2:
                config.setCaCertificateAliases(null);
                break;
        }
        if (clientCredentialForm != 0) {
            if (clientCredentialForm != 1) {
                config.setClientCertificateAlias(null);
            }
            if (clientCredentialForm != 2 && Build.VERSION.SDK_INT >= 31) {
                config.setClientKeyPairAlias(null);
            }
            if (clientCredentialForm != 3) {
                config.setClientKeyEntry(null, null);
            }
        }
        caCertificateForm = 0;
        clientCredentialForm = 0;
    }

    @Override
    public final String toString() {
        return wifiEnterpriseConfig.toString();
    }

    /**
     * EAP method names are the names of the WifiEnterpriseConfig.Eap constants.
     */
    public static abstract class Eap {
        public static final String[] names = { "NONE", "PEAP", "TLS", "TTLS", "PWD", "SIM", "AKA", "AKA_PRIME",
                "UNAUTH_TLS", "WAPI_CERT" };

        /**
         * Ignores case; an unknown or null name gives NONE.
         */
        public static int fromName(String name) {
            for (int i = 0; i < names.length; i++) {
                if (names[i].equalsIgnoreCase(name)) {
                    return i + WifiEnterpriseConfig.Eap.NONE;
                }
            }
            return WifiEnterpriseConfig.Eap.NONE;
        }

        /**
         * Null for a value that has no name.
         */
        public static String toName(int eap) {
            int i = eap - WifiEnterpriseConfig.Eap.NONE;
            return i >= 0 && i < names.length ? names[i] : null;
        }
    }

    /**
     * Phase 2 method names are the names of the WifiEnterpriseConfig.Phase2 constants.
     */
    public static abstract class Phase2 {
        public static final String[] names = { "NONE", "PAP", "MSCHAP", "MSCHAPV2", "GTC", "SIM", "AKA", "AKA_PRIME" };

        /**
         * Ignores case; an unknown or null name gives NONE.
         */
        public static int fromName(String name) {
            for (int i = 0; i < names.length; i++) {
                if (names[i].equalsIgnoreCase(name)) {
                    return i + WifiEnterpriseConfig.Phase2.NONE;
                }
            }
            return WifiEnterpriseConfig.Phase2.NONE;
        }

        /**
         * Null for a value that has no name.
         */
        public static String toName(int phase2) {
            int i = phase2 - WifiEnterpriseConfig.Phase2.NONE;
            return i >= 0 && i < names.length ? names[i] : null;
        }
    }
}
