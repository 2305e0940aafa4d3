/*
 * Tracks the user manager for SignageService and keeps authentication in step with it.
 * Authentication is updated both when the manager connects and when it disconnects, and the secure
 * keyguard is applied on connect.
 */
package com.norrelio.console;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.norrelio.adapi.IUserManager;

class SignageService$22 implements ServiceConnection
{
    public final SignageService signageService;
    
    public SignageService$22(final SignageService signageService) {
        this.signageService = signageService;
    }
    
    @Override
    public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
        final String[] storagePermissions = SignageService.storagePermissions;
        this.signageService.userManager = IUserManager.Stub.asInterface(binder);
        // The field is set before both calls, so each receives a service that already holds the
        // new manager.
        SignageService.updateAuthentication(this.signageService);
        SignageService.applySecureKeyguard(this.signageService);
    }
    
    @Override
    public final void onServiceDisconnected(final ComponentName componentName) {
        final String[] storagePermissions = SignageService.storagePermissions;
        this.signageService.userManager = null;
        // Runs after the field is nulled, so authentication is recomputed without the manager; the
        // keyguard is not reapplied on disconnect.
        SignageService.updateAuthentication(this.signageService);
    }
}
