package com.norrelio.console;

import com.google.protobuf.Message;
import com.norrelio.adapi.event.EventDeleteProto;
import com.norrelio.adapi.event.EventDispatchProto;
import com.norrelio.adapi.event.EventQueryProto;
import com.norrelio.adapi.event.EventSubscribeProto;
import com.norrelio.adapi.event.GeneralEventProto;
import com.norrelio.util.CallableRunner;
import com.norrelio.util.JsonStringFunction;

import java.util.List;

import org.json.JSONException;

/**
 * Calls of the managers' binders that CallableRunner wraps, chosen by code. Supplier (get):
 * CalendarManagerService getVersionName (0), the active events as a JSON array.
 * FunctionOfMessage (apply, on the message ProtoConverter builds) and TargetsFunction:
 * NotificationManagerService's JSON calls of /v2/events: 0 getChannelInfo "delete"
 * (EventDeleteProto; null), 1 getGroupInfo "dispatch" (EventDispatchProto; whether a channel got
 * the event), 2 buildNotification POST /v2/events/<id> (GeneralEventProto to the targets), 3
 * fetchNotificationById "query" (EventQueryProto; the channel, or null), 4 lookupNotification
 * "subscribe" (EventSubscribeProto; the new channel), 5 fetchNotificationByTag "list"
 * (EventListProto; all channels).
 */
public class ServiceCall implements JsonStringFunction.Supplier, JsonStringFunction.FunctionOfMessage<Message>, CallableRunner.TargetsFunction {
    public static final long ACTIVE_EVENTS_WAIT_MILLIS = 5000;

    public final int code;
    public final Object service;

    public ServiceCall(final int code, final CalendarManagerService service) {
        this.code = code;
        this.service = service;
    }

    public ServiceCall(final NotificationManagerService service, final int code) {
        this.code = code;
        this.service = service;
    }

    @Override
    public final Object apply(final Message args) {
        final NotificationManagerService notificationService = (NotificationManagerService) service;
        switch (code) {
            case 0:
                NotificationManagerService.deleteChannel(notificationService, (EventDeleteProto) args);
                return null;
            case 1: {
                final EventDispatchProto request = (EventDispatchProto) args;
                // a request without an event dispatches nothing
                return request.hasEvent() && notificationService.dispatchEvent(request.getEvent(), request.getTargetsList());
            }
            case 3: {
                final NotificationManagerService.Channel channel = notificationService.getChannel(((EventQueryProto) args).getId());
                return channel == null ? null : channel.toSubscriptionProto();
            }
            case 4:
                return NotificationManagerService.createSubscription(notificationService, (EventSubscribeProto) args);
            case 5:
                return NotificationManagerService.getSubscriptionList(notificationService);
            default:
                throw new IllegalArgumentException("unknown code " + code);
        }
    }

    @Override
    public final Object apply(final Message args, final List<String> targets) {
        switch (code) {
            case 2:
                return ((NotificationManagerService) service).dispatchEvent((GeneralEventProto) args, targets);
            default:
                throw new IllegalArgumentException("unknown code " + code);
        }
    }

    @Override
    public final Object get() throws JSONException {
        switch (code) {
            case 0: {
                // CalendarManagerService getVersionName: after a change to the calendars, waits a
                // while for the worker to publish the events active now
                final CalendarManagerService calendarService = (CalendarManagerService) service;
                calendarService.wakeSignal.block(ACTIVE_EVENTS_WAIT_MILLIS);
                synchronized (calendarService.lock) {
                    return calendarService.activeEvents;
                }
            }
            default:
                throw new IllegalArgumentException("unknown code " + code);
        }
    }
}
