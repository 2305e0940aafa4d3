package com.norrelio.adapi.servlet.event;

import android.util.Log;

import com.google.protobuf.InvalidProtocolBufferException;
import com.norrelio.adapi.event.GeneralEventProto;
import com.norrelio.adapi.event.NotificationProto;

import java.nio.charset.StandardCharsets;

/**
 * Work of an event stream that runs on the servlet's handler thread.
 * 0: closes the stream. 1: writes the pending events as event-stream frames while the output
 * can take them; a close event ends the stream after the events before it.
 */
public class ConnectionTask implements Runnable {
	public final NotificationManagerServlet.EventStreamConnection connection;
	public final int code;

	public ConnectionTask(NotificationManagerServlet.EventStreamConnection connection, int code) {
		this.connection = connection;
		this.code = code;
	}

	@Override public final void run() {
		switch (code) {
			case 0:
				synchronized (connection) {
					connection.release();
				}
				return;
			case 1:
				synchronized (connection) {
					connection.flushScheduled = false;
					if (!connection.registered) return;
					try {
						while (connection.outputStream.isReady()) {
							if (connection.closed) {
								connection.release();
								return;
							}
							if (connection.pendingEvents.isEmpty()) {
								connection.outputStream.flush();
								return;
							}
							String frame = toFrame(connection.pendingEvents.remove(0));
							if (frame != null) {
								connection.outputStream.write(frame.getBytes(StandardCharsets.UTF_8));
							}
						}
					} catch (Exception ex) {
						Log.e("NotificationManagerServlet", "write error", ex);
						connection.release();
					}
				}
				return;
		}
	}

	/**
	 * One frame: "id" is the event id (sent back as Last-Event-ID on reconnection); the event
	 * type is the frame's "event" and its data the "data" lines, or, in message mode, the whole
	 * event is the data of an unnamed frame. A simple event writes nothing.
	 */
	public final String toFrame(NotificationProto notification) throws InvalidProtocolBufferException {
		switch (notification.getEventCase()) {
			case SIMPLE_EVENT:
				if (notification.getSimpleEvent() == NotificationProto.SimpleEvent.CLOSE_EVENT) {
					connection.closed = true;
				}
				return null;
			case GENERAL_EVENT:
				GeneralEventProto event = notification.getGeneralEvent();
				StringBuilder frame = new StringBuilder();
				frame.append("id: ").append(notification.getEventId()).append('\n');
				String data;
				if (connection.messageMode) {
					data = connection.printer.print(event);
				} else {
					frame.append("event: ").append(event.getType()).append('\n');
					data = connection.printer.print(event.getData());
				}
				for (String line : NotificationManagerServlet.EventStreamConnection.newlinePattern.split(data, -1)) {
					frame.append("data: ").append(line).append('\n');
				}
				return frame.append('\n').toString();
			default:
				return null;
		}
	}
}
