package com.norrelio.adapi;

import com.norrelio.adapi.IProxyAuthenticator;

/**
 * Binder interface of ProxyManagerService.
 */
interface IProxyManager {
    int getRemoteVersion();
    IProxyAuthenticator getDefaultAuthenticator();
}
