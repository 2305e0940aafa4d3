package com.norrelio.util;

import android.util.Log;

import com.norrelio.console.ServiceRunnable;

class JsonStringFunction$14 implements JsonStringFunction {
    public final ServiceRunnable runnable;

    public JsonStringFunction$14(final ServiceRunnable runnable) { this.runnable = runnable; }

    @Override
    public final String run() {
        // call the function
        try {
            this.runnable.run();
        } catch (Exception e) {
            Log.e("JsonStringFunction", "", e);
            return CallableRunner.serializeException(e);
        }

        // Null means success; a failure is logged and returned serialized.
        return null;
    }
}
