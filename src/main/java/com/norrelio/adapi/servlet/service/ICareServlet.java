/*
 * Bridges HTTP requests to a bound iCare service over its AIDL interface and manages that binding.
 * With no path segment and a valid token, GET reports status and POST sends enable or disable
 * broadcasts. A single segment from a local client runs id_token or keys, with query parameters
 * merged into the body. connect binds only while the persist.sys.icare.enabled property is true,
 * and it rebinds after a 10 s wait for a callback. ServiceConnectionImpl fills careService and
 * remoteVersion only for the current connection. All shared fields are guarded by the servlet's
 * monitor.
 */
package com.norrelio.adapi.servlet.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.norrelio.adapi.servlet.AdapiServlet;
import com.norrelio.adapi.servlet.JSONUtil;
import com.norrelio.cloud.NorreLioCareAidlInterface;
import com.norrelio.compat.os.SystemPropertiesCompat;
import com.norrelio.compat.pm.PackageManagerCompat;

import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Endpoint for the iCare service: status, enabling and token requests.
 */
public class ICareServlet extends AdapiServlet {

	public ICareServlet() {}
	@Override
	public final void init(final ServletConfig config) throws ServletException {
		super.init(config);
		// the enable and disable broadcasts go to this package even before a first connect
		packageName = PackageManagerCompat.fromContext(context).toCurrentPackageName("com.norrelio.icareservice");
		// Binding starts at init only when the property is true. Otherwise connect just makes sure
		// nothing is bound.
		this.connect();
	}
	@Override
	public final void destroy() {
		this.disconnect();
	}
	@Override
	public synchronized final void handleRequest(final NorreLioRequest request) throws ServletException, JSONException {
		final String method = request.request.getMethod();
		final List<String> path = request.getPathSegments();
		// Any other method with zero segments falls out of this switch. It fails the
		// single-segment test below and is rejected with a ServletException.
		switch (path.size()) {
		case 0:
			if (!hasAccessToken(request.accessToken)) {
				request.response.setStatus(403);
				request.sendError("ACCESSVIOLATION");
				return;
			}
			switch (method) {
			case "GET": this.handleGet(request); return;
			case "POST": this.handlePost(request); return;
			}
		}

		if (path.size() == 1 && (method.equals("GET") || method.equals("POST"))) {
			// Single-segment commands are gated on a local client rather than on an access token.
			if (!request.isLocalClient()) {
				request.response.setStatus(403);
				request.sendError("ACCESSVIOLATION");
				return;
			}

			final JSONObject extra_params = new JSONObject();
			final JSONObject body;
			// A POST body is used as is. GET starts from an empty object, so query parameters set
			// every key.
			if (method.equals("POST") && request.body != null) {
				body = request.body;
			} else {
				body = new JSONObject();
			}

			for (String header : Arrays.asList("origin")) {
				extra_params.put(header, request.request.getHeader(header));
			}

			// GET parameters are merged into the request body
			if (method.equals("GET")) {
				final String query = request.request.getQueryString();
				if (query != null) {
					final String url = request.request.getRequestURI();

					// Uri decodes the query, and getQueryParameter returns the first value per
					// key, so ?a=1&a=2 gives body {"a":"1"}.
					Uri request_q = Uri.parse(url).buildUpon().encodedQuery(query).build();
					for (String key : request_q.getQueryParameterNames()) {
						body.put(key, request_q.getQueryParameter(key));
					}
				}
			}

			// This reconnects or rebinds if needed. Because binding is asynchronous, careService
			// may still be null on this request.
			this.connect();
			try {
				switch (path.get(0)) {
				case "id_token":
					if (careService == null) { throw new NullPointerException(); }
					// Services reporting a lower version, including the 0 set when the version
					// fetch fails, are refused.
					if (remoteVersion < 20221205L) { throw new UnsupportedOperationException(); }
					request.sendJson(new JSONObject(careService.executeCommand(extra_params.toString(), body.toString())));
					return;
				case "keys":
					if (careService == null) { throw new NullPointerException(); }
					if (remoteVersion < 20221205L) { throw new UnsupportedOperationException(); }
					request.sendJson(new JSONObject(careService.executeQuery(extra_params.toString(), body.toString())));
					return;
				}
			} catch (Exception ex) {
				// A disabled service or an unsupported version gives access_denied. A live binder
				// gives server_error, for example when the remote call threw. No binder gives
				// temporarily_unavailable. An unknown segment leaves the try block normally and
				// reaches the ServletException.
				if (!isEnabled() || ex instanceof UnsupportedOperationException) {
					request.sendError("access_denied");
				} else if (careService != null && careService.asBinder().isBinderAlive()) {
					request.sendError("server_error");
				} else {
					request.sendError("temporarily_unavailable");
				}
				return;
			}
		}

		throw new ServletException("ICareServlet does not support " + method + " " + request.request.getPathInfo());
	}

	public final void handleGet(final NorreLioRequest request) throws JSONException {
		this.connect();
		if (careService != null) {
			try {
				JSONObject disc = new JSONObject(careService.getInfo());
				if (!disc.has("enabled")) {
					// A missing enabled flag is derived from status: status 2000 gives true, while
					// status 2003 or no status gives false.
					disc.put("enabled", 2003 != disc.optInt("status", 2003));
				}
				request.sendJson(disc);
				return;
			} catch (Exception ignored) {}
		}
		// When no service is bound, or its info fails or is not JSON, only the property value is
		// reported.
		request.sendJson(new JSONObject()
		.put("enabled", isEnabled())
		);
	}
	public final void handlePost(final NorreLioRequest request) throws JSONException {
		final JSONObject outres = new JSONObject();

		// Without an enabled field the reply is {} and no broadcast is sent. Otherwise the
		// requested value is echoed back, not confirmed by the service.
		final Boolean enabled = JSONUtil.getBooleanOrNull("enabled", request.body);
		if (enabled != null) {
			outres.put("enabled", enabled);

			if (enabled) {
				// FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach the package even while it
				// is in the stopped state.
				this.context.sendBroadcast(
					new Intent("norrelio.cloud.intent.action.ENABLE_SERVICE")
					.setPackage(packageName)
					.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
				);
			} else {
				this.context.sendBroadcast(
					new Intent("norrelio.cloud.intent.action.DISABLE_SERVICE")
					.setPackage(packageName)
					.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
				);
			}
		}
		request.sendJson(outres);
	}

	/**
	 * connection is set once bindService succeeds, and careService only after the callback
	 * arrives. connectTime is in uptime milliseconds.
	 */
	public ServiceConnection connection = null;
	public long connectTime = 0l;
	public long remoteVersion = 0l;
	public NorreLioCareAidlInterface careService = null;
	public String packageName;

	public final void connect() {
		if (isEnabled()) {
			synchronized (this) {
				if (connection != null && careService == null) {
					// If bound at 1000 ms with no callback by 11001 ms, the binding is dropped and
					// rebound in the same call.
					if (SystemClock.uptimeMillis() - connectTime > 10000l) {
						this.disconnect();
						Log.w("ICareServlet", "connection timed-out, reconnecting...");
					}
				}

				if (connection == null) {
					packageName = PackageManagerCompat.fromContext(context).toCurrentPackageName("com.norrelio.icareservice");

					final ServiceConnectionImpl tmp_connection = new ServiceConnectionImpl();
					boolean bound = false;
					try {
						// A SecurityException leaves bound false and takes the failure branch.
						bound = context.bindService(new Intent().setClassName(packageName, "com.norrelio.cloud.iCareService"), tmp_connection, Context.BIND_AUTO_CREATE);
					} catch (SecurityException e) {}
					if (bound) {
						connection = tmp_connection;
						connectTime = SystemClock.uptimeMillis();
					} else {
						// A failed bind is still unbound, and the connection is not kept, so the
						// next connect tries again.
						context.unbindService(tmp_connection);
						Log.e("ICareServlet", "unable to bind service");
					}
				}
			}
		} else {
			this.disconnect();
		}
	}
	public final synchronized void disconnect() {
		final ServiceConnection old_conn = connection;
		if (old_conn != null) {
			// The fields are cleared before unbinding, so a later callback for old_conn fails the
			// identity check.
			connection = null;
			careService = null;
			remoteVersion = 0l;
			context.unbindService(old_conn);
		}
	}
	public class ServiceConnectionImpl implements ServiceConnection {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service) {
			synchronized (ICareServlet.this) {
				// Callbacks from a connection that was already replaced or dropped are ignored.
				if (ICareServlet.this.connection == this) {
					ICareServlet.this.careService = NorreLioCareAidlInterface.Stub.asInterface(service);
					try {
						ICareServlet.this.remoteVersion = ICareServlet.this.careService.getRemoteVersion();
					} catch (Exception ex) {
						// A failed version query stores 0, which makes id_token and keys answer
						// access_denied.
						ICareServlet.this.remoteVersion = 0l;
					}
				}
			}
		}
		@Override
		public synchronized final void onServiceDisconnected(final ComponentName name) {
			synchronized (ICareServlet.this) {
				if (ICareServlet.this.connection == this) {
					// Dropping the binding lets the next connect call bind afresh.
					ICareServlet.this.disconnect();
				}
			}
		}
	}
	public static boolean isEnabled() {
		try {
			// Only a value parsing as true, in any letter case, enables the service. Any error
			// counts as disabled.
			return Boolean.parseBoolean(SystemPropertiesCompat.getProperty("persist.sys.icare.enabled", "false"));
		} catch (Exception ignored) {}
		return false;
	}
}
