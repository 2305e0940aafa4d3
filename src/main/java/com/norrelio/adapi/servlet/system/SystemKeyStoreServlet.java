/*
 * Lists certificates from one of the platform key stores as a JSON array, for an authenticated
 * POST to list. handleRequest checks the token and hands the request body to listCertificates.
 * listCertificates picks the store from the body's usage field and can fingerprint each
 * certificate with the digest named by fingerprintAlgorithm. It also adds X.509 subject, issuer,
 * validity and serial details. Exceptions are swallowed, so callers get a partial or empty array
 * instead of an error.
 */
package com.norrelio.adapi.servlet.system;

import android.text.TextUtils;

import com.google.common.io.BaseEncoding;
import com.norrelio.adapi.servlet.AdapiServlet;

import java.math.BigInteger;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class SystemKeyStoreServlet extends AdapiServlet {
    /**
     * Builds one JSON object per alias, in the order the store enumerates them. An alias whose
     * certificate is null or not X.509 is left out, because its continue skips the put at the end
     * of the loop.
     */
    public static JSONArray listCertificates(JSONObject body) {
        final JSONArray certList = new JSONArray();
        try {
            String storeType = body.optString("usage");
            String fpAlgorithm = body.optString("fingerprintAlgorithm");
            KeyStore keyStore;

            // A usage other than TRUST or APP throws, and the outer catch turns that into an empty
            // array.
            switch (storeType) {
                case "TRUST":
                    keyStore = KeyStore.getInstance("AndroidCAStore");
                    // Each store is loaded with null parameters before use, since aliases() cannot
                    // be read from an unloaded KeyStore.
                    keyStore.load(null, null);
                    break;

                case "APP":
                    keyStore = KeyStore.getInstance("AndroidKeyStore");
                    keyStore.load(null, null);
                    break;

                default:
                    throw new IllegalArgumentException();
            }

            MessageDigest mDigest = null;

            // An unknown or missing algorithm name leaves mDigest null, which only drops the
            // fingerprint field and does not fail the listing.
            try {
                mDigest = MessageDigest.getInstance(fpAlgorithm);
            } catch (Exception ignore) {
            }

            // Gives lowercase hex, e.g. a 32-byte SHA-256 digest becomes 64 characters.
            BaseEncoding encoding = BaseEncoding.base16().lowerCase();
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            // The pattern ends in a literal 'Z', so the dates are written in UTC
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            // An exception from aliases() lands in the outer catch, and whatever was collected up
            // to then is returned.
            for (Enumeration<String> aliases = keyStore.aliases(); aliases.hasMoreElements(); ) {
                final String alias = aliases.nextElement();
                final JSONObject certDetail = new JSONObject().put("alias", alias);

                // An exception while reading one certificate is ignored, and the entry is still
                // added with the fields set so far.
                try {
                    final Certificate certificate = keyStore.getCertificate(alias);
                    if (certificate == null) {
                        continue;
                    }

                    // Add fingerprint
                    if (mDigest != null) {
                        // The digest covers the certificate's encoded form, and digest() resets
                        // mDigest, so one instance serves every alias.
                        byte[] hash = mDigest.digest(certificate.getEncoded());
                        certDetail.put("fingerprint", encoding.encode(hash));
                    }

                    // For a non-X.509 certificate this continue drops the whole entry, even though
                    // its fingerprint was already computed.
                    if (!(certificate instanceof X509Certificate)) {
                        continue;
                    }

                    final X509Certificate x509 = (X509Certificate) certificate;
                    final String subject = x509.getSubjectX500Principal().getName();
                    final String issuer = x509.getIssuerX500Principal().getName();
                    final Date validFrom = x509.getNotBefore();
                    final Date validTo = x509.getNotAfter();
                    final BigInteger serialNumber = x509.getSerialNumber();

                    if (!TextUtils.isEmpty(subject)) {
                        certDetail.put("subject", subject);
                    }

                    if (!TextUtils.isEmpty(issuer)) {
                        certDetail.put("issuer", issuer);
                    }

                    if (validFrom != null) {
                        certDetail.put("notBefore", dateFormat.format(validFrom));
                    }

                    if (validTo != null) {
                        certDetail.put("notAfter", dateFormat.format(validTo));
                    }

                    if (serialNumber != null) {
                        // The serial is written in base 16 without leading zeros, e.g. 4096
                        // becomes "1000".
                        certDetail.put("serialNumber", serialNumber.toString(16));
                    }
                } catch (Exception ignore) {
                }

                certList.put(certDetail);
            }
        } catch (Exception ignore) {
        }

        return certList;
    }

    @Override
    public final synchronized void handleRequest(NorreLioRequest request) throws ServletException {
        // Without a valid token the reply is 403 with ACCESSVIOLATION, and no key store is opened.
        if (!hasAccessToken(request.accessToken)) {
            request.response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            request.sendError("ACCESSVIOLATION");
            return;
        }

        final String method = request.request.getMethod();
        final List<String> paths = request.getPathSegments();
        final String reqBody = request.body == null ? null : request.body.toString();

        if (method.equals("POST") && paths.size() == 1) {
            if (paths.get(0).equals("list")) {
                // The body object itself goes to listCertificates. A null body makes optString
                // throw inside that method's try, so the reply is an empty array.
                request.sendArray(listCertificates(request.body));
                return;
            }
        }

        throw new ServletException("SystemKeyStoreServlet does not support " + method + " " + request.request.getPathInfo());
    }
}
