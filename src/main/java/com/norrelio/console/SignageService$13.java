/*
 * Cancels a scheduled reboot on the stop-reboot action. The pending alarm is cancelled and
 * cleared, the reboot receiver is unregistered, and the service is marked as having no reboot
 * scheduled. Each step checks for or tolerates missing state, so repeated stop broadcasts do not
 * fail.
 */
package com.norrelio.console;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Set;

class SignageService$13 extends BroadcastReceiver
{
    public final SignageService signageService;
    
    public SignageService$13(final SignageService signageService) {
        super();
        this.signageService = signageService;
    }
    
    @Override
    public final void onReceive(final Context context, final Intent intent) {
        if (intent.getAction().equals("com.norrelio.console.action.STOP_REBOOT")) {
            final String[] storagePermissions = SignageService.storagePermissions;
            final SignageService signageService = this.signageService;
            final PendingIntent rebootIntent = signageService.rebootIntent;
            if (rebootIntent != null) {
                final Set adapiSet = RebootScheduler.adapiSet;
                final AlarmManager alarmManager;
                (alarmManager = (AlarmManager)signageService.getSystemService("alarm")).cancel(rebootIntent);
                signageService.rebootIntent = null;
            }
            if (signageService.rebootReceiver != null) {
                try {
                    signageService.unregisterReceiver(signageService.rebootReceiver);
                }
                catch (IllegalArgumentException ex) {
                    // The receiver was already unregistered by an earlier stop broadcast.
                }
            }
            // This flag is cleared even when nothing was scheduled.
            signageService.rebootScheduled = false;
        }
    }
}
