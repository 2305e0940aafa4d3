/*
 * An Android Service that creates one authenticator in onCreate, hands it out through a binder
 * built in the constructor, and stops its worker in onDestroy.
 */
package com.norrelio.proxy;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.norrelio.adapi.IProxyAuthenticator;
import com.norrelio.adapi.IProxyManager;

public class ProxyManagerService extends Service {
    public final IProxyManager.Stub binder;
    public ProxyAuthenticatorService authenticator;

    public ProxyManagerService() {
        binder = new IProxyManager.Stub() {
            @Override
            public final IProxyAuthenticator getDefaultAuthenticator() {
                // Reads the field at call time, so it returns null if called before onCreate has
                // run.
                return authenticator;
            }

            @Override
            public final int getRemoteVersion() {
                return 20210303;
            }
        };
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        authenticator = new ProxyAuthenticatorService(this);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Locks the authenticator, the same monitor its synchronized binder methods use, so
        // stopping cannot interleave with an enable or disable.
        synchronized (authenticator) {authenticator.stopAuthThread();}
    }
}
