package com.norrelio.util;

import java.util.function.Function;

/**
 * The CallableRunner wrappers under the names SessionManagerService uses, plus the one for the
 * callbacks, whose value is a JSON array.
 */
public final class Calls {
    private Calls() {
    }

    /** SessionManagerService lookupKey, encryptText, decryptToken, readConfig, fetchSetting (SessionManagerTask 2 to 6). */
    public static Function<String, String> function(final JsonStringFunction.FunctionOfJsonObject function) {
        return CallableRunner.ofFunction(function);
    }

    /** SessionManagerService getSessionId and getSessionStatus (SessionManagerTask 0 and 1). */
    public static JsonStringFunction supplier(final JsonStringFunction.Supplier supplier) {
        return CallableRunner.supply(supplier);
    }

    /**
     * SessionManagerService calendarCallback (SessionManagerTask 7, the active events) and
     * solutionCallback (SessionManagerTask 8, the changed solution names). Null or empty text
     * reaches the consumer as null; accept gives null when the value was taken, else the serialized
     * error.
     */
    public static JsonStringFunction consumer(final JsonStringFunction.ConsumerOfJsonArray consumer) {
        return new JsonStringFunction.JsonArrayConsumerCall(consumer);
    }
}
