/*
 * Signals NfcTagApduService that its internal connection is up by sending it a start request with
 * the INTERNAL_SERVICE_CONNECTED action. The NFC tag manager field is set to null on both connect
 * and disconnect, and the binder is not kept.
 */
package com.norrelio.console;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

class SignageService$34 implements ServiceConnection
{
    public final SignageService signageService;
    
    public SignageService$34(final SignageService signageService) {
        this.signageService = signageService;
    }
    
    @Override
    public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
        final String[] storagePermissions = SignageService.storagePermissions;
        this.signageService.nfcTagManager = null;
        // startService delivers the action to the running service's onStartCommand, starting the
        // service first if needed.
        this.signageService.startService(new Intent(this.signageService, NfcTagApduService.class).setAction("com.norrelio.console.action.INTERNAL_SERVICE_CONNECTED"));
    }
    
    @Override
    public final void onServiceDisconnected(final ComponentName componentName) {
        final String[] storagePermissions = SignageService.storagePermissions;
        this.signageService.nfcTagManager = null;
    }
}
