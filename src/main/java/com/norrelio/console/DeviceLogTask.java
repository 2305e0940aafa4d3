package com.norrelio.console;

import android.util.Log;

import com.norrelio.adapi.logging.DeviceLogProto.LogType;
import com.norrelio.util.JsonStringFunction;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * LogManagerService's JSON queries on the device logs, chosen by code. 0 queryLogByName
 * (/v2/system/logs/list): the logs there are, by type and tag. 1 queryLogByKey
 * (/v2/system/logs/query): the events of one log, found by "type" (a LogType name or number) or by
 * "tag"; "cursor" is the sequence to start from (inclusive), "ascending" the order (default:
 * newest first), "limit" the count (default 100, at most 1000). runWorker is the service's worker
 * thread (AlarmRunnable 1).
 */
public final class DeviceLogTask implements JsonStringFunction.FunctionOfJsonObject {
    private static final String TAG = "LogManagerService";

    /** The ADAPI event log keeps this many of its newest events. */
    public static final int MAX_ADAPI_EVENTS = 10000;

    public final DeviceLogAccess access;
    public final int code;

    public DeviceLogTask(final DeviceLogAccess access, final int code) {
        this.access = access;
        this.code = code;
    }

    @Override
    public final Object apply(final JSONObject args) throws JSONException {
        switch (code) {
            case 0:
                return access.toProto();
            case 1: {
                final JSONObject query = args != null ? args : new JSONObject();
                LogType type = null;
                final Object typeValue = query.opt("type");
                if (typeValue instanceof Number) {
                    type = LogType.forNumber(((Number) typeValue).intValue());
                } else if (typeValue instanceof String) {
                    type = LogType.valueOf((String) typeValue);
                }
                final String tag = query.has("tag") ? query.getString("tag") : null;
                final Long cursor = query.has("cursor") ? query.getLong("cursor") : null;
                return access.buildLog(type, tag, cursor, query.optBoolean("ascending", false), query.optInt("limit", 0));
            }
            default:
                throw new IllegalArgumentException("unknown code " + code);
        }
    }

    /**
     * Opens the ADAPI event log (its header row gives the tag), then writes the queued entries of
     * each logger until the service is stopped, keeping the newest MAX_ADAPI_EVENTS events. A
     * producer waiting for room in a full queue is woken once the queue is taken.
     */
    public static void runWorker(final LogManagerService service) {
        final DeviceLogAccess_Impl access = (DeviceLogAccess_Impl) service.access;
        if (access != null) {
            DeviceLogAccess_Impl.initAdapiEventLog(access, service);
        }
        while (true) {
            final ArrayList<Map.Entry<LogType, ArrayList<byte[]>>> batches = new ArrayList<>();
            synchronized (service.lock) {
                while (true) {
                    for (final Object logger : service.loggers.values()) {
                        final LogManagerService.DeviceLoggerImpl impl = (LogManagerService.DeviceLoggerImpl) logger;
                        if (!impl.queue.isEmpty()) {
                            batches.add(new AbstractMap.SimpleEntry<>(impl.logType, new ArrayList<byte[]>(impl.queue)));
                            impl.queue.clear();
                        }
                    }
                    // what was queued before the stop is still written
                    if (!batches.isEmpty() || service.stopped) {
                        break;
                    }
                    try {
                        service.lock.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                service.lock.notifyAll();
            }
            if (batches.isEmpty()) {
                return;
            }
            for (final Map.Entry<LogType, ArrayList<byte[]>> batch : batches) {
                try {
                    switch (batch.getKey()) {
                        case ADAPI_EVENT_LOG: {
                            final ArrayList<byte[]> entries = batch.getValue();
                            final DeviceLogData.AdapiEventLogData[] events = new DeviceLogData.AdapiEventLogData[entries.size()];
                            for (int i = 0; i < events.length; i++) {
                                // id 0 lets the database number the event
                                events[i] = new DeviceLogData.AdapiEventLogData(0L, entries.get(i));
                            }
                            access.insertEvents(events);
                            access.deleteEvents(MAX_ADAPI_EVENTS);
                            final DeviceLogAccess.LogMetadata metadata =
                                    (DeviceLogAccess.LogMetadata) access.metadataByType.get(LogType.ADAPI_EVENT_LOG);
                            if (metadata != null) {
                                metadata.eventCount = access.countEvents();
                            }
                            break;
                        }
                        default:
                            break;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "unable to write " + batch.getValue().size() + " entries of " + batch.getKey(), e);
                }
            }
        }
    }
}
