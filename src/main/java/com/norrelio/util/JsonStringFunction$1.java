package com.norrelio.util;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONObject;

class JsonStringFunction$1 implements JsonStringFunction {

    public final FunctionOfJsonObject function;

    public JsonStringFunction$1(final FunctionOfJsonObject functionOfJsonObject) { this.function = functionOfJsonObject; }

    @Override
    public final String call(final String arguments) {
        // deserialize arguments
        JSONObject args;
        try {
            // Null or empty arguments reach the function as null, not as an empty object.
            // Malformed JSON returns "invalid arguments" without calling it.
            args = !TextUtils.isEmpty(arguments) ? new JSONObject(arguments) : null;
        } catch (Exception e) {
            return CallableRunner.serializeError("invalid arguments");
        }

        // call the function
        Object value;
        try {
            value = this.function.apply(args);
        } catch (Exception e) {
            // Failures are logged and returned as a serialized exception, never thrown to the
            // caller.
            Log.e("JsonStringFunction", "", e);
            return CallableRunner.serializeException(e);
        }

        // serialize value
        return CallableRunner.serializeValue(value);
    }
}
