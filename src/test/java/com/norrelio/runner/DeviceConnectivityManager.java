package com.norrelio.runner;

import android.net.ConnectivityManager;
import android.net.ProxyInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;

/**
 * The device's global proxy, which Robolectric drops: the runner prints the proxy the device was
 * asked to use.
 */
@Implements(value = ConnectivityManager.class, isInAndroidSdk = false)
public class DeviceConnectivityManager extends ShadowConnectivityManager {
    @Implementation
    protected void setGlobalProxy(ProxyInfo proxy) {
        printProxy(proxy);
    }

    static void printProxy(ProxyInfo proxy) {
        Device.print("> global proxy " + (proxy == null ? "none" : proxy.getPacFileUrl() != null
                && !android.net.Uri.EMPTY.equals(proxy.getPacFileUrl()) ? proxy.getPacFileUrl().toString()
                : proxy.getHost() + ":" + proxy.getPort() + " exclusions " + proxy.getExclusionListAsString()));
    }
}
