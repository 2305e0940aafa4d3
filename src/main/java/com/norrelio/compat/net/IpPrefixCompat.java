package com.norrelio.compat.net;

import android.net.IpPrefix;

public class IpPrefixCompat {
    public final IpPrefix ipPrefix;

    public IpPrefixCompat(IpPrefix ipPrefix) {
        this.ipPrefix = ipPrefix;
    }
}
