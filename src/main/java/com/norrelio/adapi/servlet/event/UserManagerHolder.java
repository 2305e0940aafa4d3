package com.norrelio.adapi.servlet.event;

import java.util.function.Consumer;

/**
 * Used when the servlet is destroyed: posts each open stream's close task to the stream's
 * handler, which runs it before its thread quits.
 */
public class UserManagerHolder implements Consumer<NotificationManagerServlet.EventStreamConnection> {
	@Override public final void accept(NotificationManagerServlet.EventStreamConnection connection) {
		connection.handler.post(connection.connectionTask);
	}
}
