/*
 * Builds a global proxy configuration in an in-memory JSONObject and stores it in app
 * SharedPreferences under "recommendedGlobalProxy". Each setter lazily creates the object and puts
 * one key. toJsonString normalises the object through ProxyAuthenticatorOptionsCompat into the
 * string that is stored. apply() writes that string, and hasChanged() compares it with what was
 * stored last. Every public method that touches proxyConfig takes the shared write lock.
 */
package com.norrelio.adapi.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.BaseBundle;
import android.text.TextUtils;
import android.util.Log;

import com.norrelio.compat.net.ProxyAuthenticatorOptionsCompat;
import com.norrelio.compat.net.ProxyInfoCompat;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ConfigGlobalProxy {

    /**
     * Has no initializer. lockWrite dereferences it, so it and context must be assigned before any
     * setter, apply() or hasChanged() runs.
     */
    public static ReentrantReadWriteLock lock;
    public static Context context;

    /**
     * Null until a setter or setConfigJson runs; while it is null, toJsonString returns null and
     * apply() stores nothing.
     */
    public static JSONObject proxyConfig;


    static public void apply() {

        lockWrite();

        try {

            // A null result skips the write. An empty string is still stored, which records a
            // direct connection with no host.
            final String proxyConfigJsonString = toJsonString();

            if (proxyConfigJsonString != null) {
                final SharedPreferences prefs = context.getSharedPreferences("adapi_app_settings_key_com.norrelio.console", Context.MODE_PRIVATE);

                prefs.edit()
                        .putString("recommendedGlobalProxy", proxyConfigJsonString)
                        .apply();
            }

        } catch (Exception ex) {
            Log.e("ConfigGlobalProxy", "error = " + ex.toString());
        } finally {
            unlockWrite();
        }
    }

    static public boolean hasChanged() {

        boolean hasChanged = false;

        lockWrite();

        try {
            final String currentConfigJsonString = toJsonString();

            // This early return still runs the finally block, so the lock is released.
            if (currentConfigJsonString == null) return false;

            final SharedPreferences prefs = context.getSharedPreferences("adapi_app_settings_key_com.norrelio.console", Context.MODE_PRIVATE);

            // The "" default means a never-saved configuration matches a direct, host-less proxy,
            // whose normalised form is also "", so that case reports no change.
            final String oldConfigJsonString = prefs.getString("recommendedGlobalProxy", "");
            if (currentConfigJsonString.equals(oldConfigJsonString))
                hasChanged = false;
            else
                hasChanged = true;
        } catch (Exception ex) {
            Log.e("ConfigGlobalProxy", "error = " + ex.toString());
        } finally {
            unlockWrite();
        }

        return hasChanged;
    }

    /**
     * Does not lock by itself; apply() and hasChanged() call it while holding the write lock. It
     * returns null with no configuration, "" for a direct proxy without a host, and otherwise the
     * proxy's own JSON plus any credential and option extras found in the parsed options.
     */
    static public String toJsonString() {

        if (proxyConfig == null) {
            return null;
        }

        final ProxyAuthenticatorOptionsCompat proxyAuthenticatorOptions = ProxyAuthenticatorOptionsCompat.fromJson(proxyConfig);
        final BaseBundle options = proxyAuthenticatorOptions.extras;
        final ProxyInfoCompat proxyInfo = proxyAuthenticatorOptions.getProxyInfo();

        if (TextUtils.isEmpty(proxyInfo.getHost())
                && proxyInfo.isDirect()) {
            return "";
        }

        JSONObject json = proxyAuthenticatorOptions.getProxyInfo().toJson();
        // Each extra is copied only when its key exists, so absent options leave no field in the
        // output. Any exception here is swallowed, and whatever was added up to that point is
        // still returned.
        try{
            if (options.containsKey("com.norrelio.proxy.extra.USER_NAME")) {
                json.put("username", options.getString("com.norrelio.proxy.extra.USER_NAME", "anonymous"));
            }
            if (options.containsKey("com.norrelio.proxy.extra.PASSWORD")) {
                json.put("password", options.getString("com.norrelio.proxy.extra.PASSWORD", ""));
            }
            if (options.containsKey("com.norrelio.proxy.extra.DOMAIN")) {
                json.put("domain", options.getString("com.norrelio.proxy.extra.DOMAIN", "local"));
            }
            if (options.containsKey("com.norrelio.proxy.extra.AUTH_METHOD")) {
                final ArrayList<String> authMethods = new ArrayList();
                // 10 and -1 are matched as whole values before any bit is tested. So 10 becomes
                // "anysafe" rather than "digest,ntlmv2", and 5 (bits 1 and 4) becomes
                // "basic,ntlm".
                final int authMethodFlag = options.getInt("com.norrelio.proxy.extra.AUTH_METHOD", 10);
                if (authMethodFlag == 10)
                    authMethods.add("anysafe");
                else if (authMethodFlag == -1)
                    authMethods.add("any");
                else {
                    if ((authMethodFlag & 1) != 0)
                        authMethods.add("basic");
                    if ((authMethodFlag & 2) != 0)
                        authMethods.add("digest");
                    if ((authMethodFlag & 4) != 0)
                        authMethods.add("ntlm");
                    if ((authMethodFlag & 8) != 0)
                        authMethods.add("ntlmv2");
                }
                json.put("authMethod", TextUtils.join(",", authMethods));
            }

            // containsKey is checked first, so the 3128 default is used only if the stored value
            // is not an int, which is what Bundle.getInt does on a type mismatch.
            if (options.containsKey("com.norrelio.proxy.extra.LOCAL_PORT")) {
                final int localPort = options.getInt("com.norrelio.proxy.extra.LOCAL_PORT", 3128);
                json.put("localPort", localPort);
            }
        }catch (Exception ex){
        }
        return json.toString();
    }

    static public void setConfigJson(String configJson) {

        lockWrite();

        try {
            // If parsing fails, the exception is logged and the previous proxyConfig is kept
            // unchanged.
            proxyConfig = new JSONObject(configJson);
        } catch (Exception ex) {
            Log.e("ConfigGlobalProxy", "error = " + ex.toString());
        } finally {
            unlockWrite();
        }
    }

    static public void setHost(String host) {

        lockWrite();

        try {
            // Each setter creates the object on first use. With org.json, putting a null value
            // removes the key instead of storing null.
            if (proxyConfig == null) proxyConfig = new JSONObject();
            proxyConfig.put("host", host);
        } catch (Exception ex) {
            Log.e("ConfigGlobalProxy", "error = " + ex.toString());
        } finally {
            unlockWrite();
        }
    }

    static public void setPort(int port) {

        lockWrite();

        try {
            if (proxyConfig == null) proxyConfig = new JSONObject();
            proxyConfig.put("port", port);
        } catch (Exception ex) {
            Log.e("ConfigGlobalProxy", "error = " + ex.toString());
        } finally {
            unlockWrite();
        }
    }

    static public void setUsername(String userName) {

        lockWrite();

        try {
            if (proxyConfig == null) proxyConfig = new JSONObject();
            proxyConfig.put("username", userName);
        } catch (Exception ex) {
            Log.e("ConfigGlobalProxy", "error = " + ex.toString());
        } finally {
            unlockWrite();
        }
    }


    static public void setPassword(String password) {

        lockWrite();

        try {
            if (proxyConfig == null) proxyConfig = new JSONObject();
            proxyConfig.put("password", password);
        } catch (Exception ex) {
            Log.e("ConfigGlobalProxy", "error = " + ex.toString());
        } finally {
            unlockWrite();
        }
    }

    static public void setDomain(String domain) {

        lockWrite();

        try {
            if (proxyConfig == null) proxyConfig = new JSONObject();
            proxyConfig.put("domain", domain);
        } catch (Exception ex) {
            Log.e("ConfigGlobalProxy", "error = " + ex.toString());
        } finally {
            unlockWrite();
        }
    }

    static public void setAuthMethod(String authMethod) {
        lockWrite();

        try {
            if (proxyConfig == null) proxyConfig = new JSONObject();
            proxyConfig.put("authMethod", authMethod);
        } catch (Exception ex) {
            Log.e("ConfigGlobalProxy", "error = " + ex.toString());
        } finally {
            unlockWrite();
        }
    }

    static public void setPacFileUrl(String pacFileUrl) {

        lockWrite();

        try {
            if (proxyConfig == null) proxyConfig = new JSONObject();
            proxyConfig.put("pacFileUrl", pacFileUrl);
        } catch (Exception ex) {
            Log.e("ConfigGlobalProxy", "error = " + ex.toString());
        } finally {
            unlockWrite();
        }
    }

    static public void setExclusionList(String exclusionList) {

        lockWrite();

        try {
            if (proxyConfig == null) proxyConfig = new JSONObject();
            // Splits on commas with no trimming, so "a.local, b.local" keeps a leading space on
            // the second entry. A null argument throws, which is caught and logged, after
            // proxyConfig may already have been created empty.
            final JSONArray jsonArray = new JSONArray(exclusionList.split(","));
            proxyConfig.put("exclusionList", jsonArray);
        } catch (Exception ex) {
            Log.e("ConfigGlobalProxy", "error = " + ex.toString());
        } finally {
            unlockWrite();
        }
    }

    /**
     * Reentrant, so apply() can hold the lock while calling toJsonString without blocking itself.
     */
    static public void lockWrite() {

        final ReentrantReadWriteLock lock = ConfigGlobalProxy.lock;

        lock.writeLock().lock();
    }

    static public void unlockWrite() {

        final ReentrantReadWriteLock lock = ConfigGlobalProxy.lock;

        lock.writeLock().unlock();
    }
}
