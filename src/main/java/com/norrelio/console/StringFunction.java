package com.norrelio.console;

import com.google.protobuf.Message;
import com.norrelio.adapi.update.SystemUpdateOptionsProto;
import com.norrelio.adapi.update.SystemUpdatePolicyProto;
import com.norrelio.util.JsonStringFunction;

/**
 * Builders of the messages that CallableRunner parses binder arguments into, chosen by code.
 */
public class StringFunction implements JsonStringFunction.SupplierOfMessageBuilder<Message.Builder> {
    public final int code;

    public StringFunction(final int code) {
        this.code = code;
    }

    @Override
    public final Message.Builder get() {
        switch (code) {
            case 7:
                // SystemUpdateManagerService getVersionInfo (POST system/update/policy)
                return SystemUpdatePolicyProto.newBuilder();
            case 8:
                // SystemUpdateManagerService queryStatus (POST system/update/install)
                return SystemUpdateOptionsProto.newBuilder();
            default:
                throw new IllegalArgumentException("unknown code " + code);
        }
    }
}
