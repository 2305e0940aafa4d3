/*
 * Keeps a registry of named event channels for bound clients. Each channel holds remote callbacks,
 * stored events indexed by type and ordered by id, and an optional expiry on the elapsed-realtime
 * clock. Binder calls parse protobuf requests and route them to static helpers that create, list,
 * query and delete channels or dispatch events. A handler-driven sweep every 60 seconds closes
 * expired channels and sends keep-alives to the rest, and lookups and listings also drop expired
 * channels. Where both locks are held, the map lock comes first, and every close runs after the
 * map lock is released.
 */
package com.norrelio.console;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.google.common.primitives.Ints;
import com.google.protobuf.InvalidProtocolBufferException;
import com.norrelio.adapi.IGeneralCallbackProto;
import com.norrelio.adapi.INotificationManager;
import com.norrelio.adapi.event.EventDeleteProto;
import com.norrelio.adapi.event.EventDispatchProto;
import com.norrelio.adapi.event.EventListProto;
import com.norrelio.adapi.event.EventQueryProto;
import com.norrelio.adapi.event.EventSubscribeProto;
import com.norrelio.adapi.event.EventSubscriptionListProto;
import com.norrelio.adapi.event.EventSubscriptionProto;
import com.norrelio.adapi.event.GeneralEventProto;
import com.norrelio.adapi.event.NotificationProto;
import com.norrelio.util.CallableRunner;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

public class NotificationManagerService extends Service {
  public static class Channel {
    /**
     * Serialized once and shared by every channel, so closing never rebuilds the message.
     */
    public static final byte[] closeEventBytes = NotificationProto.newBuilder()
        .setSimpleEvent(NotificationProto.SimpleEvent.CLOSE_EVENT)
        .build()
        .toByteArray();
    public static final byte[] keepAliveEventBytes = NotificationProto.newBuilder()
        .setSimpleEvent(NotificationProto.SimpleEvent.KEEPALIVE_EVENT)
        .build()
        .toByteArray();

    public static class PersistableEvent implements Comparable<PersistableEvent> {
      public final long sequence;
      public final long eventId;
      public final GeneralEventProto generalEvent;

      public PersistableEvent(long sequence, long eventId, GeneralEventProto generalEvent) {
        this.sequence = sequence;
        this.eventId = eventId;
        this.generalEvent = generalEvent;
      }

      /**
       * Ordering by eventId then sequence lets two events with the same eventId coexist in the
       * TreeSet; comparing eventId alone would treat the second as a duplicate and drop it.
       */
      @Override
      public final int compareTo(PersistableEvent rhs) {
        int r = Long.compare(this.eventId, rhs.eventId);
        if (r == 0) {
          r = Long.compare(this.sequence, rhs.sequence);
        }
        return r;
      }
    }

    public final String id;
    /**
     * Absolute deadline on the elapsedRealtime clock; null means the channel never expires, as for
     * channels made by createChannel.
     */
    public final Long expiresAtMillis;
    public final Handler handler;
    public final int maxPersistableEvents;
    /**
     * Holds at most one stored event per type, iterated in the order keys were first inserted,
     * which is the order capacity pruning evicts them.
     */
    public final LinkedHashMap<String, PersistableEvent> persistableEventsByType;
    /**
     * The same events as the type map, sorted by compareTo so the lowest eventIds sit at the
     * front.
     */
    public final TreeSet<PersistableEvent> eventsByTime;
    /**
     * Maps each live callback to its death recipient so the link can be undone when the callback
     * is removed.
     */
    public final HashMap<IGeneralCallbackProto, ChannelDeathRecipient> connections;
    public boolean closed = false;
    public long lastEventId = 0L;

    /**
     * Example: a ttl of 60 created at elapsedRealtime 5,000 gives expiresAtMillis 65,000; a null
     * ttl leaves it null.
     */
    public Channel(String id, Integer ttl, Handler handler) {
      final long currentTimestamp = SystemClock.elapsedRealtime();
      this.id = id;
      this.maxPersistableEvents = 256;
      this.expiresAtMillis =
          ttl == null ? null : currentTimestamp + TimeUnit.SECONDS.toMillis(ttl);
      this.handler = handler;
      this.persistableEventsByType = new LinkedHashMap<>(maxPersistableEvents);
      this.eventsByTime = new TreeSet<>();
      this.connections = new HashMap<>();
    }

    /**
     * The close event goes out before the map is cleared so current callbacks learn of it; closed
     * then suppresses later keep-alives.
     */
    public final void close() {
      synchronized (Channel.this) {
        broadcast(closeEventBytes);
        connections.clear();
        closed = true;
      }
    }

    public final void keepAlive() {
      synchronized (Channel.this) {
        if (!closed) {
          broadcast(keepAliveEventBytes);
        }
      }
    }

    /**
     * Takes no lock, so callers must hold the channel monitor. It drops events from the front of
     * eventsByTime whose eventId is at or below currentTimestamp, stopping at the first later one
     * because the set is sorted, then trims the type map to maxPersistableEvents.
     */
    public final void pruneEvents(long currentTimestamp) {
      final long maxEventId = currentTimestamp;
      Iterator<PersistableEvent> it = eventsByTime.iterator();
      while (it.hasNext()) {
        PersistableEvent evt = it.next();
        if (evt.eventId > maxEventId) {
          break;
        }
        // The two-argument remove deletes the type entry only if it still points at this event, so
        // a newer event of the same type stays.
        persistableEventsByType.remove(evt.generalEvent.getType(), evt);
        it.remove();
      }
      // enforce max capacity
      int numEventsToRemove = persistableEventsByType.size() - maxPersistableEvents;
      // Example: 260 stored types gives 4, so the first four types in insertion order are evicted
      // from both collections.
      if (numEventsToRemove > 0) {
        Iterator<Map.Entry<String, PersistableEvent>> entryIt =
            persistableEventsByType.entrySet().iterator();
        while (entryIt.hasNext() && numEventsToRemove-- > 0) {
          Map.Entry<String, PersistableEvent> entry = entryIt.next();
          eventsByTime.remove(entry.getValue());
          entryIt.remove();
          Log.w(TAG, "remove persistable event due to capacity overflow, type = " + entry.getKey());
        }
      }
    }

    public final EventSubscriptionProto toSubscriptionProto() {
      synchronized (Channel.this) {
        final long currentTimestamp = SystemClock.elapsedRealtime();
        // Pruning first keeps expired and overflow events out of the reported count.
        pruneEvents(currentTimestamp);
        final EventSubscriptionProto.Builder builder = EventSubscriptionProto
            .newBuilder()
            .setId(id)
            .setLastEventId(lastEventId)
            .setPersistableEvents(persistableEventsByType.size())
            .setConnections(connections.size());
        if (expiresAtMillis != null) {
          // Remaining lifetime in whole seconds, rounded down and floored at zero: 90,500 ms left
          // reports 90, and a passed deadline reports 0.
          builder.setTtl(Math.max(0,
              Ints.saturatedCast(TimeUnit.MILLISECONDS.toSeconds(expiresAtMillis - currentTimestamp))));
        }
        return builder.build();
      }
    }

    public static NotificationProto buildNotification(long eventId, GeneralEventProto generalEvent,
        Integer ttl) {
      return NotificationProto.newBuilder()
          .setEventId(eventId)
          .setGeneralEvent(
              GeneralEventProto.newBuilder().mergeFrom(generalEvent).setTtl(ttl).build())
          .build();
    }

    /**
     * Takes no lock; callers must hold the channel monitor, as close and keepAlive do. Connections
     * that sendTo reports dead are removed through the iterator so the loop can continue.
     */
    public final void broadcast(byte[] wireEvent) {
      Iterator<IGeneralCallbackProto> it = connections.keySet().iterator();
      while (it.hasNext()) {
        if (!sendTo(wireEvent, it.next())) {
          it.remove();
        }
      }
    }

    // Returns false when the connection is dead and should be dropped.
    public static boolean sendTo(byte[] wireEvent, IGeneralCallbackProto connection) {
      boolean ret = false;
      // A failed onCallback keeps the connection if its binder is still alive. Any error from the
      // alive check counts as dead.
      try {
        connection.onCallback(wireEvent);
        ret = true;
      } catch (Exception e) {
        try {
          ret = connection.asBinder().isBinderAlive();
        } catch (Exception ex) { /* pass */
        }
      }
      return ret;
    }
  }

  /**
   * Used with forEach to close channels after they have been taken out of the map.
   */
  private static final class ChannelCloser implements Consumer<Channel> {
    @Override
    public void accept(Channel channel) {
      channel.close();
    }
  }

  private static final String TAG = "NotificationManagerService";
  public static final int heartbeatSeconds = (int) TimeUnit.SECONDS.toSeconds(15);
  public static final int minTtlSeconds = (int) TimeUnit.MINUTES.toSeconds(1);
  public static final int maxTtlSeconds = (int) TimeUnit.DAYS.toSeconds(28);
  public static final int defaultTtlSeconds = (int) TimeUnit.HOURS.toSeconds(24);
  public static final long cleanupIntervalMillis = TimeUnit.SECONDS.toMillis(60);

  /**
   * Maps channel id to channel; every access synchronizes on this map.
   */
  public final LinkedHashMap<String, Channel> channels = new LinkedHashMap<>();
  // periodic sweep of expired channels and keep-alive for the rest
  public final Runnable cleanupTask = this::cleanupExpired;
  public final SecureRandom random = new SecureRandom();
  public final AtomicInteger sequence = new AtomicInteger();
  public Handler handler;
  public boolean stopped;

  @Override
  public final IBinder onBind(Intent intent) {
    return binder;
  }

  @Override
  public final void onCreate() {
    super.onCreate();
    // The no-argument Handler binds to the looper of the thread running onCreate, so the sweep and
    // posted runnables run there.
    handler = new Handler();
    stopped = false;
    // Runs the first sweep at once; each sweep reposts itself.
    cleanupExpired();
    // The default channel has no ttl, so sweeps never remove it.
    createChannel("default");
  }

  @Override
  public final void onDestroy() {
    super.onDestroy();

    // Set first so a sweep already queued returns without reposting, which ends the sweep chain.
    stopped = true;
    List<Channel> allChannels;
    synchronized (channels) {
      // Snapshot and clear under the lock, then close afterwards so callback traffic happens
      // without holding the map.
      allChannels = List.copyOf(channels.values());
      channels.clear();
    }
    allChannels.forEach(new ChannelCloser());
  }

  @Override
  public final int onStartCommand(Intent intent, int flags, int startId) {
    super.onStartCommand(intent, flags, startId);
    // The system does not restart the service after killing it.
    return Service.START_NOT_STICKY;
  }

  public final void cleanupExpired() {
    if (stopped) {
      return;
    }

    // Expired channels are collected under the lock and closed after it, while live channels get a
    // keep-alive during the pass.
    final List<Channel> removedChannels = new ArrayList<>();
    synchronized (channels) {
      final long currentTimestamp = SystemClock.elapsedRealtime();
      final Iterator<Channel> it = channels.values().iterator();
      while (it.hasNext()) {
        final Channel channel = it.next();
        final boolean expired =
            channel.expiresAtMillis != null && channel.expiresAtMillis <= currentTimestamp;
        if (expired) {
          removedChannels.add(channel);
          it.remove();
        } else {
          channel.keepAlive();
        }
      }
    }
    removedChannels.forEach(new ChannelCloser());
    // Reposting makes the sweep run once per cleanupIntervalMillis until stopped is set.
    handler.postDelayed(cleanupTask, cleanupIntervalMillis);
  }

  public final void createChannel(String id) {
    final Channel oldChannel;
    synchronized (channels) {
      // Replacing an existing id returns the old channel, which is closed so its callbacks get the
      // close event; the new channel starts empty.
      oldChannel = channels.put(id, new Channel(id, null, handler));
    }
    if (oldChannel != null) {
      oldChannel.close();
    }
  }

  /**
   * Returns null for an unknown or expired id; an expired channel is removed and closed here
   * rather than waiting for the next sweep.
   */
  public final Channel getChannel(String id) {
    final long currentTimestamp = SystemClock.elapsedRealtime();
    Channel channel;
    boolean expired;
    synchronized (channels) {
      channel = channels.get(id);
      expired = channel != null && channel.expiresAtMillis != null && channel.expiresAtMillis <= currentTimestamp;
      if (expired) {
        // Removes the entry only if the id still maps to this channel, so a channel created
        // meanwhile under the same id is left alone.
        channels.remove(id, channel);
      }
    }
    if (expired) {
      channel.close();
      channel = null;
    }
    return channel;
  }

  public static void deleteChannel(NotificationManagerService service, EventDeleteProto request) {
    String channelId = request.getId();
    // The default channel is never removed: deleting it replaces it with an empty one and closes
    // the old one.
    if ("default".equals(channelId)) {
      service.createChannel(channelId);
    } else {
      Channel channel;
      synchronized (service.channels) {
        channel = service.channels.remove(request.getId());
      }
      if (channel != null) {
        channel.close();
      }
    }
  }

  public static EventSubscriptionListProto getSubscriptionList(
      NotificationManagerService service) {
    final long currentTimestamp = SystemClock.elapsedRealtime();
    final EventSubscriptionListProto.Builder builder = EventSubscriptionListProto.newBuilder();
    final List<Channel> removedChannels = new ArrayList<>();
    // Same expiry pass as cleanupExpired, but live channels are reported instead of kept alive;
    // toSubscriptionProto takes each channel's lock while the map lock is held.
    synchronized (service.channels) {
      Iterator<Channel> it = service.channels.values().iterator();
      while (it.hasNext()) {
        final Channel channel = it.next();
        final boolean expired =
            channel.expiresAtMillis != null && channel.expiresAtMillis <= currentTimestamp;
        if (expired) {
          removedChannels.add(channel);
          it.remove();
        } else {
          builder.addSubscriptions(channel.toSubscriptionProto());
        }
      }
    }
    removedChannels.forEach(new ChannelCloser());
    return builder.build();
  }

  public static EventSubscriptionProto createSubscription(NotificationManagerService service,
      EventSubscribeProto request) {
    // random id, with a running counter in the first two bytes
    byte[] checksum = new byte[Long.SIZE / Byte.SIZE * 3];
    // Fills 24 random bytes.
    service.random.nextBytes(checksum);
    // Writes the low 16 bits of the counter into bytes 0 and 1, so the counter part wraps after
    // 65,535 ids; the other 22 bytes stay random.
    ByteBuffer
        .wrap(checksum)
        .putShort(0, (short) service.sequence.incrementAndGet());
    // 24 bytes encode to 32 URL-safe Base64 characters, giving a 35-character id.
    String channelId = "id_" + java.util.Base64.getUrlEncoder()
        .withoutPadding()
        .encodeToString(checksum);
    Integer ttl;
    if (request.hasTtl()) {
      // Clamped to 60 through 2,419,200 seconds: a request of 10 becomes 60, and 3,000,000 becomes
      // 2,419,200.
      ttl = Math.min(Math.max(minTtlSeconds, request.getTtl()), maxTtlSeconds);
    } else {
      ttl = defaultTtlSeconds;
    }
    Channel channel = null;
    Channel newChannel;
    EventSubscriptionProto proto = null;
    synchronized (service.channels) {
      // The check runs before adding, so with 16 channels present one more is accepted and the
      // next call throws.
      if (service.channels.size() > 16) {
        throw new IllegalStateException("too many event channels");
      }
      newChannel = new Channel(channelId, ttl, service.handler);
      // putIfAbsent keeps any existing channel with this id; in that case the new one is closed
      // and null is returned.
      final Channel oldChannel = service.channels.putIfAbsent(channelId, newChannel);
      if (oldChannel == null) {
        channel = newChannel;
      }
    }
    if (channel == null) {
      newChannel.close();
    } else {
      proto = channel.toSubscriptionProto();
    }
    return proto;
  }

  /**
   * Returns true when at least one target channel exists and an event was posted to it, not when a
   * callback received it; events with an empty type are ignored.
   */
  public final boolean dispatchEvent(final GeneralEventProto generalEvent, List<String> targets) {
    boolean anyChannelFound = false;
    if (!generalEvent.getType().isEmpty()) {
      // A null list targets the default channel; Set.copyOf drops duplicate ids so each channel
      // gets one post, and throws if the list contains null.
      for (String target : targets == null ? List.of("default")
          : Set.copyOf(targets)) {
        final Channel channel = getChannel(target);
        if (channel != null) {
          // Delivery happens later on the handler thread.
          handler.post(new EventRunnable(channel, 3, generalEvent));
          anyChannelFound = true;
        }
      }
    }
    return anyChannelFound;
  }

  /**
   * In the byte-array methods, input that does not parse as the expected proto raises
   * IllegalArgumentException.
   */
  public final INotificationManager.Stub binder = new INotificationManager.Stub() {
    // Removes the callback from the channel and unlinks its death recipient; returns true only
    // when the channel exists and the callback was in its connection map.
    @Override
    public boolean registerCallback(String id, IGeneralCallbackProto callback) {
      boolean found = false;
      final Channel channel = getChannel(id);
      if (channel != null) {
        ChannelDeathRecipient recipient;
        synchronized (channel) {
          recipient = channel.connections.remove(callback);
        }
        if (recipient != null) {
          try {
            // Unlink failures are ignored because the entry is already gone.
            callback.asBinder().unlinkToDeath(recipient, 0);
          } catch (Exception e) {
          }
          found = true;
        }
      }
      return found;
    }

    @Override
    public boolean scheduleNotification(String id, IGeneralCallbackProto callback, long delay) {
      boolean found = false;
      final Channel channel = getChannel(id);
      if (channel != null) {
        handler.post(new ConnectionRunnable(channel, callback, delay, 0));
        found = true;
      }
      return found;
    }

    @Override
    public boolean submitBatch(byte[] batch, List<String> targets) {
      try {
        // Targets may be null, which sends to the default channel.
        return dispatchEvent(GeneralEventProto.parseFrom(batch), targets);
      } catch (InvalidProtocolBufferException e) {
        throw new IllegalArgumentException(e);
      }
    }

    @Override
    public byte[] processPayload(byte[] data) {
      try {
        final EventListProto request = EventListProto.parseFrom(data);
        return getSubscriptionList(NotificationManagerService.this).toByteArray();
      } catch (InvalidProtocolBufferException e) {
        throw new IllegalArgumentException(e);
      }
    }

    @Override
    public byte[] decodePayload(byte[] data) {
      try {
        final EventQueryProto request = EventQueryProto.parseFrom(data);
        Channel channel = getChannel(request.getId());
        // Null when the channel is unknown or expired.
        return channel == null ? null : channel.toSubscriptionProto().toByteArray();
      } catch (InvalidProtocolBufferException e) {
        throw new IllegalArgumentException(e);
      }
    }

    @Override
    public byte[] encodePayload(byte[] data) {
      try {
        final EventSubscribeProto request = EventSubscribeProto.parseFrom(data);
        return com.norrelio.console.NotificationManagerService.createSubscription(NotificationManagerService.this, request).toByteArray();
      } catch (InvalidProtocolBufferException e) {
        throw new IllegalArgumentException(e);
      }
    }

    @Override
    public void deliverPayload(byte[] data) {
      try {
        // Deleting the default channel resets it instead.
        deleteChannel(NotificationManagerService.this, EventDeleteProto.parseFrom(data));
      } catch (InvalidProtocolBufferException e) {
        throw new IllegalArgumentException(e);
      }
    }

    @Override
    public boolean verifyPayload(byte[] data) {
      try {
        EventDispatchProto request = EventDispatchProto.parseFrom(data);
        boolean r = false;
        // A request without an event dispatches nothing and returns false.
        if (request.hasEvent()) {
          r = dispatchEvent(request.getEvent(), request.getTargetsList());
        }
        return r;
      } catch (InvalidProtocolBufferException e) {
        throw new IllegalArgumentException(e);
      }
    }

    @Override
    public String buildNotification(String id, List<String> content) {
      ServiceCall call = new ServiceCall(NotificationManagerService.this, 2);
      return CallableRunner
          .withTargets(new ProtoConverter(3), call)
          .callWithTargets(content, id);
    }

    @Override
    public String lookupNotification(String id) {
      return CallableRunner
          .of(new ServiceCall(NotificationManagerService.this, 4), new ProtoConverter(5))
          .call(id);
    }

    @Override
    public String fetchNotificationByTag(String id) {
      return CallableRunner
          .of(new ServiceCall(NotificationManagerService.this, 5), new ProtoConverter(6))
          .call(id);
    }

    @Override
    public String fetchNotificationById(String id) {
      return CallableRunner
          .of(new ServiceCall(NotificationManagerService.this, 3), new ProtoConverter(4))
          .call(id);
    }

    @Override
    public String getGroupInfo(String id) {
      return CallableRunner
          .of(new ServiceCall(NotificationManagerService.this, 1), new ProtoConverter(1))
          .call(id);
    }

    @Override
    public String getChannelInfo(String id) {
      String info = CallableRunner
          .ofNullable(new ServiceCall(NotificationManagerService.this, 0), new ProtoConverter(2))
          .callNullable(id);
      // A null result comes back as the string "null".
      return info == null ? "null" : info;
    }
  };
}
