/*
 * Serves notification endpoints. A GET on "default" or on a client id starting with "id_" opens a
 * server-sent-events stream that stays open asynchronously. A POST on such an id builds a
 * notification, and a POST on a named API forwards the body to INotificationManager. Each
 * EventStreamConnection registers a callback through scheduleNotification. The callback parses
 * proto bytes, enqueueNotification queues them, and scheduleFlush posts a ConnectionTask to the
 * servlet's single handler thread. The servlet keeps open connections in a set, locked on itself
 * and capped at 16, and release removes a connection from that set.
 */
package com.norrelio.adapi.servlet.event;

import static java.util.Collections.unmodifiableList;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.RemoteException;
import android.util.Log;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.util.JsonFormat;
import com.norrelio.adapi.IGeneralCallbackProto;
import com.norrelio.adapi.INotificationManager;
import com.norrelio.adapi.event.NotificationProto;
import com.norrelio.adapi.servlet.AdapiServlet;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import javax.servlet.AsyncContext;
import javax.servlet.AsyncEvent;
import javax.servlet.AsyncListener;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.AsyncContextState;

public class NotificationManagerServlet extends AdapiServlet {
	/**
	 * Holds one streaming GET. Its mutable fields are read and written under this object's monitor
	 * by open, the listeners, enqueueNotification and onAsyncComplete.
	 */
	public static class EventStreamConnection {
		public final INotificationManager manager;
		public final String clientId;
		public final Handler handler;
		
		public boolean messageMode, flushScheduled, closed;
		public boolean registered;
		public AsyncContext asyncContext;
		public ServletOutputStream outputStream;
		public ServletReference listener;
		
		/**
		 * includingDefaultValueFields makes the JSON output keep fields that are left at default
		 * values, such as zero or false.
		 */
		public final JsonFormat.Printer printer = JsonFormat.printer().includingDefaultValueFields();
		
		/**
		 * Notifications accepted by enqueueNotification, added under this connection's monitor.
		 */
		public final ArrayList<NotificationProto> pendingEvents = new ArrayList<>();
		
		public EventStreamConnection(INotificationManager manager, String clientId, Handler handler) {
			this.manager = manager;
			this.clientId = clientId;
			this.handler = handler;
			this.flushScheduled = false;
			this.closed = false;
			this.registered = false;
			this.asyncContext = null;
			this.outputStream = null;
			this.listener = null;
		}
		
		/**
		 * Async completion, async errors and write errors all lead here, so teardown runs while
		 * holding this connection's lock.
		 */
		public final synchronized void onAsyncComplete() {
			release();
		}
		public final AsyncListener asyncListener = new AsyncListener() {
			@Override public final void onComplete(AsyncEvent event) { onAsyncComplete(); }
			@Override public final void onError(AsyncEvent event) { onAsyncComplete(); }
			// Timeouts are ignored; open sets the timeout to 0, which the servlet API treats as
			// never expiring.
			@Override public final void onTimeout(AsyncEvent event) {}
			@Override public final void onStartAsync(AsyncEvent event) {}
		};
		public final WriteListener writeListener = new WriteListener() {
			@Override public final void onError(Throwable t) { onAsyncComplete(); }
			@Override public final void onWritePossible() { synchronized(EventStreamConnection.this) {
				// Once the container reports the stream writable again, a flush is retried, but
				// only while still registered, so no task is posted after release.
				if (registered) scheduleFlush();
			} }
		};
		
		public final ConnectionTask connectionTask = new ConnectionTask(this, 0);
		public final void scheduleFlush() {
			// The flushScheduled flag allows at most one pending posted flush task. If isReady is
			// false, the container calls onWritePossible later, which comes back here.
			if (!flushScheduled && outputStream.isReady()) {
				flushScheduled = true;
				handler.post(new ConnectionTask(this, 1));
			}
		}
		
		public final IGeneralCallbackProto.Stub callback = new IGeneralCallbackProto.Stub() {
			@Override public final void onCallback(byte[] proto) {
				try {
					// Malformed bytes from the manager are rethrown as IllegalArgumentException.
					enqueueNotification(EventStreamConnection.this, NotificationProto.parseFrom(proto));
				} catch (InvalidProtocolBufferException ex) {
					throw new IllegalArgumentException(ex);
				}
			}
		};
		
		/**
		 * Returns true only when the manager accepted the client id and the async stream is set
		 * up. On a refusal it sets 404 and returns false; on a setup failure it releases and
		 * returns false. Calling it again while registered throws IllegalStateException.
		 */
		public final synchronized boolean open(NorreLioRequest request, ServletReference listener, boolean messageMode) throws RemoteException {
			if (registered) throw new IllegalStateException();
			
			long notificationIndex = 0;
			try {
				// EventSource clients send Last-Event-ID on reconnect. If the header is absent
				// (parseLong(null) throws) or not numeric, the index stays 0; for example, "42"
				// resumes from 42.
				notificationIndex = Long.parseLong(request.request.getHeader("Last-Event-ID"));
			} catch (Exception ex) {}
			
			this.messageMode = messageMode;
			// The flag is set before the stream is set up, so a failure below lets release undo
			// the registration.
			if (!(registered = manager.scheduleNotification(clientId, callback, notificationIndex))) {
				request.response.setStatus(HttpServletResponse.SC_NOT_FOUND);
				return false;
			}
			try {
				setEventStreamHeaders(request);
				
				outputStream = request.response.getOutputStream();
				// Asks the client to wait 5000 ms before reconnecting; the blank line ends the SSE
				// block.
				outputStream.print(String.format("retry: %d\n\n", 5000));
				
				// startAsync keeps the response open after handleRequest returns.
				asyncContext = request.request.startAsync();
				((AsyncContextState) asyncContext).addListener(asyncListener);
				((AsyncContextState) asyncContext).setTimeout(0);
				
				// Setting a write listener puts the stream in non-blocking mode. The scheduleFlush
				// call starts a flush at once if the stream is already writable.
				outputStream.setWriteListener(writeListener);
				scheduleFlush();
				
				// The listener is set last, so a release on the failure path does not try to
				// remove a connection that handleRequest has not yet added.
				this.listener = listener;
				return true;
			} catch (Exception ex) {
				Log.e("NotificationManagerServlet", "open error", ex);
				release();
			}
			return false;
		}
		
		public static void enqueueNotification(EventStreamConnection connection, NotificationProto notification) {
			synchronized (connection) {
				if (!connection.registered) return;
				// Only the KEEPALIVE_EVENT simple event is dropped; all other events, including
				// other simple events, are queued.
				switch (notification.getEventCase()) {
					case SIMPLE_EVENT:
						switch (notification.getSimpleEvent()) {
							case KEEPALIVE_EVENT:
								Log.d("NotificationManagerServlet", "drop keepalive notification");
								return;
						}
						break;
				}
				connection.pendingEvents.add(notification);
				connection.scheduleFlush();
			}
		}
		
		/**
		 * CRLF is listed first so that it matches as one break, not as two.
		 */
		public static final Pattern newlinePattern = Pattern.compile("\\r\\n|\\r|\\n");
		
		/**
		 * This method does not lock itself; it relies on callers such as onAsyncComplete and open
		 * to hold the connection's monitor. Errors from the manager and from the servlet set are
		 * swallowed, so teardown always goes on.
		 */
		public final void release() {
			messageMode = false;
			flushScheduled = false;
			closed = false;
			if (registered) {
				try { manager.registerCallback(clientId, callback); } catch (Exception ex) {}
				registered = false;
			}
			if (outputStream != null) outputStream = null;
			if (asyncContext != null) {
				((AsyncContextState) asyncContext).complete();
				asyncContext = null;
			}
			if (listener != null) {
				try {
					NotificationManagerServlet servlet = listener.servlet;
					synchronized (servlet.connections) { servlet.connections.remove(this); }
				} catch (Exception ex) {}
				listener = null;
			}
		}
	}
	/**
	 * Open streams, locked by synchronizing on the set itself; handleRequest admits at most 16.
	 */
	public final HashSet<EventStreamConnection> connections = new HashSet<>();
	
	public static void setEventStreamHeaders(NorreLioRequest request) {
		request.response.setStatus(HttpServletResponse.SC_OK);
		request.response.setContentType("text/event-stream");
		request.response.setCharacterEncoding(StandardCharsets.UTF_8.name());
		request.response.setHeader("Cache-Control", "no-cache");
		// The wildcard origin lets browser pages from any origin read the stream.
		request.response.setHeader("Access-Control-Allow-Origin", "*");
	}
	
	public HandlerThread handlerThread;
	public Handler handler;
	@Override public final void init(ServletConfig config) throws ServletException {
		super.init(config);
		handlerThread = new HandlerThread("NotificationManagerServlet");
		handlerThread.start();
		// Flush tasks for every connection run one after another on this looper.
		handler = new Handler(handlerThread.getLooper());
	}
	
	@Override public final void destroy() {
		List<EventStreamConnection> connectionList = null;
		synchronized (connections) {
			// The set is copied and cleared under its lock, so the per-connection work below runs
			// without holding it, and release's remove then finds nothing to remove.
			connectionList = unmodifiableList(new ArrayList<>(connections));
			connections.clear();
		}
		connectionList.forEach(new UserManagerHolder());

		// quitSafely still runs messages that are already due before the looper stops.
		handlerThread.quitSafely();
	}
	
	@Override public final synchronized void handleRequest(NorreLioRequest request) throws RemoteException, IOException, ServletException {
		String method = request.request.getMethod();
		List<String> path = request.getPathSegments();
		String bodyString = request.body==null ? null : request.body.toString();
		
		boolean usePrivateApi = hasAccessToken(request.accessToken);
		// Without a token, only a single-segment GET starting with "id_" passes. For example, GET
		// /id_abc is allowed, while GET /default or any POST gets 403.
		if (!usePrivateApi && method.equals("GET") && path.size()==1) {
			String eventSource = path.get(0);
			if ((eventSource.startsWith("id_") && !eventSource.equals("default"))) {
				// An event stream of a client id may be opened without an access token.
				usePrivateApi = true;
			}
		}
		if (!usePrivateApi) {
			request.response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			request.sendError("ACCESSVIOLATION");
			return;
		}
		INotificationManager notificationManager = signageService.getNotificationManager();
		if (notificationManager == null) {
			request.response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			throw new NullPointerException("NotificationManagerService disconnected");
		}
		
		if (method.equals("GET") && path.size()==1) {
			String eventSource = path.get(0);
			if (eventSource.startsWith("id_") || eventSource.equals("default")) {
				String mode = "sse";
				// The mode must be "sse" (the default) or "sse-message", which turns on
				// messageMode; any other value throws IllegalArgumentException.
				if (request.queryParams != null) {
					mode = (String) request.queryParams.getOrDefault("mode", "sse");
				}
				switch (mode) {
					case "sse":
					case "sse-message":
						break;
					default:
						throw new IllegalArgumentException();
				}
				synchronized (connections) {
					if (connections.size() < 16) {
						EventStreamConnection connection = new EventStreamConnection(notificationManager,
								path.get(0), handler);
						// A connection is added only if open succeeds; on failure open has already
						// set 404 or released itself.
						if (connection.open(request, new ServletReference(this), mode.equals("sse-message"))) {
							connections.add(connection);
						}
						return;
					}
				}
				// Too many open streams: ask the client to reconnect later.
				setEventStreamHeaders(request);
				request.response.getWriter().format("retry: %d\n\n", 60000);
				return;
			}
		}
		
		if (method.equals("POST") && path.size()==1) {
			String eventSource = path.get(0);
			if (eventSource.startsWith("id_") || eventSource.equals("default")) {
				// The path segment becomes the single tag; for example, POST /id_abc gives the
				// tags ["id_abc"].
				String uniqueIds[] = new String[]{path.get(0)};
				ArrayList<String> tags = new ArrayList<>(1);
				tags.add(Objects.requireNonNull(uniqueIds[0]));
				request.sendText(notificationManager.buildNotification(bodyString, unmodifiableList(tags)));
				return;
			}
		}
		
		// Named API calls; "id_" and "default" paths were already handled above.
		if (method.equals("POST") && path.size()==1) {
			String api = path.get(0);
			switch (api) {
				case "list": request.sendText(notificationManager.fetchNotificationByTag(bodyString)); return;
				case "query": request.sendText(notificationManager.fetchNotificationById(bodyString)); return;
				case "subscribe": request.sendText(notificationManager.lookupNotification(bodyString)); return;
				case "dispatch": request.sendText(notificationManager.getGroupInfo(bodyString)); return;
				case "delete": request.sendText(notificationManager.getChannelInfo(bodyString)); return;
			}
		}
		
		// Any other method or path is rejected with the method and path in the message.
		throw new ServletException("NotificationManagerServlet does not support "
				+ method + " " + request.request.getPathInfo());
	}
}
