package com.norrelio.console;

import com.google.protobuf.Message;
import com.norrelio.adapi.event.EventDeleteProto;
import com.norrelio.adapi.event.EventDispatchProto;
import com.norrelio.adapi.event.EventListProto;
import com.norrelio.adapi.event.EventQueryProto;
import com.norrelio.adapi.event.EventSubscribeProto;
import com.norrelio.adapi.event.GeneralEventProto;
import com.norrelio.util.JsonStringFunction;

/**
 * The builder of the message NotificationManagerService's JSON calls parse their argument into,
 * chosen by code: 1 EventDispatchProto (getGroupInfo), 2 EventDeleteProto (getChannelInfo),
 * 3 GeneralEventProto (buildNotification), 4 EventQueryProto (fetchNotificationById),
 * 5 EventSubscribeProto (lookupNotification), 6 EventListProto (fetchNotificationByTag).
 */
public final class ProtoConverter implements JsonStringFunction.SupplierOfMessageBuilder<Message.Builder> {
    public final int code;

    public ProtoConverter(final int code) {
        this.code = code;
    }

    @Override
    public final Message.Builder get() {
        switch (code) {
            case 1:
                return EventDispatchProto.newBuilder();
            case 2:
                return EventDeleteProto.newBuilder();
            case 3:
                return GeneralEventProto.newBuilder();
            case 4:
                return EventQueryProto.newBuilder();
            case 5:
                return EventSubscribeProto.newBuilder();
            case 6:
                return EventListProto.newBuilder();
            default:
                throw new IllegalArgumentException("unknown code " + code);
        }
    }
}
