package com.norrelio.util;

import android.text.TextUtils;

import java.util.concurrent.Callable;
import java.util.function.Function;
import java.util.function.Supplier;

import org.json.JSONArray;

/**
 * The CallableRunner wrappers under the names SessionManagerService uses, plus the one for the
 * callbacks, whose value is a JSON array.
 */
public final class Calls {
    private Calls() {
    }

    public interface JsonArrayConsumer {
        void accept(JSONArray args) throws Exception;
    }

    /** Null when the value was taken, else the serialized error. */
    public interface TextConsumer {
        String accept(String arguments);
    }

    /** SessionManagerService lookupKey, encryptText, decryptToken, readConfig, fetchSetting (SessionManagerTask 2 to 6). */
    public static Function<String, String> function(final CallableRunner.JsonFunction function) {
        return CallableRunner.ofFunction(function);
    }

    /** SessionManagerService getSessionId and getSessionStatus (SessionManagerTask 0 and 1). */
    public static Supplier<String> supplier(final Callable<?> supplier) {
        return CallableRunner.supply(supplier);
    }

    /**
     * SessionManagerService calendarCallback (SessionManagerTask 7, the active events) and
     * solutionCallback (SessionManagerTask 8, the changed solution names). Null or empty text
     * reaches the consumer as null.
     */
    public static TextConsumer consumer(final JsonArrayConsumer consumer) {
        return arguments -> {
            final JSONArray args;
            try {
                args = !TextUtils.isEmpty(arguments) ? new JSONArray(arguments) : null;
            } catch (Exception e) {
                return CallableRunner.serializeError("invalid arguments");
            }
            return CallableRunner.invoke(() -> {
                consumer.accept(args);
                return null;
            }, true);
        };
    }
}
