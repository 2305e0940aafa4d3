/*
 * Serves hardware settings requests. Audio and video output are handled locally through Android
 * system services. Display, light, serial and RS-232 requests either go to helper servlets or,
 * when the driver manager is enabled, are sent as Messenger messages to a bound service from a
 * dedicated Looper thread. Each request posts its work to that thread's handler and blocks on a
 * Wait until a reply, failure or timeout settles it. Replies return through replyMessenger, are
 * keyed by the list [message type, action, id], and reach the callbacks registered in
 * replyCallbacks. Serial settings are kept as JSON strings in SharedPreferences and are sent to
 * the service as driver bindings during init.
 */
package com.norrelio.adapi.servlet;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import com.norrelio.adapi.servlet.hardware.DisplayServlet;
import com.norrelio.adapi.servlet.hardware.LightServlet;
import com.norrelio.compat.media.AudioManagerCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every handler that talks to the service blocks its calling request thread on a Wait. It
 * therefore must not run on the handler thread, which is the thread that settles those Waits.
 */
public class HardwareSettingsServlet extends AdapiServlet {
    /**
     * These are one-way messages to the service. No reply callback is ever registered for them, so
     * any answer would fall through to the default branch of the reply handler.
     */
    private static final int MSG_INIT = 1;
    private static final int MSG_BIND_DRIVER = 2;

    /**
     * These are the request codes for queries. A reply comes back with the same code OR'd with
     * MSG_REPLY, which sets the sign bit. The reply handler therefore switches on values such as
     * MSG_QUERY_GET | MSG_REPLY.
     */
    private static final int MSG_QUERY_IDS = 0x00010001;
    private static final int MSG_QUERY_GET = 0x00020001;
    private static final int MSG_QUERY_POST = 0x00020002;
    private static final int MSG_REPLY = 0x80000000;

    /**
     * Action codes are sent as arg1 of a query message. They select which kind of hardware the
     * service should address, and they also form part of every reply key.
     */
    private static final int ACTION_DISPLAY = 1;
    private static final int ACTION_LIGHT = 2;
    private static final int ACTION_RS232 = 3;

    /**
     * A Wait starts in STATE_INITIAL. complete and fail act only on a Wait still in that state,
     * and each leaves it in STATE_SUCCESS or STATE_FAILURE.
     */
    private static final int STATE_INITIAL = 0;
    private static final int STATE_SUCCESS = 1;
    private static final int STATE_TIMEOUT = 2;
    private static final int STATE_FAILURE = 3;

    /**
     * This array is used when an ids reply carries no data, so the loop over ids runs zero times
     * and the query completes with an empty array.
     */
    public static final int[] EMPTY_INT_ARRAY = new int[0];

    /**
     * The value is set once in the static initializer. It decides whether init binds to the
     * service and whether the light helper servlet is created.
     */
    public static boolean driverManagerEnabled;

    static {
        // device families that come with the driver manager service
        switch (family.ordinal()) {
        // Ordinals 1 and 2 enable the driver manager; every other ordinal leaves it disabled.
        case 1:
        case 2:
            driverManagerEnabled = true;
            break;
        default:
            driverManagerEnabled = false;
            break;
        }
    }

    /**
     * dispatchReply calls this on the handler thread, passing the reply message's data Bundle.
     */
    public interface IReplyCallback {
        void onReply(Bundle data);
    }

    /**
     * A Wait is a one-shot meeting point between a request thread and the handler thread.
     * complete, fail and the timeout runnable settle it on the handler thread while holding its
     * monitor, and await blocks on that same monitor until the state leaves STATE_INITIAL. result
     * holds the success value, error holds the failure cause, and timeoutTask holds the delayed
     * runnable armed by TimeoutTask so that settling can cancel it.
     */
    public final class Wait<T> {
        public int state = STATE_INITIAL;
        public Object result = null;
        public Throwable error = null;
        public Runnable timeoutTask = null;

        /**
         * This gives the static helpers access to the enclosing servlet's handler and
         * pendingWaits.
         */
        private HardwareSettingsServlet servlet() {
            return HardwareSettingsServlet.this;
        }

        /**
         * The work is posted rather than done directly, so the state change, the pendingWaits
         * removal and the timeout cancellation all happen on the handler thread. A second complete
         * or fail, or one that arrives after a timeout, finds the state no longer initial and has
         * no effect.
         */
        public static void complete(final Wait wait, final Object result) {
            wait.servlet().handler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (wait) {
                        if (wait.state != STATE_INITIAL) {
                            return;
                        }

                        wait.state = STATE_SUCCESS;
                        wait.result = result;
                        wait.servlet().pendingWaits.remove(wait);
                        if (wait.timeoutTask != null) {
                            // Removing the scheduled timeout stops it from later overwriting
                            // STATE_SUCCESS with STATE_TIMEOUT and from running the caller's
                            // cleanup task.
                            wait.servlet().handler.removeCallbacks(wait.timeoutTask);
                        }
                        // This wakes every thread blocked in await on this Wait.
                        wait.notifyAll();
                    }
                }
            });
        }

        /**
         * fail mirrors complete but records err. It is used when posted work throws, and by retry
         * to abandon every outstanding Wait after the connection is lost.
         */
        public static void fail(final Wait wait, final Throwable err) {
            wait.servlet().handler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (wait) {
                        if (wait.state != STATE_INITIAL) {
                            return;
                        }

                        wait.state = STATE_FAILURE;
                        wait.error = err;
                        wait.servlet().pendingWaits.remove(wait);
                        if (wait.timeoutTask != null) {
                            wait.servlet().handler.removeCallbacks(wait.timeoutTask);
                        }
                        wait.notifyAll();
                    }
                }
            });
        }

        /**
         * await blocks until the Wait is settled. Interrupts are swallowed and the loop waits
         * again, so only a state change ends it. If it were called on the handler thread, the
         * posted runnable that settles the Wait could never run.
         */
        public static void await(Wait wait) {
            synchronized (wait) {
                while (wait.state == STATE_INITIAL) {
                    try {
                        wait.wait();
                    } catch (InterruptedException e) {
                        // do nothing
                    }
                }
            }
        }

        /**
         * getResult turns a settled state into a value or an exception. Success returns result,
         * which may itself be null. Timeout and failure become ServletException, and a Wait still
         * in STATE_INITIAL yields null.
         */
        public static Object getResult(Wait wait) throws ServletException {
            synchronized (wait) {
                switch (wait.state) {
                case STATE_SUCCESS:
                    return wait.result;
                case STATE_TIMEOUT:
                    throw new ServletException("Time out occurs");
                case STATE_FAILURE:
                    throw new ServletException(wait.error);
                default:
                    return null;
                }
            }
        }
    }

    /**
     * TimeoutTask arms a timeout for a Wait. When it runs on the handler thread, it registers the
     * Wait in pendingWaits and schedules a runnable that, after delayMillis, marks the Wait timed
     * out, runs the caller's cleanup task and wakes the waiters.
     */
    private static final class TimeoutTask implements Runnable {
        private final Wait wait;
        private final long delayMillis;
        private final Runnable task;

        TimeoutTask(Wait wait, Runnable task, long delayMillis) {
            this.wait = wait;
            this.task = task;
            this.delayMillis = delayMillis;
        }

        @Override
        public void run() {
            // A Wait that was already settled before this task ran gets no timeout and is not
            // added to pendingWaits.
            if (wait.state != STATE_INITIAL) {
                return;
            }

            final HardwareSettingsServlet servlet = wait.servlet();
            // Registration in pendingWaits lets retry fail every outstanding Wait when the service
            // connection is lost or rebound.
            servlet.pendingWaits.add(wait);

            wait.timeoutTask = new Runnable() {
                @Override
                public void run() {
                    synchronized (wait) {
                        // The state is set without a check. Because complete and fail run on the
                        // same thread and remove this runnable when they settle first, it only
                        // runs for a Wait that is still unsettled.
                        wait.state = STATE_TIMEOUT;
                        servlet.pendingWaits.remove(wait);

                        // task does caller-specific cleanup, such as removing reply callbacks that
                        // would otherwise stay registered after the timeout.
                        task.run();
                        wait.notifyAll();
                    }
                }
            };
            servlet.handler.postDelayed(wait.timeoutTask, delayMillis);
        }
    }

    /**
     * buildJson turns one device's reply Bundle into the JSON object returned to the client.
     * action and id come from the query that produced the Bundle.
     */
    public interface IQueryGetCallback {
        JSONObject buildJson(int action, int id, Bundle data) throws JSONException;
    }

    /**
     * This builder makes a display entry. id comes from the query, and every other key is copied
     * only when it is present in the Bundle with the expected type. For example, a "brightness"
     * stored as an int instead of a double is left out of the JSON rather than converted.
     */
    public static final IQueryGetCallback displayQueryCallback = new IQueryGetCallback() {
        @Override
        public JSONObject buildJson(int action, int id, Bundle data) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", id);
            String temp;

            if ((temp = data.getString("modelName")) != null) {
                json.put("modelName", temp);
            }
            if ((temp = data.getString("vendorId")) != null) {
                json.put("vendorId", temp);
            }
            if ((temp = data.getString("productId")) != null) {
                json.put("productId", temp);
            }
            if ((temp = data.getString("serialNumber")) != null) {
                json.put("serialNumber", temp);
            }
            if ((temp = data.getString("version")) != null) {
                json.put("version", temp);
            }
            Object obj;
            // temperatures must be a double array; it becomes a JSON array in the same order.
            if ((obj = data.get("temperatures")) instanceof double[]) {
                JSONArray jsonTemps = new JSONArray();
                for (double temp2 : (double[]) obj) {
                    jsonTemps.put(temp2);
                }
                json.put("temperatures", jsonTemps);
            }
            if ((temp = data.getString("diagnosis")) != null) {
                json.put("diagnosis", temp);
            }

            if ((temp = data.getString("power")) != null) {
                json.put("power", temp);
            }

            if ((temp = data.getString("input")) != null) {
                json.put("input", temp);
            }
            if ((obj = data.get("brightness")) instanceof Double) {
                json.put("brightness", obj);
            }
            if ((obj = data.get("soundLevel")) instanceof Double) {
                json.put("soundLevel", obj);
            }
            if ((obj = data.get("mute")) instanceof Boolean) {
                json.put("mute", obj);
            }
            if ((obj = data.get("screenSaver")) instanceof Boolean) {
                json.put("screenSaver", obj);
            }
            if ((obj = data.get("hdcpEnabled")) instanceof Boolean) {
                json.put("hdcpEnabled", obj);
            }

            return json;
        }
    };

    /**
     * This builder makes a light entry. Unlike the display builder, it takes id from the Bundle
     * through copyIntField, because light POSTs are sent with query id 0. savedParameters, when
     * present, becomes a nested object with the same brightness, color, trigger, on and off
     * fields.
     */
    public static final IQueryGetCallback lightQueryCallback = new IQueryGetCallback() {
        @Override
        public JSONObject buildJson(int action, int id, Bundle data) throws JSONException {
            JSONObject json = new JSONObject();
            // copyIntField copies from the Bundle into the JSON object, which is the opposite
            // direction from the other copy helpers.
            copyIntField(data, "id", "id", json);
            String temp;
            if ((temp = data.getString("name")) != null) {
                json.put("name", temp);
            }
            Object obj;
            if ((obj = data.get("brightness")) instanceof Double) {
                json.put("brightness", obj);
            }
            if ((temp = data.getString("color")) != null) {
                json.put("color", temp);
            }
            if ((temp = data.getString("trigger")) != null) {
                json.put("trigger", temp);
            }
            copyIntField(data, "on", "on", json);
            copyIntField(data, "off", "off", json);
            Bundle savedParams;
            if ((savedParams = data.getBundle("savedParameters")) != null) {
                JSONObject json2 = new JSONObject();
                if ((obj = savedParams.get("brightness")) instanceof Double) {
                    json2.put("brightness", obj);
                }
                if ((temp = savedParams.getString("color")) != null) {
                    json2.put("color", temp);
                }
                if ((temp = savedParams.getString("trigger")) != null) {
                    json2.put("trigger", temp);
                }
                copyIntField(savedParams, "on", "on", json2);
                copyIntField(savedParams, "off", "off", json2);
                json.put("savedParameters", json2);
            }

            return json;
        }
    };

    /**
     * This builder makes an RS-232 entry. Here action is not an ACTION_ constant but the form 0 or
     * 1 chosen in handleRs232Post, and it selects which reply keys are read.
     */
    public static final IQueryGetCallback serialQueryCallback = new IQueryGetCallback() {
        @Override
        public JSONObject buildJson(int action, int id, Bundle data) throws JSONException {
            JSONObject json = new JSONObject();
            String temp;
            // 0: single control, otherwise a list of controls
            if (action == 0) {
                if ((temp = data.getString("control")) != null) {
                    json.put("control", temp);
                }
            } else {
                if ((temp = data.getString("baudrate")) != null) {
                    json.put("baudrate", temp);
                }
                if ((temp = data.getString("repeatCount")) != null) {
                    json.put("repeatCount", temp);
                }
                if ((temp = data.getString("repeatInterval")) != null) {
                    json.put("repeatInterval", temp);
                }
                // In the Bundle, controls is a JSON array stored as a string, and it is parsed
                // back into an array here. A string that cannot be parsed throws JSONException to
                // the caller.
                json.put("controls", new JSONArray(data.getString("controls")));
            }

            return json;
        }
    };

    /**
     * copyBooleanField copies a JSON boolean into the Bundle. If the key is missing or its value
     * cannot be read as a boolean, the Bundle is left untouched.
     */
    public static void copyBooleanField(Bundle data, String srcKey, String targetKey,
            JSONObject json) {
        try {
            data.putBoolean(targetKey, json.getBoolean(srcKey));
        } catch (JSONException e) {
        }
    }

    /**
     * copyDoubleField copies a number into the Bundle. If getDouble fails, a string ending in a
     * percent sign is also accepted and stored without the sign. For example, " 75 % " is trimmed
     * to "75 %", cut to "75 ", trimmed again and stored as 75.0. Any other string, or a missing
     * key, leaves the Bundle untouched.
     */
    public static void copyDoubleField(Bundle data, String srcKey, String targetKey, JSONObject json) {
        try {
            data.putDouble(targetKey, json.getDouble(srcKey));
        } catch (JSONException e) {
            try {
                String temp = json.getString(srcKey).trim();
                if (temp.endsWith("%")) {
                    data.putDouble(targetKey, Double.parseDouble(temp
                            .substring(0, temp.length() - 1).trim()));
                }
            } catch (NumberFormatException | JSONException e1) {
                // do nothing
            }
        }
    }

    /**
     * Only a value stored as an Integer is copied. A missing key, or a value of any other type,
     * adds nothing to the JSON.
     */
    public static void copyIntField(Bundle data, String srcKey, String targetKey, JSONObject json)
            throws JSONException {
        Object value = data.get(srcKey);
        if (value instanceof Integer) {
            json.put(targetKey, value);
        }
    }

    /**
     * This builds an error body of the form {"error": message}. Handlers send it with sendJson in
     * place of the usual array.
     */
    public static JSONObject errorJson(String message) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("error", message);
        return json;
    }

    /**
     * copyStringField copies the value of srcKey as a string. If the key is missing, the Bundle is
     * left untouched.
     */
    public static void copyStringField(Bundle data, String srcKey, String targetKey, JSONObject json) {
        try {
            data.putString(targetKey, json.getString(srcKey));
        } catch (JSONException e) {
        }
    }

    /**
     * pendingWaits holds the Waits that have an armed timeout and are not yet settled. TimeoutTask
     * adds to it; complete, fail, the timeout runnable and retry remove from it, all on the
     * handler thread.
     */
    public final HashSet pendingWaits = new HashSet();
    /**
     * replyCallbacks maps a query key [type, action, id] to the callbacks waiting for its reply.
     * Identical queries sent at the same time share one key, so every callback under that key
     * receives the next matching reply.
     */
    public final LinkedHashMultimap replyCallbacks = LinkedHashMultimap.create();
    /**
     * This is the handler of the Looper thread created in init. It stays null when the driver
     * manager is disabled.
     */
    public Handler handler = null;
    /**
     * It is set as replyTo on every query, so the service's answers arrive on handler.
     */
    public Messenger replyMessenger = null;
    /**
     * It is set when the service connects and cleared by retry. While it is null, sendQuery throws
     * IllegalStateException.
     */
    public Messenger driverMessenger = null;
    public SharedPreferences preferences = null;
    public DisplayServlet displayServlet = null;
    public LightServlet lightServlet = null;
    /**
     * It holds the connection from the latest successful bindService call, so destroy can unbind
     * it.
     */
    private ServiceConnection driverConnection = null;

    /**
     * When the driver manager is enabled, init starts a Looper thread, binds to the service from
     * it, and blocks twice. It waits first for the first bind attempt to connect, fail or time
     * out, and then until the stored serial drivers have been sent. The display helper is always
     * created, but the light helper only without the driver manager; handleRequest routes on which
     * helpers exist.
     */
    @Override
    public final void init(ServletConfig config) throws ServletException {
        super.init(config);
        if (driverManagerEnabled) {
            // Serial settings are stored here under keys "serial<id>". The bind step below reads
            // them, as do handleSerialGet and handleSerialPost.
            preferences = context.getSharedPreferences("adapi_hardware_settings", Context.MODE_PRIVATE);

            // The first connection, the first bind failure or the first bind timeout releases
            // threadWait, so init does not wait for later retries.
            final Wait<Void> threadWait = new Wait<>();

            // All work that touches the service runs on this thread. handler is assigned inside
            // it, which is why init waits on threadWait before posting anything to handler.
            new Thread() {
                @Override
                public void run() {
                    Looper.prepare();
                    try {
                        // Step 1: construct handler
                        // Step 2: bind to DriverManagerService
                        // Step 3: send MSG_INIT

                        handler = new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                switch (msg.what) {
                                // An ids reply is keyed with id 0 because sendQuery registers
                                // MSG_QUERY_IDS with id 0. arg1 carries the action.
                                case MSG_QUERY_IDS | MSG_REPLY: {
                                    List query = Arrays.asList(Integer.valueOf(MSG_QUERY_IDS),
                                            Integer.valueOf(msg.arg1), Integer.valueOf(0));
                                    Bundle data = msg.getData();
                                    dispatchReply(HardwareSettingsServlet.this, query, data);
                                    break;
                                }
                                // For GET and POST replies, arg1 is the action and arg2 is the id.
                                // This matches the key that sendQuery built from the request's
                                // arg1 and arg2.
                                case MSG_QUERY_GET | MSG_REPLY: {
                                    List query = Arrays.asList(Integer.valueOf(MSG_QUERY_GET),
                                            Integer.valueOf(msg.arg1), Integer.valueOf(msg.arg2));
                                    Bundle data = msg.getData();
                                    dispatchReply(HardwareSettingsServlet.this, query, data);
                                    break;
                                }
                                case MSG_QUERY_POST | MSG_REPLY: {
                                    List query = Arrays.asList(Integer.valueOf(MSG_QUERY_POST),
                                            Integer.valueOf(msg.arg1), Integer.valueOf(msg.arg2));
                                    Bundle data = msg.getData();
                                    dispatchReply(HardwareSettingsServlet.this, query, data);
                                    break;
                                }
                                default:
                                    super.handleMessage(msg);
                                }
                            }
                        };
                        replyMessenger = new Messenger(handler);

                        // The intent names an explicit component, and BIND_AUTO_CREATE starts the
                        // service if it is not already running.
                        final Intent intent = new Intent("com.norrelio.adapi.android.action.startDriverManagerService");
                        intent.setClassName("com.norrelio.driver", "com.norrelio.driverManager.DriverManagerService");

                        // This is the bind runnable. retry posts it again, and attempts counts
                        // consecutive bindService calls that returned false.
                        handler.post(new Runnable() {
                            private int attempts = 0;

                            // retry resets all in-flight work before a rebind. Every pending Wait
                            // fails with IllegalStateException and all reply callbacks are
                            // dropped. The bind runnable is then scheduled one second later, after
                            // any copy already scheduled is removed, so only one rebind is ever
                            // queued.
                            private void retry() {
                                // Retry the binding operation

                                for (Object obj : pendingWaits) {
                                    Wait wait = (Wait) obj;
                                    Wait.fail(wait, new IllegalStateException());
                                }
                                pendingWaits.clear();
                                replyCallbacks.clear();

                                // Clearing driverMessenger makes sendQuery throw until the next
                                // connection sets it again.
                                driverMessenger = null;
                                handler.removeCallbacks(this);
                                handler.postDelayed(this, 1000);
                            }

                            @Override
                            public void run() {
                                // This Wait exists only to arm the one-second bind timeout. The
                                // connection callback completes it, which cancels that timeout.
                                final Wait<Void> wait = new Wait<>();

                                final ServiceConnection connection = new ServiceConnection() {
                                    @Override
                                    public void onServiceConnected(ComponentName name, IBinder service) {
                                        Log.i("HardwareSettingsServlet", "Start initialization DriverManagerService");

                                        // The service binder is wrapped in a Messenger, and
                                        // MSG_INIT is the first message sent after each
                                        // connection. A send failure is only logged.
                                        driverMessenger = new Messenger(service);
                                        try {
                                            driverMessenger.send(Message.obtain(null, MSG_INIT));
                                        } catch (RemoteException e) {
                                            Log.e("HardwareSettingsServlet",
                                                    "Exception occurs while sending MSG_INIT to DriverManagerService", e);
                                        }

                                        // On later reconnections, completing threadWait again has
                                        // no effect, because a settled Wait ignores further
                                        // completion.
                                        Wait.complete(threadWait, null);
                                        Wait.complete(wait, null);
                                    }

                                    // On disconnect, the stale binding is released and retry is
                                    // posted to the handler thread. retry fails the outstanding
                                    // requests and schedules a rebind.
                                    @Override
                                    public void onServiceDisconnected(ComponentName name) {
                                        Log.wtf("HardwareSettingsServlet",
                                                "DriverManagerService has been disconnected, retry connection again");

                                        context.unbindService(this);
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                retry();
                                            }
                                        });
                                    }
                                };

                                // A false return from bindService means the bind did not start.
                                // The attempt count runs 1, 2 and so on. Failures 1 through 7 each
                                // schedule a retry one second later, and the eighth consecutive
                                // failure stops rescheduling.
                                if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                                    Log.wtf("HardwareSettingsServlet",
                                            "Failed to bind to DriverManagerService, retry again");

                                    // init is released after the first failure even though retries
                                    // continue, so init may go on while driverMessenger is still
                                    // null.
                                    Wait.complete(threadWait, null);

                                    if (++attempts < 8) {
                                        retry();
                                    }
                                    return;
                                }

                                // A successful bindService resets the failure count, so later
                                // retries caused by a disconnect or timeout start again with a
                                // full set of attempts.
                                attempts = 0;
                                driverConnection = connection;
                                Log.i("HardwareSettingsServlet", "Bound to DriverManagerService");

                                // This task runs if no connection arrives within one second. It
                                // drops the binding, releases init and schedules a fresh attempt
                                // through retry.
                                Runnable task = new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.wtf("HardwareSettingsServlet",
                                                "Timeout occurs while binding to DriverManagerService, retry again");

                                        context.unbindService(connection);
                                        Wait.complete(threadWait, null);
                                        retry();
                                    }
                                };

                                // The timeout is armed on a later pass of the loop, through
                                // TimeoutTask, instead of immediately.
                                handler.post(new TimeoutTask(wait, task, 1000));
                            }
                        });
                    } catch (Throwable t) {
                        // Any throwable during setup releases init through threadWait with the
                        // error. The message loop still starts below.
                        Log.wtf("HardwareSettingsServlet", "Exception occurs while binding to DriverManagerService", t);
                        Wait.fail(threadWait, t);
                    }
                    // The loop runs until destroy posts a quit to this Looper.
                    Looper.loop();
                }
            }.start();

            // Once this returns, handler has been assigned if setup succeeded. driverMessenger may
            // still be null if the first bind failed or timed out.
            Wait.await(threadWait);

            // The second step runs on the handler thread and sends one MSG_BIND_DRIVER for each
            // valid serial preference entry.
            final Wait<Void> bindWait = new Wait<>();

            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Bind parsed drivers

                        if (driverMessenger != null) {
                            for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
                                String key = entry.getKey();
                                SerialSettings settings = parseSerialSettings(entry.getValue(), key);
                                if (settings == null) {
                                    continue;
                                }

                                // driver names a package and a class, optionally separated by a
                                // slash. With a slash, "pkg.a/.Cls" and "pkg.a/Cls" both give
                                // class "pkg.a.Cls", while "pkg.a/x.Cls" is kept as "x.Cls".
                                // Without a slash, ".Cls" and "Cls" are placed in the default
                                // driver package, and "pkg.a.Cls" gives package "pkg.a" with class
                                // "pkg.a.Cls".
                                String[] driver = settings.driver.split("/");
                                // A driver string made only of slashes, such as "/", splits to an
                                // empty array and is skipped.
                                if (driver.length < 1) {
                                    continue;
                                }

                                String driverPackage, driverClass;

                                driverPackage = driver[0].trim();

                                if (driver.length >= 2) {
                                    if ((driverClass = driver[1].trim()).startsWith(".")) {
                                        driverClass = driverPackage + driverClass;
                                    } else if (!driverClass.contains(".")) {
                                        driverClass = driverPackage + "." + driverClass;
                                    }
                                } else {
                                    if (driverPackage.startsWith(".")) {
                                        driverClass = "com.norrelio.driver" + driverPackage;
                                        driverPackage = "com.norrelio.driver";
                                    } else if (driverPackage.contains(".")) {
                                        driverClass = driverPackage;

                                        int pos = driverPackage.lastIndexOf(".");
                                        if (pos >= 0) {
                                            driverPackage = driverPackage.substring(0, pos);
                                        }
                                    } else {
                                        driverClass = "com.norrelio.driver." + driverPackage;
                                        driverPackage = "com.norrelio.driver";
                                    }
                                }

                                Bundle data = new Bundle();
                                data.putString("driverPackage", driverPackage);
                                data.putString("driverClass", driverClass);
                                // options is the name/value Bundle that SerialSettings built from
                                // the stored entry.
                                data.putBundle("options", settings.options);

                                Message msg = Message.obtain(null, MSG_BIND_DRIVER);
                                msg.setData(data);
                                // Each bind message is sent without waiting for an answer. A send
                                // failure is logged, and the remaining entries are still sent.
                                try {
                                    driverMessenger.send(msg);
                                } catch (RemoteException e) {
                                    Log.e("HardwareSettingsServlet", "Exception occurs while sending MSG_BIND_DRIVER("
                                            + driverPackage + "/" + driverClass + ") to DriverManagerService", e);
                                }
                            }
                        }

                        Wait.complete(bindWait, null);
                    } catch (Throwable t) {
                        Log.wtf("HardwareSettingsServlet", "Exception occurs while binding to serial drivers", t);
                        Wait.fail(bindWait, t);
                    }
                }
            });

            // This blocks until the bind runnable has finished on the handler thread.
            Wait.await(bindWait);
        }

        // The display helper servlet is created whether or not the driver manager is enabled.
        displayServlet = new DisplayServlet();
        displayServlet.init(config);
        if (!driverManagerEnabled) {
            lightServlet = new LightServlet();
            lightServlet.init(config);
        }
    }

    /**
     * destroy posts the unbind and the Looper quit to the handler thread, so they run after work
     * already queued there. The helper servlets are destroyed directly on the calling thread.
     */
    @Override
    public final void destroy() {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (driverConnection != null) {
                        try {
                            // unbindService throws IllegalArgumentException for a connection that
                            // is no longer bound, such as one already released by the timeout or
                            // disconnect path. That case is ignored here.
                            context.unbindService(driverConnection);
                        } catch (IllegalArgumentException e) {
                        }
                        driverConnection = null;
                    }
                    // Quitting ends Looper.loop, which lets the handler thread finish.
                    handler.getLooper().quit();
                }
            });
        }
        if (displayServlet != null) {
            displayServlet.destroy();
            displayServlet = null;
        }
        if (lightServlet != null) {
            lightServlet.destroy();
            lightServlet = null;
        }
    }

    /**
     * handleRequest checks access first: a non-local client needs a valid access token, or it gets
     * status 403 with ACCESSVIOLATION. It then routes by function and HTTP method. Audio and video
     * output never use the service, display and light go to helper servlets when those exist, and
     * any other function needs the driver manager.
     */
    @Override
    public final void handleRequest(NorreLioRequest request) throws Exception {
        String function = request.getFunctionName();
        String method = request.request.getMethod();

        if (!request.isLocalClient() && !hasAccessToken(request.accessToken)) {
            request.response.setStatus(403);
            request.sendError("ACCESSVIOLATION");
            return;
        }

        try {
            if (function.equals("audioOut")) {
                if (method.equals("GET")) {
                    handleAudioOutGet(request);
                } else if (method.equals("POST")) {
                    handleAudioOutPost(request);
                } else {
                    throw new ServletException("Method " + method + " not supported.");
                }
            } else if (function.equals("videoOut")) {
                if (method.equals("GET")) {
                    handleVideoOutGet(request);
                } else if (method.equals("POST")) {
                    handleVideoOutPost(request);
                } else {
                    throw new ServletException("Method " + method + " not supported.");
                }
            } else if (displayServlet != null && function.equals("display")) {
                displayServlet.handleRequest(request);
            } else if (lightServlet != null && function.equals("light")) {
                lightServlet.handleRequest(request);
            } else if (!driverManagerEnabled) {
                throw new ServletException(function + " not supported.");
            } else {
                if (function.equals("display")) {
                    if (method.equals("GET")) {
                        IQueryGetCallback callback = displayQueryCallback;
                        // The query runs on the handler thread while this request thread blocks
                        // until every device has replied, the query fails, or 10 seconds pass.
                        Wait<JSONArray> wait = new Wait<>();

                        handler.post(new QueryTask(wait, callback, ACTION_DISPLAY));

                        Wait.await(wait);

                        // A timeout or failure becomes a ServletException here, and success yields
                        // the array of device entries.
                        JSONArray jsonArray = (JSONArray) Wait.getResult(wait);
                        request.sendArray(jsonArray);
                    } else if (method.equals("POST")) {
                        handleDisplayPost(request);
                    } else {
                        throw new ServletException("Method " + method + " not supported.");
                    }
                } else if (function.equals("light")) {
                    if (method.equals("GET")) {
                        IQueryGetCallback callback = lightQueryCallback;
                        Wait<JSONArray> wait = new Wait<>();

                        handler.post(new QueryTask(wait, callback, ACTION_LIGHT));

                        Wait.await(wait);

                        JSONArray jsonArray = (JSONArray) Wait.getResult(wait);
                        request.sendArray(jsonArray);
                    } else if (method.equals("POST")) {
                        handleLightPost(request);
                    } else {
                        throw new ServletException("Method " + method + " not supported.");
                    }
                } else if (function.equals("serial")) {
                    if (method.equals("GET")) {
                        handleSerialGet(request);
                    } else if (method.equals("POST")) {
                        handleSerialPost(request);
                    } else {
                        throw new ServletException("Method " + method + " not supported.");
                    }
                } else if (function.equals("rs232")) {
                    Log.d("rs232", "rs232 request");
                    // RS-232 accepts only POST.
                    if (method.equals("POST")) {
                        handleRs232Post(request);
                    } else {
                        throw new ServletException("Method " + method + " not supported.");
                    }
                } else {
                    throw new ServletException(function + " not supported.");
                }
            }
        } catch (Exception e) {
            // Exceptions are rethrown unchanged. Only Errors and other throwables that are not
            // Exceptions get wrapped in ServletException.
            throw e;
        } catch (Throwable t) {
            throw new ServletException(t);
        }
    }

    /**
     * QueryTask runs a two-phase fan-out on the handler thread. It first asks the service for the
     * ids of every device of one action. It then sends one GET per id and completes the Wait with
     * the built entries once every GET that was sent has answered. A single 10 second timeout
     * covers both phases and unregisters the callbacks this task created.
     */
    private final class QueryTask implements Runnable {
        private final Wait<JSONArray> wait;
        private final IQueryGetCallback callback;
        private final int action;

        QueryTask(Wait<JSONArray> wait, IQueryGetCallback callback, int action) {
            this.wait = wait;
            this.callback = callback;
            this.action = action;
        }

        @Override
        public void run() {
            try {
                // This records every key and callback the task registers, so the timeout cleanup
                // can remove exactly those pairs from the shared replyCallbacks.
                final LinkedHashMultimap multimap = LinkedHashMultimap.create();
                IReplyCallback idsCallback = new IReplyCallback() {
                    @Override
                    public void onReply(Bundle data) {
                        // A reply that arrives after the Wait has timed out or failed is ignored.
                        synchronized (wait) {
                            if (wait.state != STATE_INITIAL) {
                                return;
                            }
                        }

                        final JSONArray jsonArray = new JSONArray();
                        // For example, ids [3, 5] sends two GET queries and completes after both
                        // have replied. An empty list completes at once with an empty array.
                        int[] ids = data != null ? data.getIntArray("ids") : EMPTY_INT_ARRAY;
                        final HashSet<Integer> pendingIds = new HashSet<>();

                        for (final int id : ids) {
                            IReplyCallback callback0 = new IReplyCallback() {
                                @Override
                                public void onReply(Bundle data0) {
                                    synchronized (wait) {
                                        if (wait.state != STATE_INITIAL) {
                                            return;
                                        }
                                    }

                                    // If ids repeats an id, two callbacks are registered under the
                                    // same key and both fire on the first reply. Only the first
                                    // one finds the id still pending, so the second returns here.
                                    if (!pendingIds.remove(Integer.valueOf(id))) {
                                        // This id has expired
                                        return;
                                    }

                                    // A reply without data still counts as answered but adds no
                                    // entry. A JSONException from the builder drops only that
                                    // device's entry.
                                    if (data0 != null) {
                                        try {
                                            jsonArray.put(callback.buildJson(action, id, data0));
                                        } catch (JSONException e) {
                                        }
                                    }

                                    // The Wait completes when the last outstanding id answers.
                                    // Entries appear in the order the replies arrived, not in ids
                                    // order.
                                    if (pendingIds.isEmpty()) {
                                        Wait.complete(wait, jsonArray);
                                    }
                                }
                            };

                            // sendQuery throws before registering anything if the connection is
                            // down or the send fails. That id is then never added to pendingIds,
                            // so it cannot hold up completion.
                            try {
                                List query0 = sendQuery(HardwareSettingsServlet.this,
                                        MSG_QUERY_GET, action, id, null, callback0);
                                multimap.put(query0, callback0);
                                pendingIds.add(Integer.valueOf(id));
                            } catch (Exception e) {
                                Log.e("HardwareSettingsServlet", "Exception occurs while sending MSG_QUERY_GET("
                                        + action + ", " + id + " to DriverManagerService", e);
                            }
                        }

                        // This covers an empty ids list and the case where every GET failed to
                        // send.
                        if (pendingIds.isEmpty()) {
                            Wait.complete(wait, jsonArray);
                        }
                    }
                };
                // The ids query is sent before the timeout is armed. If it throws, the catch below
                // fails the Wait at once.
                multimap.put(sendQuery(HardwareSettingsServlet.this, MSG_QUERY_IDS, action,
                        0, null, idsCallback), idsCallback);

                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        // Only this task's key/callback pairs are removed, so callbacks that
                        // belong to other requests stay in place.
                        replyCallbacks.entries().removeAll(multimap.entries());
                    }
                };

                handler.post(new TimeoutTask(wait, task, 10000));
            } catch (Throwable t) {
                // If sending the ids query throws, for example while driverMessenger is null, the
                // Wait fails immediately and the GET request gets a ServletException.
                Log.wtf("HardwareSettingsServlet", "Exception occurs while processing GET request", t);
                Wait.fail(wait, t);
            }
        }
    }

    /**
     * dispatchReply copies the callbacks for a key and removes them before calling any of them. A
     * callback that sends a new query with the same key therefore registers it for the next reply,
     * and it does not receive the current one. A key with no callbacks, such as a reply that
     * arrives after timeout cleanup, dispatches nothing.
     */
    public static void dispatchReply(HardwareSettingsServlet servlet, List query, Bundle data) {
        Multimap replyCallbacks = servlet.replyCallbacks;

        Set callbacksSet = (Set) replyCallbacks.get(query);
        @SuppressWarnings("unchecked")
        ArrayList<IReplyCallback> callbacks = new ArrayList<>(callbacksSet);
        replyCallbacks.removeAll(query);
        for (IReplyCallback callback : callbacks) {
            callback.onReply(data);
        }
    }

    /**
     * sendQuery sends the request with action as arg1, id as arg2 and replyTo set to
     * replyMessenger, then registers callback under the key [msgType, action, id]. Replies are
     * handled on the handler thread, so when sendQuery runs there, a reply cannot be dispatched
     * before the registration. If sending throws, nothing is registered.
     */
    public static List sendQuery(HardwareSettingsServlet servlet, int msgType, int action,
            int id, Bundle data, IReplyCallback callback) throws RemoteException {
        if (servlet.driverMessenger == null) {
            throw new IllegalStateException();
        }

        Message msg = Message.obtain(null, msgType, action, id);
        msg.setData(data);
        msg.replyTo = servlet.replyMessenger;
        servlet.driverMessenger.send(msg);

        List query = Arrays.asList(Integer.valueOf(msgType), Integer.valueOf(action), Integer.valueOf(id));
        servlet.replyCallbacks.put(query, callback);

        return query;
    }

    /**
     * handleDisplayPost copies the recognized settings into a Bundle, sends them as a POST for the
     * given display id, and answers with a one-element array built by the display builder. A
     * missing id or a null reply produces an error object, while a timeout or failure throws.
     */
    public final void handleDisplayPost(NorreLioRequest request)
            throws ServletException, JSONException {
        Bundle data = new Bundle();
        copyStringField(data, "power", "power", request.body);
        copyStringField(data, "input", "input", request.body);
        copyDoubleField(data, "brightness", "brightness", request.body);
        copyDoubleField(data, "soundLevel", "soundLevel", request.body);
        copyBooleanField(data, "mute", "mute", request.body);
        copyBooleanField(data, "screenSaver", "screenSaver", request.body);
        copyBooleanField(data, "hdcpEnabled", "hdcpEnabled", request.body);

        // evalOnly is passed to the service unchanged; this servlet does not act on it for
        // displays.
        copyBooleanField(data, "evalOnly", "evalOnly", request.body);

        Integer id = JSONUtil.getIntOrNull("id", request.body);
        if (id == null) {
            request.sendJson(errorJson("id is not specified"));
            return;
        }

        Bundle reply = sendToDriver(ACTION_DISPLAY, id.intValue(), data);
        if (reply == null) {
            request.sendJson(errorJson("Failed to POST data to hardware/display"));
        } else {
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(displayQueryCallback.buildJson(ACTION_DISPLAY, id.intValue(), reply));
            request.sendArray(jsonArray);
        }
    }

    /**
     * handleLightPost lets a light be addressed by id or by name, and both are carried in the
     * Bundle, while the query key always uses id 0. The on and off values are sent only when
     * trigger is "timer", compared without regard to case. For example, brightness "50%" is sent
     * as 50.0.
     */
    public final void handleLightPost(NorreLioRequest request)
            throws ServletException, JSONException {
        Bundle data = new Bundle();
        try {
            // If id is missing or not an integer, it is left out of the Bundle.
            data.putInt("id", request.body.getInt("id"));
        } catch (JSONException e) {
        }
        copyStringField(data, "name", "name", request.body);
        copyDoubleField(data, "brightness", "brightness", request.body);
        copyStringField(data, "color", "color", request.body);
        copyStringField(data, "trigger", "trigger", request.body);
        copyBooleanField(data, "evalOnly", "evalOnly", request.body);
        copyBooleanField(data, "persistent", "persistent", request.body);
        String trigger = JSONUtil.getStringOrNull("trigger", request.body);
        if (trigger != null && !trigger.isEmpty()) {
            if (trigger.equalsIgnoreCase("timer")) {
                try {
                    data.putInt("on", request.body.getInt("on"));
                } catch (JSONException e) {
                }
                try {
                    data.putInt("off", request.body.getInt("off"));
                } catch (JSONException e) {
                }
            }
        }

        Integer id = JSONUtil.getIntOrNull("id", request.body);
        String name = JSONUtil.getStringOrNull("name", request.body);
        // This check runs after the Bundle is built; at least one of id or name must be present.
        if (id == null && name == null) {
            request.sendJson(errorJson("id or name is not specified"));
            return;
        }

        // Because the reply is built with id 0, the entry's id can only come from the reply
        // Bundle.
        Bundle reply = sendToDriver(ACTION_LIGHT, 0, data);
        if (reply == null) {
            Log.d("HardwareSettingsServlet", "Failed to POST data to hardware/light");
            request.sendJson(errorJson("Failed to POST data to hardware/light"));
        } else {
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(lightQueryCallback.buildJson(ACTION_LIGHT, 0, reply));
            request.sendArray(jsonArray);
        }
    }

    /**
     * handleRs232Post uses the single-command form, action 0, when control is present. Otherwise
     * it uses the batch form, action 1, which sends baudrate, the repeat settings and controls as
     * a serialized array. In the batch form, a missing controls array makes getJSONArray throw
     * JSONException.
     */
    public final void handleRs232Post(NorreLioRequest request)
            throws ServletException, JSONException {
        // 0: single control, 1: list of controls
        final int action;
        Bundle data = new Bundle();
        String temp = JSONUtil.getStringOrNull("control", request.body);
        if (temp != null) {
            copyStringField(data, "control", "control", request.body);
            action = 0;
        } else {
            copyStringField(data, "baudrate", "baudrate", request.body);
            copyStringField(data, "repeatCount", "repeatCount", request.body);
            copyStringField(data, "repeatInterval", "repeatInterval", request.body);
            String str = request.body.getJSONArray("controls").toString();
            data.putString("controls", str);
            action = 1;
        }

        // The request is always sent with id 0; no RS-232 device is selected by id here.
        Bundle reply = sendToDriver(ACTION_RS232, 0, data);
        if (reply == null) {
            Log.d("HardwareSettingsServlet", "Failed to POST data to hardware/RS232");
            request.sendJson(errorJson("Failed to POST data to hardware/RS232"));
        } else {
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(serialQueryCallback.buildJson(action, 0, reply));
            request.sendArray(jsonArray);
        }
    }

    /**
     * handleAudioOutGet reports a single audio output with id 0. It gives the master sound level
     * as a volume fraction and the mute state, both read through AudioManagerCompat.
     */
    public final void handleAudioOutGet(NorreLioRequest request) throws JSONException {
        AudioManager systemService = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        AudioManagerCompat audioManager = systemService != null ? new AudioManagerCompat(systemService) : null;
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonEntry = new JSONObject();
        int id = 0;
        jsonEntry.put("id", id);
        jsonEntry.put("masterSoundLevel", audioManager.getVolumeFraction());
        jsonEntry.put("mute", audioManager.isStreamMuted());
        jsonArray.put(jsonEntry);
        request.sendArray(jsonArray);
    }

    /**
     * handleAudioOutPost changes settings only for id 0; any other id gets an entry holding just
     * its id. masterSoundLevel is a string that AudioManagerCompat parses, and the literal "mute"
     * requests muting. When evalOnly is true nothing is applied, but the returned entry still
     * shows the values that would be applied.
     */
    public final void handleAudioOutPost(NorreLioRequest request) throws JSONException {
        Integer id = JSONUtil.getIntOrNull("id", request.body);
        if (id == null) {
            request.sendJson(errorJson("id is not specified"));
            return;
        }

        JSONObject jsonEntry = new JSONObject();
        jsonEntry.put("id", id);

        if (id.intValue() == 0) {
            AudioManager systemService = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            AudioManagerCompat audioManager = systemService != null ? new AudioManagerCompat(systemService) : null;
            String masterSoundLevelString = JSONUtil.getStringOrNull("masterSoundLevel",
                    request.body);
            Double newSoundLevel = masterSoundLevelString == null ? null
                    : audioManager.parseVolumeFraction(masterSoundLevelString);

            // newMute is TRUE only when masterSoundLevel is exactly "mute"; otherwise it is null
            // and the mute state is left alone.
            Boolean newMute = "mute".equals(masterSoundLevelString) ? Boolean.TRUE : null;

            Boolean evalOnly = JSONUtil.getBooleanOrNull("evalOnly", request.body);
            // When evalOnly is absent, the changes are applied.
            if (evalOnly != null ? !evalOnly.booleanValue() : true) {
                Boolean temp = JSONUtil.getBooleanOrNull("showOsd", request.body);
                // showOsd set to true adds FLAG_SHOW_UI, so the system volume UI is shown.
                int setVolumeFlags = (temp != null ? temp.booleanValue() : false) ? AudioManager.FLAG_SHOW_UI
                        : 0;
                // An infinite or NaN fraction is neither applied nor echoed back.
                if (newSoundLevel != null && !Double.isInfinite(newSoundLevel.doubleValue())
                        && !Double.isNaN(newSoundLevel.doubleValue())) {
                    int newSoundLevelIndex = audioManager.toVolumeIndex(newSoundLevel);
                    // If toVolumeIndex returns Integer.MIN_VALUE, the volume is left unchanged.
                    if (newSoundLevelIndex != Integer.MIN_VALUE) {
                        audioManager.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newSoundLevelIndex,
                                setVolumeFlags);
                    }
                }
                if (newMute != null) {
                    // From API 23, muting goes through adjustStreamVolume with ADJUST_MUTE. Older
                    // releases use setStreamMute.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        audioManager.audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                                (newMute.booleanValue() ? AudioManager.ADJUST_MUTE
                                        : AudioManager.ADJUST_UNMUTE),
                                setVolumeFlags);
                    } else {
                        audioManager.audioManager.setStreamMute(AudioManager.STREAM_MUSIC,
                                newMute.booleanValue());
                    }
                }
            }
            if (newSoundLevel != null && !Double.isInfinite(newSoundLevel.doubleValue())
                    && !Double.isNaN(newSoundLevel.doubleValue())) {
                jsonEntry.put("masterSoundLevel", newSoundLevel.doubleValue());
            }
            if (newMute != null) {
                jsonEntry.put("mute", newMute.booleanValue());
            }
        }

        JSONArray jsonArray = new JSONArray();
        jsonArray.put(jsonEntry);
        request.sendArray(jsonArray);
    }

    /**
     * SerialSettings is the normalized form of one serial device entry. id defaults to -1 when
     * absent, and driver may be null. options keeps only entries that have both a name and a
     * value; a repeated name overwrites the earlier one in the Bundle, but both stay in json. json
     * is rebuilt from the accepted parts, and it is what GET returns.
     */
    public final class SerialSettings {
        public final int id;
        public final String driver;
        public final Bundle options = new Bundle();
        public final JSONObject json = new JSONObject();

        public SerialSettings(JSONObject json) {
            Integer id = JSONUtil.getIntOrNull("id", json);
            this.id = id != null ? id.intValue() : -1;
            driver = JSONUtil.getStringOrNull("driver", json);

            JSONArray optionsArray = JSONUtil.getJSONArrayOrNull("options", json);
            int optionsCount = optionsArray != null ? optionsArray.length() : 0;
            JSONArray newOptionsJson = new JSONArray();

            for (int i = 0; i < optionsCount; ++i) {
                try {
                    JSONObject optionJson = optionsArray.getJSONObject(i);

                    String name = JSONUtil.getStringOrNull("name", optionJson);
                    String value = JSONUtil.getStringOrNull("value", optionJson);
                    if (name == null || value == null) {
                        continue;
                    }

                    options.putString(name, value);

                    JSONObject newOptionJson = new JSONObject();
                    newOptionJson.put("name", name);
                    newOptionJson.put("value", value);
                    newOptionsJson.put(newOptionJson);
                } catch (JSONException e) {
                    continue;
                }
            }

            try {
                this.json.put("id", this.id);
                // When driver is null, JSONObject.put removes the key, so the stored json has no
                // driver field.
                this.json.put("driver", driver);
                this.json.put("options", newOptionsJson);
            } catch (JSONException e) {
            }
        }
    }

    /**
     * sendToDriver posts a MSG_QUERY_POST to the handler thread and blocks the caller until a
     * reply arrives, a failure occurs, or 10 seconds pass. The result is the last Bundle in the
     * reply's "list" array, or null when the reply has no such array. A timeout or failure throws
     * ServletException.
     */
    public final Bundle sendToDriver(final int action, final int id, final Bundle data)
            throws ServletException {
        final Wait<Bundle> wait = new Wait<>();

        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    final IReplyCallback callback = new IReplyCallback() {
                        @SuppressWarnings("synthetic-access")
                        @Override
                        public void onReply(Bundle data) {
                            Bundle result;
                            Parcelable[] result0;
                            if (data != null && (result0 = data.getParcelableArray("list")) != null) {
                                // For example, a list of three Bundles yields the third one.
                                result = (Bundle) result0[result0.length - 1];
                            } else {
                                result = null;
                            }

                            Wait.complete(wait, result);
                        }
                    };

                    final List query = sendQuery(HardwareSettingsServlet.this, MSG_QUERY_POST,
                            action, id, data, callback);

                    Runnable task = new Runnable() {
                        @SuppressWarnings("synthetic-access")
                        @Override
                        public void run() {
                            // Only this request's callback is removed from the key. asMap().get
                            // returns null once the key has no callbacks left, and then nothing is
                            // done.
                            Collection callbacks = (Collection) replyCallbacks.asMap().get(query);
                            if (callbacks != null) {
                                callbacks.remove(callback);
                            }
                        }
                    };
                    handler.post(new TimeoutTask(wait, task, 10000));
                } catch (Throwable t) {
                    Log.wtf("HardwareSettingsServlet", "Exception occurs while processing POST request", t);
                    Wait.fail(wait, t);
                }
            }
        });

        Wait.await(wait);

        return (Bundle) Wait.getResult(wait);
    }

    /**
     * parseSerialSettings accepts an entry only when the key is "serial" followed by an integer,
     * the value is a JSON string, its id equals that integer, and it names a driver. For example,
     * key "serial2" with {"id":2,"driver":"Cls"} is accepted. The same value under "serial3", or
     * any key "serialX", returns null.
     */
    public final SerialSettings parseSerialSettings(Object preferenceValue, String preferenceKey) {
        if (!preferenceKey.startsWith("serial")) {
            // the key does not define a device settings entry
            return null;
        }

        int id;
        try {
            id = Integer.parseInt(preferenceKey.substring("serial".length()));
        } catch (NumberFormatException e) {
            return null;
        }

        if (!(preferenceValue instanceof String)) {
            // the preference value is not JSON
            return null;
        }

        JSONObject json;
        try {
            json = new JSONObject((String) preferenceValue);
        } catch (JSONException e) {
            return null;
        }

        SerialSettings settings = new SerialSettings(json);
        if (settings.id != id) {
            return null;
        }
        if (settings.driver == null) {
            return null;
        }
        return settings;
    }

    /**
     * handleSerialGet lists the normalized json of every valid stored entry. Other preferences and
     * invalid entries are left out, and the order follows the map returned by getAll.
     */
    public final void handleSerialGet(NorreLioRequest request) {
        JSONArray jsonArray = new JSONArray();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();

            SerialSettings settings = parseSerialSettings(value, key);
            if (settings != null) {
                jsonArray.put(settings.json);
            }
        }
        request.sendArray(jsonArray);
    }

    /**
     * handleSerialPost stores or deletes one entry keyed by its id. With a driver, the whole body
     * is saved and parsed again, so the response shows what GET would return. Without a driver,
     * the entry is removed and an empty array is returned. A missing or negative id throws. Stored
     * entries reach the service only through the bind step in init.
     */
    public final void handleSerialPost(NorreLioRequest request) throws ServletException {
        SerialSettings settings = new SerialSettings(request.body);
        if (settings.id < 0) {
            throw new ServletException();
        }

        String key = "serial" + settings.id;
        JSONArray jsonArray = new JSONArray();

        if (settings.driver != null) {
            // The raw body is stored including any extra keys; parseSerialSettings drops them when
            // the entry is read.
            String value = request.body.toString();
            // commit writes the change synchronously before the response is sent.
            preferences.edit().putString(key, value).commit();

            settings = parseSerialSettings(value, key);
            if (settings != null) {
                jsonArray.put(settings.json);
            }
        } else {
            preferences.edit().remove(key).commit();
        }

        request.sendArray(jsonArray);
    }

    /**
     * handleVideoOutPost parses the body into HardwareVideoOutSettings, and a parse error raised
     * as IllegalArgumentException is returned as an error object carrying its message. The
     * settings are applied unless evalOnly is true. In both cases the response is the current
     * state from handleVideoOutGet, so evalOnly only validates the input.
     */
    public final void handleVideoOutPost(NorreLioRequest request) throws JSONException {
        Boolean evalOnly = JSONUtil.getBooleanOrNull("evalOnly", request.body);
        boolean noMod = evalOnly != null ? evalOnly.booleanValue() : false;

        try {
            HardwareVideoOutSettings newSettings = HardwareVideoOutSettings
                    .fromJsonObject(request.body);

            if (!noMod) {
                newSettings.apply(context);
            }
        } catch (IllegalArgumentException e) {
            request.sendJson(errorJson(e.getMessage()));
            return;
        }

        handleVideoOutGet(request);
    }

    /**
     * handleVideoOutGet returns one entry per video output with its format, margin, rotation and
     * the CEC and HDCP flags.
     */
    public final void handleVideoOutGet(NorreLioRequest request) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        HardwareVideoOutSettings[] settingsArray = HardwareVideoOutSettings
                .getAllSettings(context);

        for (int i = 0; i < settingsArray.length; ++i) {
            HardwareVideoOutSettings settings = settingsArray[i];
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", Integer.valueOf(settings.videoOutId));

            jsonObject.put("format", settings.getFormatName());
            jsonObject.put("margin", settings.getMargin());

            Boolean cecEnabled = null;
            try {
                String temp;
                // The flags are stored as strings. Boolean.valueOf yields true only for "true",
                // ignoring case, and false for any other string.
                if ((temp = settings.cecEnabled) != null) {
                    cecEnabled = Boolean.valueOf(temp);
                }
            } catch (Exception e) {
            }
            // A null flag makes JSONObject.put remove the key, so the entry simply has no
            // cecEnabled field.
            jsonObject.put("cecEnabled", cecEnabled);

            Boolean hdcpEnabled = null;
            try {
                String temp;
                if ((temp = settings.hdcpEnabled) != null) {
                    hdcpEnabled = Boolean.valueOf(temp);
                }
            } catch (Exception e) {
            }
            jsonObject.put("hdcpEnabled", hdcpEnabled);

            jsonObject.put("rotation", settings.getRotation());
            jsonArray.put(jsonObject);
        }

        request.sendArray(jsonArray);
    }
}
