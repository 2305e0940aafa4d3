package com.norrelio.util;

import java.util.concurrent.Callable;
import java.util.function.Supplier;

/**
 * The CallableRunner wrappers under the names CalendarManagerService uses.
 */
public final class CallUtil {
    private CallUtil() {
    }

    /**
     * CalendarManagerService getEventsByDate, findEvents, addEvent, updateEvent, removeEvent
     * (CalendarAccessCall 2, 0, 4, 1, 3): the dictionary flag passes through beside the parsed
     * arguments.
     */
    public static <T> CallableRunner.Execution<T> run(final CallableRunner.JsonBiFunction<T> function) {
        return (extra, arguments) -> CallableRunner.callJson(function, extra, arguments);
    }

    /**
     * CalendarManagerService getVersionName (ServiceCall 0): the active events. The value is read
     * on the calling thread when get is called.
     */
    public static Supplier<String> runAsync(final Callable<?> supplier) {
        return CallableRunner.supply(supplier);
    }
}
