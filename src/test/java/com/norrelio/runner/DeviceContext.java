package com.norrelio.runner;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.UserHandle;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The device's part of starting and binding services, which Robolectric only records: the app's
 * own services are created, started and bound by Device.services; other apps' are recorded.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class DeviceContext extends ShadowContextImpl {
    @Implementation
    protected ComponentName startService(Intent service) {
        ComponentName name = Device.services.start(service);
        return name != null ? name : super.startService(service);
    }

    @Implementation
    protected ComponentName startForegroundService(Intent service) {
        return startService(service);
    }

    @Implementation
    protected ComponentName startServiceAsUser(Intent service, UserHandle user) {
        return startService(service);
    }

    @Implementation
    protected boolean stopService(Intent service) {
        return Device.services.stop(service) || super.stopService(service);
    }

    @Implementation
    protected boolean bindService(Intent service, ServiceConnection conn, int flags) {
        return Device.services.bind(service, conn) || super.bindService(service, conn, flags);
    }

    @Implementation
    protected boolean bindService(Intent service, int flags, Executor executor, ServiceConnection conn) {
        return Device.services.bind(service, conn) || super.bindService(service, flags, executor, conn);
    }

    @Implementation
    protected boolean bindServiceAsUser(Intent service, ServiceConnection conn, int flags, UserHandle user) {
        return bindService(service, conn, flags);
    }

    @Implementation
    protected void unbindService(ServiceConnection conn) {
        if (!Device.services.unbind(conn)) {
            super.unbindService(conn);
        }
    }
}
