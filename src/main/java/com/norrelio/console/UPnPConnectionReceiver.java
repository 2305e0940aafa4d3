/*
 * Restarts UPnPService on each broadcast it receives by stopping it and then starting it again
 * through ContextWrapper. The static flag is raised around that pair, so a call that overlaps a
 * restart skips its own restart.
 */
package com.norrelio.console;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.norrelio.adapi.android.ContextWrapper;

public class UPnPConnectionReceiver extends BroadcastReceiver {
    private static boolean g_lock_flag = false;

    @Override
    public void onReceive(Context context, Intent intent) {

        if (g_lock_flag == false) {
            Log.d("UPnPConnectionReceiver", "restartUpnpsService");
            g_lock_flag = true;
            ContextWrapper.stopService(context, new Intent(context, UPnPService.class));
            ContextWrapper.startService(context, new Intent(context, UPnPService.class));
            g_lock_flag = false;
        }
    }
}
