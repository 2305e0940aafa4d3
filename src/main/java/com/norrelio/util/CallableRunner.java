package com.norrelio.util;

import android.util.Log;

import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.util.JsonFormat;
import com.norrelio.console.ServiceRunnable;

import java.util.List;
import java.util.function.Function;

import org.json.JSONObject;

/**
 * Gives the managers' typed calls the string-in, string-out form of their binder methods through
 * the JsonStringFunction implementations: the argument text is parsed (a JSON object, or protobuf
 * JSON into the message a builder supplier gives), the call runs, and its value comes back as JSON
 * text. Nothing is thrown to the binder caller: unparsable arguments give
 * {"error":"invalid arguments"}, and an exception from the call is logged and given as
 * {"error":"<exception>"}. Calls, CallUtil, JsonRequest and StringReaders hand out the same
 * wrappers under the names their callers use.
 */
public final class CallableRunner {
    private static final String TAG = "CallableRunner";

    private CallableRunner() {
    }

    /** A call on a parsed message and the list of targets the binder method passes through. */
    public interface TargetsFunction {
        Object apply(Message args, List<String> targets);
    }

    /** Null when the call was done, else the serialized error. */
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

    /**
     * Throws e as it is where the interface of the call declares only JSONException, so that the
     * JsonStringFunction implementations serialize it unchanged (FileFieldFunction's IOException).
     */
    @SuppressWarnings("unchecked")
    public static <E extends Exception> E rethrow(final Exception e) throws E {
        throw (E) e;
    }

    /**
     * SystemUpdateManagerService getSystemStatus (ServiceSupplier 3) and getFirmwareVersion
     * (ServiceSupplier 4): the supplied value as JSON.
     */
    public static JsonStringFunction supply(final JsonStringFunction.Supplier supplier) {
        return new JsonStringFunction.SupplierCall(supplier);
    }

    /** LicenseManagerService getInfo (LicenseTask 3) and getDeviceSignature (LicenseTask 1). */
    public static JsonStringFunction ofSupplier(final JsonStringFunction.Supplier supplier) {
        return supply(supplier);
    }

    /**
     * FileManagerService findByPath (FileDataCallable with a path) and getFileDataForUri
     * (FileDataCallable with a Uri).
     */
    public static JsonStringFunction wrapCallable(final JsonStringFunction.Supplier callable) {
        return supply(callable);
    }

    /**
     * SystemUpdateManagerService queryStatus: the argument text is parsed into the message
     * StringFunction(8) builds and handed to ServiceSupplier(2). Null on success, which the caller
     * answers with the current status.
     */
    public static Function<String, String> apply(final JsonStringFunction.SupplierOfMessageBuilder<?> builderSupplier,
            final JsonStringFunction.ConsumerOfMessage<?> consumer) {
        return new JsonStringFunction.MessageConsumerCall(consumer, builderSupplier)::accept;
    }

    /**
     * SystemUpdateManagerService getVersionInfo: as apply, with ServiceSupplier(1) taking the
     * message StringFunction(7) builds.
     */
    public static Function<String, String> combine(final JsonStringFunction.ConsumerOfMessage<?> consumer,
            final JsonStringFunction.SupplierOfMessageBuilder<?> builderSupplier) {
        return apply(builderSupplier, consumer);
    }

    /**
     * SystemUpdateManagerService queryUpdate (ServiceRunnable 1): null when it ran, which the
     * caller answers with the current status.
     */
    public static JsonStringFunction callRunnable(final ServiceRunnable runnable) {
        return new JsonStringFunction.RunnableCall(runnable);
    }

    /**
     * LicenseManagerService processRequest (LicenseTask 2) and applyTransform (LicenseTask 0);
     * LogManagerService queryLogByKey (DeviceLogTask 1) and queryLogByName (DeviceLogTask 0).
     */
    public static Function<String, String> ofFunction(final JsonStringFunction.FunctionOfJsonObject function) {
        return new JsonStringFunction.JsonObjectCall(function)::call;
    }

    /** FileManagerService insert, update, delete, deleteAll, query, find (FileFieldFunction 0 to 5). */
    public static Function<String, String> wrapFunction(final JsonStringFunction.FunctionOfJsonObject function) {
        return ofFunction(function);
    }

    /** UserManagerService encodeUserId, hashUserId, getUserToken, getUserName, getUserRole (UserAccessCall 1, 0, 2, 4, 3). */
    public static Function<String, String> of(final JsonStringFunction.FunctionOfJsonObject function) {
        return ofFunction(function);
    }

    /**
     * CertificateManagerService (CertificateOperation 0 to 8, with the extended flag) and
     * SolutionManagerService (SolutionQueryTask 0 to 5, with the forUser flag): the flag passes
     * through to the call beside the parsed arguments.
     */
    public static <T> ArgsCall<T> of(final JsonStringFunction.FunctionOfJsonObjectEx<T> function) {
        return new JsonStringFunction.JsonObjectArgsCall(function)::callWithArgs;
    }

    /**
     * NotificationManagerService lookupNotification, fetchNotificationByTag,
     * fetchNotificationById and getGroupInfo: ServiceCall takes the message ProtoConverter builds.
     */
    public static JsonStringFunction of(final JsonStringFunction.FunctionOfMessage<?> function,
            final JsonStringFunction.SupplierOfMessageBuilder<?> builderSupplier) {
        return new JsonStringFunction.MessageCall(function, builderSupplier);
    }

    /**
     * NotificationManagerService getChannelInfo (ServiceCall 0, ProtoConverter 2): the delete gives
     * nothing back, so the call is taken as a consumer of the message.
     */
    public static NullableTextCall ofNullable(final JsonStringFunction.FunctionOfMessage<Message> function,
            final JsonStringFunction.SupplierOfMessageBuilder<?> builderSupplier) {
        return new JsonStringFunction.MessageConsumerCall(function::apply, builderSupplier)::accept;
    }

    /**
     * NotificationManagerService buildNotification: the event ProtoConverter(3) builds goes to
     * ServiceCall(2) with the targets.
     */
    public static TargetsCall withTargets(final JsonStringFunction.SupplierOfMessageBuilder<?> builderSupplier,
            final TargetsFunction function) {
        return (targets, arguments) -> new JsonStringFunction.MessageCall(args -> function.apply(args, targets), builderSupplier).call(arguments);
    }
}
