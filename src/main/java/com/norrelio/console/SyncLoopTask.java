package com.norrelio.console;

import android.content.Intent;
import android.os.ConditionVariable;
import android.os.SystemClock;
import android.util.Log;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.time.Duration;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * SolutionManagerService's two worker threads, chosen by code. Both run until the service stops
 * and sleep on their condition, which the binder calls, the receivers and the network callback
 * open.
 * 0 "refresh": handles the queued intents, installs the built-in solutions, cleans up the
 * components no solution holds any more and checks the solutions' update links when due.
 * 1 "update": within the solutionUpdateWindow and while a network is connected, syncs the
 * components of the solutions due (refreshTime) and moves on those in progress.
 * The times are SystemClock.elapsedRealtime, so on start the queued ones start over.
 */
public class SyncLoopTask implements Runnable {
    private static final String TAG = "SolutionManagerService";

    /** Checked update links are checked again after this time. */
    public static final long CHECK_INTERVAL_MILLIS = TimeUnit.HOURS.toMillis(4);
    /** Components in progress are looked at again after this time at the latest. */
    public static final long PROGRESS_INTERVAL_MILLIS = TimeUnit.MINUTES.toMillis(1);

    public final SolutionManagerService service;
    public final int code;

    public SyncLoopTask(final SolutionManagerService service, final int code) {
        this.service = service;
        this.code = code;
    }

    @Override
    public final void run() {
        try {
            switch (code) {
                case 0:
                    runRefreshLoop(service);
                    break;
                case 1:
                    runUpdateLoop(service);
                    break;
                default:
                    Log.e(TAG, "unknown code " + code);
                    break;
            }
        } catch (Throwable th) {
            Log.e(TAG, "sync loop " + code + " ended", th);
        }
    }

    /** Runs one of the access's shared statements, with its one parameter when value is not null. */
    public static int execute(final SolutionAccess_Impl impl, final SharedSQLiteStatement statement, final Long value) {
        final RoomDatabase database = impl.database;
        database.assertNotSuspendingTransaction();
        final SupportSQLiteStatement stmt = statement.acquire();
        if (value != null) {
            stmt.bindLong(1, value);
        }
        try {
            database.beginTransaction();
            try {
                final int count = stmt.executeUpdateDelete();
                database.setTransactionSuccessful();
                return count;
            } finally {
                database.endTransaction();
            }
        } finally {
            statement.release(stmt);
        }
    }

    /** Waits until the condition is opened or the time has passed; Long.MAX_VALUE waits for the condition alone. */
    public static void block(final ConditionVariable condition, final long waitMillis) {
        if (waitMillis == Long.MAX_VALUE) {
            condition.block();
        } else if (waitMillis > 0) {
            condition.block(waitMillis);
        }
    }

    /** Brings the states of the solutions whose components changed up to date. */
    public static void updateSolutionStates(final SolutionManagerService service) {
        final ArrayList<Long> dataIds = new ArrayList<>(service.pendingDataIds);
        service.pendingDataIds.clear();
        for (final Long dataId : dataIds) {
            service.updateSolutionState(dataId);
        }
    }

    public static void runRefreshLoop(final SolutionManagerService service) {
        final SolutionAccess_Impl impl = (SolutionAccess_Impl) service.access;
        execute(impl, impl.__preparedStmtOfClearAllCheckTime, null);
        while (!service.refreshStopped) {
            service.refreshCondition.close();
            long waitMillis = Long.MAX_VALUE;
            // components are worked on by one thread at a time
            synchronized (service.pendingDataIds) {
                for (final Intent intent : service.drainPendingIntents()) {
                    try {
                        service.handleIntent(intent);
                    } catch (Throwable th) {
                        Log.e(TAG, "intent " + intent, th);
                    }
                }
                if (!service.builtinInstalled.get()) {
                    service.seedBuiltinSolutions();
                    service.builtinInstalled.set(true);
                }
                // components detached by an update or a delete of their solution: their files,
                // calendar and package go, then the row
                for (final SolutionComponent component : impl.getPendingComponents()) {
                    try {
                        service.resetComponent(component);
                    } catch (Throwable th) {
                        Log.e(TAG, "reset component " + component.name, th);
                    }
                    execute(impl, impl.__preparedStmtOfDeleteComponent, component.id);
                }
                service.pendingDataIds.remove(null);
                updateSolutionStates(service);
            }
            // update links never checked are due now, checked ones after the interval
            final long now = SystemClock.elapsedRealtime();
            execute(impl, impl.__preparedStmtOfSetCheckTimeOfUnchecked, now);
            execute(impl, impl.__preparedStmtOfSetCheckTimeOfChecked, now + CHECK_INTERVAL_MILLIS);
            while (!service.refreshStopped) {
                final SolutionData[] solutions = impl.getAllSolutions();
                if (solutions.length == 0) {
                    break;
                }
                final SolutionData solution = solutions[0];
                final long delay = solution.checkTime - SystemClock.elapsedRealtime();
                if (delay > 0) {
                    waitMillis = delay;
                    break;
                }
                final boolean periodic = solution.checkState != null && solution.details != null && solution.details.lastCheckTime != null;
                try {
                    service.updateCheckResult(solution, new Date(), periodic);
                } catch (Throwable th) {
                    Log.e(TAG, "update check of " + solution.name, th);
                    waitMillis = PROGRESS_INTERVAL_MILLIS;
                    break;
                }
            }
            // what the checks and intents changed is for the update thread
            service.updateCondition.open();
            block(service.refreshCondition, waitMillis);
        }
    }

    /** The time until the update window opens, 0 inside it or when there is none. */
    public static long getWindowDelay(final SolutionManagerService service) {
        synchronized (service.lock) {
            final LocalTime start = service.windowStart;
            final LocalTime end = service.windowEnd;
            if (start == null) {
                return 0;
            }
            final LocalTime now = LocalTime.now();
            final boolean inside;
            if (service.windowOvernight) {
                // the window runs to midnight
                inside = !now.isBefore(start);
            } else if (start.isBefore(end)) {
                inside = !now.isBefore(start) && now.isBefore(end);
            } else {
                inside = !now.isBefore(start) || now.isBefore(end);
            }
            if (inside) {
                return 0;
            }
            long delay = Duration.between(now, start).toMillis();
            if (delay <= 0) {
                delay += TimeUnit.DAYS.toMillis(1);
            }
            return delay;
        }
    }

    public static void runUpdateLoop(final SolutionManagerService service) {
        final SolutionAccess_Impl impl = (SolutionAccess_Impl) service.access;
        execute(impl, impl.__preparedStmtOfResetRefreshTime, SystemClock.elapsedRealtime());
        while (!service.updateStopped) {
            service.updateCondition.close();
            long waitMillis = Long.MAX_VALUE;
            final long windowDelay = getWindowDelay(service);
            if (windowDelay > 0) {
                waitMillis = windowDelay;
            } else if (service.networkConnected) {
                synchronized (service.pendingDataIds) {
                    // components in progress: downloads, installs and uninstalls
                    final SolutionComponent[] running = impl.getAllComponents();
                    for (final SolutionComponent component : running) {
                        service.syncComponent(component);
                    }
                    if (running.length > 0) {
                        waitMillis = PROGRESS_INTERVAL_MILLIS;
                    }
                    // solutions due: each component is compared with what it should be
                    final long now = SystemClock.elapsedRealtime();
                    for (final SolutionData solution : impl.getActiveSolutions()) {
                        if (service.updateStopped) {
                            break;
                        }
                        if (solution.refreshTime > now) {
                            waitMillis = Math.min(waitMillis, solution.refreshTime - now);
                            break;
                        }
                        for (final SolutionComponent component : impl.getComponents(solution.id)) {
                            service.syncComponent(component);
                        }
                        service.pendingDataIds.add(solution.id);
                    }
                    service.pendingDataIds.remove(null);
                    updateSolutionStates(service);
                    // a solution still due (more than a page of them, or one whose state could
                    // not be written) comes round again soon
                    for (final SolutionData solution : impl.getActiveSolutions()) {
                        if (solution.refreshTime <= SystemClock.elapsedRealtime()) {
                            waitMillis = Math.min(waitMillis, PROGRESS_INTERVAL_MILLIS);
                        }
                        break;
                    }
                }
            }
            block(service.updateCondition, waitMillis);
        }
    }
}
