package com.norrelio.util;

import android.util.Log;

class JsonStringFunction$13 implements JsonStringFunction {

    public final Supplier supplier;

    public JsonStringFunction$13(final Supplier supplier) {
        this.supplier = supplier;
    }

    @Override
    public final String get() {
        // call the function
        Object value;
        try {
            // Takes no arguments. Exceptions become a serialized error string instead of
            // propagating.
            value = this.supplier.get();
        } catch (Exception e) {
            Log.e("JsonStringFunction", "", e);
            return CallableRunner.serializeException(e);
        }

        // serialize value
        return CallableRunner.serializeValue(value);
    }
}
