/*
 * Verifies hostnames by delegating to the default HttpsURLConnection verifier captured when the
 * class loads, rejecting every host if none was set.
 */
package com.norrelio.compat.ssl;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class AllowAllHostnameVerifierCompat implements HostnameVerifier {
    private static final HostnameVerifier platformVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

    @Override
    public final boolean verify(String hostname, SSLSession sslSession) {
        return platformVerifier != null && platformVerifier.verify(hostname, sslSession);
    }
}
