package com.norrelio.time;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.norrelio.compat.ssl.AllowAllHostnameVerifierCompat;
import com.norrelio.compat.ssl.SSLSocketFactoryCompat;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * Time from the Date header of a web server's answer (any status). The header counts whole
 * seconds, so the time is good to about a second, taken at the middle of the round trip.
 */
public class HttpTrustedTime extends NetworkTimeUpdateService.TrustedTime {

    private static final String TAG = "HttpTrustedTime";

    public final String url;
    public final boolean ignoreCertificateErrors;

    public HttpTrustedTime(Context context, String url, boolean ignoreCertificateErrors) {
        super(context);
        this.url = url;
        this.ignoreCertificateErrors = ignoreCertificateErrors;
    }

    @Override
    public final boolean forceRefresh() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (ignoreCertificateErrors && connection instanceof HttpsURLConnection) {
                SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
                sslContext.init(null, new TrustManager[] { SSLSocketFactoryCompat.trustAllManager }, null);
                ((HttpsURLConnection) connection).setSSLSocketFactory(
                        new SSLSocketFactoryCompat(sslContext.getSocketFactory()));
                ((HttpsURLConnection) connection).setHostnameVerifier(new AllowAllHostnameVerifierCompat());
            }
            int timeout = getTimeout();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("GET");

            long requestTicks = SystemClock.elapsedRealtime();
            connection.getResponseCode();
            long responseTicks = SystemClock.elapsedRealtime();
            long date = connection.getDate();
            if (date <= 0L) {
                Log.w(TAG, "no Date header from " + url);
                return false;
            }
            setCache(date + (responseTicks - requestTicks) / 2, responseTicks);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "no answer from " + url + ": " + e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public final String toString() {
        return url;
    }
}
