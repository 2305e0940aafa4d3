package com.norrelio.util;

import android.util.Log;

import com.google.protobuf.Message;
import com.google.protobuf.util.JsonFormat;

class JsonStringFunction$11 implements JsonStringFunction {

    public final SupplierOfMessageBuilder builderSupplier;
    public final ConsumerOfMessage consumer;

    public JsonStringFunction$11(final ConsumerOfMessage consumerOfMessage, final SupplierOfMessageBuilder supplierOfMessageBuilder) {
        this.builderSupplier = supplierOfMessageBuilder;
        this.consumer = consumerOfMessage;
    }

    @Override
    public final String accept(final String arguments) {
        // deserialize arguments
        Message args;
        try {
            final Message.Builder messageBuilder = this.builderSupplier.get();
            // Unknown JSON fields are ignored. Any failure here, including one from the builder
            // supplier, returns "invalid arguments" and skips the consumer.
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

        // Null means success; only failures produce a string.
        return null;
    }
}
