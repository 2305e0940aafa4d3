package com.norrelio.console;

import com.google.protobuf.Message;
import com.norrelio.adapi.usb.UsbDockAttachCdromMediaProto;
import com.norrelio.adapi.usb.UsbDockUpdateProto;
import com.norrelio.util.JsonStringFunction;

/**
 * The dock calls of UsbDockManagerService's binder on the message RequestParser builds, chosen by
 * code; each gives the dock's UsbDockInfoProto: 0 getDockStatus (POST hardware/usbdock/query),
 * 1 getDockVersion (.../update), 2 queryDockState (.../detachCdromMedia), 3 queryDockConfig
 * (.../attachCdromMedia).
 */
public class UsbDockOperation implements JsonStringFunction.FunctionOfMessage<Message> {
    public final UsbDockManagerService service;
    public final int code;

    public UsbDockOperation(final UsbDockManagerService service, final int code) {
        this.service = service;
        this.code = code;
    }

    @Override
    public final Object apply(final Message args) {
        switch (code) {
            case 0:
                return UsbDockManagerService.queryDockInfo(service);
            case 1:
                return UsbDockManagerService.updateDock(service, (UsbDockUpdateProto) args);
            case 2:
                return UsbDockManagerService.detachCdromMedia(service);
            case 3:
                return UsbDockManagerService.attachCdromMedia(service, (UsbDockAttachCdromMediaProto) args);
            default:
                throw new IllegalArgumentException("unknown code " + code);
        }
    }
}
