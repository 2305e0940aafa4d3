package com.norrelio.util;

/**
 * The CallableRunner wrapper under the name PreferenceManagerService uses.
 */
public final class StringReaders {
    private StringReaders() {
    }

    public interface Reader {
        String read(int type, String arguments);
    }

    /**
     * PreferenceManagerService queryString (ValueReaderProvider 0) and getStringValue
     * (ValueReaderProvider 1): the preference type passes through beside the parsed arguments.
     */
    public static Reader create(final JsonStringFunction.FunctionOfJsonObjectEx<Integer> function) {
        return new JsonStringFunction.JsonObjectArgsCall(function)::callWithArgs;
    }
}
