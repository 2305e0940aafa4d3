/*
 * Keeps SignageService's certificate manager field pointing at the bound AIDL interface and resets
 * it to null when the connection is lost.
 */
package com.norrelio.console;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.norrelio.adapi.ICertificateManager;

class SignageService$24 implements ServiceConnection
{
    public final SignageService signageService;
    
    public SignageService$24(final SignageService signageService) {
        this.signageService = signageService;
    }
    
    @Override
    public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
        final String[] storagePermissions = SignageService.storagePermissions;
        // asInterface yields an IPC proxy when the certificate manager lives in another process
        // and the local object otherwise.
        this.signageService.certificateManager = ICertificateManager.Stub.asInterface(binder);
    }
    
    @Override
    public final void onServiceDisconnected(final ComponentName componentName) {
        final String[] storagePermissions = SignageService.storagePermissions;
        this.signageService.certificateManager = null;
    }
}
