package com.norrelio.adapi;

import android.os.Bundle;

/**
 * Binder interface of ProxyAuthenticatorService, the authenticating proxy helper.
 */
interface IProxyAuthenticator {
    int getRemoteVersion();
    boolean enable(in Bundle extras);
    boolean disable();
    boolean isEnabled();
}
