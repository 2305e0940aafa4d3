package com.norrelio.compat.net;

import android.content.Context;
import android.net.ProxyInfo;

import com.norrelio.compat.os.BuildCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.regex.Pattern;

/**
 * Adds to a direct proxy's exclusion list the names by which apps on the device reach the
 * device's own servers (the web server on 8080 and 8443, the proxy helper on localhost), so that
 * a global proxy never carries them. A name is added only when no entry of the list matches it
 * already. An entry is a host name or address in which "*" stands for any run of characters,
 * e.g. "*.local" or "127.*"; case is ignored.
 */
public class ProxyBypasser implements UnaryOperator<ProxyInfoCompat> {
    public final Context context;

    public ProxyBypasser(Context context) {
        this.context = context;
    }

    public static boolean matches(String entry, String host) {
        String[] parts = entry.trim().split("\\*", -1);
        StringBuilder pattern = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                pattern.append(".*");
            }
            pattern.append(Pattern.quote(parts[i]));
        }
        return Pattern.compile(pattern.toString(), Pattern.CASE_INSENSITIVE).matcher(host).matches();
    }

    /**
     * "localhost", "127.0.0.1" and the mDNS host name.
     */
    public final List<String> getLocalHosts() {
        return Arrays.asList("localhost", "127.0.0.1", BuildCompat.ADAPI.getLocalHostname(context));
    }

    /**
     * A PAC proxy, which decides by its own script, and null come back unchanged.
     */
    @Override
    public final ProxyInfoCompat apply(ProxyInfoCompat proxy) {
        if (proxy == null || !proxy.isDirect()) {
            return proxy;
        }
        ProxyInfo info = (ProxyInfo) proxy.info;
        ArrayList<String> exclusionList = new ArrayList<>(Arrays.asList(info.getExclusionList()));
        for (String host : getLocalHosts()) {
            boolean excluded = false;
            for (String entry : exclusionList) {
                excluded |= matches(entry, host);
            }
            if (!excluded) {
                exclusionList.add(host);
            }
        }
        return new ProxyInfoCompat(info.getHost(), info.getPort(), exclusionList);
    }
}
