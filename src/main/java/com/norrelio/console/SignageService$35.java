/*
 * Keeps the in-process screensaver manager on SignageService while bound and clears it on
 * disconnect, so readers of the field must handle null.
 */
package com.norrelio.console;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

class SignageService$35 implements ServiceConnection
{
    public final SignageService signageService;
    
    public SignageService$35(final SignageService signageService) {
        this.signageService = signageService;
    }
    
    @Override
    public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
        final String[] storagePermissions = SignageService.storagePermissions;
        // The binder is cast directly, which requires the screensaver service to return its own
        // local object.
        this.signageService.screensaverManager = (IScreensaverManagerInternal)binder;
    }
    
    @Override
    public final void onServiceDisconnected(final ComponentName componentName) {
        final String[] storagePermissions = SignageService.storagePermissions;
        this.signageService.screensaverManager = null;
    }
}
