/*
 * Stops the service's watchdog when it receives either the console's stop-watchdog action or the
 * system shutdown broadcast; other actions are ignored.
 */
package com.norrelio.console;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

class SignageService$12 extends BroadcastReceiver
{
    public final SignageService signageService;
    
    public SignageService$12(final SignageService signageService) {
        super();
        this.signageService = signageService;
    }
    
    @Override
    public final void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if (action.equals("com.norrelio.console.action.STOP_WATCHDOG") || action.equals("android.intent.action.ACTION_SHUTDOWN")) {
            Log.d("SignageService", "stopping watchdog...");
            final String[] storagePermissions = SignageService.storagePermissions;
            // stopWatchdog runs once for each matching broadcast, so a stop action followed by a
            // shutdown calls it twice.
            this.signageService.stopWatchdog();
        }
    }
}
