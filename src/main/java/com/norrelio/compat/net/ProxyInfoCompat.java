/*
 * Wraps an android.net.ProxyInfo, kept as a plain Object and cast back on each use, and renders it
 * as JSON. A proxy counts as direct when its PAC URL is null or Uri.EMPTY. For a direct proxy
 * toJson writes the host, port and exclusion list; otherwise it writes only the PAC URL. Equality,
 * hashing and text all delegate to the wrapped object. The constructors either wrap an existing
 * value or build a direct or PAC proxy through the platform factories.
 */
package com.norrelio.compat.net;

import android.net.ProxyInfo;
import android.net.Uri;
import android.os.Build;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProxyInfoCompat {
    /**
     * Holds the platform proxy; the accessors cast it to ProxyInfo, so wrapping an object of
     * another type makes them throw ClassCastException.
     */
    public final Object info;

    /**
     * Intent extra name for the proxy configuration.
     */
    public static final String EXTRA_PROXY_INFO;

    static {
        // Probes for isValid on older releases; the result is not kept.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            try {
                ProxyInfo.class.getMethod("isValid");
            } catch (Exception e) { }
        }
        EXTRA_PROXY_INFO = "android.intent.extra.PROXY_INFO";
    }

    public final String getHost() {
        return ((ProxyInfo) info).getHost();
    }

    public final boolean isDirect() {
        Uri pacFileUrl = ((ProxyInfo) info).getPacFileUrl();
        return pacFileUrl == null || Uri.EMPTY.equals(pacFileUrl);
    }

    /**
     * The platform's check of host, port and exclusion list syntax, or of the PAC URL.
     */
    public final boolean isValid() {
        return ((ProxyInfo) info).isValid();
    }

    public final JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            if (isDirect()) {
                String host = getHost();
                if (host != null) {
                    json.put("host", host);
                    int port = ((android.net.ProxyInfo) info).getPort();
                    // A port of 0 or below is left out, so the port 0 set by the no-argument
                    // constructor never appears in the JSON.
                    if (port > 0) {
                        json.put("port", port);
                    }
                    String[] exclusionList = ((android.net.ProxyInfo) info).getExclusionList();
                    if (exclusionList != null) {
                        json.put("exclusionList", new JSONArray(exclusionList));
                    }
                }
            } else {
                json.put("pacFileUrl", ((android.net.ProxyInfo) info).getPacFileUrl().toString());
            }
        } catch (Exception e) { }
        return json;
    }

    //--------------------------------------------------------------------
    // Object methods
    //--------------------------------------------------------------------

    @Override
    public final boolean equals(Object o) {
        boolean ret = false;
        if (!(o instanceof ProxyInfoCompat)) {
            return ret;
        }
        ProxyInfoCompat another = (ProxyInfoCompat) o;
        // Two wrappers are equal when their platform objects are, which matches hashCode since
        // that also delegates to the wrapped object.
        ret = info.equals(another.info);
        return ret;
    }

    @Override
    public final int hashCode() {
        return info.hashCode();
    }

    @Override
    public final String toString() {
        return info.toString();
    }

    //--------------------------------------------------------------------
    // Constructors
    //--------------------------------------------------------------------

    public ProxyInfoCompat() {
        // Builds a direct proxy with an empty host, port 0 and no exclusions.
        this("",  0, Arrays.asList());
    }

    public ProxyInfoCompat(Object info) {
        this.info = info;
    }

    public ProxyInfoCompat(String host, int port, List exclusionList) {
        info = ProxyInfo.buildDirectProxy(host, port, exclusionList);
    }

    public ProxyInfoCompat(Uri pacFile) {
        info = ProxyInfo.buildPacProxy(pacFile);
    }
}
