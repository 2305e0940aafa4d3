/*
 * Keeps the device's system-update state (policy, target firmware, status record and download
 * bookkeeping) and persists it in the "system-update" SharedPreferences. Binder calls and two
 * broadcasts change that state while holding `lock`, and every change through setUpdateStatus,
 * setFirmwareTarget or applyPolicy marks it unsaved and wakes threads waiting on `lock`.
 * scheduleUpdate reads the download status, the resolved firmware link and the policy's
 * installation option, including freeze periods, and then starts a download, returns a delay, or
 * moves the status to INSTALLING. onCreate loads state, schedules, refreshes the policy and only
 * then starts the worker thread; onDestroy signals stopping, waits for the worker and commits the
 * state. Static helpers check whether firmware is compatible or newer, apply options and policies
 * from protos, and open decoded HTTP streams.
 */
package com.norrelio.console;

import android.app.DownloadManager;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.app.admin.FreezePeriod;
import android.app.admin.SystemUpdateInfo;
import android.app.admin.SystemUpdatePolicy;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Timestamp;
import com.google.protobuf.util.JsonFormat;
import com.google.protobuf.util.Timestamps;
import com.norrelio.adapi.IGeneralCallbackProto;
import com.norrelio.adapi.ISystemUpdateManager;
import com.norrelio.adapi.update.FirmwareInfoProto;
import com.norrelio.adapi.update.SystemUpdateInfoProto;
import com.norrelio.adapi.update.SystemUpdateOptionsProto;
import com.norrelio.adapi.update.SystemUpdatePolicyProto;
import com.norrelio.admin.DeviceAdmin;
import com.norrelio.admin.DeviceAdminFactory;
import com.norrelio.compat.admin.FreezeEndHelper;
import com.norrelio.compat.admin.FreezeStartHelper;
import com.norrelio.compat.admin.SystemUpdateInfoCompat;
import com.norrelio.compat.admin.SystemUpdatePolicyCompat;
import com.norrelio.compat.os.BuildCompat;
import com.norrelio.compat.os.RecoverySystemCompat;
import com.norrelio.compat.semver.SemanticVersion;
import com.norrelio.util.AdapiUrlSubstitutor;
import com.norrelio.util.CallableRunner;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.MonthDay;
import java.time.ZoneId;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.brotli.dec.BrotliInputStream;
import org.json.JSONObject;

public class SystemUpdateManagerService extends Service {
    /**
     * Upper bound on how long onDestroy waits for the worker thread after signalling it to stop;
     * once 30 s (30,000 ms) have passed, the state is saved anyway.
     */
    public static final long SHUTDOWN_WAIT_MILLIS = TimeUnit.SECONDS.toMillis(30);
    public static final long HOUR_MILLIS = TimeUnit.HOURS.toMillis(1);
    public static final long RETRY_INTERVAL_MILLIS = TimeUnit.HOURS.toMillis(1);
    public static final long LONG_INTERVAL_MILLIS = TimeUnit.HOURS.toMillis(4);
    /**
     * Returned by scheduleUpdate while the DownloadManager download is pending, running or paused,
     * so the next look at the download comes 600,000 ms later.
     */
    public static final long DOWNLOAD_RESULT_DELAY_MILLIS = TimeUnit.MINUTES.toMillis(10);
    public static final int DISPATCH_TIMEOUT_MILLIS = (int) TimeUnit.SECONDS.toMillis(30);
    public static final int OTHER_TIMEOUT_MILLIS = (int) TimeUnit.SECONDS.toMillis(30);
    /**
     * Matches links such as "adapi::v2/files/ota.zip" with an optional query or fragment; group 1
     * is the host ("" here) and group 2 the file name ("ota.zip"), which cannot contain '/', ':',
     * '?' or '#'.
     */
    public static final Pattern ADAPI_FILE_PATTERN = Pattern.compile("^adapi:([^:#]*):v2/files/([^/:?#]+)(?:[?#].*)?$");

    public SignageServiceApp app;
    public ServicePolicy servicePolicy;
    public DeviceAdmin deviceAdmin;
    public DownloadManager downloadManager;
    public SharedPreferences prefs;
    public File systemUpdateDir;
    /**
     * Holds the registered listener proxies and is guarded by its own monitor, not by lock, so
     * registration never waits on update work.
     */
    public HashSet callbacks;
    public Thread worker;
    /**
     * Host names an adapi link may name to count as local; filled in onCreate with "", "localhost"
     * and the device's own host name.
     */
    public HashSet localHosts;
    public boolean started;
    public boolean stopping;
    /**
     * Set by loadState and by every change to status, firmware or policy, and cleared only by
     * saveState.
     */
    public boolean stateChanged;
    /**
     * Base against which a relative firmware link is resolved in scheduleUpdate; reset to null
     * together with the etag when loadState sees a new build or an interrupted install.
     */
    public URL firmwareCollectionUrl;
    public String firmwareCollectionEtag;
    public SystemUpdatePolicyCompat policy;
    /**
     * Mutable status record; setUpdateStatus and setFirmwareTarget write it and notify on lock, so
     * callers must hold lock.
     */
    public SystemUpdateInfoProto.Builder infoBuilder;
    /**
     * DownloadManager id of the current download, or -1 when there is none; it is persisted so
     * that a download finishing across a restart is still recognised.
     */
    public long downloadId;
    /**
     * Boot count from the last save; loadState compares it with Settings.Global.BOOT_COUNT to tell
     * that the device has rebooted.
     */
    public int bootCount;
    /**
     * Monitor for all update state; notifyAll on it from setUpdateStatus, setFirmwareTarget,
     * applyPolicy and onDestroy wakes any thread waiting on it.
     */
    public final Object lock = new Object();
    /**
     * Resolved link the current download came from; it is not persisted, so scheduleUpdate refills
     * it from the DownloadManager row and compares it with the freshly resolved link to drop a
     * stale download.
     */
    public Uri downloadSourceUri;
    /**
     * File DownloadManager writes into; it is persisted, and onCreate keeps only this file in
     * systemUpdateDir.
     */
    public Uri downloadLocalUri;
    /**
     * Package ready to install: the finished download, a readable local file or a content URI;
     * only scheduleUpdate sets it and resetDownload clears it.
     */
    public Uri installUri;
    public final BroadcastReceiver receiver;
    public final ISystemUpdateManager.Stub binder;

    public SystemUpdateManagerService() {
        super();
        this.downloadSourceUri = Uri.EMPTY;
        this.downloadLocalUri = Uri.EMPTY;
        this.installUri = Uri.EMPTY;
        this.receiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                switch (action) {
                    case DownloadManager.ACTION_DOWNLOAD_COMPLETE: {
                        // Only the completion of the download this service enqueued leads to a
                        // reschedule; completions of other downloads are ignored.
                        final long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                        synchronized (lock) {
                            if (id == downloadId)
                                scheduleUpdate(false);
                        }
                    }
                    break;
                    case DevicePolicyManager.ACTION_SYSTEM_UPDATE_POLICY_CHANGED:
                        // Called outside any synchronized block because refreshPolicy takes lock
                        // itself after asking the device policy manager.
                        refreshPolicy();
                        break;
                }
            }
        };
        this.binder = new ISystemUpdateManager.Stub() {
            @Override
            public void registerProtoCallback(final IBinder callback) {
                synchronized (callbacks) {
                    callbacks.add(IGeneralCallbackProto.Stub.asInterface(callback));
                }
            }

            @Override
            public void unregisterProtoCallback(final IBinder callback) {
                // Removal matches on the underlying binder, so a different proxy object for the
                // same remote listener is still removed.
                removeCallback(IGeneralCallbackProto.Stub.asInterface(callback));
            }

            @Override
            public byte[] getBackupData() {
                return getUpdateInfoProto(SystemUpdateManagerService.this).toByteArray();
            }

            @Override
            public void applyPatch(final byte[] data) {
                try {
                    // Malformed bytes reach the caller as IllegalArgumentException; the parsed
                    // policy is applied with permission only when this app is device owner (see
                    // applyPolicyProto).
                    applyPolicyProto(SystemUpdateManagerService.this, SystemUpdatePolicyProto.parseFrom(data));
                } catch (InvalidProtocolBufferException e) {
                    throw new IllegalArgumentException(e);
                }
            }

            @Override
            public void applyPatchChunk(final byte[] data) {
                try {
                    // disallowFileLink is false here, so file: links are accepted alongside http,
                    // https, adapi and content links.
                    applyUpdateOptions(SystemUpdateManagerService.this, SystemUpdateOptionsProto.parseFrom(data), false);
                } catch (InvalidProtocolBufferException e) {
                    throw new IllegalArgumentException(e);
                }
            }

            @Override
            public byte[] getUpdateData() {
                final SystemUpdateManagerService service = SystemUpdateManagerService.this;
                AbstractMessageLite proto;
                synchronized (service.lock) {
                    // Read under lock because applyPolicy may swap the policy field concurrently;
                    // serialisation happens after the lock is released.
                    proto = service.policy.toProto();
                }
                return proto.toByteArray();
            }

            @Override
            public void clearUpdateCache() {
                // Throws IllegalStateException while a check, download or install is in progress;
                // otherwise it moves the status to CHECKING or UNKNOWN.
                requestUpdateCheck(SystemUpdateManagerService.this);
            }

            @Override
            public String getSystemStatus() {
                return CallableRunner.supply(new ServiceSupplier(SystemUpdateManagerService.this, 3)).get();
            }

            @Override
            public String getFirmwareVersion() {
                return CallableRunner.supply(new ServiceSupplier(SystemUpdateManagerService.this, 4)).get();
            }

            @Override
            public String queryStatus(final String request) {
                String result = CallableRunner.apply(new StringFunction(8), new ServiceSupplier(SystemUpdateManagerService.this, 2)).apply(request);
                // A null result falls back to the same string getSystemStatus returns.
                if (result != null)
                    return result;
                return getSystemStatus();
            }

            @Override
            public String getVersionInfo(final String request) {
                String result = CallableRunner.combine(new ServiceSupplier(SystemUpdateManagerService.this, 1), new StringFunction(7)).apply(request);
                // A null result falls back to the same string getFirmwareVersion returns.
                if (result != null)
                    return result;
                return getFirmwareVersion();
            }

            @Override
            public String queryUpdate(final String request) {
                String result = CallableRunner.callRunnable(new ServiceRunnable(SystemUpdateManagerService.this, 1)).run();
                if (result != null)
                    return result;
                return getSystemStatus();
            }
        };
    }

    @Override
    public void onCreate() {
        super.onCreate();
        app = (SignageServiceApp) getApplication();
        servicePolicy = app.servicePolicy;
        deviceAdmin = DeviceAdminFactory.DEFAULT_INSTANCE.getDeviceAdmin(this);
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        // Mode 0 is MODE_PRIVATE.
        prefs = getSharedPreferences("system-update", 0);
        // getExternalFilesDir can return null when external storage is unavailable; the listing
        // below would then throw, and that exception is swallowed.
        systemUpdateDir = getExternalFilesDir("system-update");
        callbacks = new HashSet();
        worker = new Thread(new ServiceRunnable(this, 0), "SystemUpdateManagerService");
        deviceAdmin = DeviceAdminFactory.DEFAULT_INSTANCE.getDeviceAdmin(this);
        started = false;
        stopping = false;
        localHosts = new HashSet();
        // The empty host makes links of the form "adapi::v2/files/<name>" count as local.
        localHosts.add("");
        localHosts.add("localhost");
        localHosts.add(BuildCompat.ADAPI.getLocalHostname(this));
        final IntentFilter filter = new IntentFilter();
        filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        filter.addAction(DevicePolicyManager.ACTION_SYSTEM_UPDATE_POLICY_CHANGED);
        registerReceiver(receiver, filter);
        try {
            // Every plain file in the admin's update directory is deleted at startup; a null
            // listing throws NullPointerException, which is caught.
            for (final File file : deviceAdmin.updateDir.listFiles()) {
                if (file.isFile()) {
                    file.delete();
                }
            }
        } catch (Exception ex) {
        }
        synchronized (lock) {
            loadState();
            scheduleUpdate(false);
            try {
                // This runs after loadState so that downloadLocalUri is known; the persisted
                // download target survives and every other plain file is removed.
                for (final File file : systemUpdateDir.listFiles()) {
                    if (file.isFile() && !Uri.fromFile(file).equals(downloadLocalUri)) {
                        file.delete();
                    }
                }
            } catch (Exception ex) {
            }
        }
        // Done after the lock block because refreshPolicy takes lock itself.
        refreshPolicy();
        worker.start();
    }

    @Override
    public void onDestroy() {
        // Stopping is set and announced under lock so a waiting worker wakes at once; the join is
        // bounded, and the final save uses commit, which writes synchronously before the service
        // goes away.
        super.onDestroy();
        unregisterReceiver(receiver);
        synchronized (lock) {
            stopping = true;
            lock.notifyAll();
        }
        try {
            worker.join(SystemUpdateManagerService.SHUTDOWN_WAIT_MILLIS);
        } catch (Exception ex) {
        }
        synchronized (lock) {
            saveState(true);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        super.onStartCommand(intent, flags, startId);
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals(DevicePolicyManager.ACTION_SYSTEM_UPDATE_POLICY_CHANGED)) {
                    refreshPolicy();
                }
            }
        }
        started = true;
        return 1;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        if (!started) {
            startService(new Intent(this, this.getClass()));
        }
        return binder;
    }

    /**
     * Must be called holding lock because setUpdateStatus notifies on it. Missing or unreadable
     * keys fall back to defaults: no collection URL, an empty policy, an empty status record,
     * download id -1 and an empty local URI.
     */
    public final void loadState() {
        boolean stateCorrupted = false;
        stateChanged = true;
        try {
            // A missing key passes null to the URL constructor, which throws; the catch leaves the
            // URL null.
            firmwareCollectionUrl = new URL(prefs.getString("firmware_collection_url", null));
        } catch (Exception ex1) {
            firmwareCollectionUrl = null;
        }
        firmwareCollectionEtag = prefs.getString("firmware_collection_etag", null);
        try {
            // A parse failure or a null result both end in an empty SystemUpdatePolicyCompat, so
            // policy is never null after loading.
            policy = SystemUpdatePolicyCompat.fromJson(prefs.getString("system_update_policy", "{}"));
        } catch (Exception ex2) {
            policy = null;
        }
        if (policy == null)
            policy = new SystemUpdatePolicyCompat(null);
        infoBuilder = SystemUpdateInfoProto.newBuilder();
        try {
            // Unknown fields are ignored, so saved JSON carrying fields this builder lacks still
            // loads.
            JsonFormat.parser().ignoringUnknownFields().merge(prefs.getString("system_update_info", "{}"), infoBuilder);
        } catch (Exception e) {
        }
        downloadId = prefs.getLong("download_id", -1L);
        downloadLocalUri = Uri.parse(prefs.getString("download_local_uri", ""));
        bootCount = prefs.getInt("boot_count", 0);
        // a changed build or boot count means the device has rebooted since the state was saved
        boolean canReset = Build.VERSION.SDK_INT < Build.VERSION_CODES.N;
        // A different fingerprint means another build is running, so the cached collection URL and
        // etag are dropped whatever the status.
        if (!prefs.getString("fingerprint", "").equals(Build.FINGERPRINT)) {
            canReset = true;
            stateCorrupted = true;
        }
        // A 0 default is used when the setting is absent.
        int bootCountNow = Settings.Global.getInt(getContentResolver(), Settings.Global.BOOT_COUNT, 0);
        if (bootCount != bootCountNow) {
            bootCount = bootCountNow;
            canReset = true;
        }
        // Example: status INSTALLING, installTimes 0, saved boot count 5 and current 6;
        // installTimes becomes 1 and the collection cache is dropped, so a policy whose type is 1
        // then makes scheduleUpdate return Long.MAX_VALUE instead of starting again.
        if (canReset) {
            switch (infoBuilder.getUpdateStatus()) {
                case INSTALLING:
                case WAITING_REBOOT:
                    infoBuilder.setInstallTimes(infoBuilder.getInstallTimes() + 1);
                    stateCorrupted = true;
                    break;
            }
        }
        if (stateCorrupted) {
            firmwareCollectionUrl = null;
            firmwareCollectionEtag = null;
        }
        // Failed statuses survive a restart only when an update source exists; every other status
        // becomes WAITING_CHECK or UNKNOWN, so a CHECKING, DOWNLOADING or INSTALLING status never
        // survives loading.
        switch (infoBuilder.getUpdateStatus()) {
            case DOWNLOAD_FAILED:
            case INSTALL_FAILED:
                if (!hasUpdateSource(policy)) {
                    setUpdateStatus(SystemUpdateInfoProto.UpdateStatus.UPDATE_STATUS_UNKNOWN);
                    break;
                }
                break;
            default:
                if (!hasUpdateSource(policy)) {
                    setUpdateStatus(SystemUpdateInfoProto.UpdateStatus.UPDATE_STATUS_UNKNOWN);
                    break;
                }
                setUpdateStatus(SystemUpdateInfoProto.UpdateStatus.WAITING_CHECK);
                break;
        }
    }

    /**
     * Reads shared fields, so it is called holding lock. commit writes before returning, while
     * apply writes in the background. A policy or status record that fails to serialise leaves its
     * earlier saved value in place.
     */
    public final void saveState(final boolean commit) {
        final SharedPreferences.Editor editor = prefs.edit();
        final URL url = firmwareCollectionUrl;
        String urlStr = null;
        if (url != null) {
            urlStr = url.toString();
        }
        // A null value here makes SharedPreferences remove the key, which loadState then reads
        // back as a null URL.
        editor.putString("firmware_collection_url", urlStr);
        editor.putString("firmware_collection_etag", firmwareCollectionEtag);
        try {
            editor.putString("system_update_policy", policy.toString());
        } catch (Exception ex) {
        }
        try {
            editor.putString("system_update_info", JsonFormat.printer().includingDefaultValueFields().print(infoBuilder));
        } catch (Exception ex2) {
        }
        editor.putLong("download_id", downloadId);
        editor.putString("download_local_uri", downloadLocalUri.toString());
        // The fingerprint and boot count are stored so the next loadState can detect a new build
        // or a reboot.
        editor.putString("fingerprint", Build.FINGERPRINT);
        editor.putInt("boot_count", bootCount);
        if (commit) {
            editor.commit();
        } else {
            editor.apply();
        }
        stateChanged = false;
    }

    public final void refreshPolicy() {
        // When this app is device owner, the platform policy is not read back here, because
        // applyPolicy pushes this app's own policy to the platform.
        if (deviceAdmin.isDeviceOwner(deviceAdmin.adminComponent)) {
            return;
        }
        final SystemUpdatePolicyCompat newPolicy = new SystemUpdatePolicyCompat(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? deviceAdmin.devicePolicyManager.getSystemUpdatePolicy() : null);
        synchronized (lock) {
            final SystemUpdatePolicy platformPolicy = newPolicy.policy;
            // Example: the platform has no policy (type 0) and the current policy names an OTA
            // server, so nothing changes; a non-zero platform type, or a current policy without
            // any source, adopts the platform policy with permission granted.
            if ((platformPolicy == null ? 0 : platformPolicy.getPolicyType()) != 0 || !hasUpdateSource(policy)) {
                applyPolicy(newPolicy, true);
            }
        }
    }

    public final void removeCallback(final IGeneralCallbackProto callback) {
        // Guarded by the callbacks monitor, which is never held during remote calls, so a listener
        // may unregister from inside its callback.
        synchronized (callbacks) {
            callbacks.removeIf(registered -> ((IGeneralCallbackProto) registered).asBinder() == callback.asBinder());
        }
    }

    /**
     * The set is copied under its monitor and the remote calls run outside it. A listener that
     * throws is dropped only when its binder is dead; a live one stays registered.
     */
    public final void notifyCallbacks(final SystemUpdateInfoProto proto) {
        IGeneralCallbackProto[] array;
        synchronized (callbacks) {
            if (callbacks.isEmpty()) {
                return;
            }
            array = (IGeneralCallbackProto[]) callbacks.toArray(new IGeneralCallbackProto[0]);
        }
        final byte[] data = proto.toByteArray();
        IGeneralCallbackProto[] array2;
        for (int length = (array2 = array).length, i = 0; i < length; ++i) {
            final IGeneralCallbackProto callback = array2[i];
            try {
                callback.onCallback(data);
            } catch (Exception ex) {
                if (!callback.asBinder().isBinderAlive()) {
                    removeCallback(callback);
                }
            }
        }
    }

    public final boolean hasUpdateSource(final SystemUpdatePolicyCompat policy) {
        // Example: a platform key id of "unknown" and an empty otaServer give false; any other key
        // id gives true even without a server.
        return !app.getPlatformKeyId().equals("unknown") || !TextUtils.isEmpty(policy.otaServer);
    }

    /**
     * Must be called holding lock. An equal policy proto is a no-op with no status change. Without
     * permission the call is refused once the platform holds a non-zero policy type, and later
     * refused again if the app lacks rights for the chosen branch.
     */
    public final void applyPolicy(final SystemUpdatePolicyCompat policy, final boolean permissionGranted) {
        if (this.policy.toProto().equals(policy.toProto())) {
            return;
        }
        if (!permissionGranted) {
            int policyType = 0;
            final SystemUpdatePolicy platformPolicy = new SystemUpdatePolicyCompat(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    ? deviceAdmin.devicePolicyManager.getSystemUpdatePolicy() : null).policy;
            if (platformPolicy != null) {
                policyType = platformPolicy.getPolicyType();
            }
            if (policyType != 0) {
                throw new SecurityException("System update policy has been provisioned by device owner");
            }
        }
        // With an update source: the "systemUpdate" service policy can block the change; a device
        // owner pushes a postpone policy (null below API 23) when the platform key is unknown,
        // otherwise the given policy.
        if (hasUpdateSource(policy)) {
            if (servicePolicy.isPolicyDisabled("systemUpdate")) {
                throw new SecurityException("This app is unable to perform system update for this policy");
            }
            if (deviceAdmin.isDeviceOwner(deviceAdmin.adminComponent)) {
                if (app.getPlatformKeyId().equals("unknown")) {
                    deviceAdmin.setSystemUpdatePolicy(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? new SystemUpdatePolicyCompat(SystemUpdatePolicy.createPostponeInstallPolicy()) : null);
                } else {
                    deviceAdmin.setSystemUpdatePolicy(policy);
                }
            }
            this.policy = policy;
            // A download, install or pending reboot keeps its status and waiters are only woken;
            // any other status restarts from WAITING_CHECK so the new policy is checked against.
            switch (infoBuilder.getUpdateStatus()) {
                case INSTALLING:
                case WAITING_REBOOT:
                case DOWNLOADING:
                    stateChanged = true;
                    lock.notifyAll();
                    break;
                default:
                    setUpdateStatus(SystemUpdateInfoProto.UpdateStatus.WAITING_CHECK);
                    break;
            }
        } else {
            // Without an update source: a device owner pushes the policy to the platform, a
            // non-owner with permission only adopts it locally, and a non-owner without permission
            // is refused.
            if (deviceAdmin.isDeviceOwner(deviceAdmin.adminComponent)) {
                deviceAdmin.setSystemUpdatePolicy(policy);
            } else if (!permissionGranted) {
                throw new SecurityException("This app is unable to provision system update policy");
            }
            this.policy = policy;
            // Outside a download, install or pending reboot, no source means the status becomes
            // UNKNOWN.
            switch (infoBuilder.getUpdateStatus()) {
                case INSTALLING:
                case WAITING_REBOOT:
                case DOWNLOADING:
                    stateChanged = true;
                    lock.notifyAll();
                    break;
                default:
                    setUpdateStatus(SystemUpdateInfoProto.UpdateStatus.UPDATE_STATUS_UNKNOWN);
                    break;
            }
        }
    }

    /**
     * The caller must hold lock, otherwise notifyAll throws IllegalMonitorStateException.
     */
    public final void setUpdateStatus(final SystemUpdateInfoProto.UpdateStatus updateStatus) {
        infoBuilder.setUpdateStatus(updateStatus);
        stateChanged = true;
        lock.notifyAll();
    }

    /**
     * Returns true when the target changed, and always when url is null; it returns false when the
     * same firmware is seen again, and updates lastCheckTime in both cases. Example: a non-null
     * url with firmware equal to the stored one returns false and leaves installTimes untouched.
     */
    public final boolean setFirmwareTarget(final FirmwareInfoProto firmware, final URL url,
                                           final String etag) {
        final Timestamp now = Timestamps.fromMillis(System.currentTimeMillis());
        firmwareCollectionUrl = url;
        firmwareCollectionEtag = etag;
        final Object lock = this.lock;
        if (url == null || (firmware == null && infoBuilder.hasFirmware()) || (firmware != null &&
                !firmware.equals(infoBuilder.getFirmware()))) {
            if (firmware == null) {
                infoBuilder.clearReceivedTime();
                infoBuilder.clearSecurityPatchState();
                infoBuilder.clearFirmware();
            } else {
                infoBuilder.setReceivedTime(now);
                // UNKNOWN below API 23 or without "post-security-patch-level"; FALSE when that
                // level equals Build.VERSION.SECURITY_PATCH, otherwise TRUE.
                infoBuilder.setSecurityPatchState(
                        (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || !firmware.containsMetadata(
                                "post-security-patch-level")) ? SystemUpdateInfoProto.SecurityPatchState.SECURITY_PATCH_STATE_UNKNOWN : Build.VERSION.SECURITY_PATCH.equals(
                                firmware.getMetadataOrDefault("post-security-patch-level", null)) ? SystemUpdateInfoProto.SecurityPatchState.SECURITY_PATCH_STATE_FALSE : SystemUpdateInfoProto.SecurityPatchState.SECURITY_PATCH_STATE_TRUE);
                infoBuilder.setFirmware(firmware);
            }
            infoBuilder.setLastCheckTime(now);
            // A new target starts with no counted install attempts, which scheduleUpdate checks
            // before installing again.
            infoBuilder.setInstallTimes(0);
            stateChanged = true;
            lock.notifyAll();
            return true;
        }
        infoBuilder.setLastCheckTime(now);
        stateChanged = true;
        lock.notifyAll();
        return false;
    }

    /**
     * Touches DownloadManager and the local file only when a download id exists, and ignores their
     * errors; the URIs are cleared in every case, including installUri.
     */
    public final void resetDownload() {
        if (downloadId >= 0L) {
            try {
                downloadManager.remove(new long[]{downloadId});
            } catch (Exception ex) {
            }
            try {
                // A local URI that is empty or not a file URI makes URI.create or File throw,
                // which is ignored.
                new File(URI.create(downloadLocalUri.toString())).delete();
            } catch (Exception ex2) {
            }
        }
        downloadId = -1L;
        downloadSourceUri = Uri.EMPTY;
        downloadLocalUri = Uri.EMPTY;
        installUri = Uri.EMPTY;
    }

    /**
     * Call holding lock. Returns the milliseconds until the next timed look, with Long.MAX_VALUE
     * meaning none; it may enqueue a download, set installUri, or move the status to
     * DOWNLOAD_FAILED or INSTALLING. force skips the policy's waiting rules and retries a failed
     * download once.
     */
    public final long scheduleUpdate(boolean force) {
        // DownloadManager status codes: 1 pending, 2 running, 4 paused, 8 successful, 16 failed
        Integer downloadStatus = null;
        if (downloadId >= 0L) {
            try {
                final Cursor query = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
                try {
                    if (query.moveToFirst()) {
                        // The source URI is not persisted, so after a restart it is taken from the
                        // DownloadManager row and compared with the link below.
                        if (downloadSourceUri == null || downloadSourceUri.equals(Uri.EMPTY)) {
                            downloadSourceUri = Uri.parse(query.getString(query.getColumnIndex("uri")));
                        }
                        downloadStatus = query.getInt(query.getColumnIndex("status"));
                    }
                } catch (Throwable t) {
                    if (query != null) {
                        try {
                            query.close();
                        } catch (Throwable t2) {
                            t.addSuppressed(t2);
                        }
                    }
                    throw t;
                }
                query.close();
            } catch (Exception ex) {
                Log.e("SystemUpdateManagerService", "query exception", ex);
            }
            // A failed query or a missing row counts as 16 (failed); 8 makes the downloaded file
            // the install target.
            if (downloadStatus == null) {
                downloadStatus = 16;
            } else if (downloadStatus == 8) {
                installUri = downloadLocalUri;
            }
        }
        // Without a firmware target any download is cancelled and nothing is scheduled.
        if (!infoBuilder.hasFirmware()) {
            if (downloadId >= 0L) {
                resetDownload();
            }
            return Long.MAX_VALUE;
        }
        final String link = infoBuilder.getFirmware().getLink();
        Uri downloadSourceUri;
        try {
            URI create;
            if (firmwareCollectionUrl == null) {
                create = URI.create(link);
            } else {
                create = URI.create(this.firmwareCollectionUrl.toString()).resolve(link);
            }
            downloadSourceUri = Uri.parse(create.normalize().toString()).normalizeScheme();
        } catch (Exception ex2) {
            downloadSourceUri = Uri.parse(link).normalizeScheme();
        }
        // A changed link discards the old download; a null status means nothing is downloaded yet.
        if (downloadId >= 0L && !downloadSourceUri.equals(this.downloadSourceUri)) {
            resetDownload();
            downloadStatus = null;
        }
        final SystemUpdatePolicyCompat policy = this.policy;
        final long now = System.currentTimeMillis();
        SystemUpdatePolicyCompat.InstallationOption installationOption = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Inside a freeze period installation waits until the period is over;
            // otherwise the policy's delay is capped at the start of the next freeze period.
            final LocalDate today = Instant.ofEpochMilli(now).atZone(ZoneId.systemDefault()).toLocalDate();
            final MonthDay monthDay = MonthDay.of(today.getMonth(), today.getDayOfMonth());
            final List<FreezePeriod> freezePeriods;
            if (policy.policy != null) {
                freezePeriods = policy.policy.getFreezePeriods();
            } else {
                freezePeriods = Collections.<FreezePeriod>emptyList();
            }
            LocalDate nextFreezeStart = null;
            // For each period the boundary is the period's end when today lies inside it,
            // otherwise the next start date. Example: Jun 1–Jun 30 with today Jul 10 gives a
            // boundary of Jun 1 next year, outside the freeze.
            for (final FreezePeriod period : freezePeriods) {
                final MonthDay start = FreezeStartHelper.getStart(period);
                final MonthDay end = FreezeEndHelper.getEnd(period);
                LocalDate boundary;
                boolean inFreeze;
                if (!end.isBefore(start)) {
                    if (monthDay.isBefore(start)) {
                        boundary = start.atYear(today.getYear());
                        inFreeze = false;
                    } else if (!monthDay.isAfter(end)) {
                        boundary = end.atYear(today.getYear());
                        inFreeze = true;
                    } else {
                        boundary = start.atYear(today.getYear() + 1);
                        inFreeze = false;
                    }
                } else if (!monthDay.isAfter(end)) {
                    // the period wraps around the new year and ends this year
                    boundary = end.atYear(today.getYear());
                    inFreeze = true;
                } else if (!monthDay.isBefore(start)) {
                    boundary = end.atYear(today.getYear() + 1);
                    inFreeze = true;
                } else {
                    boundary = start.atYear(today.getYear());
                    inFreeze = false;
                }
                if (inFreeze) {
                    // freeze periods do not count February 29
                    final LocalDate resumeDate = boundary.isLeapYear() && boundary.getMonthValue() == 2
                            && boundary.getDayOfMonth() == 28 ? boundary.plusDays(2L) : boundary.plusDays(1L);
                    // The delay runs from now to local midnight of the resume day, and type -2
                    // makes the loop below return this delay unchanged; the first period found
                    // containing today ends the search.
                    final long delay = LocalDateTime.of(resumeDate, LocalTime.MIN)
                            .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() - now;
                    installationOption = new SystemUpdatePolicyCompat.InstallationOption(delay, -2);
                    break;
                }
                // Only the earliest upcoming start is kept; example: starts on Mar 1 and Jul 1
                // leave Mar 1.
                if (nextFreezeStart != null && !nextFreezeStart.isAfter(boundary)) {
                    boundary = nextFreezeStart;
                }
                nextFreezeStart = boundary;
            }
            if (installationOption == null) {
                installationOption = policy.getInstallationOption(now);
                // Caps the policy delay so the wait ends before the next freeze starts; example: a
                // policy delay of 3 days and a freeze starting in 1 day give 1 day.
                if (nextFreezeStart != null) {
                    final long delay = LocalDateTime.of(nextFreezeStart, LocalTime.MIN)
                            .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() - now;
                    installationOption.delayMillis = Math.min(installationOption.delayMillis, delay);
                }
            }
        } else {
            installationOption = policy.getInstallationOption(now);
        }
        int policyType;
        // Runs at most twice: a forced call with an old failed status resets and loops once, and
        // force is cleared before a new start, so a second failure returns.
        while (true) {
            policyType = installationOption.policyType;
            // With nothing downloaded and no force: types -2 and 3 return the delay, type 1 starts
            // a download unless an install was already attempted, and any other type waits without
            // a timer.
            if (downloadStatus == null) {
                if (!force) {
                    if (policyType == -2) {
                        return installationOption.delayMillis;
                    }
                    if (policyType != 1) {
                        if (policyType != 3) {
                            return Long.MAX_VALUE;
                        }
                        return installationOption.delayMillis;
                    }
                    if (infoBuilder.getInstallTimes() > 0) {
                        return Long.MAX_VALUE;
                    }
                } else {
                    force = false;
                }
                boolean readable = false;
                boolean enqueued = false;
                File file = null;
                try {
                    final String scheme = downloadSourceUri.getScheme();
                    // A null scheme makes the String switch throw NullPointerException, which the
                    // outer catch swallows, so the link ends up failed (16).
                    switch (scheme) {
                        case "http":
                        case "https": {
                            // The name is "ota-", eight hex digits of the link's hash code, then
                            // ".zip"; example: hash 0x1a2b gives "ota-00001a2b.zip", and a
                            // negative hash prints as its two's complement. Any old file with that
                            // name is deleted first.
                            final File downloadFile = new File(systemUpdateDir, String.format("%s%08x%s", new Object[]{"ota-", downloadSourceUri.toString().hashCode(), ".zip"}));
                            downloadFile.delete();
                            final Uri downloadUri = Uri.fromFile(downloadFile);
                            if ((downloadId = downloadManager.enqueue(new DownloadManager.Request(downloadSourceUri).setDestinationUri(downloadUri))) >= 0L) {
                                this.downloadSourceUri = downloadSourceUri;
                                downloadLocalUri = downloadUri;
                                enqueued = true;
                            }
                            break;
                        }
                        case "file": {
                            // A file link is installed from where it is, without a copy.
                            file = new File(URI.create(downloadSourceUri.toString()));
                            break;
                        }
                        case "adapi": {
                            final Matcher matcher = SystemUpdateManagerService.ADAPI_FILE_PATTERN.matcher(downloadSourceUri.toString());
                            // Only a local host is accepted, and the name must stay inside
                            // user-data after canonicalisation; example: a name of ".." points at
                            // the parent directory and is rejected.
                            if (matcher.matches() && localHosts.contains(Uri.decode(matcher.group(1)))) {
                                final File userDataDir = new File(getExternalFilesDir(null), "user-data");
                                final File candidate = new File(userDataDir, Uri.decode(matcher.group(2)));
                                if (isInsideDirectory(userDataDir, candidate)) {
                                    file = candidate;
                                }
                            }
                            break;
                        }
                        case "content": {
                            try {
                                // Opening and closing the stream only checks readability; the
                                // package stays at its content URI.
                                final InputStream inputStream = getContentResolver().openInputStream(downloadSourceUri);
                                if (inputStream != null) {
                                    try {
                                        inputStream.close();
                                    } catch (Exception ex3) {
                                    }
                                }
                                readable = true;
                            } catch (Exception ex4) {
                            }
                            break;
                        }
                        default:
                            break;
                    }
                } catch (Exception ex5) {
                }
                // Enqueued means pending (1); a readable local file or a readable content URI is
                // ready (8); anything else is logged and failed (16).
                if (enqueued) {
                    downloadStatus = 1;
                } else if (file != null && file.isFile() && file.canRead()) {
                    installUri = Uri.fromFile(file);
                    downloadStatus = 8;
                } else if (!readable) {
                    Log.e("SystemUpdateManagerService", "unable to start download for " + downloadSourceUri);
                    downloadStatus = 16;
                } else {
                    installUri = downloadSourceUri;
                    downloadStatus = 8;
                }
            }
            final int status = downloadStatus;
            if (status == 1 || status == 2 || status == 4) {
                return SystemUpdateManagerService.DOWNLOAD_RESULT_DELAY_MILLIS;
            }
            if (status == 8) {
                break;
            }
            // A forced call meeting a failed status discards the download and tries once more from
            // scratch.
            if (force) {
                resetDownload();
                downloadStatus = null;
                continue;
            }
            // Failure while DOWNLOADING is reported as DOWNLOAD_FAILED; any other status is left
            // as it is.
            switch (infoBuilder.getUpdateStatus()) {
                case DOWNLOADING:
                    setUpdateStatus(SystemUpdateInfoProto.UpdateStatus.DOWNLOAD_FAILED);
                    break;
                default:
                    break;
            }
            return Long.MAX_VALUE;
        }
        // With a package ready: WAITING_INSTALL returns the delay for types -2 and 3, goes on to
        // INSTALLING for type 1 unless an install was already attempted, and waits without a timer
        // otherwise; DOWNLOADING goes straight on; any other status is left alone.
        switch (infoBuilder.getUpdateStatus()) {
            case WAITING_INSTALL:
                if (policyType != -2) {
                    if (policyType == 1) {
                        if (infoBuilder.getInstallTimes() > 0) {
                            return Long.MAX_VALUE;
                        }
                        break;
                    }
                    if (policyType != 3) {
                        return Long.MAX_VALUE;
                    }
                }
                return installationOption.delayMillis;
            case DOWNLOADING:
                break;
            default:
                return Long.MAX_VALUE;
        }
        // Only the status changes here; setUpdateStatus wakes the threads waiting on lock.
        setUpdateStatus(SystemUpdateInfoProto.UpdateStatus.INSTALLING);
        return Long.MAX_VALUE;
    }

    /**
     * Canonical paths resolve ".." and symbolic links; the trailing separator stops
     * "/x/user-data2/f" from passing as inside "/x/user-data".
     */
    private static boolean isInsideDirectory(final File dir, final File file) throws IOException {
        final String base = dir.getCanonicalPath();
        return file.getCanonicalPath().startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    /**
     * An incompatible package is never newer. When the post-build values it gives match the
     * running build, it is treated as already installed. Otherwise, with no version string or with
     * an empty core on either side, it counts as newer; with both, it must compare strictly
     * greater.
     */
    public static boolean isFirmwareNewer(final FirmwareInfoProto firmwareInfoProto) {
        if (!isFirmwareCompatible(firmwareInfoProto)) {
            return false;
        }
        final String postBuild = firmwareInfoProto.getMetadataOrDefault("post-build", null);
        final String postBuildIncremental = firmwareInfoProto.getMetadataOrDefault("post-build-incremental", null);
        // Example: "post-build" equal to Build.FINGERPRINT and no "post-build-incremental" fails
        // every clause, so the result is false.
        if ((postBuild == null && postBuildIncremental == null) || (postBuild != null && !postBuild.equals(Build.FINGERPRINT)) || (postBuildIncremental != null && !postBuildIncremental.equals(Build.VERSION.INCREMENTAL))) {
            final String firmwareVersion = firmwareInfoProto.getFirmwareVersion();
            if (!TextUtils.isEmpty(firmwareVersion)) {
                final SemanticVersion currentVersion = new SemanticVersion(BuildCompat.ADAPI.firmwareVersion);
                final SemanticVersion candidateVersion = new SemanticVersion(firmwareVersion);
                if (currentVersion.equals(candidateVersion)) {
                    return false;
                }
                final List currentCore = currentVersion.coreParts;
                if (!currentCore.isEmpty()) {
                    final List candidateCore = candidateVersion.coreParts;
                    if (!candidateCore.isEmpty()) {
                        int n = SemanticVersion.compareIdentifiers(candidateCore, currentCore);
                        if (n == 0) {
                            final List candidatePreRelease = candidateVersion.preReleaseParts;
                            final String candidateRemainder = candidateVersion.remainder;
                            final String currentRemainder = currentVersion.remainder;
                            final List currentPreRelease = currentVersion.preReleaseParts;
                            // Equal cores: a version with neither pre-release parts nor remainder
                            // ranks above one that has any. Example: a current version with one
                            // pre-release part and a candidate with none give n = 1, so the
                            // candidate is newer.
                            if (candidatePreRelease.isEmpty() && candidateRemainder.isEmpty()) {
                                n = Math.max(currentPreRelease.size(), currentRemainder.length());
                            } else if (currentPreRelease.isEmpty() && currentRemainder.isEmpty()) {
                                n = -Math.max(candidatePreRelease.size(), candidateRemainder.length());
                            } else {
                                n = SemanticVersion.compareIdentifiers(candidatePreRelease, currentPreRelease);
                                if (n == 0) {
                                    n = candidateRemainder.compareTo(currentRemainder);
                                }
                            }
                        }
                        if (n <= 0) {
                            return false;
                        }
                    }
                }
            }
            return true;
        }
        return false;
    }

    public static boolean isFirmwareCompatible(final FirmwareInfoProto firmwareInfoProto) {
        // Empty model fields match any device; each present "pre-" value must equal the running
        // device or build, and any failure while verifying the compatible block rejects the
        // package.
        final String modelName = firmwareInfoProto.getModelName();
        if (!modelName.isEmpty() && !modelName.equals(BuildCompat.ADAPI.modelName)) {
            return false;
        }
        final String modelDescription = firmwareInfoProto.getModelDescription();
        if (!modelDescription.isEmpty() && !modelDescription.equals(BuildCompat.ADAPI.modelDescription)) {
            return false;
        }
        if (firmwareInfoProto.hasCompatible()) {
            try {
                RecoverySystemCompat.verifyPackageJson(new JSONObject(JsonFormat.printer().includingDefaultValueFields().print(firmwareInfoProto.getCompatible())));
            } catch (Exception ex) {
                return false;
            }
        }
        final String preDevice = firmwareInfoProto.getMetadataOrDefault("pre-device", null);
        if (preDevice != null && !preDevice.equals(Build.DEVICE)) {
            return false;
        }
        final String preBuildIncremental = firmwareInfoProto.getMetadataOrDefault("pre-build-incremental", null);
        if (preBuildIncremental != null && !preBuildIncremental.equals(Build.VERSION.INCREMENTAL)) {
            return false;
        }
        final String preBuild = firmwareInfoProto.getMetadataOrDefault("pre-build", null);
        if (preBuild != null && !preBuild.equals(Build.FINGERPRINT)) {
            return false;
        }
        // post-timestamp is in seconds, e.g. "1700000000" becomes 1,700,000,000,000 ms. If it is
        // absent or unparsable, the value stays Long.MAX_VALUE and passes. Otherwise a build not
        // newer than Build.TIME is rejected unless ota-downgrade is "yes".
        long millis = Long.MAX_VALUE;
        try {
            millis = TimeUnit.SECONDS.toMillis(Long.parseLong(firmwareInfoProto.getMetadataOrDefault("post-timestamp", null)));
        } catch (NumberFormatException ex2) {
        }
        if (millis <= Build.TIME && !"yes".equals(firmwareInfoProto.getMetadataOrDefault("ota-downgrade", null))) {
            return false;
        }
        return true;
    }

    /**
     * Wraps the body in a decoder chosen by Content-Encoding, matched exactly as "gzip", "br" or
     * "deflate"; a missing header returns the raw stream, and any other value throws IOException.
     */
    public static InputStream openResponseStream(final HttpURLConnection httpURLConnection) throws IOException {
        InputStream inputStream = httpURLConnection.getInputStream();
        final String contentEncoding = httpURLConnection.getContentEncoding();
        if (inputStream == null || contentEncoding == null) {
            return inputStream;
        }
        switch (contentEncoding) {
            case "gzip": {
                inputStream = new GZIPInputStream(inputStream);
                break;
            }
            case "br": {
                inputStream = new BrotliInputStream(inputStream);
                break;
            }
            case "deflate": {
                inputStream = new InflaterInputStream(inputStream);
                break;
            }
            default: {
                throw new IOException(contentEncoding + " encoding is not supported");
            }
        }
        return inputStream;
    }

    /**
     * The policy's server wins; when it is empty, a known platform key uses the app's default
     * server string, while an unknown key keeps the empty value. The result goes through
     * AdapiUrlSubstitutor, and the returned connection is not yet connected.
     */
    public final HttpURLConnection openOtaConnection(final SystemUpdatePolicyCompat systemUpdatePolicyCompat) throws IOException {
        String substitute;
        if (!TextUtils.isEmpty(systemUpdatePolicyCompat.otaServer)) {
            substitute = systemUpdatePolicyCompat.otaServer;
        } else {
            substitute = (app.getPlatformKeyId().equals("unknown") ? systemUpdatePolicyCompat.otaServer : getString(R.string.default_ota_server));
        }
        return (HttpURLConnection) new URL(AdapiUrlSubstitutor.substitute(this, substitute)).openConnection();
    }

    public static SystemUpdateInfoProto getUpdateInfoProto(final SystemUpdateManagerService systemUpdateService) {
        final Object lock = systemUpdateService.lock;
        synchronized (lock) {
            // A snapshot is built under lock. An UNKNOWN status yields the platform's pending
            // update when this app is device owner and one exists, otherwise the default instance.
            if (systemUpdateService.infoBuilder.getUpdateStatus() != SystemUpdateInfoProto.UpdateStatus.UPDATE_STATUS_UNKNOWN) {
                return systemUpdateService.infoBuilder.build();
            } else {
                final DeviceAdmin admin = systemUpdateService.deviceAdmin;
                if (admin.isDeviceOwner(admin.adminComponent)) {
                    SystemUpdateInfoCompat pendingUpdate = null;
                    SystemUpdateInfo pendingSystemUpdate;
                    try {
                        // The pending-update query needs API 26; a failure or no pending update
                        // leads to the default instance.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            pendingSystemUpdate = admin.devicePolicyManager.getPendingSystemUpdate(admin.adminComponent);
                        } else {
                            pendingSystemUpdate = null;
                        }
                    } catch (Exception e) {
                        pendingSystemUpdate = null;
                    }
                    if (pendingSystemUpdate != null) {
                        pendingUpdate = new SystemUpdateInfoCompat(pendingSystemUpdate);
                    }
                    if (pendingUpdate != null) {
                        return pendingUpdate.toProto();
                    }
                }
                return SystemUpdateInfoProto.getDefaultInstance();
            }
        }
    }

    /**
     * Source ordinal 0 builds a link-only firmware from the update package, 1 takes the full
     * firmware, and anything else means "install what is already there", which is allowed only in
     * WAITING_INSTALL. Any rejection throws before state changes.
     */
    public static void applyUpdateOptions(final SystemUpdateManagerService systemUpdateManagerService,
                                          final SystemUpdateOptionsProto systemUpdateOptionsProto, final boolean disallowFileLink) {
        final FirmwareInfoProto firmwareInfoProto;
        switch (systemUpdateOptionsProto.getSourceCase().ordinal()) {
            case 0: {
                firmwareInfoProto = FirmwareInfoProto.newBuilder().setLink(systemUpdateOptionsProto.getUpdatePackage()).build();
                break;
            }
            case 1: {
                firmwareInfoProto = systemUpdateOptionsProto.getFirmware();
                break;
            }
            default: {
                firmwareInfoProto = null;
                break;
            }
        }
        synchronized (systemUpdateManagerService.lock) {
            if (firmwareInfoProto == null) {
                switch (systemUpdateManagerService.infoBuilder.getUpdateStatus()) {
                    case WAITING_INSTALL: {
                        // Moving to DOWNLOADING first makes scheduleUpdate's final switch go
                        // straight to INSTALLING once the package is ready.
                        systemUpdateManagerService.setUpdateStatus(SystemUpdateInfoProto.UpdateStatus.DOWNLOADING);
                        systemUpdateManagerService.scheduleUpdate(true);
                        break;
                    }
                    default: {
                        throw new IllegalStateException("This operation is illegal for the current state of system update service");
                    }
                }
            } else {
                switch (systemUpdateManagerService.infoBuilder.getUpdateStatus()) {
                    case INSTALLING:
                    case WAITING_REBOOT:
                    case CHECKING:
                    case DOWNLOADING: {
                        throw new IllegalStateException("This operation is illegal for the current state of system update service");
                    }
                    default: {
                        if (systemUpdateManagerService.servicePolicy.isPolicyDisabled("systemUpdate")) {
                            throw new SecurityException("This app is unable to perform system update");
                        }
                        // String.valueOf turns a missing scheme into "null", which reaches the
                        // default case and is rejected, so the switch never sees null.
                        final String scheme = String.valueOf(Uri.parse(firmwareInfoProto.getLink()).getScheme());
                        final boolean validLink;
                        switch (scheme) {
                            case "http":
                            case "https":
                            case "adapi":
                            case "content":
                                validLink = true;
                                break;
                            case "file":
                                validLink = !disallowFileLink;
                                break;
                            default:
                                validLink = false;
                                break;
                        }
                        if (!validLink) {
                            throw new IllegalArgumentException("The firmware link is invalid");
                        }
                        if (!isFirmwareCompatible(firmwareInfoProto)) {
                            throw new IllegalArgumentException("This firmware is not compatible");
                        }
                        // A null url sets the target unconditionally and clears the collection
                        // URL, so the link is resolved on its own and installTimes restarts at 0.
                        systemUpdateManagerService.setFirmwareTarget(firmwareInfoProto, null, null);
                        // A forced schedule from DOWNLOADING starts the download at once, ignoring
                        // the policy's delay.
                        systemUpdateManagerService.setUpdateStatus(SystemUpdateInfoProto.UpdateStatus.DOWNLOADING);
                        systemUpdateManagerService.scheduleUpdate(true);
                        break;
                    }
                }
            }
        }
    }

    public static void applyPolicyProto(final SystemUpdateManagerService systemUpdateManagerService,
                                        final SystemUpdatePolicyProto systemUpdatePolicyProto) {
        final SystemUpdatePolicyCompat fromProto = SystemUpdatePolicyCompat.fromProto(systemUpdatePolicyProto);
        // Device ownership is checked before taking lock; only a device owner applies with
        // permission, so for others applyPolicy refuses when the platform already holds a policy.
        final boolean deviceOwner = systemUpdateManagerService.deviceAdmin.isDeviceOwner(systemUpdateManagerService.deviceAdmin.adminComponent);
        synchronized (systemUpdateManagerService.lock) {
            systemUpdateManagerService.applyPolicy(fromProto, deviceOwner);
        }
    }

    public static void requestUpdateCheck(final SystemUpdateManagerService systemUpdateManagerService) {
        synchronized (systemUpdateManagerService.lock) {
            // Allowed only when no check, download or install is running; with an update source
            // the status becomes CHECKING and waiters on lock wake, without one it becomes
            // UNKNOWN.
            switch (systemUpdateManagerService.infoBuilder.getUpdateStatus()) {
                case INSTALLING:
                case WAITING_REBOOT:
                case CHECKING:
                case DOWNLOADING: {
                    throw new IllegalStateException("This operation is illegal for the current state of system update service");
                }
                default: {
                    if (systemUpdateManagerService.hasUpdateSource(systemUpdateManagerService.policy)) {
                        systemUpdateManagerService.setUpdateStatus(SystemUpdateInfoProto.UpdateStatus.CHECKING);
                        break;
                    }
                    systemUpdateManagerService.setUpdateStatus(SystemUpdateInfoProto.UpdateStatus.UPDATE_STATUS_UNKNOWN);
                    break;
                }
            }
        }
    }
}
