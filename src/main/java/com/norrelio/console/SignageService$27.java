/*
 * Keeps SignageService's solution manager field in step with this binding. The field is set from
 * the binder on connect and cleared on disconnect, with no further work on either event.
 */
package com.norrelio.console;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.norrelio.adapi.ISolutionManager;

class SignageService$27 implements ServiceConnection
{
    public final SignageService signageService;
    
    public SignageService$27(final SignageService signageService) {
        this.signageService = signageService;
    }
    
    @Override
    public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
        final String[] storagePermissions = SignageService.storagePermissions;
        this.signageService.solutionManager = ISolutionManager.Stub.asInterface(binder);
    }
    
    @Override
    public final void onServiceDisconnected(final ComponentName componentName) {
        final String[] storagePermissions = SignageService.storagePermissions;
        // Cleared on disconnect so that later calls do not go to a proxy whose remote process has
        // died.
        this.signageService.solutionManager = null;
    }
}
