package com.norrelio.runner;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The device's platform key stores, which the JVM under Robolectric lacks: "AndroidCAStore", the
 * trusted CA certificates (the system's, here the JVM's, under "system:" aliases, and those a
 * device admin installed, under "user:" aliases), and "AndroidKeyStore", the app's own keys.
 * Each boot starts with no user CAs and no app keys, as each test starts with a new app.
 */
public final class DeviceKeyStores extends Provider {
    /** The CA certificates installed through DevicePolicyManager, by alias. */
    static final Map<String, X509Certificate> userCaCerts = Collections.synchronizedMap(new LinkedHashMap<>());
    private static Map<String, Object[]> appKeys = Collections.synchronizedMap(new LinkedHashMap<>());

    private DeviceKeyStores() {
        super("DeviceKeyStores", "1", "the device's AndroidCAStore and AndroidKeyStore");
        put("KeyStore.AndroidCAStore", CaStore.class.getName());
        put("KeyStore.AndroidKeyStore", AppStore.class.getName());
    }

    /** Installs the provider (again: the classes of the running sandbox) with empty stores. */
    static void install() {
        Security.removeProvider("DeviceKeyStores");
        Security.addProvider(new DeviceKeyStores());
        userCaCerts.clear();
        appKeys = Collections.synchronizedMap(new LinkedHashMap<>());
    }

    static String userAlias(X509Certificate certificate) {
        return "user:" + Integer.toHexString(certificate.getSubjectX500Principal().hashCode()) + "."
                + Integer.toHexString(certificate.hashCode());
    }

    /** A key store's entries by alias (in the case given, as on the device), kept in memory. */
    public static class Entries extends KeyStoreSpi {
        Map<String, Object[]> entries = Collections.synchronizedMap(new LinkedHashMap<>());

        private Object[] entry(String alias) {
            return alias != null ? entries.get(alias) : null;
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            Object[] entry = entry(alias);
            return entry != null ? (Key) entry[0] : null;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Object[] entry = entry(alias);
            return entry != null && entry[0] != null ? ((Certificate[]) entry[1]).clone() : null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Object[] entry = entry(alias);
            return entry != null && ((Certificate[]) entry[1]).length > 0 ? ((Certificate[]) entry[1])[0] : null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            Object[] entry = entry(alias);
            return entry != null ? (Date) entry[2] : null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            entries.put(alias, new Object[] {key, chain != null ? chain.clone() : new Certificate[0], new Date()});
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            entries.put(alias, new Object[] {null, new Certificate[] {cert}, new Date()});
        }

        @Override
        public void engineDeleteEntry(String alias) {
            entries.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            synchronized (entries) {
                return Collections.enumeration(new ArrayList<>(entries.keySet()));
            }
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return entry(alias) != null;
        }

        @Override
        public int engineSize() {
            return entries.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            Object[] entry = entry(alias);
            return entry != null && entry[0] != null;
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            Object[] entry = entry(alias);
            return entry != null && entry[0] == null;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            synchronized (entries) {
                for (Map.Entry<String, Object[]> entry : entries.entrySet()) {
                    Certificate[] chain = (Certificate[]) entry.getValue()[1];
                    if (chain.length > 0 && chain[0].equals(cert)) return entry.getKey();
                }
            }
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }

    /** The trusted CAs as they stand when the store is loaded. */
    public static final class CaStore extends Entries {
        @Override
        public void engineLoad(InputStream stream, char[] password) {
            entries.clear();
            try (InputStream in = new FileInputStream(new File(System.getProperty("java.home"), "lib/security/cacerts"))) {
                KeyStore system = KeyStore.getInstance(KeyStore.getDefaultType());
                system.load(in, null);
                for (String alias : Collections.list(system.aliases())) {
                    engineSetCertificateEntry("system:" + alias, system.getCertificate(alias));
                }
                synchronized (userCaCerts) {
                    for (Map.Entry<String, X509Certificate> entry : userCaCerts.entrySet()) {
                        engineSetCertificateEntry(entry.getKey(), entry.getValue());
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The app's keys, kept from boot to shutdown. */
    public static final class AppStore extends Entries {
        public AppStore() {
            entries = appKeys;
        }
    }
}
