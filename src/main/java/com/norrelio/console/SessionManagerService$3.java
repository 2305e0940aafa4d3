package com.norrelio.console;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.norrelio.adapi.IProxyManager;

/**
 * Connection to ProxyManagerService, used only under the global proxy policy. It stores the
 * interface, then tries registerAndSync.
 */
class SessionManagerService$3 implements ServiceConnection {
    public final SessionManagerService owner;

    public SessionManagerService$3(SessionManagerService owner) {
        this.owner = owner;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        Log.d("SessionManagerService", "ProxyManagerService connected");
        IProxyManager manager = IProxyManager.Stub.asInterface(binder);
        SessionManagerService service = this.owner;
        service.proxyManager = manager;
        SessionManagerService.registerAndSync(service);
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        Log.d("SessionManagerService", "ProxyManagerService disconnected");
        // Only the field is cleared. registerAndSync acts again on reconnect.
        this.owner.proxyManager = null;
    }
}
