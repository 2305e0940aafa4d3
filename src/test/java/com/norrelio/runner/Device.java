package com.norrelio.runner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Does the device's part that Robolectric leaves out: boots the app, creates and binds the services
 * it starts or binds, launches its activities, keeps the main looper turning with real time (so
 * alarms fall due), prints what the app sends to other apps, and runs am-style commands.
 */
public final class Device {
    public static final Services services = new Services();
    public static final Activities activities = new Activities();

    private static final ExecutorService worker = Executors.newCachedThreadPool();
    private static long lastTurn = now();
    private static int broadcastsSeen;
    public static StringBuilder printed = new StringBuilder();

    private Device() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Wall-clock milliseconds, which Robolectric doesn't pause. */
    public static long now() {
        return Instant.now().toEpochMilli();
    }

    public static synchronized void print(String line) {
        printed.append(line).append('\n');
        System.out.println(line);
    }

    /** One turn: the main looper advances by the real time since the last turn. */
    public static void turn() {
        long now = now();
        long elapsed = Math.max(0, now - lastTurn);
        lastTurn = now;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(elapsed));
        DeviceAlarmManager.fireDue();
        services.connectAccessibility();
        long launching = now();
        activities.launchStarted();
        // the seconds the runner takes to build an activity don't pass on the device
        lastTurn += now() - launching;
        printBroadcasts();
    }

    /** Turns the main looper for the given real time. */
    public static void run(long millis) {
        long end = now() + millis;
        do {
            turn();
            sleep(10);
        } while (now() < end);
    }

    /** Runs a blocking call on another thread while the main looper turns, as on a device. */
    public static <T> T await(Callable<T> call, long timeoutMillis) throws Exception {
        Future<T> future = worker.submit(call);
        long end = now() + timeoutMillis;
        while (!future.isDone()) {
            if (now() > end) {
                future.cancel(true);
                throw new IllegalStateException("timed out");
            }
            turn();
            sleep(5);
        }
        turn();
        return future.get();
    }

    /**
     * The permissions that only an app signed with the platform's key gets: the console is a
     * system app of the device, not signed with that key (its platform key id is "unknown"), so it
     * holds every other permission it asks for (CLEAR_APP_USER_DATA among them).
     */
    static final List<String> PLATFORM_SIGNATURE_PERMISSIONS = java.util.Arrays.asList(
            "android.permission.INTERNAL_SYSTEM_WINDOW", "android.permission.NETWORK_SETTINGS");

    /** BOOT_COMPLETED, then turns until the web server answers on 8080. */
    public static void boot() {
        ShadowAlarmManager.setAutoSchedule(true);
        // SCHEDULE_EXACT_ALARM is granted to the console, as the device grants it
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        DeviceSettingsProvider.register();
        // a booted device runs the app in a new process: its process-wide device admin starts anew
        com.norrelio.admin.DeviceAdminFactory.DEFAULT_INSTANCE.deviceAdmin = null;
        com.norrelio.admin.DeviceAdmin.screenOffTimeout = Integer.MAX_VALUE;
        com.norrelio.admin.DeviceAdmin.blankRequestCount = 0;
        com.norrelio.admin.DeviceAdmin.screenBlanked = false;
        com.norrelio.admin.DeviceAdmin.lastDismissTime = 0L;
        // the device's player app, another app: the runner prints its activities when started
        ComponentName player = new ComponentName("com.norrelio.player", "com.norrelio.player.SmilActivity");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(player);
        try {
            android.content.IntentFilter view = new android.content.IntentFilter(Intent.ACTION_VIEW);
            view.addCategory(Intent.CATEGORY_DEFAULT);
            for (String scheme : new String[] {"http", "https", "file", "content"}) view.addDataScheme(scheme);
            shadowOf(app().getPackageManager()).addIntentFilterForActivity(player, view);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // the device's primary shared storage
        org.robolectric.shadows.ShadowEnvironment.addExternalDir("sdcard");
        // the platform key stores, empty as on a new device
        DeviceKeyStores.install();
        // the device's Ethernet port
        DeviceEthernet.install();
        try {
            for (String permission : app().getPackageManager().getPackageInfo(app().getPackageName(),
                    android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions) {
                if (!PLATFORM_SIGNATURE_PERMISSIONS.contains(permission)) shadowOf(app()).grantPermissions(permission);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        lastTurn = now();
        broadcastsSeen = 0;
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app().getPackageName()));
        long end = now() + 60000;
        while (now() < end && !listening(8080)) {
            run(100);
            // an app whose policy starts no service at boot serves nothing to wait for
            if (now() > end - 59000 && !services.anyStarted()) break;
        }
        run(200);
    }

    public static boolean listening(int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", port), 100);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Destroys the activities and services, which stops the web server. */
    public static void shutdown() {
        dream = null;
        activities.destroyAll();
        services.destroyAll();
        run(100);
    }

    private static void printBroadcasts() {
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        for (; broadcastsSeen < sent.size(); broadcastsSeen++) {
            Intent intent = sent.get(broadcastsSeen);
            String target = intent.getComponent() != null ? intent.getComponent().getPackageName() : intent.getPackage();
            if (!app().getPackageName().equals(target)) {
                print("> broadcast " + intent.toUri(0));
            }
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // HTTP, for tests and the runner: the request runs while the looper turns.

    public static final class Response {
        public final int code;
        public final String body;
        /** The body as sent, and the reply's headers. */
        public byte[] bytes;
        public Map<String, List<String>> headers;

        Response(int code, String body) {
            this.code = code;
            this.body = body;
        }

        @Override
        public String toString() {
            return code + " " + body;
        }
    }

    public static Response http(String method, String path, String contentType, String body, String token) throws Exception {
        return await(() -> {
            HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:8080" + path).openConnection();
            conn.setRequestMethod(method);
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(60000);
            if (token != null) conn.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", contentType);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = conn.getResponseCode();
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream input = in) {
                    input.transferTo(bytes);
                }
            }
            Response response = new Response(code, bytes.toString(StandardCharsets.UTF_8));
            response.bytes = bytes.toByteArray();
            response.headers = conn.getHeaderFields();
            return response;
        }, 120000);
    }

    // Services

    public static final class Services {
        static final class Record {
            ComponentName name;
            ServiceController<? extends Service> controller;
            Service service;
            IBinder binder;
            boolean bound;
            boolean started;
            boolean accessibilityConnected;
            int startId;
            final List<ServiceConnection> connections = new ArrayList<>();
            final List<java.util.function.Consumer<Record>> pending = new ArrayList<>();
        }

        final Map<ComponentName, Record> records = new LinkedHashMap<>();
        final Map<ServiceConnection, Record> connections = new HashMap<>();

        private static void post(Runnable runnable) {
            new Handler(Looper.getMainLooper()).post(runnable);
        }

        /** The app's own service the intent names, else null. */
        public ComponentName resolve(Intent intent) {
            ComponentName name = intent.getComponent();
            if (name == null) {
                ResolveInfo info = app().getPackageManager().resolveService(intent, 0);
                if (info != null) name = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
            }
            return name != null && name.getPackageName().equals(app().getPackageName()) ? name : null;
        }

        /**
         * Runs the action once the service exists, creating it first. Creating a service turns the
         * looper, so actions for a service still being created wait until it is.
         */
        @SuppressWarnings("unchecked")
        private void withRecord(ComponentName name, Intent intent, java.util.function.Consumer<Record> action) {
            Record record;
            synchronized (this) {
                record = records.get(name);
                if (record != null && record.service == null) {
                    record.pending.add(action);
                    return;
                }
                if (record == null) {
                    record = new Record();
                    record.name = name;
                    records.put(name, record);
                }
            }
            if (record.service == null) {
                try {
                    Class<? extends Service> cls = (Class<? extends Service>) Class.forName(name.getClassName());
                    ServiceController<? extends Service> controller = Robolectric.buildService(cls, intent);
                    record.controller = controller;
                    controller.create();
                    record.service = controller.get();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            action.accept(record);
            while (!record.pending.isEmpty()) {
                record.pending.remove(0).accept(record);
            }
        }

        public ComponentName start(Intent intent) {
            ComponentName name = resolve(intent);
            if (name == null) {
                print("> start service " + intent.toUri(0));
                return null;
            }
            Intent copy = new Intent(intent);
            post(() -> withRecord(name, copy, record -> {
                record.started = true;
                record.controller.withIntent(copy).startCommand(0, ++record.startId);
            }));
            return name;
        }

        public boolean stop(Intent intent) {
            ComponentName name = resolve(intent);
            if (name == null) return false;
            post(() -> {
                Record record = records.get(name);
                if (record != null) {
                    record.started = false;
                    destroyIfUnused(record);
                }
            });
            return true;
        }

        public boolean bind(Intent intent, ServiceConnection connection) {
            ComponentName name = resolve(intent);
            if (name == null) {
                print("> bind service " + intent.toUri(0));
                return false;
            }
            Intent copy = new Intent(intent);
            synchronized (this) {
                connections.put(connection, null);
            }
            post(() -> withRecord(name, copy, record -> {
                synchronized (this) {
                    if (!connections.containsKey(connection)) return;
                    connections.put(connection, record);
                }
                if (!record.bound) {
                    record.binder = record.service.onBind(copy);
                    record.bound = true;
                }
                record.connections.add(connection);
                if (record.binder != null) {
                    connection.onServiceConnected(name, record.binder);
                } else {
                    connection.onNullBinding(name);
                }
            }));
            return true;
        }

        public boolean unbind(ServiceConnection connection) {
            synchronized (this) {
                if (!connections.containsKey(connection)) return false;
                Record record = connections.remove(connection);
                if (record == null) return true;
                post(() -> {
                    if (record.connections.remove(connection) && record.connections.isEmpty()) {
                        destroyIfUnused(record);
                    }
                });
            }
            return true;
        }

        private synchronized void destroyIfUnused(Record record) {
            if (!record.started && record.connections.isEmpty() && records.get(record.name) == record) {
                records.remove(record.name);
                record.controller.destroy();
            }
        }

        /**
         * The device's accessibility manager: a running accessibility service of the app that
         * enabled_accessibility_services names is connected, once.
         */
        void connectAccessibility() {
            String enabled = android.provider.Settings.Secure.getString(app().getContentResolver(),
                    android.provider.Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (enabled == null) return;
            List<Record> all;
            synchronized (this) {
                all = new ArrayList<>(records.values());
            }
            for (Record record : all) {
                if (record.service instanceof android.accessibilityservice.AccessibilityService && !record.accessibilityConnected
                        && java.util.Arrays.asList(enabled.split(":")).contains(record.name.flattenToString())) {
                    record.accessibilityConnected = true;
                    try {
                        java.lang.reflect.Method connected = android.accessibilityservice.AccessibilityService.class
                                .getDeclaredMethod("onServiceConnected");
                        connected.setAccessible(true);
                        connected.invoke(record.service);
                    } catch (Exception e) {
                        print("! connecting " + record.name.getShortClassName() + ": " + e);
                    }
                }
            }
        }

        synchronized boolean anyStarted() {
            for (Record record : records.values()) {
                if (record.started) return true;
            }
            return false;
        }

        public synchronized Service get(Class<? extends Service> cls) {
            Record record = records.get(new ComponentName(app(), cls));
            return record != null ? record.service : null;
        }

        /** Started services first, then the bound ones, last created first. */
        public void destroyAll() {
            List<Record> all;
            synchronized (this) {
                all = new ArrayList<>(records.values());
                records.clear();
                connections.clear();
            }
            for (boolean started : new boolean[] {true, false}) {
                for (int i = all.size() - 1; i >= 0; i--) {
                    Record record = all.get(i);
                    if (record.started == started) {
                        try {
                            record.controller.destroy();
                        } catch (Exception e) {
                            print("! destroying " + record.name.getShortClassName() + ": " + e);
                        }
                    }
                }
            }
        }
    }

    // Activities

    public static final class Activities {
        final List<ActivityController<? extends Activity>> live = new ArrayList<>();
        /**
         * Front last: the controllers of the app's activities and the intents of other apps'
         * activities, which the device runs in front of the app's until they end (am force-stop).
         */
        final List<Object> stack = new ArrayList<>();
        /** Of an activity started for a result: the activity that asked, and the intent. */
        final Map<Object, Object[]> requests = new HashMap<>();
        final Map<Intent, String> otherPackages = new HashMap<>();
        final java.util.Set<Activity> paused = new java.util.HashSet<>();

        @SuppressWarnings("unchecked")
        public void launchStarted() {
            Intent intent;
            while ((intent = shadowOf(app()).getNextStartedActivity()) != null) {
                // the activity in front starts the next one, for a result when it asked for one
                Activity front = front();
                Object[] request = front != null && requestCode(intent) >= 0 ? new Object[] {front, intent} : null;
                ComponentName name = intent.getComponent();
                if (name == null) {
                    ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
                    if (info != null) name = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
                }
                if (name == null || !name.getPackageName().equals(app().getPackageName())) {
                    print("> start activity " + intent.toUri(0));
                    pause(front);
                    stack.add(intent);
                    otherPackages.put(intent, name != null ? name.getPackageName() : intent.getPackage());
                    if (request != null) requests.put(intent, request);
                    continue;
                }
                try {
                    Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name.getClassName());
                    ActivityController<? extends Activity> existing = find(cls);
                    int launchMode = app().getPackageManager().getActivityInfo(name, 0).launchMode;
                    if (existing != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_MULTIPLE_TASK) == 0
                            && (launchMode == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TASK
                            || launchMode == android.content.pm.ActivityInfo.LAUNCH_SINGLE_INSTANCE
                            || existing.get() == front && (launchMode == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TOP
                            || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0))) {
                        if (existing.get() != front) pause(front);
                        existing.newIntent(intent);
                        stack.remove(existing);
                        stack.add(existing);
                    } else {
                        pause(front);
                        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
                        live.add(controller);
                        stack.add(controller);
                        if (request != null) requests.put(controller, request);
                    }
                } catch (Exception e) {
                    print("! unable to start " + name.flattenToShortString() + ": " + e);
                }
            }
            for (int i = live.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> controller = live.get(i);
                if (controller.get().isFinishing()) {
                    live.remove(i);
                    stack.remove(controller);
                    try {
                        (paused.remove(controller.get()) ? controller : controller.pause()).stop().destroy();
                    } catch (Exception e) {
                        print("! finishing " + controller.get().getLocalClassName() + ": " + e);
                    }
                    deliver(controller, shadowOf(controller.get()).getResultCode(), shadowOf(controller.get()).getResultIntent());
                }
            }
            resumeFront();
            // an activity in front that turns the screen on wakes the device
            if (front() != null && shadowOf(front()).getTurnScreenOn()) screen(true);
        }

        /** The app's activity in front, or null when none or another app's is. */
        Activity front() {
            Object top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
            return top instanceof ActivityController && !((ActivityController<?>) top).get().isFinishing()
                    ? ((ActivityController<?>) top).get() : null;
        }

        void pause(Activity activity) {
            if (activity != null && paused.add(activity)) {
                for (ActivityController<? extends Activity> controller : live) {
                    if (controller.get() == activity) controller.pause();
                }
            }
        }

        void resumeFront() {
            Activity front = front();
            if (front != null && paused.remove(front)) {
                for (ActivityController<? extends Activity> controller : live) {
                    if (controller.get() == front) controller.resume();
                }
            }
        }

        /** The result of an activity that ended goes to the activity that asked for it. */
        void deliver(Object started, int resultCode, Intent data) {
            Object[] request = requests.remove(started);
            Activity requester = request != null ? (Activity) request[0] : null;
            if (requester != null && !requester.isFinishing() && !requester.isDestroyed()) {
                shadowOf(requester).receiveResult((Intent) request[1], resultCode, data);
            } else if (request == null && started instanceof ActivityController
                    && (resultCode != Activity.RESULT_CANCELED || data != null)) {
                // the result goes to whoever started it on the device (am, the system)
                print("> result " + ((ActivityController<?>) started).get().getLocalClassName() + " " + resultCode
                        + (data != null ? " " + data.toUri(0) + (data.getExtras() != null ? " " + data.getExtras() : "") : ""));
            }
        }

        /** am force-stop: another app's activities end, and those that asked get RESULT_CANCELED. */
        public void forceStop(String packageName) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                Object started = stack.get(i);
                if (started instanceof Intent && packageName.equals(otherPackages.get(started))) {
                    stack.remove(i);
                    otherPackages.remove(started);
                    deliver(started, Activity.RESULT_CANCELED, null);
                }
            }
            resumeFront();
        }

        /** The request code the intent was started with; -1 for a plain start. */
        static int requestCode(Intent intent) {
            try {
                Object instrumentation = org.robolectric.shadow.api.Shadow.extract(
                        ((android.app.ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation());
                java.lang.reflect.Method method = instrumentation.getClass().getDeclaredMethod("getTargetAndRequestCodeForIntent", Intent.class);
                method.setAccessible(true);
                Object target = method.invoke(instrumentation, intent);
                java.lang.reflect.Field field = target.getClass().getDeclaredField("requestCode");
                field.setAccessible(true);
                return field.getInt(target);
            } catch (Exception e) {
                return -1;
            }
        }

        private ActivityController<? extends Activity> find(Class<? extends Activity> cls) {
            for (ActivityController<? extends Activity> controller : live) {
                if (controller.get().getClass() == cls && !controller.get().isFinishing()) return controller;
            }
            return null;
        }

        /** The app's activity in front, or null when none or another app's is. */
        public Activity resumed() {
            return front();
        }

        public void destroyAll() {
            for (int i = live.size() - 1; i >= 0; i--) {
                try {
                    (paused.remove(live.get(i).get()) ? live.get(i) : live.get(i).pause()).stop().destroy();
                } catch (Exception e) {
                    // already gone
                }
            }
            live.clear();
            stack.clear();
            requests.clear();
            otherPackages.clear();
            paused.clear();
        }
    }

    /**
     * The views of the activity in front, with their ids and texts (a web view's page), then the
     * app's other windows: dialogs and overlays.
     */
    public static String dump() {
        Activity activity = activities.resumed();
        StringBuilder out = new StringBuilder(activity != null ? activity.getComponentName().flattenToShortString() : "no activity").append('\n');
        if (activity != null) dump(activity.getWindow().getDecorView(), 1, out);
        windows:
        for (View window : ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(
                app().getSystemService(android.content.Context.WINDOW_SERVICE))).getViews()) {
            for (ActivityController<? extends Activity> controller : activities.live) {
                if (controller.get().getWindow().peekDecorView() == window) continue windows;
            }
            out.append("window ").append(window.getClass().getSimpleName()).append('\n');
            dump(window, 1, out);
        }
        return out.toString();
    }

    private static void dump(View view, int depth, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        String id = "";
        if (view.getId() != View.NO_ID) {
            try {
                id = " #" + view.getResources().getResourceEntryName(view.getId());
            } catch (Exception e) {
                id = " #" + view.getId();
            }
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\""
                : view instanceof android.webkit.WebView ? " <" + ((android.webkit.WebView) view).getUrl() + ">" : "";
        if (!id.isEmpty() || !text.isEmpty() || !(view instanceof ViewGroup)) {
            out.append("  ".repeat(depth)).append(view.getClass().getSimpleName()).append(id).append(text)
                    .append(view.isEnabled() ? "" : " (disabled)").append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) dump(group.getChildAt(i), depth + 1, out);
        }
    }

    // am-style commands

    /** Runs one command line: am broadcast|start|startservice|force-stop [options], dpm set-device-owner, dump, dream or wake. */
    public static String command(String line) {
        List<String> args = split(line);
        if (args.isEmpty()) return "";
        if (args.get(0).equals("dump")) return dump();
        if (args.get(0).equals("dream")) return dream();
        if (args.get(0).equals("wake")) return wake();
        if (args.size() == 3 && args.get(0).equals("dpm") && args.get(1).equals("set-device-owner")) {
            return setDeviceOwner(ComponentName.unflattenFromString(args.get(2)));
        }
        if (!args.get(0).equals("am") || args.size() < 2) return "unknown command: " + line + "\n";
        if (args.get(1).equals("force-stop") && args.size() == 3) {
            activities.forceStop(args.get(2));
            run(200);
            return "ok\n";
        }
        Intent intent = new Intent();
        for (int i = 2; i < args.size(); i++) {
            String opt = args.get(i);
            String value = i + 1 < args.size() ? args.get(i + 1) : "";
            switch (opt) {
                case "-a": intent.setAction(value); i++; break;
                case "-d": intent.setData(Uri.parse(value)); i++; break;
                case "-t": intent.setType(value); i++; break;
                case "-c": intent.addCategory(value); i++; break;
                case "-p": intent.setPackage(value); i++; break;
                case "-n":
                    ComponentName name = ComponentName.unflattenFromString(value);
                    intent.setComponent(name);
                    i++;
                    break;
                case "--es": intent.putExtra(value, args.get(i + 2)); i += 2; break;
                case "--ez": intent.putExtra(value, Boolean.parseBoolean(args.get(i + 2))); i += 2; break;
                case "--ei": intent.putExtra(value, Integer.parseInt(args.get(i + 2))); i += 2; break;
                case "--el": intent.putExtra(value, Long.parseLong(args.get(i + 2))); i += 2; break;
                default: return "unknown option: " + opt + "\n";
            }
        }
        switch (args.get(1)) {
            case "broadcast":
                mountStick(intent);
                app().sendBroadcast(intent);
                break;
            case "start":
                app().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            case "startservice":
                app().startService(intent);
                break;
            default:
                return "unknown command: " + line + "\n";
        }
        run(200);
        return "ok\n";
    }

    /**
     * dpm set-device-owner: as provisioning does, the admin component becomes the device owner and
     * an active admin, and its receiver is told it is enabled.
     */
    static String setDeviceOwner(ComponentName admin) {
        org.robolectric.shadows.ShadowDevicePolicyManager policies = shadowOf(
                app().getSystemService(android.app.admin.DevicePolicyManager.class));
        policies.setDeviceOwner(admin);
        policies.setActiveAdmin(admin);
        app().sendBroadcast(new Intent(android.app.admin.DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(admin));
        run(200);
        return "ok\n";
    }

    /** The screen goes on or off: the power manager's interactive state and the display's. */
    static void screen(boolean on) {
        if (app().getSystemService(android.os.PowerManager.class).isInteractive() == on) return;
        shadowOf(app().getSystemService(android.os.PowerManager.class)).setIsInteractive(on);
        shadowOf(app().getSystemService(android.hardware.display.DisplayManager.class).getDisplay(android.view.Display.DEFAULT_DISPLAY))
                .setState(on ? android.view.Display.STATE_ON : android.view.Display.STATE_OFF);
        print("> screen " + (on ? "on" : "off"));
    }

    // The screensaver

    /** The dream service and the connection to it while the device dreams. */
    static Object[] dream;

    /**
     * dream: the device's dream manager starts the screensaver that screensaver_components names,
     * as when the screen times out: it binds the dream service, attaches it, starts the activity
     * it shows in and sends DREAMING_STARTED. The dream ends when it finishes itself, or on wake.
     */
    public static String dream() {
        String components = android.provider.Settings.Secure.getString(app().getContentResolver(), "screensaver_components");
        ComponentName name = components != null ? ComponentName.unflattenFromString(components.split(",")[0]) : null;
        if (name == null || dream != null) return name == null ? "no screensaver\n" : "dreaming\n";
        android.content.pm.ActivityInfo activity = new android.content.pm.ActivityInfo();
        activity.packageName = app().getPackageName();
        activity.name = android.service.dreams.DreamActivity.class.getName();
        activity.applicationInfo = app().getApplicationInfo();
        shadowOf(app().getPackageManager()).addOrUpdateActivity(activity);
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName component, IBinder binder) {
                try {
                    java.lang.reflect.Field manager = android.service.dreams.DreamService.class.getDeclaredField("mDreamManager");
                    manager.setAccessible(true);
                    manager.set(services.records.get(component).service,
                            java.lang.reflect.Proxy.newProxyInstance(Device.class.getClassLoader(),
                            new Class<?>[] {android.service.dreams.IDreamManager.class}, (proxy, method, args) -> {
                                if (method.getName().equals("startDreamActivity")) {
                                    app().startActivity(new Intent((Intent) args[0]).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                } else if (method.getName().equals("finishSelf")) {
                                    new Handler(Looper.getMainLooper()).post(Device::endDream);
                                }
                                return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                            }));
                    android.service.dreams.IDreamService.Stub.asInterface(binder).attach(new android.os.Binder(), false, false,
                            new android.os.IRemoteCallback.Stub() {
                                @Override
                                public void sendResult(android.os.Bundle data) {
                                }
                            });
                    app().sendBroadcast(new Intent(Intent.ACTION_DREAMING_STARTED));
                } catch (Exception e) {
                    print("! dreaming: " + e);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName component) {
            }
        };
        dream = new Object[] {connection, name};
        app().bindService(new Intent(android.service.dreams.DreamService.SERVICE_INTERFACE).setComponent(name), connection,
                android.content.Context.BIND_AUTO_CREATE);
        run(300);
        return "ok\n";
    }

    /** wake: the dream ends; the dream manager detaches and unbinds it and sends DREAMING_STOPPED. */
    public static String wake() {
        if (dream == null) return "not dreaming\n";
        endDream();
        run(300);
        return "ok\n";
    }

    static void endDream() {
        Object[] ending = dream;
        if (ending == null) return;
        dream = null;
        Services.Record record = services.records.get((ComponentName) ending[1]);
        try {
            if (record != null) android.service.dreams.IDreamService.Stub.asInterface(record.binder).detach();
        } catch (Exception e) {
            print("! waking: " + e);
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            app().unbindService((ServiceConnection) ending[0]);
            app().sendBroadcast(new Intent(Intent.ACTION_DREAMING_STOPPED));
        });
    }

    /**
     * The device's volume daemon: a folder announced with MEDIA_MOUNTED (-d file:///PATH) is a
     * mounted USB stick, removable and not emulated, until MEDIA_UNMOUNTED, MEDIA_REMOVED or
     * MEDIA_EJECT announces it gone.
     */
    static void mountStick(Intent intent) {
        Uri data = intent.getData();
        if (data == null || !"file".equals(data.getScheme()) || intent.getAction() == null) return;
        String path = new java.io.File(data.getPath()).getAbsolutePath();
        org.robolectric.shadows.ShadowStorageManager storage = shadowOf(app().getSystemService(android.os.storage.StorageManager.class));
        List<android.os.storage.StorageVolume> volumes = new ArrayList<>(app().getSystemService(android.os.storage.StorageManager.class).getStorageVolumes());
        volumes.removeIf(volume -> path.equals(volume.getDirectory() != null ? volume.getDirectory().getAbsolutePath() : null));
        switch (intent.getAction()) {
            case Intent.ACTION_MEDIA_MOUNTED:
                volumes.add(new org.robolectric.shadows.StorageVolumeBuilder("usb:" + path, new java.io.File(path), "USB",
                        android.os.Process.myUserHandle(), android.os.Environment.MEDIA_MOUNTED)
                        .setIsRemovable(true).setIsEmulated(false)
                        .setFsUuid(String.format("%08X", path.hashCode())).build());
                break;
            case Intent.ACTION_MEDIA_UNMOUNTED:
            case Intent.ACTION_MEDIA_REMOVED:
            case Intent.ACTION_MEDIA_EJECT:
                break;
            default:
                return;
        }
        storage.resetStorageVolumeList();
        for (android.os.storage.StorageVolume volume : volumes) storage.addStorageVolume(volume);
    }

    private static List<String> split(String line) {
        List<String> args = new ArrayList<>();
        StringBuilder current = null;
        char quote = 0;
        for (char c : line.trim().toCharArray()) {
            if (quote != 0) {
                if (c == quote) quote = 0; else current.append(c);
            } else if (c == '"' || c == '\'') {
                quote = c;
                if (current == null) current = new StringBuilder();
            } else if (Character.isWhitespace(c)) {
                if (current != null) args.add(current.toString());
                current = null;
            } else {
                if (current == null) current = new StringBuilder();
                current.append(c);
            }
        }
        if (current != null) args.add(current.toString());
        return args;
    }
}
