package com.norrelio.util;

import android.util.Log;

import com.google.protobuf.Message;
import com.google.protobuf.util.JsonFormat;

class JsonStringFunction$5 implements JsonStringFunction {

    public final SupplierOfMessageBuilder builderSupplier;
    public final FunctionOfMessage function;

    public JsonStringFunction$5(final FunctionOfMessage functionOfMessage, final SupplierOfMessageBuilder supplierOfMessageBuilder) {
        this.builderSupplier = supplierOfMessageBuilder;
        this.function = functionOfMessage;
    }

    @Override
    public final String call(final String arguments) {
        // deserialize arguments
        Message args;
        try {
            final Message.Builder messageBuilder = this.builderSupplier.get();
            // Unknown JSON fields are ignored. A parse or builder failure returns "invalid
            // arguments" without calling the function.
            JsonFormat.parser().ignoringUnknownFields().merge(arguments, messageBuilder);
            args = messageBuilder.build();
        } catch (Exception e) {
            return CallableRunner.serializeError("invalid arguments");
        }

        // call the function
        Object value;
        try {
            // Exceptions from the function are logged and returned serialized, never thrown.
            value = this.function.apply(args);
        } catch (Exception e) {
            Log.e("JsonStringFunction", "", e);
            return CallableRunner.serializeException(e);
        }

        // serialize value
        return CallableRunner.serializeValue(value);
    }
}
