package com.norrelio.adapi.servlet.event;

/**
 * Lets an open event stream find the servlet whose connection set holds it, so that it can
 * remove itself from that set when it is released.
 */
public class ServletReference {
	public final NotificationManagerServlet servlet;

	public ServletReference(NotificationManagerServlet servlet) {
		this.servlet = servlet;
	}
}
