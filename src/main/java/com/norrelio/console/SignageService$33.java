/*
 * Stores the in-process BLE manager on SignageService and then refreshes the "deviceManagement"
 * policy, so that policy is applied again once BLE support is connected.
 */
package com.norrelio.console;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

class SignageService$33 implements ServiceConnection
{
    public final SignageService signageService;
    
    public SignageService$33(final SignageService signageService) {
        this.signageService = signageService;
    }
    
    @Override
    public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
        final String[] storagePermissions = SignageService.storagePermissions;
        this.signageService.bleManager = (IBleManagerInternal)binder;
        // Runs after the field is set, so the refresh can reach the new manager through
        // SignageService.
        this.signageService.policy.refresh("deviceManagement");
    }
    
    @Override
    public final void onServiceDisconnected(final ComponentName componentName) {
        final String[] storagePermissions = SignageService.storagePermissions;
        this.signageService.bleManager = null;
    }
}
