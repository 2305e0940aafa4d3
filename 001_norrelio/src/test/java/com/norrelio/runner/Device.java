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

    public static void print(String line) {
        printed.append(line).append('\n');
        System.out.println(line);
    }

    /** One turn: the main looper advances by the real time since the last turn. */
    public static void turn() {
        long now = now();
        long elapsed = Math.max(0, now - lastTurn);
        lastTurn = now;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(elapsed));
        activities.launchStarted();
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

    /** BOOT_COMPLETED, then turns until the web server answers on 8080. */
    public static void boot() {
        ShadowAlarmManager.setAutoSchedule(true);
        lastTurn = now();
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app().getPackageName()));
        long end = now() + 60000;
        while (now() < end && !listening(8080)) {
            run(100);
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
            return new Response(code, bytes.toString(StandardCharsets.UTF_8));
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

        @SuppressWarnings("unchecked")
        public void launchStarted() {
            Intent intent;
            while ((intent = shadowOf(app()).getNextStartedActivity()) != null) {
                ComponentName name = intent.getComponent();
                if (name == null) {
                    ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
                    if (info != null) name = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
                }
                if (name == null || !name.getPackageName().equals(app().getPackageName())) {
                    print("> start activity " + intent.toUri(0));
                    continue;
                }
                try {
                    Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name.getClassName());
                    ActivityController<? extends Activity> existing = find(cls);
                    if (existing != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_MULTIPLE_TASK) == 0) {
                        existing.newIntent(intent);
                    } else {
                        live.add(Robolectric.buildActivity(cls, intent).setup());
                    }
                } catch (Exception e) {
                    print("! unable to start " + name.flattenToShortString() + ": " + e);
                }
            }
            for (int i = live.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> controller = live.get(i);
                if (controller.get().isFinishing()) {
                    live.remove(i);
                    try {
                        controller.pause().stop().destroy();
                    } catch (Exception e) {
                        print("! finishing " + controller.get().getLocalClassName() + ": " + e);
                    }
                }
            }
        }

        private ActivityController<? extends Activity> find(Class<? extends Activity> cls) {
            for (ActivityController<? extends Activity> controller : live) {
                if (controller.get().getClass() == cls && !controller.get().isFinishing()) return controller;
            }
            return null;
        }

        /** The activity in front, or null. */
        public Activity resumed() {
            for (int i = live.size() - 1; i >= 0; i--) {
                if (!live.get(i).get().isFinishing()) return live.get(i).get();
            }
            return null;
        }

        public void destroyAll() {
            for (int i = live.size() - 1; i >= 0; i--) {
                try {
                    live.get(i).pause().stop().destroy();
                } catch (Exception e) {
                    // already gone
                }
            }
            live.clear();
        }
    }

    /** The views of the activity in front, with their ids and texts. */
    public static String dump() {
        Activity activity = activities.resumed();
        if (activity == null) return "no activity\n";
        StringBuilder out = new StringBuilder(activity.getComponentName().flattenToShortString()).append('\n');
        dump(activity.getWindow().getDecorView(), 1, out);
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
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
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

    /** Runs one command line: am broadcast|start|startservice [options], or dump. */
    public static String command(String line) {
        List<String> args = split(line);
        if (args.isEmpty()) return "";
        if (args.get(0).equals("dump")) return dump();
        if (!args.get(0).equals("am") || args.size() < 2) return "unknown command: " + line + "\n";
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
