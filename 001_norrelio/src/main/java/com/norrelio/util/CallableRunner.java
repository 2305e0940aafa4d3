package com.norrelio.util;

import android.text.TextUtils;
import android.util.Log;

import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.util.JsonFormat;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Function;
import java.util.function.Supplier;

import org.json.JSONObject;

/**
 * Gives the managers' typed calls the string-in, string-out form of their binder methods: the
 * argument text is parsed (a JSON object, or protobuf JSON into the message a builder supplier
 * gives), the call runs, and its value comes back as JSON text. Nothing is thrown to the binder
 * caller: unparsable arguments give {"error":"invalid arguments"}, and an exception from the call
 * is logged and given as {"error":"<exception>"}. Calls, CallUtil, JsonRequest and StringReaders
 * hand out the same wrappers under the names their callers use.
 */
public final class CallableRunner {
    private static final String TAG = "CallableRunner";

    private CallableRunner() {
    }

    /** A call on a JSON object argument. Null or empty argument text reaches it as null. */
    public interface JsonFunction {
        Object apply(JSONObject args) throws Exception;
    }

    /** A call on a JSON object argument and a value the binder method passes through as it is. */
    public interface JsonBiFunction<T> {
        Object apply(JSONObject args, T extra) throws Exception;
    }

    /** Gives a new builder of the message the argument text is parsed into. */
    public interface BuilderSupplier {
        Message.Builder get();
    }

    /** A call on a parsed message. The message's type is the one its builder supplier gives. */
    public interface MessageFunction {
        Object apply(Message args) throws Exception;
    }

    public interface MessageConsumer {
        void accept(Message args) throws Exception;
    }

    /** A call on a parsed message and the list of targets the binder method passes through. */
    public interface TargetsFunction {
        Object apply(Message args, List<String> targets) throws Exception;
    }

    /** Null when the runnable ran, else the serialized exception. */
    public interface TextRunnable {
        String run();
    }

    public interface TextCall {
        String call(String arguments);
    }

    /** As TextCall, but a null value gives null instead of "null". */
    public interface NullableTextCall {
        String callNullable(String arguments);
    }

    public interface TargetsCall {
        String callWithTargets(List<String> targets, String arguments);
    }

    public interface ArgsCall<T> {
        String call(T extra, String arguments);
    }

    public interface Execution<T> {
        String execute(T extra, String arguments);
    }

    public static String serializeError(final String message) {
        return "{\"error\":" + JSONObject.quote(message) + "}";
    }

    public static String serializeException(final Throwable e) {
        return serializeError(String.valueOf(e));
    }

    /**
     * A message prints as protobuf JSON; anything else as JSON.wrap gives it, so null gives
     * "null", a String a quoted string, and collections, maps and arrays JSON arrays and objects.
     * A value JSON cannot hold (NaN, for example) gives the serialized exception.
     */
    public static String serializeValue(final Object value) {
        try {
            if (value instanceof MessageOrBuilder) {
                return JsonFormat.printer().omittingInsignificantWhitespace().print((MessageOrBuilder) value);
            }
            Object json = JSONObject.wrap(value);
            if (json == null) {
                // wrap gives null for a type outside java.*, which prints as its text
                json = value.toString();
            }
            if (json instanceof Number) {
                return JSONObject.numberToString((Number) json);
            }
            if (json instanceof String || json instanceof Character) {
                return JSONObject.quote(json.toString());
            }
            // JSONObject, JSONArray, Boolean and JSONObject.NULL print as JSON
            return json.toString();
        } catch (Exception e) {
            Log.e(TAG, "", e);
            return serializeException(e);
        }
    }

    /** Runs the bound call. With nullable set, a null value gives null (consumers, runnables). */
    static String invoke(final Callable<?> call, final boolean nullable) {
        Object value;
        try {
            value = call.call();
        } catch (Exception e) {
            Log.e(TAG, "", e);
            return serializeException(e);
        }
        return nullable && value == null ? null : serializeValue(value);
    }

    static <T> String callJson(final JsonBiFunction<T> function, final T extra, final String arguments) {
        final JSONObject args;
        try {
            args = !TextUtils.isEmpty(arguments) ? new JSONObject(arguments) : null;
        } catch (Exception e) {
            return serializeError("invalid arguments");
        }
        return invoke(() -> function.apply(args, extra), false);
    }

    /** Unknown fields of the argument text are ignored. */
    static String callMessage(final BuilderSupplier builderSupplier, final String arguments,
            final MessageFunction function, final boolean nullable) {
        final Message args;
        try {
            final Message.Builder builder = builderSupplier.get();
            JsonFormat.parser().ignoringUnknownFields().merge(arguments, builder);
            args = builder.build();
        } catch (Exception e) {
            return serializeError("invalid arguments");
        }
        return invoke(() -> function.apply(args), nullable);
    }

    /**
     * SystemUpdateManagerService getSystemStatus (ServiceSupplier 3) and getFirmwareVersion
     * (ServiceSupplier 4): the supplied value as JSON.
     */
    public static Supplier<String> supply(final Callable<?> supplier) {
        return () -> invoke(supplier, false);
    }

    /** LicenseManagerService getInfo (LicenseTask 3) and getDeviceSignature (LicenseTask 1). */
    public static Supplier<String> ofSupplier(final Callable<?> supplier) {
        return supply(supplier);
    }

    /**
     * FileManagerService findByPath (FileDataCallable with a path) and getFileDataForUri
     * (FileDataCallable with a Uri).
     */
    public static Supplier<String> wrapCallable(final Callable<?> callable) {
        return supply(callable);
    }

    /**
     * SystemUpdateManagerService queryStatus: the argument text is parsed into the message
     * StringFunction(8) builds and handed to ServiceSupplier(2). Null on success, which the caller
     * answers with the current status.
     */
    public static Function<String, String> apply(final BuilderSupplier builderSupplier, final MessageConsumer consumer) {
        return arguments -> callMessage(builderSupplier, arguments, args -> {
            consumer.accept(args);
            return null;
        }, true);
    }

    /**
     * SystemUpdateManagerService getVersionInfo: as apply, with ServiceSupplier(1) taking the
     * message StringFunction(7) builds.
     */
    public static Function<String, String> combine(final MessageConsumer consumer, final BuilderSupplier builderSupplier) {
        return apply(builderSupplier, consumer);
    }

    /**
     * SystemUpdateManagerService queryUpdate (ServiceRunnable 1): null when it ran, which the
     * caller answers with the current status.
     */
    public static TextRunnable callRunnable(final Runnable runnable) {
        return () -> invoke(() -> {
            runnable.run();
            return null;
        }, true);
    }

    /**
     * LicenseManagerService processRequest (LicenseTask 2) and applyTransform (LicenseTask 0);
     * LogManagerService queryLogByKey (DeviceLogTask 1) and queryLogByName (DeviceLogTask 0).
     */
    public static Function<String, String> ofFunction(final JsonFunction function) {
        return arguments -> callJson((args, extra) -> function.apply(args), null, arguments);
    }

    /** FileManagerService insert, update, delete, deleteAll, query, find (FileFieldFunction 0 to 5). */
    public static Function<String, String> wrapFunction(final JsonFunction function) {
        return ofFunction(function);
    }

    /** UserManagerService encodeUserId, hashUserId, getUserToken, getUserName, getUserRole (UserAccessCall 1, 0, 2, 4, 3). */
    public static Function<String, String> of(final JsonFunction function) {
        return ofFunction(function);
    }

    /**
     * CertificateManagerService (CertificateOperation 0 to 8, with the extended flag) and
     * SolutionManagerService (SolutionQueryTask 0 to 5, with the forUser flag): the flag passes
     * through to the call beside the parsed arguments.
     */
    public static <T> ArgsCall<T> of(final JsonBiFunction<T> function) {
        return (extra, arguments) -> callJson(function, extra, arguments);
    }

    /**
     * NotificationManagerService lookupNotification, fetchNotificationByTag,
     * fetchNotificationById and getGroupInfo: ServiceCall takes the message ProtoConverter builds.
     */
    public static TextCall of(final MessageFunction function, final BuilderSupplier builderSupplier) {
        return arguments -> callMessage(builderSupplier, arguments, function, false);
    }

    /** NotificationManagerService getChannelInfo (ServiceCall 0, ProtoConverter 2). */
    public static NullableTextCall ofNullable(final MessageFunction function, final BuilderSupplier builderSupplier) {
        return arguments -> callMessage(builderSupplier, arguments, function, true);
    }

    /**
     * NotificationManagerService buildNotification: the event ProtoConverter(3) builds goes to
     * ServiceCall(2) with the targets.
     */
    public static TargetsCall withTargets(final BuilderSupplier builderSupplier, final TargetsFunction function) {
        return (targets, arguments) -> callMessage(builderSupplier, arguments, args -> function.apply(args, targets), false);
    }
}
