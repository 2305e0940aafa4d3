/*
 * Wraps a Java KeyStore holding user key entries and CA certificates, with fields that line up
 * with the columns of the CertificateKeyStore table: an optional link to a data row by id and
 * name, and an optional authority. Lookups build aliases from a prefix plus a name. User keys are
 * tried under USER_ plus the name and then under the bare name, CA certificates only under CA_
 * plus the name, and private keys are read with the KEYENTRY_PASSWORD constant as the entry
 * password. Info carries the certificate details kept alongside the store and can render them as
 * JSON.
 */
package com.norrelio.console;

import java.util.TimeZone;

import java.math.BigInteger;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CertificateKeyStore {
    public static final String KEY_ALIAS = "USER_";
    public static final String CA_ALIAS = "CA_";
    public static final String KEYENTRY_PASSWORD = "KEYENTRY_PASSWORD";

    public static class Info {
        public final String subject;
        public final String issuer;
        public final Date notBefore;
        public final Date notAfter;
        public final BigInteger serialNumber;
        public Info(final String subject, final String issuer, final Date notBefore, final Date notAfter, final BigInteger serialNumber) {
            this.subject = subject;
            this.issuer = issuer;
            this.notBefore = notBefore;
            this.notAfter = notAfter;
            this.serialNumber = serialNumber;
        }
        /**
         * Copies the details from an X509Certificate; the subject and issuer are the RFC 2253
         * string forms of the X.500 names.
         */
        public Info(final X509Certificate cert) {
            this.subject = cert.getSubjectX500Principal().getName();
            this.issuer = cert.getIssuerX500Principal().getName();
            this.notBefore = cert.getNotBefore();
            this.notAfter = cert.getNotAfter();
            this.serialNumber = cert.getSerialNumber();
        }
        /**
         * A fresh formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe;
         * dates are printed in UTC with a literal Z. A null subject or issuer is skipped by
         * putOpt, null dates and serial are skipped explicitly, and the serial is written as
         * lowercase hex, e.g. 255 becomes "ff". A JSONException gives null instead of an object.
         */
        public final JSONObject toJson() {
            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                JSONObject json = new JSONObject();
                json.putOpt("subject", subject);
                json.putOpt("issuer", issuer);
                if (notBefore != null) json.putOpt("notBefore", formatter.format(notBefore));
                if (notAfter != null) json.putOpt("notAfter", formatter.format(notAfter));
                if (serialNumber != null) json.putOpt("serialNumber", serialNumber.toString(16));
                return json;
            }
            catch (JSONException e) {
                return null;
            }
        }
    }

    public final long id;

    public final Long dataId;

    public String dataName;

    public final Long authorityId;

    public final KeyStore keystore;

    public final long flags;

    /**
     * Set by neither constructor, so it stays null until a caller assigns it.
     */
    public Info info;

    public CertificateKeyStore(final long id, final Long dataId, final String dataName, final Long authorityId, final KeyStore keystore, final long flags) {
        this.id = id;
        this.dataId = dataId;
        this.dataName = dataName;
        this.authorityId = authorityId;
        this.keystore = keystore;
        this.flags = flags;
    }

    /**
     * Starts a new, unsaved key store for the given data row with id 0, no authority and flags 0;
     * loading with a null stream and password initializes the PKCS12 store from the BC provider as
     * empty.
     */
    public CertificateKeyStore(final long dataId, final String dataName) throws KeyStoreException, NoSuchProviderException {
        KeyStore keystore = null;
        try {
            keystore = KeyStore.getInstance("PKCS12", "BC");
        } catch (Exception e) {
            // ignore
        }

        this.id = 0;
        this.dataId = dataId;
        this.dataName = dataName;
        this.authorityId = null;
        this.keystore = keystore;
        this.flags = 0;

        try {
            this.keystore.load(null, null);
        } catch (Exception e) {}
    }

    /**
     * Unlike the user lookups, only the prefixed alias is tried, and a KeyStoreException, such as
     * one from a store that was never loaded, is treated like a missing entry.
     */
    public Certificate getCaCertificate(final String name) {
        final String alias = CA_ALIAS + name;
        try {
            if (keystore.isCertificateEntry(alias))
                return keystore.getCertificate(alias);
        } catch (KeyStoreException e) {}
        return null;
    }

    /**
     * Example: name "a" checks "USER_a" and then "a". Only key entries match, so a
     * certificate-only entry under either alias gives null.
     */
    public Certificate getUserCertificate(final String name) throws KeyStoreException {
        final String alias = KEY_ALIAS + name;
        if (keystore.isKeyEntry(alias))
            return keystore.getCertificate(alias);
        if (keystore.isKeyEntry(name))
            return keystore.getCertificate(name);
        return null;
    }

    /**
     * Uses the same alias order as getUserCertificate and unlocks the entry with the characters of
     * the fixed KEYENTRY_PASSWORD; returns null when neither alias is a key entry.
     */
    public PrivateKey getPrivateKey(final String name) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        final String alias = KEY_ALIAS + name;
        if (keystore.isKeyEntry(alias))
            return (PrivateKey) keystore.getKey(alias, KEYENTRY_PASSWORD.toCharArray());
        if (keystore.isKeyEntry(name))
            return (PrivateKey) keystore.getKey(name, KEYENTRY_PASSWORD.toCharArray());
        return null;
    }

    /**
     * Checks the same two aliases as getUserCertificate, but a KeyStoreException counts as not
     * found instead of propagating.
     */
    public boolean containsKey(final String name) {
        final String alias = KEY_ALIAS + name;
        try {
            if (keystore.isKeyEntry(alias))
                return true;
            if (keystore.isKeyEntry(name))
                return true;
        } catch (KeyStoreException e) {}
        return false;
    }
}
