package com.norrelio.console;

import android.os.SystemClock;

import com.norrelio.adapi.IGeneralCallbackProto;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;

/**
 * Work on one connection of a NotificationManagerService event channel, run on its handler,
 * chosen by code. 0 (scheduleNotification, an event stream opening): the connection joins the
 * channel and first gets the kept events newer than the last event id it saw (the stream's
 * Last-Event-ID), oldest first, with their remaining ttl. A connection to a channel closed
 * meanwhile gets the close event.
 */
public final class ConnectionRunnable implements Runnable {
    public final NotificationManagerService.Channel channel;
    public final IGeneralCallbackProto callback;
    public final long lastEventId;
    public final int code;

    public ConnectionRunnable(final NotificationManagerService.Channel channel, final IGeneralCallbackProto callback,
            final long lastEventId, final int code) {
        this.channel = channel;
        this.callback = callback;
        this.lastEventId = lastEventId;
        this.code = code;
    }

    @Override
    public final void run() {
        switch (code) {
            case 0:
                synchronized (channel) {
                    if (channel.closed) {
                        NotificationManagerService.Channel.sendTo(NotificationManagerService.Channel.closeEventBytes, callback);
                        return;
                    }
                    if (channel.connections.containsKey(callback)) {
                        return;
                    }
                    final ChannelDeathRecipient recipient = new ChannelDeathRecipient(channel, callback);
                    try {
                        callback.asBinder().linkToDeath(recipient, 0);
                    } catch (Exception e) {
                        // already dead
                        return;
                    }
                    channel.connections.put(callback, recipient);

                    final long now = SystemClock.elapsedRealtime();
                    channel.pruneEvents(now);
                    final ArrayList<NotificationManagerService.Channel.PersistableEvent> events =
                            new ArrayList<>(channel.persistableEventsByType.values());
                    events.sort(Comparator.comparingLong(e -> e.sequence));
                    for (final NotificationManagerService.Channel.PersistableEvent event : events) {
                        if (event.sequence <= lastEventId) {
                            continue;
                        }
                        final int ttl = (int) Math.max(1, TimeUnit.MILLISECONDS.toSeconds(event.eventId - now));
                        if (!NotificationManagerService.Channel.sendTo(NotificationManagerService.Channel
                                .buildNotification(event.sequence, event.generalEvent, ttl).toByteArray(), callback)) {
                            channel.connections.remove(callback);
                            try {
                                callback.asBinder().unlinkToDeath(recipient, 0);
                            } catch (Exception e) {
                            }
                            return;
                        }
                    }
                }
                break;
            default:
                throw new IllegalArgumentException("unknown code " + code);
        }
    }
}
