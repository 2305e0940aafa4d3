/*
 * Takes persistent read access to the content URI carried by a received intent, so the grant
 * survives device restarts; any failure is printed and ignored.
 */
package com.norrelio.console;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

class SignageService$14 extends BroadcastReceiver
{
    public final SignageService signageService;
    
    public SignageService$14(final SignageService signageService) {
        super();
        this.signageService = signageService;
    }
    
    @Override
    public final void onReceive(final Context context, final Intent intent) {
        intent.getAction();
        try {
            final Uri data = intent.getData();
            // 1 = read access
            this.signageService.getContentResolver().takePersistableUriPermission(data, 1);
            final String[] storagePermissions = SignageService.storagePermissions;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
