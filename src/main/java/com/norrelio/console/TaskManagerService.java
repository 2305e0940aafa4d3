/*
 * Bound service whose ITaskManager binder passes a JSON parameter string and the caller's callback
 * to JsonRequest together with a TaskManagerOperation. onCreate starts a background HandlerThread
 * and stores the package managers in public fields, and onDestroy asks that thread to finish its
 * queued work and stop. ClearCacheTask and ClearDataTask are package data observers that gather
 * one success flag per package into a JSON object. They send that object to the caller when the
 * last expected package reports.
 */
package com.norrelio.console;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import com.norrelio.adapi.IGeneralCallback;
import com.norrelio.adapi.ITaskManager;
import com.norrelio.compat.pm.PackageDataObserverCompat;
import com.norrelio.compat.pm.PackageManagerCompat;
import com.norrelio.util.JsonRequest;

import java.util.LinkedHashSet;

import org.json.JSONObject;

public class TaskManagerService extends Service {
    private static final String TAG = "TaskManagerService";

    public HandlerThread workerThread;
    /**
     * Bound to workerThread's looper, so anything posted here runs on that thread rather than on a
     * binder thread.
     */
    public Handler workerHandler;
    public PackageManager packageManager;
    public PackageManagerCompat packageManagerCompat;

    public final ITaskManager.Stub binder = new ITaskManager.Stub() {
        @Override
        public final String scheduleTask(String params, IBinder callback) {
            // The binder callback is wrapped as IGeneralCallback; the two entry points differ only
            // in the code passed to TaskManagerOperation, 0 here and 1 in startTask.
            return JsonRequest.withCallback(new TaskManagerOperation(TaskManagerService.this, 0)).execute(IGeneralCallback.Stub.asInterface(callback), params);
        }

        @Override
        public final String startTask(String params, IBinder callback) {
            return JsonRequest.withCallback(new TaskManagerOperation(TaskManagerService.this, 1)).execute(IGeneralCallback.Stub.asInterface(callback), params);
        }
    };

    @Override
    public final IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        workerThread = new HandlerThread("TaskManagerService");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
        packageManager = getPackageManager();
        packageManagerCompat = PackageManagerCompat.fromContext(this);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // quitSafely lets messages already due run before the looper stops; later ones are
        // dropped.
        workerThread.quitSafely();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // The service is not recreated by the system after being killed unless it is started
        // again.
        return START_NOT_STICKY;
    }

    /**
     * One instance serves one request; it must receive exactly one onRemoveCompleted per package
     * in packageNames for the callback to fire.
     */
    public class ClearCacheTask implements PackageDataObserverCompat {
        public final LinkedHashSet packageNames;
        public final IGeneralCallback callback;
        public final JSONObject results;
        /**
         * Number of packages still awaited, starting at the set size. Example: for {a, b} it goes
         * 2, then 1 after a, then 0 after b, which triggers the report.
         */
        public int remaining;

        public ClearCacheTask(LinkedHashSet<String> packageNames,
                       IGeneralCallback callback) {
            this.packageNames = packageNames;
            this.callback = callback;
            results = new JSONObject();
            remaining = packageNames.size();
        }

        @Override
        public final synchronized void onRemoveCompleted(String packageName,
                                                         boolean succeeded) {
            Log.d(TAG, "clearCacheTask: onRemoveCompleted: packageName = " +
                    packageName + ", succeeded = " + succeeded);
            try {
                // put throws for a null package name; the failure is logged and the package still
                // counts as handled.
                results.put(packageName, succeeded);
            } catch (Exception e) {
                Log.e(TAG, "", e);
            }
            // report once every package has been handled
            if (--remaining == 0) {
                notifyCallback();
            }
        }

        public final void notifyCallback() {
            Log.d(TAG, "clearCacheTask: finished");
            try {
                // Without a callback the collected results are dropped.
                if (callback != null) {
                    callback.onCallback(results.toString());
                }
            } catch (Exception e) {
                Log.e(TAG, "", e);
            }
        }
    }

    /**
     * Same one-shot counting as ClearCacheTask, for the data clearing operation, logged under its
     * own tag.
     */
    public class ClearDataTask implements PackageDataObserverCompat {
        public final LinkedHashSet packageNames;
        public final IGeneralCallback callback;
        public final JSONObject results;
        public int remaining;

        public ClearDataTask(LinkedHashSet<String> packageNames,
                      IGeneralCallback callback) {
            this.packageNames = packageNames;
            this.callback = callback;
            results = new JSONObject();
            remaining = packageNames.size();
        }

        @Override
        public final synchronized void onRemoveCompleted(String packageName,
                                                         boolean succeeded) {
            Log.d(TAG, "clearDataTask: onRemoveCompleted: packageName = " +
                    packageName + ", succeeded = " + succeeded);
            try {
                // A failing put is logged and still counts the package as handled.
                results.put(packageName, succeeded);
            } catch (Exception e) {
                Log.e(TAG, "", e);
            }
            // report once every package has been handled
            if (--remaining == 0) {
                notifyCallback();
            }
        }

        public final void notifyCallback() {
            Log.d(TAG, "clearDataTask: finished");
            try {
                if (callback != null) {
                    callback.onCallback(results.toString());
                }
            } catch (Exception e) {
                Log.e(TAG, "", e);
            }
        }
    }
}
