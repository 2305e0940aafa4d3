package com.norrelio.compat.net;

import android.net.ProxyInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The global proxy setting as the extras that IProxyAuthenticator.enable takes: the upstream
 * proxy (a ProxyInfo under com.norrelio.proxy.extra.UPSTREAM_PROXY) and, where given, user name,
 * password, domain, allowed authentication methods and local port.
 */
public class ProxyAuthenticatorOptionsCompat {
    public final Bundle extras;

    public ProxyAuthenticatorOptionsCompat(Bundle extras) {
        this.extras = extras;
    }

    public final ProxyInfoCompat getProxyInfo() {
        ProxyInfo info = extras.getParcelable("com.norrelio.proxy.extra.UPSTREAM_PROXY");
        return new ProxyInfoCompat(info);
    }

    /**
     * Reads the JSON that ConfigGlobalProxy writes: "pacFileUrl", or "host", "port" and
     * "exclusionList", plus "username", "password", "domain", "authMethod" and "localPort".
     * authMethod is a comma list of basic, digest, ntlm, ntlmv2, anysafe (digest and ntlmv2) and
     * any (all of them).
     */
    public static ProxyAuthenticatorOptionsCompat fromJson(JSONObject json) {
        Bundle extras = new Bundle();
        ProxyInfoCompat proxy;
        String pacFileUrl = json.optString("pacFileUrl", "");
        if (!TextUtils.isEmpty(pacFileUrl)) {
            proxy = new ProxyInfoCompat(Uri.parse(pacFileUrl));
        } else {
            ArrayList<String> exclusionList = new ArrayList<>();
            JSONArray exclusions = json.optJSONArray("exclusionList");
            if (exclusions != null) {
                for (int i = 0; i < exclusions.length(); i++) {
                    exclusionList.add(exclusions.optString(i));
                }
            }
            proxy = new ProxyInfoCompat(json.optString("host", ""), json.optInt("port", 0), exclusionList);
        }
        extras.putParcelable("com.norrelio.proxy.extra.UPSTREAM_PROXY", (ProxyInfo) proxy.info);
        if (json.has("username")) {
            extras.putString("com.norrelio.proxy.extra.USER_NAME", json.optString("username"));
        }
        if (json.has("password")) {
            extras.putString("com.norrelio.proxy.extra.PASSWORD", json.optString("password"));
        }
        if (json.has("domain")) {
            extras.putString("com.norrelio.proxy.extra.DOMAIN", json.optString("domain"));
        }
        if (json.has("authMethod")) {
            int authMethod = 0;
            for (String method : json.optString("authMethod").split(",")) {
                switch (method.trim().toLowerCase()) {
                    case "basic":
                        authMethod |= 1;
                        break;
                    case "digest":
                        authMethod |= 2;
                        break;
                    case "ntlm":
                        authMethod |= 4;
                        break;
                    case "ntlmv2":
                        authMethod |= 8;
                        break;
                    case "anysafe":
                        authMethod |= 10;
                        break;
                    case "any":
                        authMethod |= -1;
                        break;
                }
            }
            extras.putInt("com.norrelio.proxy.extra.AUTH_METHOD", authMethod);
        }
        if (json.has("localPort")) {
            extras.putInt("com.norrelio.proxy.extra.LOCAL_PORT", json.optInt("localPort", 3128));
        }
        return new ProxyAuthenticatorOptionsCompat(extras);
    }
}
