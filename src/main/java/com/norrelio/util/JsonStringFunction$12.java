/*
 * Adapts a ServiceSupplier to acceptUpdate. The JSON arguments are parsed into a
 * SystemUpdateOptionsProto message, ignoring unknown fields, and passed to accept. A parse failure
 * returns a serialized "invalid arguments" error. An exception from the call is logged and
 * returned serialized, and success returns null.
 */
package com.norrelio.util;

import android.util.Log;

import com.google.protobuf.Message;
import com.google.protobuf.util.JsonFormat;
import com.norrelio.adapi.update.SystemUpdateOptionsProto;
import com.norrelio.console.AllDataPredicate;
import com.norrelio.console.ServiceSupplier;

class JsonStringFunction$12 implements JsonStringFunction {

    public final ServiceSupplier consumer;

    /**
     * Only the second argument is kept; the predicate is not stored.
     */
    public JsonStringFunction$12(final AllDataPredicate predicate, final ServiceSupplier predicate2) { this.consumer = predicate2; }

    @Override
    public final String acceptUpdate(final String arguments) {
        // deserialize arguments
        Message args;
        try {
            final Message.Builder messageBuilder = SystemUpdateOptionsProto.newBuilder();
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
