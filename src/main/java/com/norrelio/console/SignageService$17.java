/*
 * Connection for the HTTP service. When bound, the in-process service starts its server with
 * SignageService's binder and is then stored; disconnect clears the reference.
 */
package com.norrelio.console;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.norrelio.adapi.ISignageService;

class SignageService$17 implements ServiceConnection
{
    public final SignageService signageService;
    
    public SignageService$17(final SignageService signageService) {
        this.signageService = signageService;
    }
    
    @Override
    public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
        final SignageService signageService = this.signageService;
        final String[] storagePermissions = SignageService.storagePermissions;
        final IHttpServiceInternal httpService = (IHttpServiceInternal)binder;
        try {
            final ISignageService.Stub signageBinder = signageService.binder;
            final HttpService.HttpServiceInternal httpServiceInternal = (HttpService.HttpServiceInternal)httpService;
            // The server is started on every connection, including a reconnect after the bound
            // service was restarted.
            httpServiceInternal.startServer(signageBinder);
            // Set only if startServer succeeds. On an exception the failure is logged and
            // httpService keeps whatever it held before.
            signageService.httpService = httpServiceInternal;
        }
        catch (Exception ex) {
            Log.e("SignageService", "", (Throwable)ex);
        }
    }
    
    @Override
    public final void onServiceDisconnected(final ComponentName componentName) {
        final String[] storagePermissions = SignageService.storagePermissions;
        this.signageService.httpService = null;
    }
}
