/*
 * Adapts an EventDispatcher to callWithArgs. The JSON arguments become a GeneralEventProto
 * message, ignoring unknown fields, and unpackedArgs is cast to a List and passed with it to
 * dispatch. The Boolean result is returned serialized. Parse failures return an "invalid
 * arguments" error, and call failures return a serialized exception.
 */
package com.norrelio.util;

import android.util.Log;

import com.google.protobuf.Message;
import com.google.protobuf.util.JsonFormat;
import com.norrelio.adapi.event.GeneralEventProto;
import com.norrelio.console.AllDataPredicate;
import com.norrelio.console.EventDispatcher;

import java.util.List;

class JsonStringFunction$6 implements JsonStringFunction {

    public final EventDispatcher consumer;

    public JsonStringFunction$6(final AllDataPredicate predicate, final EventDispatcher predicate2) { this.consumer = predicate2; }

    @Override
    public final String callWithArgs(final Object unpackedArgs, final String arguments) {
        // deserialize arguments
        Message args;
        try {
            final Message.Builder messageBuilder = GeneralEventProto.newBuilder();
            JsonFormat.parser().ignoringUnknownFields().merge(arguments, messageBuilder);
            args = messageBuilder.build();
        } catch (Exception e) {
            return CallableRunner.serializeError("invalid arguments");
        }

        // call the function
        Boolean canceled;
        try {
            // If unpackedArgs is not a List, the cast throws ClassCastException, which the catch
            // returns as a serialized exception; a null unpackedArgs passes through.
            canceled = this.consumer.dispatch(args, (List)unpackedArgs);
        } catch (Exception e) {
            Log.e("JsonStringFunction", "", e);
            return CallableRunner.serializeException(e);
        }

        // serialize value
        return CallableRunner.serializeValue(canceled);
    }
}
