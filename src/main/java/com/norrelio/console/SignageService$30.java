/*
 * Holds the proxy manager interface on SignageService. Right after connecting it applies the
 * global proxy, so the proxy setting takes effect as soon as the manager is available.
 */
package com.norrelio.console;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.norrelio.adapi.IProxyManager;

class SignageService$30 implements ServiceConnection
{
    public final SignageService signageService;
    
    public SignageService$30(final SignageService signageService) {
        this.signageService = signageService;
    }
    
    @Override
    public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
        final String[] storagePermissions = SignageService.storagePermissions;
        this.signageService.proxyManager = IProxyManager.Stub.asInterface(binder);
        // Called after the field is set, so updateGlobalProxy receives a service that already
        // holds the connected manager.
        SignageService.updateGlobalProxy(this.signageService);
    }
    
    @Override
    public final void onServiceDisconnected(final ComponentName componentName) {
        final String[] storagePermissions = SignageService.storagePermissions;
        // Disconnect only clears the reference; the proxy already applied is not undone here.
        this.signageService.proxyManager = null;
    }
}
