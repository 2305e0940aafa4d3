/*
 * Bound service for the default USB dock. Its binder takes protobuf requests to attach or detach
 * CD-ROM media, query the dock, or set dock functions and the event target, and it also answers
 * JSON queries through UsbDockOperation. An attach with copyFrom hands a copy job to a worker
 * thread, which fills the dock's CD-ROM files directory, prunes stale entries and attaches the
 * media afterwards if that is still wanted. Dock change broadcasts become usbdock#change events
 * sent through the registered signage service. lock guards all mutable state and is also the
 * monitor the worker waits on.
 */
package com.norrelio.console;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.IBinder;
import android.provider.OpenableColumns;
import android.util.Log;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Struct;
import com.google.protobuf.util.JsonFormat;
import com.norrelio.adapi.INotificationManager;
import com.norrelio.adapi.ISignageService;
import com.norrelio.adapi.IUsbDockManager;
import com.norrelio.adapi.event.GeneralEventProto;
import com.norrelio.adapi.usb.UsbDockAttachCdromMediaProto;
import com.norrelio.adapi.usb.UsbDockDetachCdromMediaProto;
import com.norrelio.adapi.usb.UsbDockInfoProto;
import com.norrelio.adapi.usb.UsbDockQueryProto;
import com.norrelio.adapi.usb.UsbDockUpdateProto;
import com.norrelio.compat.usb.UsbDockCompat;
import com.norrelio.compat.usb.UsbManagerCompat;
import com.norrelio.util.JsonRequest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

public class UsbDockManagerService extends Service {
    /**
     * How long onDestroy waits for the worker thread to end.
     */
    public static final long WORKER_JOIN_TIMEOUT_MS =
            TimeUnit.SECONDS.toMillis(30);
    public static final long CDROM_MEDIA_TTL_MS =
            TimeUnit.MINUTES.toMillis(10);

    /**
     * Guards every mutable field below except generation; the worker waits on it, and each state
     * change calls notifyAll.
     */
    public final Object lock = new Object();

    public ContentResolver contentResolver;
    public UsbDockCompat dockCompat;
    public ISignageService signageService;
    public Thread worker;
    /**
     * Set only by onDestroy, and makes the worker return the next time it checks.
     */
    public boolean stopRequested;
    /**
     * Extra notification target for dock events; "" or "default" means that only the default
     * target is used.
     */
    public String eventTarget;
    public String copyFrom;
    public boolean autoDetach;
    /**
     * copying is true while the worker has a copy pending or running. attaching means an attach
     * should follow when the copy ends. autoDetach is passed to attachCdrom at that point.
     */
    public boolean copying;
    public boolean attaching;
    // bumped to cancel a running cdrom media copy
    public final AtomicLong generation = new AtomicLong();

    public final BroadcastReceiver dockReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            try {
                List<String> targets;
                synchronized (lock) {
                    // Example: with eventTarget "kiosk" the event goes to ["default", "kiosk"];
                    // with "" or "default", targets stays null.
                    if (!eventTarget.isEmpty() && !"default".equals(eventTarget)) {
                        targets = List.of("default", eventTarget);
                    } else {
                        targets = null;
                    }
                }
                String action = intent.getAction();
                if (action.equals("android.hardware.usb.action.USB_DOCK_CHANGED")) {
                    // Only the default dock's events are forwarded; others are logged and dropped.
                    if (!dockCompat.equals(intent.getParcelableExtra("dock"))) {
                        Log.w("UsbDockManagerService", "received event from non-default usb dock");
                    } else {
                        JSONObject data = new JSONObject()
                                .put("hostConnected", intent.getBooleanExtra("host_connected", false));
                        INotificationManager notificationManager;
                        synchronized (lock) {
                            ISignageService service = signageService;
                            // Without a registered signage service the event is dropped, since
                            // there is nobody to deliver it to.
                            if (service == null) {
                                Log.w("UsbDockManagerService",
                                        "drop event: " + "adapi::v2/hardware/usbdock#change");
                                return;
                            }
                            notificationManager = service.getNotificationManager();
                        }
                        // submitBatch is called outside lock, so the remote call does not block
                        // other users of lock.
                        GeneralEventProto.Builder builder = GeneralEventProto.newBuilder();
                        builder.setType("adapi::v2/hardware/usbdock#change");
                        if (data != null) {
                            // the event is still sent without data if the conversion fails
                            try {
                                Struct.Builder dataBuilder = Struct.newBuilder();
                                // Converts the JSON into a protobuf Struct, e.g.
                                // {"hostConnected":true} becomes a Struct with a boolean field
                                // hostConnected.
                                JsonFormat.parser().ignoringUnknownFields().merge(data.toString(), dataBuilder);
                                builder.setData(dataBuilder.build());
                            } catch (Exception e) {
                            }
                        }
                        notificationManager.submitBatch(builder.build().toByteArray(), targets);
                    }
                }
            } catch (Exception e) {
                // Any failure, including a missing action or a failing remote call, is only logged
                // so the receiver never throws.
                Log.e("UsbDockManagerService", "received broadcast = " + intent, e);
            }
        }
    };

    public final IUsbDockManager.Stub binder = new IUsbDockManager.Stub() {
        @Override
        public final byte[] verify(byte[] request) {
            try {
                // The detach request carries nothing that is used; it is parsed so that malformed
                // bytes are rejected. A parse failure reaches the caller as
                // IllegalArgumentException.
                UsbDockDetachCdromMediaProto.parseFrom(request);
                return detachCdromMedia(UsbDockManagerService.this).
                        toByteArray();
            } catch (InvalidProtocolBufferException e) {
                throw new IllegalArgumentException(e);
            }
        }

        @Override
        public final byte[] sign(byte[] request) {
            try {
                UsbDockAttachCdromMediaProto req =
                        UsbDockAttachCdromMediaProto.parseFrom(request);
                // Runs attachCdromMedia and returns the resulting dock info as bytes.
                return attachCdromMedia(UsbDockManagerService.this, req).
                        toByteArray();
            } catch (InvalidProtocolBufferException e) {
                throw new IllegalArgumentException(e);
            }
        }

        @Override
        public final byte[] encrypt(byte[] request) {
            try {
                UsbDockQueryProto.parseFrom(request);
                // The query request is parsed only to check its format; the reply is the current
                // dock info.
                return queryDockInfo(UsbDockManagerService.this).
                        toByteArray();
            } catch (InvalidProtocolBufferException e) {
                throw new IllegalArgumentException(e);
            }
        }

        @Override
        public final byte[] decrypt(byte[] request) {
            try {
                UsbDockUpdateProto req = UsbDockUpdateProto.parseFrom(request);
                // Applies the requested functions and event target, then returns the resulting
                // dock info.
                return updateDock(UsbDockManagerService.this, req).
                        toByteArray();
            } catch (InvalidProtocolBufferException e) {
                throw new IllegalArgumentException(e);
            }
        }

        @Override
        public final String queryDockConfig(String requestData) {
            // Each JSON query pairs a UsbDockOperation and a RequestParser, with their own codes,
            // and returns the string produced by process.
            return JsonRequest.of(new UsbDockOperation(UsbDockManagerService.this, 3), new RequestParser(12)).
                    process(requestData);
        }

        @Override
        public final String queryDockState(String requestData) {
            return JsonRequest.of(new UsbDockOperation(UsbDockManagerService.this, 2), new RequestParser(11)).
                    process(requestData);
        }

        @Override
        public final String getDockStatus(String requestData) {
            return JsonRequest.of(new UsbDockOperation(UsbDockManagerService.this, 0), new RequestParser(9)).
                    process(requestData);
        }

        @Override
        public final String getDockVersion(String requestData) {
            return JsonRequest.of(new UsbDockOperation(UsbDockManagerService.this, 1), new RequestParser(10)).
                    process(requestData);
        }

        @Override
        public final void registerCallback(ISignageService signageService) {
            synchronized (lock) {
                // A later registration replaces the earlier one; stop and onDestroy clear it,
                // after which dock events are dropped.
                UsbDockManagerService.this.signageService = signageService;
            }
        }

        @Override
        public final void stop() {
            releaseSignageService();
        }
    };

    public static UsbDockInfoProto attachCdromMedia(UsbDockManagerService service,
                                                    UsbDockAttachCdromMediaProto request) {
        if (service.dockCompat == null) {
            // dockCompat is null when there is no UsbManager or no default dock; every protobuf
            // request then fails here.
            throw new UnsupportedOperationException();
        }
        UsbDockInfoProto.Builder builder = UsbDockInfoProto.newBuilder();
        synchronized (service.lock) {
            // Stored even when a copy is running, so that the worker's later attach uses the
            // newest value.
            service.autoDetach = request.getAutoDetach();
            if (request.hasCopyFrom()) {
                // a new copy supersedes the running one; the worker attaches when it is done
                service.generation.incrementAndGet();
                service.copying = true;
                service.copyFrom = request.getCopyFrom();
                service.attaching = true;
            } else if (service.copying) {
                service.attaching = true;
            } else {
                service.attaching = false;
                service.dockCompat.attachCdrom(service.autoDetach);
            }
            // Wakes the worker if it is waiting for a copy request.
            service.lock.notifyAll();
            // Example: right after a request with copyFrom, the state is ATTACHING; after a plain
            // attach with no copy running, it is whatever the dock reports.
            builder.setCdromMedia(service.getCdromMediaState());
        }
        return builder.build();
    }

    public static UsbDockInfoProto detachCdromMedia(UsbDockManagerService service) {
        if (service.dockCompat == null) {
            throw new UnsupportedOperationException();
        }
        UsbDockInfoProto.Builder builder = UsbDockInfoProto.newBuilder();
        synchronized (service.lock) {
            service.attaching = false;
            // While copying, the dock is left alone and the cleared attaching flag keeps the
            // worker from attaching; the copy itself goes on and the state becomes PREPARING.
            if (!service.copying) {
                service.dockCompat.detachCdrom();
            }
            service.lock.notifyAll();
            builder.setCdromMedia(service.getCdromMediaState());
        }
        return builder.build();
    }

    public static UsbDockInfoProto queryDockInfo(UsbDockManagerService service) {
        if (service.dockCompat == null) {
            throw new UnsupportedOperationException();
        }
        UsbDockInfoProto.Builder builder = UsbDockInfoProto.newBuilder();
        synchronized (service.lock) {
            builder.setFunctions(UsbDockCompat.functionsToString(service.dockCompat.getCurrentFunctions()));
            builder.setHostConnected(service.dockCompat.isHostConnected());
            builder.setEventTarget(service.eventTarget);
            builder.setCdromMedia(service.getCdromMediaState());
        }
        return builder.build();
    }

    public static UsbDockInfoProto updateDock(UsbDockManagerService service,
                                              UsbDockUpdateProto request) {
        if (service.dockCompat == null) {
            throw new UnsupportedOperationException();
        }
        UsbDockInfoProto.Builder builder = UsbDockInfoProto.newBuilder();
        synchronized (service.lock) {
            if (request.hasFunctions()) {
                long functions = UsbDockCompat.functionsFromString(request.getFunctions());
                // Functions the dock cannot take are silently ignored; the reply shows the
                // functions actually in effect, so the caller can tell.
                if (service.dockCompat.areFunctionsSettable(functions)) {
                    service.dockCompat.setCurrentFunctions(functions);
                }
            }
            if (request.hasEventTarget()) {
                service.eventTarget = request.getEventTarget();
            }
            builder.setFunctions(UsbDockCompat.functionsToString(service.dockCompat.getCurrentFunctions()));
            builder.setHostConnected(service.dockCompat.isHostConnected());
            builder.setEventTarget(service.eventTarget);
            builder.setCdromMedia(service.getCdromMediaState());
        }
        return builder.build();
    }

    /**
     * Must be called holding lock. copying plus attaching gives ATTACHING and copying alone gives
     * PREPARING; otherwise the dock's own attached flag decides between ATTACHED and DETACHED.
     */
    public final UsbDockInfoProto.CdromMediaState getCdromMediaState() {
        if (copying) {
            return attaching ? UsbDockInfoProto.CdromMediaState.ATTACHING
                    : UsbDockInfoProto.CdromMediaState.PREPARING;
        }
        return dockCompat.isCdromMediaAttached() ? UsbDockInfoProto.CdromMediaState.ATTACHED
                : UsbDockInfoProto.CdromMediaState.DETACHED;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        contentResolver = getContentResolver();
        UsbManager usbManager = (UsbManager) getSystemService("usb");
        UsbManagerCompat usbManagerCompat;
        if (usbManager == null) {
            usbManagerCompat = null;
        } else {
            usbManagerCompat = new UsbManagerCompat(usbManager);
        }
        // The worker only gets a job through attachCdromMedia, which rejects a null dock first, so
        // the worker never needs this to be non-null unless a copy was requested.
        dockCompat = usbManagerCompat == null ? null : usbManagerCompat.getDefaultDock();
        signageService = null;
        stopRequested = false;
        eventTarget = "";
        copyFrom = null;
        autoDetach = false;
        copying = false;
        attaching = false;
        // Copies start at generation 1, since every copy request increments the counter before the
        // worker reads it.
        generation.set(0);
        worker = new Thread(new ServiceRunnable(6, this), "UsbDockManagerService");
        worker.start();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.hardware.usb.action.USB_DOCK_CHANGED");
        registerReceiver(dockReceiver, filter);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        releaseSignageService();
        unregisterReceiver(dockReceiver);
        // Bumping generation makes a running copy or cleaner stop at its next check, and
        // stopRequested makes the worker return instead of waiting again.
        synchronized (lock) {
            stopRequested = true;
            generation.incrementAndGet();
            copying = false;
            lock.notifyAll();
        }
        try {
            // Waits up to 30 seconds; an interrupt while waiting is ignored.
            worker.join(WORKER_JOIN_TIMEOUT_MS);
        } catch (Exception e) {
        }
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        return START_NOT_STICKY;
    }

    public final void releaseSignageService() {
        synchronized (lock) {
            signageService = null;
        }
    }

    /**
     * The worker (ServiceRunnable 6): waits for a copy request, copies copyFrom into the dock's
     * CD-ROM files dir, removes the older media there (CdromMediaCleaner) and attaches the media
     * when that was asked meanwhile. A newer request (generation) drops the running copy.
     */
    public static void runCdromMediaWorker(final UsbDockManagerService service) {
        while (true) {
            final long generation;
            final String copyFrom;
            synchronized (service.lock) {
                // Sleeps until a copy is requested or the service stops; an interrupt ends the
                // thread.
                while (!service.stopRequested && !service.copying) {
                    try {
                        service.lock.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (service.stopRequested) {
                    return;
                }
                // generation and copyFrom are read together under lock, so this pass works on one
                // consistent request even if a newer one arrives while it copies.
                generation = service.generation.get();
                copyFrom = service.copyFrom;
            }
            boolean copied = false;
            try {
                final Path rootDir = service.dockCompat.getCdromFilesDir().toPath();
                // Filled by the copy and then read by the cleaner, so anything in rootDir that the
                // copy did not write is removed.
                final TreeMap<Path, String> keepPaths = new TreeMap<>();
                copyCdromMedia(service, generation, copyFrom, rootDir, keepPaths);
                // Runs only when the copy completed; a canceled or failed copy skips the cleanup
                // and leaves copied false.
                Files.walkFileTree(rootDir, new CdromMediaCleaner(service, generation, rootDir, keepPaths));
                copied = true;
            } catch (Exception e) {
                Log.e("UsbDockManagerService", "unable to copy cdrom media from " + copyFrom, e);
            }
            synchronized (service.lock) {
                // a newer request starts over
                if (generation != service.generation.get()) {
                    // Example: request A has generation 1, and request B bumps it to 2 during the
                    // copy. A's copy throws, this check fails, and the loop sees copying still
                    // true, so it starts B without waiting.
                    continue;
                }
                service.copying = false;
                // The media is attached only when an attach is still wanted and the copy
                // succeeded; a failed copy leaves copying cleared without attaching.
                if (service.attaching && copied) {
                    service.dockCompat.attachCdrom(service.autoDetach);
                }
                service.attaching = false;
                service.lock.notifyAll();
            }
        }
    }

    /**
     * copyFrom names a file or a directory (a path or a file: Uri) or a content or resource Uri. A
     * directory is copied with its tree, anything else as one file under its display name. The
     * copied paths, relative to rootDir, go into keepPaths.
     */
    public static void copyCdromMedia(final UsbDockManagerService service, final long generation,
                                      final String copyFrom, final Path rootDir, final TreeMap<Path, String> keepPaths) throws IOException {
        Uri uri = Uri.parse(copyFrom);
        // A bare path such as /sdcard/media has no scheme and is turned into a file Uri.
        if (uri.getScheme() == null) {
            uri = Uri.fromFile(new File(copyFrom));
        }
        if ("file".equals(uri.getScheme()) && new File(uri.getPath()).isDirectory()) {
            final Path from = new File(uri.getPath()).toPath();
            try (Stream<Path> paths = Files.walk(from)) {
                for (Iterator<Path> it = paths.iterator(); it.hasNext(); ) {
                    final Path path = it.next();
                    // Only regular files are copied; their parent directories are created by
                    // copyCdromFile, so empty source directories are not reproduced.
                    if (Files.isRegularFile(path)) {
                        // The relative path is rebuilt through its string form in rootDir's file
                        // system, so resolve receives a path from the same provider.
                        final Path relative = rootDir.getFileSystem().getPath(from.relativize(path).toString());
                        try (InputStream in = Files.newInputStream(path)) {
                            copyCdromFile(service, generation, in, rootDir.resolve(relative));
                        }
                        // The value is the source path; the cleaner uses only the key.
                        keepPaths.put(relative, path.toString());
                    }
                }
            }
            return;
        }
        String name = null;
        try (Cursor cursor = service.contentResolver.query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            // A null cursor or one without rows also leads to the Uri's last path segment being
            // used.
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        } catch (Exception e) {
            // no provider to ask: the Uri's own name
        }
        if (name == null) {
            name = uri.getLastPathSegment();
        }
        // getName drops any directory part of the display name, so the single file always lands
        // directly in rootDir.
        final Path relative = rootDir.getFileSystem().getPath(new File(name).getName());
        try (InputStream in = service.contentResolver.openInputStream(uri)) {
            copyCdromFile(service, generation, in, rootDir.resolve(relative));
        }
        // Only this one file is kept, so the cleaner removes all earlier media around it.
        keepPaths.put(relative, copyFrom);
    }

    public static void copyCdromFile(final UsbDockManagerService service, final long generation,
                                     final InputStream in, final Path target) throws IOException {
        // Creates the missing parent directories of nested files from a directory copy.
        Files.createDirectories(target.getParent());
        try (OutputStream out = Files.newOutputStream(target)) {
            final byte[] buffer = new byte[65536];
            int count;
            // read returns -1 at end of stream, which ends the loop; a zero-length read writes
            // nothing.
            while ((count = in.read(buffer)) >= 0) {
                // Checked after each read of up to 64 KiB and before the write, so a newer request
                // stops the copy within one chunk.
                if (generation != service.generation.get()) {
                    throw new InterruptedIOException("cdrom media copy canceled");
                }
                out.write(buffer, 0, count);
            }
        }
    }
}
