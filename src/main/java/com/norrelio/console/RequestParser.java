package com.norrelio.console;

import com.google.protobuf.Message;
import com.norrelio.adapi.usb.UsbDockAttachCdromMediaProto;
import com.norrelio.adapi.usb.UsbDockDetachCdromMediaProto;
import com.norrelio.adapi.usb.UsbDockQueryProto;
import com.norrelio.adapi.usb.UsbDockUpdateProto;
import com.norrelio.util.JsonStringFunction;

/**
 * Builders of the messages that the binder arguments of UsbDockManagerService are parsed into,
 * chosen by code: 9 getDockStatus, 10 getDockVersion, 11 queryDockState, 12 queryDockConfig.
 */
public class RequestParser implements JsonStringFunction.SupplierOfMessageBuilder<Message.Builder> {
    public final int code;

    public RequestParser(final int code) {
        this.code = code;
    }

    @Override
    public final Message.Builder get() {
        switch (code) {
            case 9:
                return UsbDockQueryProto.newBuilder();
            case 10:
                return UsbDockUpdateProto.newBuilder();
            case 11:
                return UsbDockDetachCdromMediaProto.newBuilder();
            case 12:
                return UsbDockAttachCdromMediaProto.newBuilder();
            default:
                throw new IllegalArgumentException("unknown code " + code);
        }
    }
}
