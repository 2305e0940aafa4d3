/*
 * Runs as a sticky started service that, on its first start, registers a receiver for one restart
 * action sent under a permission. When that broadcast arrives, the receiver sets the system
 * property ctl.restart to "media" through reflection on android.os.SystemProperties, asking init
 * to restart the service named media. onDestroy unregisters the receiver, and binding returns a
 * local binder that hands back the running instance.
 */
package com.norrelio.console.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.lang.reflect.Method;

public class RestartMediaService extends Service {

    private static String TAG = "RestartMediaService";
    /**
     * The same action string feeds the intent filter and the check in onReceive.
     */
    private static String RESTART_COMMAND = "com.norrelio.adapi.android.action.restartMediaServer";

    private final IBinder m_binder = new LocalBinder();
    private RestartCommandReceiver m_Receiver;

    public RestartMediaService()
    {
        Log.d(TAG, "service start");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A later start keeps the receiver that the first one registered.
        if (m_Receiver != null) {
            return Service.START_STICKY;
        }
        m_Receiver = new RestartCommandReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(RESTART_COMMAND);
        // Only the maker's apps, which hold this signature permission, may send the command.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13 and later need an explicit export flag here; exported lets broadcasts
            // from other apps arrive, still gated by the permission.
            this.registerReceiver(m_Receiver, filter, "norrelio.permission.SIGNAGE_SERVICE", null, Context.RECEIVER_EXPORTED);
        } else {
            this.registerReceiver(m_Receiver, filter, "norrelio.permission.SIGNAGE_SERVICE", null);
        }

        // If the process is killed, START_STICKY has the system recreate the service and call
        // onStartCommand again, possibly with a null intent, which this method never reads; the
        // new instance registers a fresh receiver.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        if (m_Receiver != null) {
            unregisterReceiver(m_Receiver);
            m_Receiver = null;
        }
        super.onDestroy();
    }


    @Override
    public IBinder onBind(Intent intent)
    {
        return m_binder;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    public class LocalBinder extends Binder
    {
        /**
         * Package-private, so only code in this package can reach the instance through the binder.
         */
        RestartMediaService getService()
        {
            return RestartMediaService.this;
        }
    }

    public class RestartCommandReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // The filter admits only this action, so this check passes for each broadcast that
            // reaches the receiver.
            if(action.equals(RestartMediaService.RESTART_COMMAND)) {
                RestartMediaService.setSystemProperty("ctl.restart", "media");
            }
        }
    }

    private static void setSystemProperty(String propName, String value)
    {
        try
        {
            // SystemProperties is a hidden platform class, so its static set(String, String) is
            // looked up by name; invoke ignores its first argument for a static method.
            Class SystemProperties = Class.forName("android.os.SystemProperties");
            Class[] paramTypes = new Class[2];
            paramTypes[0]= String.class;
            paramTypes[1]=String.class;
            Method set = SystemProperties.getMethod("set", paramTypes);
            Object[] params = new Object[2];
            params[0] = new String(propName);
            params[1] = new String(value);
            set.invoke(SystemProperties, params);
        } catch
        (IllegalArgumentException iAE)
        {
            // Failures, such as a missing class or a refused write wrapped in
            // InvocationTargetException, are only logged, so onReceive returns normally.
            Log.e(TAG,"IllegalArgumentException "+iAE.toString());
        }
        catch (Exception e)
        {
            Log.e(TAG,"Exception" + e);
        }
    }

}
