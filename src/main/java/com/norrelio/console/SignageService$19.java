/*
 * Connection for the preference manager. Once bound, the defaults for each category in
 * SignageService.defaultInts are written into it, so these values are restored every time the
 * connection is established.
 */
package com.norrelio.console;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.norrelio.adapi.IPreferenceManager;

class SignageService$19 implements ServiceConnection
{
    public final SignageService signageService;
    
    public SignageService$19(final SignageService signageService) {
        this.signageService = signageService;
    }
    
    @Override
    public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
        final String[] storagePermissions = SignageService.storagePermissions;
        this.signageService.preferenceManager = IPreferenceManager.Stub.asInterface(binder);
        for (final int category : SignageService.defaultInts) {
            try {
                // Each category is written separately. A failure is logged with its category
                // number, and the loop continues with the next category.
                this.signageService.preferenceManager.putValues(category, this.signageService.defaults.getValues(category));
            }
            catch (Exception ex) {
                Log.e("SignageService", "unable to restore immutable preferences, category = " + category);
            }
        }
    }
    
    @Override
    public final void onServiceDisconnected(final ComponentName componentName) {
        final String[] storagePermissions = SignageService.storagePermissions;
        this.signageService.preferenceManager = null;
    }
}
