package com.norrelio.util;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;

class JsonStringFunction$9 implements JsonStringFunction {

    public final ConsumerOfJsonArray consumer;

    public JsonStringFunction$9(final ConsumerOfJsonArray consumerOfJsonArray) { this.consumer = consumerOfJsonArray; }

    @Override
    public final String accept(final String arguments) {
        // deserialize arguments
        JSONArray args;
        try {
            // Arguments must be a JSON array. Null or empty text passes null, and an object or
            // malformed text returns "invalid arguments".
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

        return null;
    }
}
