/*
 * Connection for the USB dock manager, reached through its AIDL interface. On connect,
 * SignageService's binder is registered as a callback and the manager is stored; on disconnect the
 * reference is dropped.
 */
package com.norrelio.console;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.norrelio.adapi.IUsbDockManager;

class SignageService$18 implements ServiceConnection
{
    public final SignageService signageService;
    
    public SignageService$18(final SignageService signageService) {
        this.signageService = signageService;
    }
    
    @Override
    public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
        final SignageService signageService = this.signageService;
        final String[] storagePermissions = SignageService.storagePermissions;
        // asInterface returns a proxy for a remote binder or the local object in-process, so this
        // works across processes, unlike the direct casts used for internal services.
        final IUsbDockManager usbDockManager = IUsbDockManager.Stub.asInterface(binder);
        try {
            usbDockManager.registerCallback(signageService.binder);
            // Stored only after registerCallback succeeds, so a failed registration leaves the
            // field unchanged.
            signageService.usbDockManager = usbDockManager;
        }
        catch (Exception ex) {
            Log.e("SignageService", "", (Throwable)ex);
        }
    }
    
    @Override
    public final void onServiceDisconnected(final ComponentName componentName) {
        final String[] storagePermissions = SignageService.storagePermissions;
        this.signageService.usbDockManager = null;
    }
}
