/*
 * Watches removable storage and, when a volume is mounted, runs a small state machine that can
 * import a device configuration, copy a SMIL folder into the device's file store, or collect debug
 * logs onto the stick. The binder's initialize call wires everything together: it registers a
 * broadcast receiver that queues mount paths and forwards unmounts, starts an event thread that
 * drains that queue every 500 ms while the machine is READY, and then opens the gates the receiver
 * waits on. Three handlers share the state field and the sessionData map, and they move between
 * READY, WAITING_COUNTDOWN and UPDATING through enterState. enterState locks on the service
 * instance, as do the receiver and the event thread's polling step. Server calls go through the
 * superclass's adapiContext after a login that uses credentials from the stick.
 */
package com.norrelio.console;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.os.storage.StorageVolume;
import android.util.Log;

import com.google.common.io.ByteStreams;
import com.norrelio.adapi.IFileManager;
import com.norrelio.adapi.ISignageService;
import com.norrelio.adapi.android.AdapiService;
import com.norrelio.adapi.android.IntentUtil;
import com.norrelio.adapi.client.AdapiContext;
import com.norrelio.adapi.util.RESTApiCallbackInterface;
import com.norrelio.admin.DeviceAdminFactory;
import com.norrelio.compat.os.BuildCompat;
import com.norrelio.compat.os.SystemPropertiesCompat;
import com.norrelio.compat.storage.StorageManagerCompat;
import com.norrelio.compat.storage.StorageVolumeCompat;

import java.time.Instant;
import java.util.TimeZone;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class USBService extends AdapiService {

    /**
     * Formats debug result folder names as eight date digits, a dash, six time digits and a
     * literal Z, 16 characters in all; the static block below pins it to GMT so that the trailing
     * Z matches the zone.
     */
    public static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMdd-HHmmss'Z'");

    static {
        timestampFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * Set by initialize and cleared by stopMonitoring; stopMonitoring returns at once while it is
     * false, so a second stop, including the one in onDestroy, does nothing.
     */
    public boolean running = false;

    /**
     * Created in initialize on the calling thread's looper; every indicator toggle and every
     * MessageRunnable is posted here, so they run in posting order on that one thread.
     */
    public Handler handler;

    public SignageServiceApp app;
    public ServicePolicy policy;
    public ISignageService signageService;
    public StorageManagerCompat storageManager;
    /**
     * Both gates are static, so every instance of the service shares them; stopMonitoring closes
     * them and initialize opens them as its last steps, and the receiver blocks on receiverGate
     * before it touches any state.
     */
    public static final ConditionVariable serviceGate = new ConditionVariable(false);
    public static final ConditionVariable receiverGate = new ConditionVariable(false);
    /**
     * Platform family string that launchUpdateIfRemodel and the debug capture branch compare
     * against one literal to switch on platform-specific behaviour.
     */
    public static final String adapiPlatform = BuildCompat.ADAPI.family;

    /**
     * Desired state of the status indicator. Each posted runnable reads it when it runs, not when
     * it is posted, so if the flag changes before the handler reaches a runnable, that runnable
     * sends the newer state.
     */
    public AtomicBoolean indicatorVisible;

    public int pendingCount;

    /**
     * Opens the system update settings screen when a package archive on the volume contains an
     * entry whose full name is magic_remodel, ignoring case; directory entries are skipped. It
     * acts only on one platform family and only within the first 300000 ms (five minutes) of
     * elapsedRealtime since boot, so later mounts return at once. The first matching archive
     * starts the activity and ends the scan.
     */
    public static void launchUpdateIfRemodel(USBService app, String usbPath) {
        if (!"RK3188-ADAPI".equals(adapiPlatform)
                || SystemClock.elapsedRealtime() > 5 * 60 * 1000) {
            return;
        }
        File usb = new File(usbPath);
        if (!usb.exists() || !usb.isDirectory()) {
            return;
        }
        String[] files = usb.list();
        if (files == null) {
            return;
        }
        for (String file : files) {
            // Names must not start with a dot, must end in .pkg in any letter case, and need at
            // least two characters before that suffix: update.PKG passes, while .hidden.pkg and
            // a.pkg are skipped.
            if (!file.matches("[^\\.].+\\.[pP][kK][gG]")) {
                continue;
            }
            File item = new File(usbPath + "/" + file);
            if (!item.exists()) {
                continue;
            }
            if (item.isDirectory()) {
                continue;
            }
            // An unreadable or corrupt archive is logged in the catch below and leaves needUpdate
            // false, so the loop moves on to the next file.
            boolean needUpdate = false;
            try (
                    InputStream fis = new FileInputStream(item);
                    ZipInputStream zis = new ZipInputStream(fis)
            ) {
                ZipEntry zipEntry;
                while ((zipEntry = zis.getNextEntry()) != null) {
                    if (zipEntry.isDirectory()) {
                        continue;
                    }
                    String entryFile = zipEntry.getName();
                    if (entryFile.equalsIgnoreCase("magic_remodel")) {
                        needUpdate = true;
                        zis.closeEntry();
                        break;
                    }
                }
            } catch (Exception e) {
                Log.e("USBService", "Unzip exception", e);
            }
            if (needUpdate) {
                Intent intent = new Intent(android.provider.Settings.ACTION_SYSTEM_UPDATE_SETTINGS);
                // NEW_TASK is needed because the activity is started from a service context, not
                // from an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                app.startActivity(intent);
                return;
            }
        }
    }

    /**
     * Reads back what setDefaultMedia stored, namely the JSON under the key default in the
     * adapi_media_list preferences, and returns its path. It returns null when that key is absent,
     * and also when the stored text is not valid JSON or has no path, because the JSONException is
     * caught and the loop simply ends.
     */
    public static String getDefaultMediaPath(USBService app) {
        SharedPreferences sp = app.getSharedPreferences("adapi_media_list", Context.MODE_PRIVATE);
        Map<String, ?> all = sp.getAll();
        String defaultPath = null;
        for (Map.Entry<String, ?> entry: all.entrySet()) {
            try {
                String id = entry.getKey();
                if (!id.equals("default")) {
                    continue;
                }
                JSONObject mediaInfo = new JSONObject((String)entry.getValue());
                defaultPath = mediaInfo.getString("path");
                break;
            } catch (JSONException ignored) { }
        }
        return defaultPath;
    }

    /**
     * Starts the screen built by createAdoptMediaIntent for the given volume, or for no particular
     * volume when path is null; auto is passed through unchanged. Any failure to build or start
     * the intent is swallowed, so callers get no signal when nothing appears.
     */
    public final void openMedia(String path, boolean auto) {
        try {
            startActivity(storageManager.createAdoptMediaIntent(auto, path == null? null: new File(path)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception ignored) { }
    }

    /**
     * Runs the ps command, reads its whole output in 2048-character chunks, waits for the process
     * to exit, and returns true if any line mentions the helper binary's path. Any failure to run
     * or read the command is logged and reported as not running, and the receiver then starts the
     * helper.
     */
    public static boolean isPlatformHelperRunning(USBService app) {
        try {
            java.lang.Process p = Runtime.getRuntime().exec("ps");
            StringBuffer output = new StringBuffer();
            try (Reader reader = new InputStreamReader(p.getInputStream())) {
                char[] buf = new char[2048];
                int len;
                while ((len = reader.read(buf)) != -1) {
                    output.append(buf, 0, len);
                }
            }
            // The output is drained before waitFor, so a full pipe cannot stall the child process
            // before it exits.
            p.waitFor();
            String[] lines = output.toString().split("\n");
            for (String line : lines) {
                if (line.contains("/system/bin/platform_helper")) {
                    return true;
                }
            }
        } catch (Exception ex) {
            Log.e("USBService", "exception in reading ps info: " + ex.toString());
        }
        return false;
    }

    /**
     * Switches the USB config to adb and sets a production-test property when the volume holds the
     * production-test folder named below, or when either fixed flag file exists on internal or
     * external storage. The flag files are looked at only after the volume path is confirmed as a
     * listable directory, so a missing or unreadable volume returns without checking them.
     */
    public static void checkProductionTestFlag(String usbPath) {

        // check mounted path
        File usb = new File(usbPath);

        // production tool flag files on internal and external storage
        File tpvProdFlagExternalSd = new File("/mnt/external_sd/producttool.flag");
        File tpvProdFlagSdcard = new File("/mnt/sdcard/producttool.flag");

        // check if usb mounted path exists

        if (!usb.exists()) {
            return;
        }
        if (!usb.isDirectory()) {
            return;
        }
        String[] files = usb.list();
        if (files == null) {
            return;
        }
        // Only an entry that really is a directory counts; a plain file with the same name is
        // ignored.
        boolean bFlagFolder = false;
        for (String file : files) {
            if (file.equals("_tpv_production_test")) {
                File testDir = new File(usbPath + "/_tpv_production_test");
                if (testDir.exists() && testDir.isDirectory()) {
                    bFlagFolder = true;
                    break;
                }
            }
        }
        if(bFlagFolder || tpvProdFlagExternalSd.exists() || tpvProdFlagSdcard.exists())
        {
            // Any exception from the property writes is printed and swallowed; if the first write
            // throws, the second one is not attempted.
            try {
                SystemPropertiesCompat.setProperty("sys.usb.config", "adb" );
                SystemPropertiesCompat.setProperty("sys.factory.production_test_tpv", "1" );
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * When the volume holds the production-test directory named below, sets a factory property and
     * enables a fixed application package, then returns after the first match. The package is
     * enabled even when the property write throws, because that exception is caught before the
     * enable call runs.
     */
    public final void checkProductionTestDir(String usbPath) {

        // check mounted path
        File usb = new File(usbPath);

        // check if usb mounted path exists
        if (!usb.exists()) {
            return;
        }
        if (!usb.isDirectory()) {
            return;
        }
        String[] files = usb.list();
        if (files == null) {
            return;
        }
        for (String file : files) {
            if (file.equals("_norrelio.prodtest.$$$")) {
                File testDir = new File(usbPath + "/_norrelio.prodtest.$$$");
                if (testDir.exists() && testDir.isDirectory()) {
                    try {
                        SystemPropertiesCompat.setProperty("sys.factory.production_test", "1" );
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    getApplicationContext().getPackageManager().setApplicationEnabledSetting("com.example.macwifi", PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
                    return;
                }
            }
        }
    }

    /**
     * Clears the configured start app by posting an empty object to v2/app/start with the
     * access-token grant. Errors are only logged, so callers carry on regardless; the SMIL copy
     * calls this before copying and again when the copy fails.
     */
    public final void unsetAppStart() {
        try {
            adapiContext.grantType = AdapiContext.GrantType.ACCESS_TOKEN;
            adapiContext.request(
                    "v2/app/start",
                    "{}",
                    "POST",
                    new RESTApiCallbackInterface() {

                        @Override
                        public void onError(int code, String e) {
                            Log.e("USBService", "unset appStart: (" + code + ") " + e);
                        }

                        @Override
                        public void onSuccess(String result) {
                            // do nothing here.
                        }
                    },
                    false);
        } catch (Exception e) {
            Log.e("USBService", "unset appStart: " + e.toString());
        }
    }

    /**
     * Recursively mirrors dir into the file manager under destPath and returns true only when
     * every regular file was inserted, written and confirmed complete. For each file it inserts a
     * record holding the modified time as an ISO-8601 instant, the target path and the byte size.
     * It then opens the returned id for a truncating write, copies at most fileSize bytes, calls
     * update with only the id, and requires completed to be true. Directories get no record of
     * their own. Example: SMIL/img/a.png under /user-data/usbdata becomes
     * /user-data/usbdata/img/a.png.
     */
    public final boolean copyUsbData(File dir, String destPath) {
        try {
            for (File file : dir.listFiles()) {
                // The interrupt flag is checked before each entry, not during a copy, so an unplug
                // or dismissal stops the walk at the next file and leaves the earlier files in
                // place. The flag is not cleared here, so the caller can still read it.
                if (Thread.currentThread().isInterrupted()) {
                    return false;
                }
                String fileName = file.getName();
                if (file.isDirectory()) {
                    // A failed subtree ends the whole walk at once, so no later siblings are
                    // copied.
                    if (!copyUsbData(file, destPath + "/" + fileName)) {
                        return false;
                    }
                } else if (file.isFile()) {
                    try (
                            InputStream is = new FileInputStream(file);
                    ) {
                        long fileSize = file.length();
                        JSONObject params = new JSONObject()
                            .put("modifiedDate", Instant.ofEpochMilli(file.lastModified()).toString())
                            .put("downloadPath", destPath + "/" + fileName)
                            .put("fileSize", fileSize);
                        IFileManager fm = signageService.getFileManager();
                        JSONObject result = new JSONObject(fm.insert(params.toString()));
                        String outId = result.getString("id");
                        params = new JSONObject().put("id", outId);
                        try (
                                FileOutputStream os = new ParcelFileDescriptor.AutoCloseOutputStream(fm.openFile(outId, "wt"));
                        ) {
                            // The limit keeps the copy to the size written into the record, even
                            // if the file grew after its length was read.
                            ByteStreams.copy(ByteStreams.limit(is, fileSize), os);
                        }
                        result = new JSONObject(fm.update(params.toString()));
                        boolean completed = result.getBoolean("completed");
                        // A false completed flag becomes an exception so that it reaches the same
                        // catch as I/O and JSON errors; a null listing from listFiles also ends up
                        // in that catch, and the method returns false.
                        if (!completed)
							throw new IOException();
                    }
                }
            }
            return true;
        } catch (Exception e) {
            Log.e("USBService", "copyUsbData error", e);
            return false;
        }
    }

    /**
     * Deletes the file-manager records selected by a downloadPath query on /user-data/usbdata, the
     * same root that copyUsbData writes to, so a new or failed copy starts from an empty set.
     * Errors are logged and ignored.
     */
    public final void deleteUsbData() {
        try {
            IFileManager fm = signageService.getFileManager();
            JSONObject params = new JSONObject().put("query", "downloadPath in '/user-data/usbdata'");
            fm.deleteAll(params.toString());
        } catch (Exception e) {
            Log.e("USBService", "deleteUsbData error", e);
        }
    }

    /**
     * Starts the countdown for copying a SMIL folder from the current session volume. It needs a
     * top-level directory named SMIL in any letter case, a usbSmilUpdate policy that is not
     * disabled, and a start app that is either a navigation intent or the player package named
     * below. A failed check returns quietly and leaves the state unchanged. On success it shows
     * the indicator, records the folder as smilDir and enters WAITING_COUNTDOWN in
     * MODE_UPDATE_SMIL with a 12000 ms timeout.
     */
    public final void startSmilUpdate() {
        // check if has smil folder to update
        File[] files = new File((String) sessionData.get("usbpath")).listFiles();
        if (files == null) {
            Log.e("USBService", "Cannot read storage");
            return;
        }
        File smil = null;
        for (File f : files) {
            if (f.isDirectory()) {
                String name = f.getName();
                if ("SMIL".equalsIgnoreCase(name)) {
                    smil = f;
                    break;
                }
            }
        }

        if (smil == null) {
            return;
        }

        // check if usb data update is disabled by policy
        if (policy.isPolicyDisabled("usbSmilUpdate")) {
            return;
        }

        // check if current launching app can be updated
        JSONObject[] startApp = {null};
        try {
            adapiContext.grantType = AdapiContext.GrantType.ACCESS_TOKEN;
            adapiContext.request(
                    "v2/app/start",
                    "{}",
                    "GET",
                    new RESTApiCallbackInterface() {

                        @Override
                        public void onError(int code, String e) {
                            Log.e("USBService", "get appStart: (" + code + ") " + e);
                        }

                        @Override
                        public void onSuccess(String result) {
                            try {
                                JSONObject app = IntentUtil.sanitizeIntent(new JSONObject(result));
                                Matcher matcher = null;
                                if (app != null) {
                                    String data = SessionManagerService.stringOrDefault(app.opt("data"), null);
                                    if (data != null) {
                                        matcher = SessionManagerService.adapiUriPattern.matcher(data);
                                    }
                                }
                                // A start app whose data already matches the adapi URI pattern is
                                // kept as sanitized; any other intent is first passed through
                                // ContentUtil.resolveIntent with this service as its context.
                                if (matcher != null && matcher.matches()) {
                                    // no need to resolve adapi uris
                                } else {
                                    app = ContentUtil.resolveIntent(app, USBService.this);
                                }
                                startApp[0] = app;
                            } catch (Exception e) {
                                Log.e("USBService", "get appStart: " + e.toString());
                            }
                        }
                    },
                    false);
        } catch (Exception e) {
            Log.e("USBService", "get appStart: " + e.toString());
        }

        JSONObject app = ContentUtil.resolveIntent(startApp[0], null);

        // A navigation intent is accepted as it is; any other start app must belong to the player
        // package, otherwise no SMIL update is offered.
        if (!ContentUtil.isNavigationIntent(app)) {
            // check if is player
            String packageName = app.optString("packageName");
            if (!packageName.equals("com.norrelio.player")) {
                return;
            }
        }

        // The flag is set before posting and read when the runnable runs, so the runnable shows
        // the indicator unless something clears the flag in between.
        indicatorVisible.set(true);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent indicatorService = new Intent(USBService.this, SignageService.class);
                startService(
                        indicatorService.setAction(
                                indicatorVisible.get()
                                        ? "com.norrelio.console.action.SHOW_STATUS_INDICATOR"
                                        : "com.norrelio.console.action.HIDE_STATUS_INDICATOR"));
            }
        }, 0);

        // start to update smil
        sessionData.put("smilDir", smil);
        // The UPDATING handler reads smilDir from sessionData, so it has to be stored before the
        // countdown can lead there.
        HashMap params = new HashMap();
        params.put("mode", EUSBServiceMode.MODE_UPDATE_SMIL);
        // The timeout is stored as a Long; the countdown handler reads it through Number.
        params.put("timeoutinmillisec", 12000L);
        params.put("message",
                getResources().getString(R.string.prepare_copy_smil) +
                        "\n" +
                        getResources().getString(R.string.unplug_usb_to_cancel));
        enterState(EUSBServiceState.STATE_WAITING_COUNTDOWN, params);
    }

    /**
     * Tries a password-grant login and reports success as a non-null access token afterwards. Both
     * username and password must be non-null, otherwise it returns false without touching
     * adapiContext; an empty password is still attempted. A server error is logged only when its
     * code is -1. The username and password set here stay in adapiContext after the call.
     */
    public final boolean login(String username, String password) {
        boolean result = false;
        if ((username != null) && (password != null)) {
            adapiContext.grantType = AdapiContext.GrantType.PASSWORD;
            adapiContext.username = username;
            adapiContext.password = password;
            try {
                adapiContext.login();
                if (adapiContext.accessToken == null) {
                    AdapiContext.ServerErrorException e = adapiContext.serverError;
                    if ((e != null) && (e.code == -1)) {
                        String message = "Login error, error code: " + e.code + "message: " + e.getMessage();
                        Log.e("USBService", message);
                    }
                }
            } catch (AdapiContext.GrantTypeNotResolvedException e) {
                Log.e("USBService", "login: " + e.toString());
            }
            if (adapiContext.accessToken != null) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Reads the autoformat flag from this console's app-settings preferences, defaulting to false.
     * If the key holds a value that is not a boolean, getBoolean throws ClassCastException, which
     * is printed and also gives false.
     */
    public final boolean isAutoFormatEnabled() {
        SharedPreferences sp = getSharedPreferences("adapi_app_settings_key_com.norrelio.console", Context.MODE_PRIVATE);
        if (sp == null) {
            return false;
        }

        boolean enabled = false;
        try {
            enabled = sp.getBoolean("autoformat", false);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        return enabled;
    }

    /**
     * Events fed to the state handlers: the event thread sends mount events, the receiver sends
     * unmount events, and message results carry an int resultCode in params.
     */
    public enum EEventCode {
        EVENT_MOUNTED,
        EVENT_UNMOUNTED,
        EVENT_MESSAGE_RESULT
    }

    /**
     * The three states of the USB session machine; label appears only in log text.
     */
    public enum EUSBServiceState {
        STATE_READY         ("READY"),
        STATE_WAITING_COUNTDOWN  ("WAITING_COUNTDOWN"),
        STATE_UPDATING      ("UPDATING");

        public final String label;

        EUSBServiceState(String label) {
            this.label = label;
        }
    }

    /**
     * Current state, written only by the handlers' enter methods and by initialize; the event
     * thread reads it under the service lock to decide whether to process queued mounts.
     */
    public EUSBServiceState state;

    /**
     * Decides what WAITING_COUNTDOWN does when its message returns or the volume is removed: go on
     * to the SMIL copy or the config commit, reboot, or just return to READY.
     */
    public enum EUSBServiceMode {
        MODE_UPDATE_SMIL,
        MODE_UPDATE_CONFIG,
        MODE_DO_REBOOT,
        MODE_GO_READY
    }

    /**
     * Set to config.xml on the session volume for every mount event, even when that file does not
     * exist; the countdown handler checks that it still exists before committing a config update.
     */
    public File configFile;

    /**
     * enter gets the parameters chosen by the caller of enterState, which is null when returning
     * to READY; onEvent gets the events routed to whichever state is current.
     */
    public interface IStateHandler {
        void enter(HashMap params);
        void onEvent(EUSBServiceEvent event);
    }

    /**
     * Being a non-static inner class, it can only be built through a service instance; params is
     * the raw map that each handler reads by key, such as usbpath or resultCode.
     */
    public class EUSBServiceEvent {
        public final EEventCode code;
        public final HashMap params;

        public EUSBServiceEvent(EEventCode code, HashMap params) {
            this.code = code; this.params = params;
        }
    }

    /**
     * Per-session values under the keys usbpath, userprefs, commitId, smilDir and needReboot.
     * ReadyStateHandler.enter clears it, so nothing survives a return to READY.
     */
    public HashMap sessionData;

    /**
     * Maps each EUSBServiceState to its single handler instance, built in initialize; enterState,
     * the receiver and the event thread all look up the current state's handler here.
     */
    public HashMap stateHandlers;

    /**
     * Passes params to the target state's handler; the handler's enter, not this method, assigns
     * the state field. Because it is synchronized on the service, it shares one lock with the
     * event thread's polling step and with the receiver. A state with no registered handler is
     * logged and the transition is dropped.
     */
    public final synchronized void enterState(EUSBServiceState state, HashMap params) {
        IStateHandler stateHandler = (IStateHandler) stateHandlers.get(state);
        if (stateHandler != null) {
            stateHandler.enter(params);
        } else {
            Log.e("USBService", "State handler missed: " + state.label);
        }
    }

    /**
     * Stores {id: default, path} under the key default in the adapi_media_list preferences, using
     * JSON null when path is null, and then broadcasts the change with path as an extra. apply
     * writes to disk asynchronously but updates the in-memory preferences at once, so
     * getDefaultMediaPath sees the new value immediately.
     */
    public final synchronized void setDefaultMedia(String path) {
        try {
            SharedPreferences sp = getSharedPreferences("adapi_media_list", Context.MODE_PRIVATE);
            JSONObject mediaInfo = new JSONObject();
            mediaInfo.put("id", "default");
            if (path == null) {
                mediaInfo.put("path", JSONObject.NULL);
            } else {
                mediaInfo.put("path", path);
            }
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("default", mediaInfo.toString());
            editor.apply();
            Intent intent = new Intent("com.norrelio.adapi.android.action.defaultMediaChanged");
            intent.putExtra("path", path);
            sendBroadcast(intent);
        } catch (JSONException e) {
            Log.e("USBService", "update default media info failed");
            e.printStackTrace();
        }
    }

    /**
     * The idle state. Only mount events are acted on here; unmount and message-result events match
     * no case and are ignored.
     */
    public class ReadyStateHandler implements IStateHandler {

        @Override
        public void enter(HashMap params) {
            state = EUSBServiceState.STATE_READY;
            // Clearing here drops the previous session's usbpath, so the unmount checks in the
            // other two handlers treat a missing path as a match for any volume.
            sessionData.clear();
        }

        @Override
        public void onEvent(EUSBServiceEvent event) {
            EEventCode eventCode = event.code;
            HashMap params = event.params;
            switch(eventCode) {
                // Runs on the event thread outside the service lock, so slow work in this case,
                // such as collecting logs, does not block the receiver.
                case EVENT_MOUNTED:
                    // read usb data summary
                    sessionData.put("usbpath", (String)params.get("usbpath"));
                    String usbPath = (String) sessionData.get("usbpath");
                    ConfigXml config = null;
                    configFile = new File(usbPath, "config.xml");
                    if (configFile.isFile()) {
                        try {
                            config = ConfigXml.load(configFile.toURI().toURL());
                        } catch (MalformedURLException ex) {
                            Log.e("USBService", "parse config xml '" + configFile.getAbsolutePath() + "': " + ex.toString());
                        }
                    }
                    // Tries three logins in order and stops at the first success: admin with an
                    // empty password, then the user and password from config.xml, then admin with
                    // the config's admin password. Without a readable config only the first
                    // attempt is made. If all of them fail, the import and SMIL steps are skipped
                    // but the debug check below still runs.
                    if (login("admin", "") || (config != null && login(config.user, config.password)) || (config != null && login("admin", config.adminPassword))) {
                        // The loop body runs once; break is used to leave the import steps early.
                        do { // usr prefs
                            // With no config, or with a config that has no user preferences, there
                            // is nothing to import, so the SMIL update is considered instead.
                            if (config == null) {
                                startSmilUpdate();
                                break;
                            }
                            JSONObject jsonPrefs = config.userPref;
                            if (jsonPrefs == null) {
                                startSmilUpdate();
                                break;
                            }
                            sessionData.put("userprefs", jsonPrefs.toString());

                            // check if usb config update is disabled by policy
                            if (policy.isPolicyDisabled("usbConfig")) {
                                break;
                            }
                            if (sessionData.get("userprefs") == null) {
                                break;
                            }
                            indicatorVisible.set(true);
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Intent indicatorService = new Intent(USBService.this, SignageService.class);
                                    startService(
                                            indicatorService.setAction(
                                                    indicatorVisible.get()
                                                            ? "com.norrelio.console.action.SHOW_STATUS_INDICATOR"
                                                            : "com.norrelio.console.action.HIDE_STATUS_INDICATOR"));
                                }
                            }, 0);

                            try {
                                String userPrefs = (String) sessionData.get("userprefs");
                                adapiContext.grantType = AdapiContext.GrantType.ACCESS_TOKEN;
                                // Posts the stored preferences JSON to the import task; the
                                // response decides which countdown follows.
                                adapiContext.request(
                                        "/v2/task/importConfiguration",
                                        userPrefs,
                                        "POST",
                                        new RESTApiCallbackInterface() {

                                            @Override
                                            public void onError(int code, String e) {
                                                // Any import error shows the failure message for
                                                // 180000 ms (three minutes), with MODE_GO_READY to
                                                // return to READY afterwards.
                                                HashMap params = new HashMap();
                                                params.put("mode", EUSBServiceMode.MODE_GO_READY);
                                                params.put("timeoutinmillisec", 180000L);
                                                params.put("message", getResources().getString(R.string.import_config_failed));
                                                enterState(EUSBServiceState.STATE_WAITING_COUNTDOWN, params);
                                            }

                                            @Override
                                            public void onSuccess(String result) {
                                                String commitId = "";
                                                boolean needSmilUpdate = false;
                                                // A parse problem leaves commitId empty, which sends
                                                // the flow to the SMIL check at the end of this
                                                // callback rather than to a countdown.
                                                try {
                                                    JSONObject res = new JSONObject(result);
                                                    commitId = res.optString("commitId");
                                                    JSONArray userPref = res.optJSONArray("userPref");
                                                    if (userPref != null) {
                                                        for (int i = 0; i < userPref.length(); i ++) {
                                                            JSONObject pref = userPref.optJSONObject(i);
                                                            if (pref != null) {
                                                                Object prefValue = pref.opt("value");
                                                                // A preference that comes back with a JSON null
                                                                // value counts as an import failure, and the first
                                                                // such entry ends the scan. Example: userPref
                                                                // [{value: 1}, {value: null}] sets needSmilUpdate at
                                                                // index 1.
                                                                if (JSONObject.NULL.equals(prefValue)) {
                                                                    needSmilUpdate = true;
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                    }
                                                } catch (Exception ignored) {
                                                }
                                                sessionData.put("commitId", commitId);
                                                // A non-empty commitId leads to a countdown: the
                                                // failure message for three minutes, or a 12000 ms
                                                // countdown in MODE_UPDATE_CONFIG whose confirmation
                                                // commits that id. An empty commitId falls through
                                                // to startSmilUpdate.
                                                if (!"".equals(commitId)) {
                                                    if (needSmilUpdate) {
                                                        HashMap params = new HashMap();
                                                        params.put("mode", EUSBServiceMode.MODE_GO_READY);
                                                        params.put("timeoutinmillisec", 180000L);
                                                        params.put("message", getResources().getString(R.string.import_config_failed));
                                                        enterState(EUSBServiceState.STATE_WAITING_COUNTDOWN, params);
                                                    } else {
                                                        HashMap params = new HashMap();
                                                        params.put("mode", EUSBServiceMode.MODE_UPDATE_CONFIG);
                                                        params.put("timeoutinmillisec", 12000L);
                                                        params.put("message",
                                                                getResources().getString(R.string.usb_config_ready) +
                                                                        "\n" +
                                                                        getResources().getString(R.string.unplug_usb_to_cancel));
                                                        enterState(EUSBServiceState.STATE_WAITING_COUNTDOWN, params);
                                                    }
                                                    return;
                                                }
                                                startSmilUpdate();
                                            }
                                        },
                                        false);
                            } catch (AdapiContext.GrantTypeNotResolvedException e) {
                                // A grant type that cannot be resolved leads to the same
                                // three-minute failure countdown as a server error.
                                Log.e("USBService", "GrantTypeNotResolvedException");
                                HashMap failParams = new HashMap();
                                failParams.put("mode", EUSBServiceMode.MODE_GO_READY);
                                failParams.put("timeoutinmillisec", 180000L);
                                failParams.put("message", getResources().getString(R.string.import_config_failed));
                                enterState(EUSBServiceState.STATE_WAITING_COUNTDOWN, failParams);
                            }
                        }  while (false);
                    }

                    // check debug directory
                    File debugDir = null;
                    // Looks for a top-level directory named DEBUG in any letter case; the loop
                    // does not break, so if several entries match once upper-cased, the last one
                    // listed wins.
                    File startupDir = new File(usbPath);
                    File[] files = startupDir.listFiles();
                    if (files != null) {
                        for (File f : files) {
                            if (f.isDirectory()) {
                                String name = f.getName().toUpperCase();
                                if ("DEBUG".equals(name)) {
                                    debugDir = f;
                                }
                            }
                        }
                    }
                    // check usb debug policy
                    if (debugDir != null && policy.isPolicyDisabled("usbDebug")) {
                        debugDir = null;
                    }
                    // When the directory cannot be written through its own path, three other
                    // routes to it are tried in order inside the labeled block; break resolve
                    // keeps the first writable one, and reaching the end of the block sets
                    // debugDir to null.
                    if (debugDir != null && !debugDir.canWrite()) {
                        // Content under /storage may not be writable through direct file paths,
                        // so try alternative paths to the same directory.
                        resolve: {
                            try {
                                // Try again with path from StorageManager
                                StorageVolumeCompat storageVolume = storageManager.findStorageVolume(new File(usbPath));
                                File directory = storageVolume.getDirectory();
                                String path = directory == null? null: directory.toString();
                                String internalPath;
                                try {
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                                        // Before Android R the internal path is read through a
                                        // hidden method by reflection; from R onward it stays
                                        // null, so this route is skipped. A failure inside the
                                        // invoked method is rethrown, caught by the outer catch,
                                        // and the next route is tried.
                                        internalPath = (String) StorageVolumeCompat.getInternalPathMethod.invoke(storageVolume.storageVolume);
                                    } else {
                                        internalPath = null;
                                    }
                                } catch (InvocationTargetException e) {
                                    throw new RuntimeException(e.getTargetException());
                                } catch (Exception e) {
                                    internalPath = null;
                                }
                                String debugPath = debugDir.getAbsolutePath();
                                // Only a debug path strictly inside the volume directory is
                                // rewritten, by replacing the volume directory text with the
                                // internal path.
                                if (path != null && internalPath != null && debugPath.startsWith(path + File.separator)) {
                                    File sdcard = new File(debugPath.replace(path, internalPath));
                                    if (sdcard.canWrite()) {
                                        debugDir = sdcard;
                                        break resolve;
                                    }
                                }
                            } catch (Exception ignored) {
                            }
                            try {
                                // Try again with real path
                                debugDir = new File(debugDir.getAbsolutePath().replace("/storage/", "/mnt/media_rw/"));
                                if (debugDir.canWrite()) {
                                    break resolve;
                                }
                            } catch (Exception ignored) {
                            }
                            // Try again with external dirs
                            File[] externalDirs = getExternalFilesDirs("DEBUG");
                            if (externalDirs != null) {
                                for (File dir : externalDirs) {
                                    if (dir != null && dir.getAbsolutePath().startsWith(usbPath + File.separator) && dir.canWrite()) {
                                        debugDir = dir;
                                        break resolve;
                                    }
                                }
                            }
                            debugDir = null;
                        }
                    }

                    // Debug capture runs synchronously on the event thread, between the indicator
                    // show posted here and a hide delayed by 5000 ms.
                    if (debugDir != null) {
                        indicatorVisible.set(true);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent indicatorService = new Intent(USBService.this, SignageService.class);
                                startService(
                                        indicatorService.setAction(
                                                indicatorVisible.get()
                                                        ? "com.norrelio.console.action.SHOW_STATUS_INDICATOR"
                                                        : "com.norrelio.console.action.HIDE_STATUS_INDICATOR"));
                            }
                        }, 0);
                        // Copy ADAPI log to storage
                        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1 && "RK3188-ADAPI".equals(adapiPlatform)) {
                            String deviceId = BuildCompat.ADAPI.getDefaultUuid(USBService.this);
                            String timestamp = timestampFormat.format(new Date());
                            // Output goes to DEBUG/<device id>/<GMT timestamp>, so each device,
                            // and each second on one device, gets its own folder.
                            File resultDir = new File(new File(debugDir, deviceId), timestamp);
                            DebugUtil.writeBugreport(new File(resultDir, "ADAPI.txt"));
                            DebugUtil.collectServiceLogs(USBService.this, resultDir);
                            SystemPropertiesCompat.setProperty("service.usbdebug.dir", resultDir.getAbsolutePath());
                            SystemPropertiesCompat.setProperty("ctl.start", "usb-debug");
                            do {
                                try {
                                    Thread.sleep(1000);
                                } catch (Exception ignored) {
                                }
                            } while ("running".equals(SystemPropertiesCompat.getProperty("init.svc.usb-debug", null)));
                        } else {
                            // Capture and collect bugreport
                            String deviceId = BuildCompat.ADAPI.getDefaultUuid(USBService.this);
                            // On other platforms every DebugUtil collector is called in turn,
                            // directly on this thread, ending with captureBugreport into
                            // bugreport.zip.
                            String timestamp = timestampFormat.format(new Date());
                            File resultDir = new File(new File(debugDir, deviceId), timestamp);
                            DebugUtil.writeBugreport(new File(resultDir, "ADAPI.txt"));
                            DebugUtil.collectPlayerLogs(USBService.this, resultDir);
                            DebugUtil.collectServiceLogs(USBService.this, resultDir);
                            DebugUtil.collectPersistedUriLogs(USBService.this, resultDir);
                            DebugUtil.captureBugreport(USBService.this, new File(resultDir, "bugreport.zip"));
                        }
                        // The hide is delayed by 5000 ms, so the indicator stays up for five more
                        // seconds after capture ends; as with every toggle, the flag value read at
                        // run time decides the action.
                        indicatorVisible.set(false);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent indicatorService = new Intent(USBService.this, SignageService.class);
                                startService(
                                        indicatorService.setAction(
                                                indicatorVisible.get()
                                                        ? "com.norrelio.console.action.SHOW_STATUS_INDICATOR"
                                                        : "com.norrelio.console.action.HIDE_STATUS_INDICATOR"));
                            }
                        }, 5000);
                    } else {
                        // Without a debug folder the flag is cleared at once; a show runnable
                        // posted earlier in this event that has not yet run will read false as
                        // well.
                        indicatorVisible.set(false);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent indicatorService = new Intent(USBService.this, SignageService.class);
                                startService(
                                        indicatorService.setAction(
                                                indicatorVisible.get()
                                                        ? "com.norrelio.console.action.SHOW_STATUS_INDICATOR"
                                                        : "com.norrelio.console.action.HIDE_STATUS_INDICATOR"));
                            }
                        }, 0);
                    }
                    break;
            }
        }
    }

    /**
     * Shows a timed message and waits either for its result or for the session volume to be
     * removed; the mode stored on entry decides where each outcome leads.
     */
    public class WaitingCountDownStateHandler implements IStateHandler {

        public EUSBServiceMode mode;

        @Override
        public void enter(HashMap params) {
            // Entering this state while already in it is refused and logged, so a second countdown
            // requested during one is dropped and the first mode stays in force.
            if (state == EUSBServiceState.STATE_WAITING_COUNTDOWN) {
                String errorMessage = state.label + " is not re-enterable";
                Log.e("USBService", errorMessage);
                return;
            }

            state = EUSBServiceState.STATE_WAITING_COUNTDOWN;

            mode = (EUSBServiceMode)params.get("mode");
            String title = (String)params.get("title");
            String message = (String)params.get("message");
            // timeoutinmillisec is required; every caller in this file supplies it as a Long.
            long timeoutInMillisecond = ((Number)params.get("timeoutinmillisec")).longValue();

            // The message is posted to handler, so it is shown on that thread rather than on
            // whichever thread entered the state.
            handler.post(new MessageRunnable(USBService.this, message, timeoutInMillisecond, 1));
        }

        @Override
        public void onEvent(EUSBServiceEvent event) {
            EEventCode eventCode = event.code;
            HashMap params = event.params;
            switch(eventCode) {
                case EVENT_UNMOUNTED:
                    // MODE_DO_REBOOT has no case here, so pulling the volume during the reboot
                    // countdown does not stop the reboot.
                    switch (mode) {
                        case MODE_UPDATE_SMIL:
                        case MODE_UPDATE_CONFIG:
                        case MODE_GO_READY:
                            String eventUsbPath = (String)params.get("usbpath");
                            String currentUsbPath = (String)sessionData.get("usbpath");
                            // only react to the usb path of the current session
                            if (currentUsbPath != null && !currentUsbPath.equals(eventUsbPath)) {
                                break;
                            }
                            // Cancelling relaunches the app's launch intent and then returns to
                            // READY, which clears the session.
                            startActivity(app.getLaunchIntent());

                            enterState(EUSBServiceState.STATE_READY, null);
                            break;
                    }
                    break;
                case EVENT_MESSAGE_RESULT:
                    // A resultCode of 0 cancels and any other value proceeds.
                    int result = (int)params.get("resultCode");
                    switch (mode) {
                        case MODE_UPDATE_SMIL:
                        case MODE_UPDATE_CONFIG:
                            // A config update is also cancelled when configFile no longer exists
                            // at this point, whatever the result code.
                            if (result == 0 || (mode == EUSBServiceMode.MODE_UPDATE_CONFIG && !configFile.exists())) {
                                startActivity(app.getLaunchIntent());
                                enterState(EUSBServiceState.STATE_READY, null);
                                break;
                            }

                            // start updating
                            HashMap newParams = new HashMap();
                            newParams.put("mode",mode);
                            enterState(EUSBServiceState.STATE_UPDATING, newParams);
                            break;
                        case MODE_GO_READY:
                            startActivity(app.getLaunchIntent());

                            enterState(EUSBServiceState.STATE_READY, null);
                            break;
                        case MODE_DO_REBOOT:
                            // READY is entered first, clearing the session; the reboot follows a
                            // 5000 ms pause on the thread that delivered the result, and an
                            // interrupt only shortens that pause.
                            enterState(EUSBServiceState.STATE_READY, null);

                            // sleep for a while
                            try {
                                Thread.sleep(5000);
                            } catch (InterruptedException e) {
                            }

                            // reboot
                            DeviceAdminFactory.DEFAULT_INSTANCE.getDeviceAdmin(USBService.this).rebootDevice();
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Runs the SMIL copy or the config commit on a new worker thread. It ends by entering
     * WAITING_COUNTDOWN with a result message, or by entering READY after a successful SMIL copy.
     * Unmounting the session volume, or a message result of 0, interrupts the worker.
     */
    public class UpdatingStateHandler implements IStateHandler {

        public EUSBServiceMode mode;
        public Thread thread;

        public UpdatingStateHandler() {
            mode = null;
            thread = null;
        }

        @Override
        public void enter(HashMap params) {
            if (state == EUSBServiceState.STATE_UPDATING) {
                String errorMessage = state.label + " is not re-enterable";
                Log.e("USBService", errorMessage);
                return;
            }

            state = EUSBServiceState.STATE_UPDATING;

            mode = (EUSBServiceMode)params.get("mode");
            thread = null;

            thread = new Thread() {
                @Override
                public void run() {
                    // mode is read from the handler field when the thread runs; enter assigns it
                    // just before start.
                    switch (mode) {
                        case MODE_UPDATE_SMIL:
                            File smilDir = (File)sessionData.get("smilDir");
                            do {
                                // A missing or non-directory smilDir and a folder without
                                // index.smil both show the missing-index message and return to
                                // READY after 180000 ms.
                                if (smilDir == null || !smilDir.isDirectory()) {
                                    Long timeInMillisecond = 180000L;
                                    HashMap params = new HashMap();
                                    params.put("mode", EUSBServiceMode.MODE_GO_READY);
                                    params.put("timeoutinmillisec", timeInMillisecond);
                                    params.put("message",
                                            getResources().getString(R.string.missing_smil_index));
                                    enterState(EUSBServiceState.STATE_WAITING_COUNTDOWN, params);
                                    break;
                                }
                                String[] files = smilDir.list();
                                boolean hasIndexSmil = false;
                                // index.smil is matched ignoring case and must be a regular file
                                // directly inside the folder; subfolders are not searched.
                                for (String file : files) {
                                    File f = new File(smilDir.getAbsolutePath(), file);
                                    if (f.isFile()) {
                                        if (file.toLowerCase().equals("index.smil")) {
                                            hasIndexSmil = true;
                                        }
                                    }
                                }
                                if (!hasIndexSmil) {
                                    Long timeInMillisecond = 180000L;
                                    HashMap params = new HashMap();
                                    params.put("mode", EUSBServiceMode.MODE_GO_READY);
                                    params.put("timeoutinmillisec", timeInMillisecond);
                                    params.put("message",
                                            getResources().getString(R.string.missing_smil_index));
                                    enterState(EUSBServiceState.STATE_WAITING_COUNTDOWN, params);
                                    break;
                                }
                                String usbCopyingMessage = getResources().getString(R.string.copying_usb_smil);
                                // The copying message is posted with a timeout of -1, and the copy
                                // starts without waiting for that message to appear.
                                handler.post(new MessageRunnable(USBService.this, usbCopyingMessage, -1L, 1));
                                // Before copying, the start app is cleared and the records from
                                // any previous copy are deleted.
                                unsetAppStart();
                                deleteUsbData();
                                final long begin = SystemClock.elapsedRealtime();
                                boolean result = copyUsbData(smilDir, "/user-data/usbdata");
                                // Thread.interrupted reads and clears the flag in one step: the
                                // reading tells an abort apart from a failure, and clearing it
                                // keeps a stale interrupt from cutting short the sleep that
                                // follows.
                                boolean interrupted = Thread.interrupted();
                                final long end = SystemClock.elapsedRealtime();
                                if (!result) {
                                    unsetAppStart();
                                    deleteUsbData();
                                    Long timeInMillisecond;
                                    HashMap params = new HashMap();
                                    params.put("mode", EUSBServiceMode.MODE_GO_READY);
                                    // An aborted copy shows the aborted message for 12000 ms, and
                                    // any other failure shows the failed message for 180000 ms;
                                    // both first clear the start app and delete the partly copied
                                    // records.
                                    if (interrupted) {
                                        timeInMillisecond = 12000L;
                                        params.put("timeoutinmillisec", timeInMillisecond);
                                        params.put("message", getResources().getString(R.string.copying_files_aborted));
                                    } else {
                                        timeInMillisecond = 180000L;
                                        params.put("timeoutinmillisec", timeInMillisecond);
                                        params.put("message", getResources().getString(R.string.copying_files_failed));
                                    }
                                    enterState(EUSBServiceState.STATE_WAITING_COUNTDOWN, params);
                                    break;
                                }
                                // Pauses for as long as the copy took, capped at 2000 ms: a 700 ms
                                // copy sleeps 700 ms and a 5 s copy sleeps 2000 ms. An interrupt
                                // during the pause just ends it.
                                final long sleepTime = Math.max(0, Math.min(end - begin, 2000));
                                if (sleepTime > 0) {
                                    try {
                                        Thread.sleep(sleepTime);
                                    } catch (InterruptedException e) {
                                    }
                                }
                                try {
                                    adapiContext.grantType = AdapiContext.GrantType.ACCESS_TOKEN;
                                    // Points the start app at the player's SMIL activity, with the
                                    // copied index.smil addressed through http on localhost port
                                    // 8080 under the same usbdata path.
                                    adapiContext.request(
                                            "v2/app/start",
                                            "{'packageName':'com.norrelio.player','className':'com.norrelio.player.SmilActivity','action':'android.intent.action.VIEW', 'uri':'http://localhost:8080/v2/user-data/usbdata/index.smil'}",
                                            "POST",
                                            new RESTApiCallbackInterface() {

                                                @Override
                                                public void onError(int code, String e) {
                                                    Log.e("USBService", "set appStart: (" + code + ") " + e);
                                                }

                                                @Override
                                                public void onSuccess(String result) {
                                                    // do nothing here.
                                                }
                                            },
                                            false);
                                } catch (Exception e) {
                                    Log.e("USBService", "set appStart: " + e.toString());
                                }

                                try {
                                    // Clears disableAutoStart for this console app, reusing the
                                    // access-token grant set for the request above.
                                    adapiContext.request(
                                            "v2/app/settings/com.norrelio.console/update",
                                            "{'settings':[{'name':'disableAutoStart','value':false}]}",
                                            "POST",
                                            new RESTApiCallbackInterface() {

                                                @Override
                                                public void onError(int code, String e) {
                                                    Log.e("USBService", "unset disableAutoStart: (" + code + ") " + e);
                                                }

                                                @Override
                                                public void onSuccess(String result) {
                                                    // do nothing here.
                                                }
                                            },
                                            false);
                                } catch (Exception e) {
                                    Log.e("USBService", "unset disableAutoStart: " + e.toString());
                                }
                                try {
                                    adapiContext.grantType = AdapiContext.GrantType.ACCESS_TOKEN;
                                    // Posts mode start to v2/app/switch; unlike the other requests
                                    // in this file, it passes true as the last argument.
                                    adapiContext.request(
                                            "v2/app/switch",
                                            "{'mode':'start'}",
                                            "POST",
                                            new RESTApiCallbackInterface() {

                                                @Override
                                                public void onError(int code, String e) {
                                                    Log.e("USBService", "appStart: (" + code + ") " + e);
                                                }

                                                @Override
                                                public void onSuccess(String result) {
                                                    // do nothing here.
                                                }
                                            },
                                            true);
                                } catch (Exception e) {
                                    Log.e("USBService", "appStart: " + e.toString());
                                }
                                // All three requests only log their failures, so READY is entered
                                // whether or not they succeeded.
                                enterState(EUSBServiceState.STATE_READY, null);
                            } while (false);
                            break;
                        case MODE_UPDATE_CONFIG:
                            try {
                                // The body is built by string concatenation, so a missing commitId
                                // becomes the text null inside the quotes.
                                String params = "{'commitId': '" + (String) sessionData.get("commitId") + "' }";
                                adapiContext.grantType = AdapiContext.GrantType.ACCESS_TOKEN;
                                adapiContext.request(
                                        "/v2/task/commitConfiguration",
                                        params,
                                        "POST",
                                        new RESTApiCallbackInterface() {

                                            @Override
                                            public void onError(int code, String e) {
                                                // A failed commit stores needReboot as false and
                                                // shows the failure message for three minutes before
                                                // returning to READY.
                                                HashMap params = new HashMap();
                                                params.put("mode", EUSBServiceMode.MODE_GO_READY);
                                                params.put("timeoutinmillisec", 180000L);
                                                params.put("message", getResources().getString(R.string.usb_config_failed));
                                                sessionData.put("needReboot", false);
                                                enterState(EUSBServiceState.STATE_WAITING_COUNTDOWN, params);
                                            }

                                            @Override
                                            public void onSuccess(String result) {
                                                // needReboot defaults to true, so a reply without a
                                                // readable restartRequired leads to the reboot
                                                // countdown.
                                                boolean needReboot = true;
                                                try {
                                                    JSONObject res = new JSONObject(result);
                                                    needReboot = res.getBoolean("restartRequired");
                                                } catch (Exception ex) {
                                                }
                                                sessionData.put("needReboot", needReboot);
                                                HashMap params = new HashMap();
                                                // Both outcomes show the completed message for 12000
                                                // ms; only the mode differs, and it decides whether
                                                // the countdown ends in a reboot or in a return to
                                                // READY.
                                                if (needReboot) {
                                                    params.put("mode", EUSBServiceMode.MODE_DO_REBOOT);
                                                    params.put("timeoutinmillisec", 12000L);
                                                    params.put("message",
                                                            getResources().getString(R.string.usb_config_completed));
                                                    enterState(EUSBServiceState.STATE_WAITING_COUNTDOWN, params);
                                                } else {
                                                    params.put("mode", EUSBServiceMode.MODE_GO_READY);
                                                    params.put("timeoutinmillisec", 12000L);
                                                    params.put("message", getResources().getString(R.string.usb_config_completed));
                                                    enterState(EUSBServiceState.STATE_WAITING_COUNTDOWN, params);
                                                }
                                            }
                                        },
                                        false);
                            } catch (AdapiContext.GrantTypeNotResolvedException e) {
                                sessionData.put("needReboot", false);
                                HashMap params = new HashMap();
                                params.put("mode", EUSBServiceMode.MODE_GO_READY);
                                params.put("timeoutinmillisec", 180000L);
                                params.put("message", getResources().getString(R.string.usb_config_failed));
                                enterState(EUSBServiceState.STATE_WAITING_COUNTDOWN, params);
                            }
                            break;
                    }


                }
            };
            thread.start();
        }

        /**
         * Only interrupts the worker; in the SMIL path, copyUsbData stops at the next file and the
         * post-copy sleep ends early.
         */
        @Override
        public void onEvent(EUSBServiceEvent event) {
            EEventCode eventCode = event.code;
            HashMap params = event.params;
            switch(eventCode) {
                case EVENT_UNMOUNTED:
                    // usb removed, so interrupt thread
                    String eventUsbPath = (String)params.get("usbpath");
                    String currentUsbPath = (String)sessionData.get("usbpath");
                    // only react to the usb path of the current session
                    if (currentUsbPath != null && !currentUsbPath.equals(eventUsbPath)) {
                        break;
                    }
                    thread.interrupt();
                    break;
                case EVENT_MESSAGE_RESULT:
                    int resultCode = (int)params.get("resultCode");
                    // A non-zero result is ignored while updating; a result of 0 interrupts the
                    // worker just as an unplug does.
                    if (resultCode != 0) {
                        break;
                    }
                    // dialog is dismissed, so interrupt thread
                    thread.interrupt();
                    break;
            }
        }
    }

    /**
     * Drains mountQueue; initialize creates and starts it, and stopMonitoring interrupts it.
     */
    public Thread eventThread;

    /**
     * Mount paths offered by the receiver and polled by the event thread; an unmount removes its
     * path, so a volume pulled before the event thread reaches it is dropped.
     */
    public ConcurrentLinkedQueue mountQueue;

    /**
     * Volumes that were mounted or still being checked at initialization. The event thread skips
     * the session steps for these paths after setting the default media, and an unmount removes
     * the path so that a later remount is processed in full.
     */
    public Vector mountedPaths;

    public BroadcastReceiver mediaReceiver;

    /**
     * Undoes initialize: interrupts the event thread, unregisters the receiver and closes both
     * gates, so the receiver waits on receiverGate until a later initialize opens it again.
     * Unregistering a receiver that is not registered throws IllegalArgumentException, which is
     * ignored.
     */
    public final void stopMonitoring() {
        if (!running) {
            return;
        }

        running = false;
        pendingCount = 0;
        eventThread.interrupt();
        try {
            unregisterReceiver(mediaReceiver);
        } catch (IllegalArgumentException ex) {}
        serviceGate.close();
        receiverGate.close();
    }

    /**
     * Enables the adapi client options and starts the helper init service for each attached USB
     * device with vendor 0x1EF1 and product 0x0001; monitoring itself does not begin until a
     * client calls initialize through the binder.
     */
    @Override
    public void onCreate() {
        Log.i("USBService", "onCreate");
        super.onCreate();
        adapiContext.options.enabled = true;

        // Start the platform helper service for the matching attached usb device
        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        for (UsbDevice usbDevice : usbManager.getDeviceList().values()) {
            int vid = usbDevice.getVendorId();
            int pid = usbDevice.getProductId();
            if (vid == 0x1EF1 && pid == 0x0001) {
                SystemPropertiesCompat.setProperty("ctl.start", "platform_helper");
            }
        }
    }

    @Override
    public void onLowMemory() {
        Log.i("USBService", "Low on memory");
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        Log.i("USBService", "onDestroy");
        super.onDestroy();

        // stopMonitoring returns at once if initialize never ran, because running is still false.
        stopMonitoring();
    }

    /**
     * The only start action handled opens the adoption screen with auto set and no particular
     * volume; any other action, or a null intent, does nothing. START_NOT_STICKY means the system
     * does not recreate the service after killing it unless new start requests are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null? null: intent.getAction();
        if ("com.norrelio.console.action.FORMAT_EXPANSION".equals(action)) {
            openMedia(null, true);
        }
        return START_NOT_STICKY;
    }

    /**
     * The binder that onBind hands to clients; getService gives in-process callers the service
     * itself, and initialize is what starts monitoring.
     */
    public class UsbServiceInternal extends Binder implements IUsbServiceInternal {

        public USBService getService() {
            return USBService.this;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public void initialize(ISignageService signageService) {
            // Calling initialize again stops the previous event thread and receiver before new
            // ones are created.
            if (running) {
                stopMonitoring();
            }
            running = true;

            // Initialize service and get ISignageService instance
            app = (SignageServiceApp) getApplication();
            policy = app.servicePolicy;
            USBService.this.signageService = signageService;
            // new Handler() binds to the looper of the thread calling initialize, which must have
            // one; all indicator and message runnables run there.
            USBService.this.handler = new Handler();

            storageManager = StorageManagerCompat.from(USBService.this);

            indicatorVisible = new AtomicBoolean(false);

            pendingCount = 0;
            // Clears any default media left from before; the volume scan below sets it again for
            // each mounted stick.
            setDefaultMedia(null);
            // Register receiver for external storage mount events
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_REMOVED);
            filter.addAction(Intent.ACTION_MEDIA_NOFS);
            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTABLE);
            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            // Media actions carry file URIs, so this filter needs the file scheme. The USB attach
            // and detach actions carry no data, and a filter with a data scheme does not match
            // intents without data, so they are registered with separate filters below.
            filter.addDataScheme("file");

            final USBService service = USBService.this;
            mountQueue = new ConcurrentLinkedQueue();
            eventThread = new Thread() {
                @Override
                public void run() {
                    while (!isInterrupted()) {
                        try {
                            // Polls every 500 ms; an interrupt during the sleep ends the loop, and
                            // one that arrives at any other time is caught by the loop condition.
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            break;
                        }
                        IStateHandler stateHandler = null;
                        EUSBServiceEvent event = null;
                        synchronized (service) {
                            // Queued mounts wait while a countdown or an update is in progress and
                            // are processed once the machine is back in READY.
                            if (state != EUSBServiceState.STATE_READY) {
                                continue;
                            }
                            // One path per tick, so several sticks are handled at least 500 ms
                            // apart.
                            String path = (String) mountQueue.poll();
                            if (path == null) {
                                continue;
                            }
                            StorageVolumeCompat volume = storageManager.findStorageVolume(new File(path));
                            if (volume == null) {
                                continue;
                            }
                            StorageVolume storageVolume = volume.storageVolume;
                            // Only removable, non-emulated volumes in the mounted state are
                            // considered; any other path is dropped from the queue, not retried.
                            if (storageVolume == null || !storageVolume.isRemovable() || storageVolume.isEmulated()) {
                                continue;
                            }
                            if (!"mounted".equals(storageVolume.getState())) {
                                continue;
                            }
                            // With auto-format on, an adoptable volume is sent to the adoption
                            // screen instead of being used as media.
                            if (isAutoFormatEnabled() && storageManager.isAdoptable(new File(path))) {
                                openMedia(path, false);
                                continue;
                            }
                            // The default media is set even for volumes already seen at
                            // initialization; only the steps after this check are skipped for
                            // them.
                            setDefaultMedia(path);
                            if (mountedPaths.contains(path)) {
                                continue;
                            }
                            // Here the directory check runs before the flag check, the reverse of
                            // the initialization scan, and the remodel check runs only for mounts
                            // that arrive through the queue.
                            checkProductionTestDir(path);
                            checkProductionTestFlag(path);
                            launchUpdateIfRemodel(service, path);

                            // Query the disk flags of the volume through hidden APIs
                            Boolean isSdcard = null;
                            // On Android N and later, the disk behind the volume is looked up by
                            // UUID through hidden StorageManager methods; any reflection failure
                            // leaves the flag null, and the same lookup is repeated below to read
                            // the USB flag.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                try {
                                    Object volumeInfo = StorageManagerCompat.findVolumeByUuidMethod.invoke(storageManager.storageManager, volume.getUuid());
                                    Object diskInfo = StorageManagerCompat.getDiskMethod.invoke(volumeInfo);
                                    isSdcard = (Boolean) StorageManagerCompat.isSdMethod.invoke(diskInfo);
                                } catch (Exception ignored) {
                                }
                            }

                            Boolean isUsb = null;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                try {
                                    Object volumeInfo = StorageManagerCompat.findVolumeByUuidMethod.invoke(storageManager.storageManager, volume.getUuid());
                                    Object diskInfo = StorageManagerCompat.getDiskMethod.invoke(volumeInfo);
                                    isUsb = (Boolean) StorageManagerCompat.isUsbMethod.invoke(diskInfo);
                                } catch (Exception ignored) {
                                }
                            }

                            // A volume flagged as an SD card gets no session; USB-flagged and
                            // unflagged volumes both go ahead and differ only in the log line.
                            if (Boolean.TRUE.equals(isSdcard)) {
                                Log.i("USBService", "Volume " + path + " is flagged as sdcard");
                                continue;
                            }
                            if (Boolean.TRUE.equals(isUsb)) {
                                Log.i("USBService", "Volume " + path + " is flagged as usb");
                            } else {
                                Log.i("USBService", "Volume " + path + " is not flagged as either sdcard or usb");
                            }
                            HashMap params = new HashMap();
                            params.put("usbpath", path);
                            EUSBServiceEvent usbServiceEvent = new EUSBServiceEvent(EEventCode.EVENT_MOUNTED, params);
                            // The handler is looked up under the lock but called after the lock is
                            // released, so a long mount session does not block the receiver.
                            stateHandler = (IStateHandler) stateHandlers.get(state);
                            event = usbServiceEvent;
                        }
                        if (stateHandler != null && event != null) {
                            stateHandler.onEvent(event);
                        }
                    }
                }
            };

            mediaReceiver = new BroadcastReceiver() { // called by main thread
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Wait for initialization to complete
                    while (!receiverGate.block(10000));
                    // While this flag file exists, all media and USB broadcasts are dropped rather
                    // than queued.
                    if (new File("/norrelio_hack/firmware_updating").exists()) {
                        // Ignore potential usb events during firmware update
                        return;
                    }
                    String action = intent.getAction();
                    synchronized (service) {
                        if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
                            String path = intent.getData().getPath();
                            Log.i("USBService", "Volume update: path = " + path + ", action = "+ action);
                            // post to event queue
                            if (!mountQueue.offer(path)) {
                                Log.e("USBService", "Enqueue mounted event failed: " + path);
                            }
                        } else if (Intent.ACTION_MEDIA_UNMOUNTED.equals(action) || Intent.ACTION_MEDIA_REMOVED.equals(action)) {
                            String path = intent.getData().getPath();
                            Log.i("USBService", "Volume update: path = " + path + ", action = " + action);
                            // dequeue from event queue
                            mountQueue.remove(path);
                            mountedPaths.remove(path);
                            String defaultPath = getDefaultMediaPath(USBService.this);
                            // The default media is cleared only when the removed volume is the
                            // recorded one.
                            if (path.equals(defaultPath)) {
                                setDefaultMedia(null);
                            }
                            HashMap params = new HashMap();
                            params.put("usbpath", path);
                            // The current state's handler gets the event while the lock is held:
                            // READY ignores it, the countdown may cancel, and updating interrupts
                            // its worker.
                            EUSBServiceEvent usbServiceEvent = new EUSBServiceEvent(EEventCode.EVENT_UNMOUNTED, params);
                            ((IStateHandler) stateHandlers.get(state)).onEvent(usbServiceEvent);
                        } else if (Intent.ACTION_MEDIA_NOFS.equals(action) || Intent.ACTION_MEDIA_UNMOUNTABLE.equals(action)) {
                            String path = intent.getData().getPath();
                            Log.i("USBService", "Volume update: path = " + path + ", action = "+ action);
                            // With auto-format on, a volume with no usable filesystem is offered
                            // for adoption; otherwise it is ignored.
                            if (isAutoFormatEnabled() && storageManager.isAdoptable(new File(path))) {
                                openMedia(path, false);
                            }
                        } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                            // start helper
                            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                            boolean isHelperDevice = false;
                            int vid = device.getVendorId();
                            int pid = device.getProductId();
                            // Same vendor and product pair as in onCreate; the helper is started
                            // only if ps does not already list it.
                            if (vid == 0x1EF1 && pid == 0x0001) {
                                isHelperDevice = true;
                            }
                            if (isHelperDevice) {
                                if (!isPlatformHelperRunning(USBService.this)) {
                                    SystemPropertiesCompat.setProperty("ctl.start", "platform_helper");
                                }
                            }
                        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                        }
                    }
                }
            };

            // The same receiver is registered with three different filters; the single
            // unregisterReceiver call in stopMonitoring removes all of them.
            registerReceiver(mediaReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED));
            registerReceiver(mediaReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
            registerReceiver(mediaReceiver, filter);

            // initialize usb monitoring service state
            state = EUSBServiceState.STATE_READY;

            // initialize state handlers
            stateHandlers = new HashMap();
            // One handler instance per state, reused across sessions, so fields such as mode and
            // thread keep their values between visits.
            stateHandlers.put(EUSBServiceState.STATE_READY, new ReadyStateHandler());
            stateHandlers.put(EUSBServiceState.STATE_WAITING_COUNTDOWN, new WaitingCountDownStateHandler());
            stateHandlers.put(EUSBServiceState.STATE_UPDATING, new UpdatingStateHandler());

            // initialize session data
            sessionData = new HashMap();
            mountedPaths = new Vector();

            // only the first adoptable volume is offered for formatting, so record it
            String sdcardPath = null;

            // Check Mounted Volumes
            for (StorageVolumeCompat volume: (ArrayList<StorageVolumeCompat>) storageManager.listVolumes()) {
                // Each volume is handled inside its own try, so a failure on one, such as a null
                // state reaching the switch, skips only that volume.
                try {
                    StorageVolume storageVolume = volume.storageVolume;
                    String state = storageVolume != null ? storageVolume.getState() : null;
                    File directory = volume.getDirectory();
                    String path = directory == null? null: directory.toString();
                    Log.i("USBService", "Volume init: path = " + path + ", state = " + state);
                    if (storageVolume == null || !storageVolume.isRemovable() || storageVolume.isEmulated()) {
                        continue;
                    }
                    switch (state) {
                        case "mounted":
                            // The adoptable volume recorded here skips default media, the
                            // production checks and mountedPaths, so its next mount broadcast goes
                            // through the event thread's full handling; a second adoptable volume
                            // is treated as ordinary media.
                            if (isAutoFormatEnabled() && storageManager.isAdoptable(new File(path)) && sdcardPath == null) {
                                sdcardPath = path;
                                continue;
                            }
                            setDefaultMedia(path);
                            checkProductionTestFlag(path);
                            checkProductionTestDir(path);
                            mountedPaths.add(path);
                            break;
                        // A volume still being checked also goes into mountedPaths, so its coming
                        // mount broadcast only updates the default media.
                        case "checking":
                            mountedPaths.add(path);
                            break;
                    }
                } catch (Exception ignored) {
                }
            }

            // Opens the adoption screen even when no adoptable volume was found; sdcardPath is
            // then null, and openMedia asks for no particular volume.
            if (isAutoFormatEnabled()) {
                openMedia(sdcardPath, false);
            }

            // The event thread starts and the gates open only after the handlers, session data and
            // mountedPaths exist, so neither queued events nor the waiting receiver can see them
            // unset.
            eventThread.start();
            receiverGate.open();
            serviceGate.open();
        }
    }

    /**
     * A single binder created with the service and returned to every client that binds.
     */
    public final IBinder binder = new UsbServiceInternal();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

}
