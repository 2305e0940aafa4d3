/*
 * Fetches one app setting from the REST API as a blocking call. getString starts a worker thread
 * that runs this object. The thread logs in with client credentials and, once a token exists,
 * sends a GET to v2/app/settings/<pkg>/<pref>. The callbacks store the result in mCallbackValue.
 * The caller polls until the thread ends or a time limit passes, then returns that field, which
 * stays null on error or when nothing has arrived.
 */
package com.norrelio.adapi.android;

import android.util.Log;

import com.norrelio.adapi.client.AdapiClient;
import com.norrelio.adapi.client.AdapiContext;
import com.norrelio.adapi.util.RESTApiCallbackInterface;
import com.norrelio.json.JSONUtil;

public class AppSettings implements Runnable, RESTApiCallbackInterface {

    private static final String TAG = "AppSettings";
    private static final String APP_SETTINGS_PATH = "v2/app/settings/";
    private static final String HTTP_METHOD_GET = "GET";
    private static final boolean DEBUG = false;
    private String mCallbackValue;
    private AdapiClient mAdapiClient;
    private String mURL;

    /**
     * Parses the fetched text with Boolean.parseBoolean, which gives true only for "true" in any
     * letter case; defValue is returned only when getString yields null.
     */
    public static boolean getBoolean(AdapiClient ia, String pkg, String pref, boolean defValue)
    {
        String value = getString(ia, pkg, pref, String.valueOf(defValue));
        return value != null ? Boolean.parseBoolean(value) : defValue;
    }

    /**
     * Polls every 200 ms. From 10 s on, each poll logs an error. After 60 s, or on an interrupt,
     * it stops waiting and returns whatever has arrived, possibly null.
     */
    public static String getString(AdapiClient ia, String pkg, String pref, String defValue)
    {
        AppSettings instance = new AppSettings(ia, pkg, pref);
        Thread thread = new Thread(instance);
        thread.start();
        long t0 = System.currentTimeMillis();
        while (thread.isAlive()) {
            long t = System.currentTimeMillis();
            if (t - t0 > 60000L)
                break;
            if (t - t0 > 10000L)
                Loge("getString(): Rest took over " + (t - t0) + "ms");
            try {
                Thread.sleep(200L);
            } catch (InterruptedException ie) {
                break;
            }
        }
        Logd("getString(pkg=" + pkg + ", pref=" + pref + ", default=" + defValue + "): " + instance.mCallbackValue);
        return instance.mCallbackValue;
    }

    @Override
    public void run()
    {
        try {
            mCallbackValue = null;
            // Changes the grant type of the caller's client, so after a token is obtained the
            // client is left in access-token mode.
            mAdapiClient.setGrantType(AdapiContext.GrantType.CLIENT_CREDENTIALS);
            mAdapiClient.login();
            if (mAdapiClient.getAccessToken() != null) {
                mAdapiClient.setGrantType(AdapiContext.GrantType.ACCESS_TOKEN);
                mAdapiClient.start(mURL, "", HTTP_METHOD_GET, this);
            }
        } catch (AdapiContext.GrantTypeNotResolvedException e) {
            e.printStackTrace();
            mCallbackValue = null;
        }
    }

    @Override
    public void onSuccess(int err, String value)
    {
        Logd("RESTApiCallbackInterface::onSuccess() err=" + err + ", value=" + value);
        // Keeps only the "value" field of the JSON body, with null as the default.
        mCallbackValue = JSONUtil.getString(value, "value", null);
    }

    @Override
    public void onError(int err, String value)
    {
        Loge("RESTApiCallbackInterface::onError() err=" + err + ", value=" + value);
        mCallbackValue = null;
    }

    private AppSettings(AdapiClient ia, String pkg, String pref)
    {
        mAdapiClient = ia;
        // Example: pkg "com.norrelio.console" and pref "autoTimeServer" give
        // v2/app/settings/com.norrelio.console/autoTimeServer.
        mURL = APP_SETTINGS_PATH + pkg + "/" + pref;
    }

    /**
     * Prints nothing while DEBUG is false; Loge always logs.
     */
    private static void Logd(String msg)
    {
        if (DEBUG)
            Log.d(TAG, msg);
    }

    private static void Loge(String msg)
    {
        Log.e(TAG, msg);
    }
}
