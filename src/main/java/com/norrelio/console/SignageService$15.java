/*
 * Connection for the discovery service. Once bound, the binder is kept on SignageService and UPnP
 * discovery is started; on disconnect the reference is dropped.
 */
package com.norrelio.console;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

class SignageService$15 implements ServiceConnection
{
    public final SignageService signageService;
    
    public SignageService$15(final SignageService signageService) {
        this.signageService = signageService;
    }
    
    @Override
    public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
        final String[] storagePermissions = SignageService.storagePermissions;
        // Casting the binder directly works only when the service runs in this process and returns
        // its own object rather than an IPC proxy.
        final IDiscoveryServiceInternal discoveryService = (IDiscoveryServiceInternal)binder;
        // Stored before discovery starts, so the reference remains even if starting discovery
        // throws.
        this.signageService.discoveryService = discoveryService;
        try {
            UPnPService.startDiscovery(((UPnPService.DiscoveryServiceInternal)discoveryService).upnpService);
        }
        catch (Exception ex) {
            Log.e("SignageService", "", (Throwable)ex);
        }
    }
    
    @Override
    public final void onServiceDisconnected(final ComponentName componentName) {
        final String[] storagePermissions = SignageService.storagePermissions;
        this.signageService.discoveryService = null;
    }
}
