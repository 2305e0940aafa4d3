package com.norrelio.compat.net;

import android.net.LinkProperties;

public class LinkPropertiesCompat {
    public final LinkProperties linkProperties;

    public LinkPropertiesCompat(LinkProperties linkProperties) {
        this.linkProperties = linkProperties;
    }
}
