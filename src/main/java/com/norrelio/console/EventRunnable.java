package com.norrelio.console;

import android.os.SystemClock;

import com.norrelio.adapi.event.GeneralEventProto;

import java.util.concurrent.TimeUnit;

/**
 * Work on one event channel of NotificationManagerService, run on its handler, chosen by code.
 * 3 (dispatchEvent): the event gets the channel's next event id and goes to every connection of
 * the channel; an event with a ttl is also kept, as the newest of its type, until the ttl (at most
 * 28 days) has passed, for connections that open later.
 */
public final class EventRunnable implements Runnable {
    public final NotificationManagerService.Channel channel;
    public final int code;
    public final GeneralEventProto event;

    public EventRunnable(final NotificationManagerService.Channel channel, final int code, final GeneralEventProto event) {
        this.channel = channel;
        this.code = code;
        this.event = event;
    }

    @Override
    public final void run() {
        switch (code) {
            case 3:
                synchronized (channel) {
                    if (channel.closed) {
                        return;
                    }
                    final long eventId = ++channel.lastEventId;
                    final int ttl = Math.max(0, Math.min(event.getTtl(), NotificationManagerService.maxTtlSeconds));
                    if (ttl > 0) {
                        final long now = SystemClock.elapsedRealtime();
                        final NotificationManagerService.Channel.PersistableEvent persistable =
                                new NotificationManagerService.Channel.PersistableEvent(eventId,
                                        now + TimeUnit.SECONDS.toMillis(ttl), event);
                        final NotificationManagerService.Channel.PersistableEvent replaced =
                                channel.persistableEventsByType.put(event.getType(), persistable);
                        if (replaced != null) {
                            channel.eventsByTime.remove(replaced);
                        }
                        channel.eventsByTime.add(persistable);
                        channel.pruneEvents(now);
                    }
                    channel.broadcast(NotificationManagerService.Channel.buildNotification(eventId, event, ttl).toByteArray());
                }
                break;
            default:
                throw new IllegalArgumentException("unknown code " + code);
        }
    }
}
