package com.norrelio.util;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONObject;

class JsonStringFunction$2 implements JsonStringFunction {

    public final FunctionOfJsonObjectEx function;

    public JsonStringFunction$2(final FunctionOfJsonObjectEx functionOfJsonObjectEx) { this.function = functionOfJsonObjectEx; }

    @Override
    public final String callWithArgs(final Object unpackedArgs, final String arguments) {
        // deserialize arguments
        JSONObject args;
        try {
            // Null or empty arguments give a null JSONObject. Malformed JSON returns "invalid
            // arguments" before the function runs.
            args = !TextUtils.isEmpty(arguments) ? new JSONObject(arguments) : null;
        } catch (Exception e) {
            return CallableRunner.serializeError("invalid arguments");
        }

        // call the function
        Object value;
        try {
            // The parsed JSON comes first and unpackedArgs is passed through unchanged.
            value = this.function.apply(args, unpackedArgs);
        } catch (Exception e) {
            Log.e("JsonStringFunction", "", e);
            return CallableRunner.serializeException(e);
        }

        // serialize value
        return CallableRunner.serializeValue(value);
    }
}
