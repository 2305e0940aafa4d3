/*
 * Connection for the USB service. The bound in-process object is initialized with the service's
 * own binder and only then stored on SignageService; disconnect clears it.
 */
package com.norrelio.console;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.norrelio.adapi.ISignageService;

class SignageService$16 implements ServiceConnection
{
    public final SignageService signageService;
    
    public SignageService$16(final SignageService signageService) {
        this.signageService = signageService;
    }
    
    @Override
    public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
        final SignageService signageService = this.signageService;
        final String[] storagePermissions = SignageService.storagePermissions;
        // As with the other in-process connections, the binder is cast directly rather than
        // wrapped in a proxy.
        final IUsbServiceInternal usbService = (IUsbServiceInternal)binder;
        try {
            final ISignageService.Stub signageBinder = signageService.binder;
            final USBService.UsbServiceInternal usbServiceInternal = (USBService.UsbServiceInternal)usbService;
            usbServiceInternal.initialize(signageBinder);
            // Assigned only after initialize returns. If initialize throws, the error is logged
            // and usbService keeps its earlier value.
            signageService.usbService = usbServiceInternal;
        }
        catch (Exception ex) {
            Log.e("SignageService", "", (Throwable)ex);
        }
    }
    
    @Override
    public final void onServiceDisconnected(final ComponentName componentName) {
        final String[] storagePermissions = SignageService.storagePermissions;
        this.signageService.usbService = null;
    }
}
