/*
 * Gives callbacks of several kinds one string-in, string-out calling shape, with an adapter class
 * for each kind. Each adapter overrides just one of the six default entry points, and the other
 * five throw NullPointerException, so callers must use the entry point that matches the adapter.
 * The adapters share one flow. They parse the argument string as a JSONObject, JSONArray or
 * protobuf message, returning a serialized "invalid arguments" error on failure. They then call
 * the callback, returning a serialized exception if it throws. Otherwise they return the
 * serialized value, or null for callbacks with no result.
 */
package com.norrelio.util;

import android.text.TextUtils;
import android.util.Log;

import com.google.protobuf.Message;
import com.google.protobuf.util.JsonFormat;
import com.norrelio.console.ServiceRunnable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public interface JsonStringFunction {
    @FunctionalInterface
    interface Supplier {
        Object get() throws JSONException;
    }

    @FunctionalInterface
    interface FunctionOfJsonObject {
        Object apply(JSONObject arg) throws JSONException;
    }

    /**
     * The second parameter receives, unchanged, the unpacked arguments that the caller passed to
     * callWithArgs.
     */
    @FunctionalInterface
    interface FunctionOfJsonObjectEx<T> {
        Object apply(JSONObject arg1, T arg2) throws JSONException;
    }

    @FunctionalInterface
    interface FunctionOfMessage<M extends Message> {
        Object apply(M arg);
    }

    @FunctionalInterface
    interface ConsumerOfJsonArray {
        void accept(JSONArray arg);
    }

    @FunctionalInterface
    interface ConsumerOfMessage<M extends Message> {
        void accept(M arg);
    }

    /**
     * get returns a plain Message.Builder whatever B is. The adapters merge parsed JSON into the
     * returned builder, so a builder shared across calls would keep fields from earlier arguments.
     */
    @FunctionalInterface
    interface SupplierOfMessageBuilder<B extends Message.Builder> {
        Message.Builder get();
    }

    /**
     * Each default entry point fails at once; an adapter overrides only the one for its kind.
     */
    default String get() {
        throw new NullPointerException();
    }

    default String call(final String arguments) {
        throw new NullPointerException();
    }

    default String callWithArgs(final Object unpackedArgs, final String arguments) {
        throw new NullPointerException();
    }

    default String accept(final String arguments) {
        throw new NullPointerException();
    }

    default String acceptUpdate(final String arguments) {
        throw new NullPointerException();
    }

    default String run() {
        throw new NullPointerException();
    }

    static class JsonObjectCall implements JsonStringFunction {

        public final FunctionOfJsonObject function;

        public JsonObjectCall(final FunctionOfJsonObject functionOfJsonObject) { this.function = functionOfJsonObject; }

        @Override
        public final String call(final String arguments) {
            // deserialize arguments
            JSONObject args;
            try {
                // Null or empty arguments call the function with a null JSONObject instead of
                // failing; malformed JSON gives the invalid-arguments error.
                args = !TextUtils.isEmpty(arguments) ? new JSONObject(arguments) : null;
            } catch (Exception e) {
                return CallableRunner.serializeError("invalid arguments");
            }

            // call the function
            Object value;
            try {
                value = this.function.apply(args);
            } catch (Exception e) {
                // The catch handles the checked JSONException and any runtime exception alike;
                // each is logged with an empty message and returned serialized to the caller.
                Log.e("JsonStringFunction", "", e);
                return CallableRunner.serializeException(e);
            }

            // serialize value
            return CallableRunner.serializeValue(value);
        }
    }

    static class JsonObjectArgsCall implements JsonStringFunction {

        /**
         * The raw type lets unpackedArgs of any type reach the function without a cast.
         */
        public final FunctionOfJsonObjectEx function;

        public JsonObjectArgsCall(final FunctionOfJsonObjectEx functionOfJsonObjectEx) { this.function = functionOfJsonObjectEx; }

        @Override
        public final String callWithArgs(final Object unpackedArgs, final String arguments) {
            // deserialize arguments
            JSONObject args;
            try {
                // Parses the same way as JsonObjectCall; unpackedArgs goes to the function
                // untouched as its second argument.
                args = !TextUtils.isEmpty(arguments) ? new JSONObject(arguments) : null;
            } catch (Exception e) {
                return CallableRunner.serializeError("invalid arguments");
            }

            // call the function
            Object value;
            try {
                value = this.function.apply(args, unpackedArgs);
            } catch (Exception e) {
                Log.e("JsonStringFunction", "", e);
                return CallableRunner.serializeException(e);
            }

            // serialize value
            return CallableRunner.serializeValue(value);
        }
    }

    static class MessageCall implements JsonStringFunction {

        public final SupplierOfMessageBuilder builderSupplier;
        public final FunctionOfMessage function;

        public MessageCall(final FunctionOfMessage functionOfMessage, final SupplierOfMessageBuilder supplierOfMessageBuilder) {
            this.builderSupplier = supplierOfMessageBuilder;
            this.function = functionOfMessage;
        }

        @Override
        public final String call(final String arguments) {
            // deserialize arguments
            Message args;
            try {
                // Each call gets its builder from the supplier, and merge fills it from the JSON,
                // skipping unknown fields rather than rejecting them.
                final Message.Builder messageBuilder = this.builderSupplier.get();
                JsonFormat.parser().ignoringUnknownFields().merge(arguments, messageBuilder);
                args = messageBuilder.build();
            } catch (Exception e) {
                return CallableRunner.serializeError("invalid arguments");
            }

            // call the function
            Object value;
            try {
                // The function receives the built message; its result, which may be null, is
                // handed to serializeValue.
                value = this.function.apply(args);
            } catch (Exception e) {
                Log.e("JsonStringFunction", "", e);
                return CallableRunner.serializeException(e);
            }

            // serialize value
            return CallableRunner.serializeValue(value);
        }
    }

    static class JsonArrayConsumerCall implements JsonStringFunction {

        public final ConsumerOfJsonArray consumer;

        public JsonArrayConsumerCall(final ConsumerOfJsonArray consumerOfJsonArray) { this.consumer = consumerOfJsonArray; }

        @Override
        public final String accept(final String arguments) {
            // deserialize arguments
            JSONArray args;
            try {
                // Null or empty arguments reach the consumer as null; any other text must be a
                // JSON array, or the invalid-arguments error is returned.
                args = !TextUtils.isEmpty(arguments) ? new JSONArray(arguments) : null;
            } catch (Exception e) {
                return CallableRunner.serializeError("invalid arguments");
            }

            // call the function
            try {
                this.consumer.accept(args);
            } catch (Exception e) {
                Log.e("JsonStringFunction", "", e);
                return CallableRunner.serializeException(e);
            }

            // Null means success; each failure path returns a serialized error or exception
            // instead.
            return null;
        }
    }

    static class MessageConsumerCall implements JsonStringFunction {

        public final SupplierOfMessageBuilder builderSupplier;
        public final ConsumerOfMessage consumer;

        public MessageConsumerCall(final ConsumerOfMessage consumerOfMessage, final SupplierOfMessageBuilder supplierOfMessageBuilder) {
            this.builderSupplier = supplierOfMessageBuilder;
            this.consumer = consumerOfMessage;
        }

        @Override
        public final String accept(final String arguments) {
            // deserialize arguments
            Message args;
            try {
                // Parses the message as MessageCall does; a consumer that returns normally also
                // yields null.
                final Message.Builder messageBuilder = this.builderSupplier.get();
                JsonFormat.parser().ignoringUnknownFields().merge(arguments, messageBuilder);
                args = messageBuilder.build();
            } catch (Exception e) {
                return CallableRunner.serializeError("invalid arguments");
            }

            // call the function
            try {
                this.consumer.accept(args);
            } catch (Exception e) {
                Log.e("JsonStringFunction", "", e);
                return CallableRunner.serializeException(e);
            }

            return null;
        }
    }

    static class SupplierCall implements JsonStringFunction {

        public final Supplier supplier;

        public SupplierCall(final Supplier supplier) {
            this.supplier = supplier;
        }

        @Override
        public final String get() {
            // call the function
            Object value;
            try {
                // Takes no arguments, so the only outcomes are the supplier's serialized value or
                // its serialized exception.
                value = this.supplier.get();
            } catch (Exception e) {
                Log.e("JsonStringFunction", "", e);
                return CallableRunner.serializeException(e);
            }

            // serialize value
            return CallableRunner.serializeValue(value);
        }
    }

    static class RunnableCall implements JsonStringFunction {
        public final ServiceRunnable runnable;

        public RunnableCall(final ServiceRunnable runnable) { this.runnable = runnable; }

        @Override
        public final String run() {
            // call the function
            try {
                // Any exception from the runnable becomes a serialized result, and a normal return
                // yields null.
                this.runnable.run();
            } catch (Exception e) {
                Log.e("JsonStringFunction", "", e);
                return CallableRunner.serializeException(e);
            }

            return null;
        }
    }
}
