package com.norrelio.util;

/**
 * The CallableRunner wrappers under the names TaskManagerService and UsbDockManagerService use.
 */
public final class JsonRequest {
    private JsonRequest() {
    }

    public interface Processor {
        String process(String arguments);
    }

    /**
     * UsbDockManagerService queryDockConfig, queryDockState, getDockStatus, getDockVersion
     * (UsbDockOperation 3, 2, 0, 1): the argument text is parsed into the message RequestParser
     * (12, 11, 9, 10) builds.
     */
    public static Processor of(final JsonStringFunction.FunctionOfMessage<?> operation, final JsonStringFunction.SupplierOfMessageBuilder<?> parser) {
        return new JsonStringFunction.MessageCall(operation, parser)::call;
    }

    /**
     * TaskManagerService scheduleTask and startTask (TaskManagerOperation 0 and 1): the callback,
     * which may be null, passes through beside the parsed arguments.
     */
    public static <T> CallableRunner.Execution<T> withCallback(final JsonStringFunction.FunctionOfJsonObjectEx<T> operation) {
        return CallUtil.run(operation);
    }
}
