/*
 * Checks the HTTP status of a URL in the background. startCheck records the URL and trust mode,
 * opens a connection and starts a worker thread that sends a GET and stores the response code, and
 * a later call with the same arguments returns that code. The fields url, trustAll, connection,
 * thread and responseCode are shared with the worker, and both sides read or change them under the
 * instance monitor. The static initializer builds two TLSv1.2 socket factories and hostname
 * verifiers, one using the trust-all manager and one using default trust, and installs a
 * process-wide CookieManager.
 */
package com.norrelio.console;

import android.app.Application;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.norrelio.compat.app.ApplicationCompat;
import com.norrelio.compat.ssl.AllowAllHostnameVerifierCompat;
import com.norrelio.compat.ssl.SSLSocketFactoryCompat;
import com.norrelio.util.AdapiUrlSubstitutor;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class HttpChecker {
	public final Application application;
	public final ApplicationCompat applicationCompat;
	public String url;
	public boolean trustAll;
	public URLConnection connection;
	public Thread thread;
	/**
	 * -1 means no result yet: the check is pending, failed or not started. Otherwise it holds the
	 * last HTTP status for url.
	 */
	public int responseCode;

	public static final SSLSocketFactoryCompat trustAllSslFactory;
	public static final AllowAllHostnameVerifierCompat allowAllVerifier;
	public static final SSLSocketFactoryCompat defaultSslFactory;
	public static final HostnameVerifier defaultHostnameVerifier;

	static {
		// These start as null so that if any setup step throws, the matching static fields stay
		// null and the worker skips setting that factory or verifier on the connection.
		SSLSocketFactoryCompat sslSocketFactory = null;
		AllowAllHostnameVerifierCompat hostnameVerifier = null;
		SSLSocketFactoryCompat defaultSslSocketFactory = null;
		HostnameVerifier defaultVerifier = null;

		try {
			// Creating an SSLSocketFactory that uses our TrustManager
			TrustManager trustManager = SSLSocketFactoryCompat.trustAllManager;
			SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
			sslContext.init(null, new TrustManager[] { SSLSocketFactoryCompat.trustAllManager }, null);
			sslSocketFactory = new SSLSocketFactoryCompat(sslContext.getSocketFactory());
			hostnameVerifier = new AllowAllHostnameVerifierCompat();

			// Creating an SSLSocketFactory that uses the default TrustManager
			SSLContext defaultContext = SSLContext.getInstance("TLSv1.2");
			// Null key and trust managers select the platform defaults.
			defaultContext.init(null, null, null);
			defaultSslSocketFactory = new SSLSocketFactoryCompat(defaultContext.getSocketFactory());
			defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
		} catch (Exception e) {

		}

		// Assigned outside the try so the final fields are definitely assigned
		trustAllSslFactory = sslSocketFactory;
		allowAllVerifier = hostnameVerifier;
		defaultSslFactory = defaultSslSocketFactory;
		defaultHostnameVerifier = defaultVerifier;

		// Set cookie manager
		CookieHandler.setDefault(new CookieManager());
	}

	public HttpChecker(Application application) {
		this.application = application;
		applicationCompat = application instanceof ApplicationCompat ? (ApplicationCompat) application : null;
		url = null;
		trustAll = false;
		connection = null;
		thread = null;
		responseCode = -1;
	}

	public final synchronized int startCheck(String url, Hashtable header, boolean trustAll) {
		// Compare with existing URL and trustAll parameters
		if (url.equals(this.url) && (trustAll == this.trustAll)) {
			if (thread != null && thread.isAlive()) {
				return -1;
			}
			// A finished worker that set no code, after an error, falls through to this point and
			// the URL is checked again.
			if (responseCode != -1) {
				return responseCode;
			}
		}

		// Cancel any existing connection
		try {
			// An interrupted worker may still complete, but its result is dropped by the
			// connection identity check inside run.
			if (thread != null && thread.isAlive()) {
				thread.interrupt();
			}
		} catch (Exception e) {

		}

		try {
			this.url = url;
			this.trustAll = trustAll;
			connection = null;
			thread = null;
			responseCode = -1;
			// An empty url leaves the cleared state in place and returns -1 without starting a
			// thread.
			if (!url.isEmpty()) {
				// Creating the url connection
				URL httpUrl = new URL(AdapiUrlSubstitutor.substitute(application, this.url));
				if (applicationCompat != null) {
					connection = applicationCompat.openConnection(httpUrl);
				} else {
					connection = httpUrl.openConnection();
				}
				thread = new Thread(new Runnable() {
					@Override
					public void run() {
						HttpURLConnection conn;
						// The lock keeps startCheck from replacing connection while the worker
						// reads it and sets the auth header.
						synchronized (HttpChecker.this) {
							if (!(connection instanceof HttpURLConnection)) {
								return;
							}
							conn = (HttpURLConnection) connection;
							// Use basic auth if the url contains user info
							String userInfo = conn.getURL().getUserInfo();
							// For example, user info "user:pa%20ss" is decoded to "user:pa ss" and
							// then sent Base64-encoded as a Basic credential.
							if (userInfo != null) {
								userInfo = Uri.decode(userInfo);
								byte[] buf = userInfo.getBytes(StandardCharsets.UTF_8);
								userInfo = Base64.encodeToString(buf, Base64.NO_WRAP);
								conn.setRequestProperty("Authorization", "Basic " + userInfo);
							}
						}
						// Configure SSL if the connection is a secure one
						if (conn instanceof HttpsURLConnection) {
							try {
								HttpsURLConnection httpsConn = (HttpsURLConnection) conn;
								boolean useTrustAll = HttpChecker.this.trustAll;
								SSLSocketFactoryCompat sslSocketFactory = useTrustAll ? trustAllSslFactory : defaultSslFactory;
								HostnameVerifier hostnameVerifier = useTrustAll ? allowAllVerifier : defaultHostnameVerifier;
								if (sslSocketFactory != null) {
									httpsConn.setSSLSocketFactory(sslSocketFactory);
								}
								if (hostnameVerifier != null) {
									httpsConn.setHostnameVerifier(hostnameVerifier);
								}
							} catch (Exception e) {
								Log.e("HttpChecker", "https exception" + e.toString());
							}
						}
						// Attempting to connect
						try {
							conn.setConnectTimeout(30000);
							conn.setReadTimeout(30000);
							conn.setUseCaches(false);
							conn.setDoInput(false);
							conn.setDoOutput(false);
							conn.setInstanceFollowRedirects(true);
							conn.setRequestMethod("GET");
							conn.connect();
							int rc = conn.getResponseCode();
							synchronized (HttpChecker.this) {
								// Get the HTTP response code if connection did not change in the meantime
								if (conn == connection) {
									responseCode = rc;
								}
							}
						} catch (Exception e) {
							Log.e("HttpChecker", "http exception" + e.toString());
						} finally {
							try {
								// Runs on success and on failure, so each attempt releases its
								// connection.
								conn.disconnect();
							} catch (Exception e) {
								// Catch any exception
							}
						}
					}
				}, "HttpChecker");
				// Adding the request headers
				if (header != null) {
					Enumeration eh = header.keys();
					while (eh.hasMoreElements()) {
						String key = (String) eh.nextElement();
						try {
							connection.setRequestProperty(key, (String) header.get(key));
						} catch (Exception e) {
							// Catch any exception
						}
					}
				}
				thread.start();
			}
		} catch (Exception e) {
			// Resetting url means the next call with the same URL starts a fresh attempt instead
			// of returning -1 forever.
			this.url = null;
			connection = null;
			thread = null;
			responseCode = -1;
		}

		return -1;
	}
}
