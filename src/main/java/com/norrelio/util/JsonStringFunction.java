package com.norrelio.util;

import com.google.protobuf.Message;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gives a typed callback a string-in, string-out entry point. Each implementation overrides only
 * the method matching its shape, and the rest throw NullPointerException.
 */
public interface JsonStringFunction {
    @FunctionalInterface
    interface Supplier {
        Object get() throws JSONException;
    }

    @FunctionalInterface
    interface FunctionOfJsonObject {
        Object apply(JSONObject arg) throws JSONException;
    }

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

    @FunctionalInterface
    interface SupplierOfMessageBuilder<B extends Message.Builder> {
        Message.Builder get();
    }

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
}
