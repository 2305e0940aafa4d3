/*
 * Binds to the LogManagerService component and buffers logging actions for a dedicated thread. The
 * constructor creates a thread named after the tag, a deque of up to 512 entries and a
 * ServiceConnection, then binds. The thread starts only if binding succeeds; otherwise the logger
 * is marked destroyed at once. On connect, the service's device logger is fetched under the
 * instance lock and any threads waiting on that lock are woken; on disconnect it is cleared.
 * enqueue adds entries with a short timeout, and destroy unbinds, interrupts the thread and
 * empties the queue.
 */
package com.norrelio.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.norrelio.adapi.IDeviceLogger;
import com.norrelio.adapi.ILogManager;
import com.norrelio.compat.pm.PackageManagerCompat;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public class AdapiEventLogger {
    public final ContextWrapper context;
    public final String tag;

    public final Thread thread;
    /**
     * When the deque is full, enqueue waits up to 100 ms for space and then drops the entry.
     */
    public final LinkedBlockingDeque queue;

    public final ServiceConnection connection;

    /**
     * Stays null until the service connects. It is null again after a disconnect or destroy, or
     * when the fetch throws or the manager is missing. It is written only under the instance lock.
     */
    public IDeviceLogger deviceLogger;

    /**
     * Set when binding fails or destroy runs; once true, connection callbacks change nothing and
     * enqueue drops every entry.
     */
    public boolean destroyed;

    public AdapiEventLogger(final ContextWrapper context, final String tag) {
        this.tag = tag;
        this.context = context;

        // create the logger thread
        thread = new Thread(new LogWorker(this), tag);

        queue = new LinkedBlockingDeque(512);

        connection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName name, final IBinder service) {
                // Locking the outer instance orders this callback against destroy, so a connection
                // that arrives after destroy leaves deviceLogger null.
                synchronized (AdapiEventLogger.this) {
                    if (!destroyed) {
                        Log.d(tag, "LogManagerService connected");

                        IDeviceLogger logger;
                        try {
                            final ILogManager logManager = ILogManager.Stub.asInterface(service);
                            // Any failure while fetching the logger, including a RemoteException,
                            // leaves deviceLogger null instead of escaping the binder callback.
                            logger = logManager != null ? logManager.getDeviceLogger(1) : null;
                        } catch (Exception e) {
                            logger = null;
                        }
                        AdapiEventLogger.this.deviceLogger = logger;

                        // Wakes every thread waiting on this instance, even when the fetched
                        // logger is null.
                        AdapiEventLogger.this.notifyAll();
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(final ComponentName name) {
                synchronized (AdapiEventLogger.this) {
                    if (!destroyed) {
                        Log.d(tag, "LogManagerService disconnected");
                        AdapiEventLogger.this.deviceLogger = null;
                    }
                }
            }
        };

        deviceLogger = null;
        destroyed = false;

        // bind to LogManagerService
        try {
            // Flag value 1 is Context.BIND_AUTO_CREATE. The worker starts only if this call
            // succeeds.
            if (context.bindService((new Intent()).setClassName(PackageManagerCompat.fromContext(context).toCurrentPackageName("com.norrelio.console"), "com.norrelio.console.LogManagerService"), connection, 1 | Context.BIND_IMPORTANT)) {
                thread.start();
            } else {
                Log.e(tag, "unable to bind LogManagerService");
                // With the thread never started, marking the logger destroyed makes later enqueue
                // calls drop entries immediately.
                destroyed = true;
            }
        } catch (Exception e) {
            Log.e(tag, "unable to bind LogManagerService", e);
            destroyed = true;
        }
    }

    public final synchronized void destroy() {
        // unbind from LogManagerService
        try {
            // unbindService throws when the connection is not registered, for example after a
            // failed bind, so any exception is ignored and the rest of teardown still runs.
            context.unbindService(connection);
        } catch (Exception ignored) {
        }

        // The interrupt is how destroy signals the thread; entries still queued are then
        // discarded, not run.
        thread.interrupt();

        queue.clear();
        deviceLogger = null;
        destroyed = true;
    }

    public final void enqueue(final LogRunnable logRunnable) {
        // Entries are dropped with an error log rather than queued once the logger is destroyed or
        // has failed to bind.
        if (destroyed) {
            Log.e(tag, "dropping log because logger has been destroyed");
            return;
        }

        // enqueue runnable
        try {
            // An interrupt during the 100 ms wait throws InterruptedException, which the catch
            // below turns into a dropped entry.
            final boolean offered = queue.offer(logRunnable, 100, TimeUnit.MILLISECONDS);
            if (!offered) {
                Log.e(tag, "dropping log due to timeout");
            }
        } catch (Exception e) {
            Log.e(tag, "dropping log due to exception", e);
        }
    }
    /**
     * A queued logging action; it may throw RemoteException.
     */
    public interface LogRunnable {
        void execute() throws RemoteException;
    }
}
