package com.norrelio.console;

import com.norrelio.adapi.IGeneralCallback;
import com.norrelio.compat.pm.PackageDataObserverCompat;
import com.norrelio.util.JsonStringFunction;

import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The tasks of TaskManagerService's binder, chosen by code: 0 scheduleTask (POST task/clearData)
 * clears the data, 1 startTask (POST task/clearCache) the cache of the packages named in
 * "packageNames", e.g. {"packageNames":["com.norrelio.player"]}. The requests are issued on the
 * service's worker; the callback, which may be null, gets {"<package>":<succeeded>, ...} once every
 * package is done. The value is the list of packages taken.
 */
public class TaskManagerOperation implements JsonStringFunction.FunctionOfJsonObjectEx<IGeneralCallback> {
    public final TaskManagerService service;
    public final int code;

    public TaskManagerOperation(final TaskManagerService service, final int code) {
        this.service = service;
        this.code = code;
    }

    @Override
    public final Object apply(final JSONObject args, final IGeneralCallback callback) throws JSONException {
        if (code != 0 && code != 1) {
            throw new IllegalArgumentException("unknown code " + code);
        }
        final JSONArray names = args.getJSONArray("packageNames");
        final LinkedHashSet<String> packageNames = new LinkedHashSet<>();
        for (int i = 0; i < names.length(); i++) {
            packageNames.add(names.getString(i));
        }
        final PackageDataObserverCompat task = code == 0
                ? service.new ClearDataTask(packageNames, callback)
                : service.new ClearCacheTask(packageNames, callback);
        service.workerHandler.post(() -> {
            for (final String packageName : packageNames) {
                final boolean issued = code == 0
                        ? service.packageManagerCompat.clearUserData(packageName, task)
                        : service.packageManagerCompat.deleteCacheFiles(packageName, task);
                // a request that could not be issued never completes: count it as failed
                if (!issued) {
                    task.onRemoveCompleted(packageName, false);
                }
            }
        });
        return packageNames;
    }
}
