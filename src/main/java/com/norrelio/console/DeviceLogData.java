/*
 * Holds one device log event as serialized protobuf bytes in event, with parsedEvent caching the
 * decoded form. The byte-array constructor leaves decoding to parseEvent, while the proto
 * constructor fills both at once; createEvent builds a new Event from loose values for either
 * path.
 */
package com.norrelio.console;

import com.google.protobuf.Struct;
import com.google.protobuf.util.Timestamps;
import com.norrelio.adapi.logging.DeviceLogProto;

import java.util.Date;

/**
 * One log event held both as stored bytes and as a parsed Event. event is the persisted form and is
 * never null; parsedEvent is filled in lazily by parseEvent.
 */
public abstract class DeviceLogData {

	public final long id;

	public DeviceLogProto.Event parsedEvent;
	public final byte[] event;

	public DeviceLogData(long id, byte[] serializedEvent) {
		this.id = id;
		this.parsedEvent = null;
		// Null bytes become the encoding of an empty Event, so event is never null.
		if (serializedEvent == null)
			serializedEvent = DeviceLogProto.Event.getDefaultInstance().toByteArray();
		this.event = serializedEvent;
	}

	public static DeviceLogProto.Event createEvent(Date timestamp,
	                                               int category,
	                                               Object value,
	                                               Struct extras) {
		DeviceLogProto.Event.Builder b = DeviceLogProto.Event.newBuilder();
		if (timestamp != null) {
			b.setTimestamp(Timestamps.fromMillis(timestamp.getTime()));
		} else {
			b.setTimestamp(Timestamps.fromMillis(System.currentTimeMillis()));
		}
		b.setCategory(category);
		if (value != null) {
			// Boolean and Long are tested before Number, so a Long stays an exact integer while an
			// Integer or Double becomes a double; any other type is stored as its toString text.
			if (value instanceof Boolean)
				b.setBoolValue((Boolean) value);
			else if (value instanceof Long)
				b.setLongValue((Long) value);
			else if (value instanceof Number)
				b.setNumberValue(((Number) value).doubleValue());
			else
				b.setStringValue(value.toString());
		}
		if (extras != null)
			b.setExtras(extras);
		return b.build();
	}

	/**
	 * Synchronized so concurrent callers decode only once; bytes that fail to parse yield the
	 * default Event, which is cached and returned instead of an exception.
	 */
	public final synchronized DeviceLogProto.Event parseEvent() {
		if (parsedEvent == null) {
			try {
				parsedEvent = DeviceLogProto.Event.parseFrom(event);
			} catch (Exception e) {
				parsedEvent = DeviceLogProto.Event.getDefaultInstance();
			}
		}
		return parsedEvent;
	}

	public DeviceLogData(DeviceLogProto.Event event) {
		// Events built from a proto always get id 1.
		this.id = 1L;
		if (event == null) event = DeviceLogProto.Event.getDefaultInstance();
		this.parsedEvent = event;
		this.event = event.toByteArray();
	}

	public static class AdapiEventLogData extends DeviceLogData {
		public AdapiEventLogData(final long id, final byte[] serializedEvent) {
			super(id, serializedEvent);
		}

		public AdapiEventLogData(DeviceLogProto.Event event) {
			super(event);
		}
	}
}
