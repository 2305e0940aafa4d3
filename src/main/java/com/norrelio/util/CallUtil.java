package com.norrelio.util;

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
    public static <T> CallableRunner.Execution<T> run(final JsonStringFunction.FunctionOfJsonObjectEx<T> function) {
        return new JsonStringFunction.JsonObjectArgsCall(function)::callWithArgs;
    }

    /**
     * CalendarManagerService getVersionName (ServiceCall 0): the active events. The value is read
     * on the calling thread when get is called.
     */
    public static JsonStringFunction runAsync(final JsonStringFunction.Supplier supplier) {
        return CallableRunner.supply(supplier);
    }
}
