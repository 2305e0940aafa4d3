/*
 * Watches removable storage from a long-lived Android service. When a USB drive or external SD
 * card is mounted while the service is idle, it either imports a config.xml through the device
 * REST API or copies a SMIL folder into the local file store and makes the SMIL player the start
 * app. MediaStatusBroadcastReceiver funnels system media events and the dialog activity's
 * broadcasts into one synchronized handler. Progress lives in a static status code: startCountdown
 * and startDialog park the current status in _previousServiceStatus and switch to
 * STATUS_WAIT_DIALOG, and the dialog's COUNTDOWN_COMPLETE broadcast resumes the step that matches
 * the saved status. onStartCommand must run first: it registers the receiver, records volumes
 * already present at boot, picks the file database path and opens the two condition variables that
 * other threads wait on.
 */
package com.norrelio.console.usbd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.ConditionVariable;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.norrelio.adapi.android.AdapiService;
import com.norrelio.adapi.client.AdapiContext.GrantType;
import com.norrelio.adapi.client.AdapiContext.GrantTypeNotResolvedException;
import com.norrelio.adapi.util.ConfigUtil;
import com.norrelio.adapi.util.RESTApiCallbackInterface;
import com.norrelio.android.ReflectionUtil;
import com.norrelio.console.USBActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * adapiContext is inherited from AdapiService and shared by every REST call here, so each call
 * first sets the grant type it needs on that same context.
 */
public class USBService extends AdapiService {
    public static final String TAG = "USBService";

    /**
     * Error codes stored in _serviceStatus. ERROR_INDEXSMIL_MISSED and ERROR_INSTALL_FAILED both
     * hold -10, so a status of -10 compares equal to either name, and the ERROR_INDEXSMIL_MISSED
     * case of the COUNTDOWN_COMPLETE switch also catches it.
     */
    public static final int ERROR_INDEXSMIL_MISSED	=	-10; /* SMIL file missed*/
    public static final int ERROR_INSTALL_FAILED	=	-10; /* Item install failed*/
    public static final int ERROR_SMILFOLDER_MISSED	=	-11; /* SMIL forder missed*/

    /**
     * Workflow states run consecutively from 0 to 6 and are what startCountdown saves for the
     * COUNTDOWN_COMPLETE switch to resume.
     */
    public static final int STATUS_READY 			=           0;
    public static final int STATUS_SCANNING                     =           1;/*start scanning*/
    public static final int STATUS_CONFIG 			=      /* 2 */ STATUS_SCANNING+1;
    public static final int STATUS_CONFIG_COMPLETE              =    /* 3 */   STATUS_CONFIG+1;
    public static final int STATUS_MAPPING_DPF                  =    /* 4 */   STATUS_CONFIG_COMPLETE+1;
    public static final int STATUS_INSTALL_PL                   =    /* 5 */   STATUS_MAPPING_DPF+1;
    public static final int STATUS_INSTALL_DONE	                =    /* 6 */   STATUS_INSTALL_PL+1;
    /**
     * STATUS_WAIT_DIALOG is 99 and STATUS_CANCEL is 98, outside the 0 to 6 workflow range, so
     * neither can be mistaken for a resumable step.
     */
    public static final int STATUS_WAIT_DIALOG	                =    /* 99*/   98+1;
    public static final int STATUS_CANCEL	                =    /* 98*/   STATUS_WAIT_DIALOG-1;

    /**
     * Static, so one status is shared by every instance and by the copy thread; it is written
     * through the synchronized setStatus but read without locking in several places.
     */
    private static int _serviceStatus;
    /**
     * Status current when the last countdown or dialog opened; the COUNTDOWN_COMPLETE branch
     * switches on it to pick which step continues.
     */
    private static int _previousServiceStatus;

    public static final String NORRELIO_PLAYER_PACKAGE = "com.norrelio.player";
    public static final String EZPlayer = "com.norrelio.easyPlay.easyPlay";
    public static final String EZPlayerPackage = "com.norrelio.easyPlay";
    /**
     * Writes the millisecond value zero-padded to seven digits before a literal Z, e.g. 45 ms
     * gives .0000045Z; copyToDevice sets the zone to GMT before formatting, since SimpleDateFormat
     * otherwise uses the device zone.
     */
    private SimpleDateFormat ISO8601FORMAT = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSSSSSS'Z'");
    /**
     * Set when a config import starts. configSystem clears it only when the commit reply has
     * restartRequired false, and doConfigCompleted reboots while it is still true.
     */
    private boolean m_configneedreboot = false;

    /**
     * Last dialog intent built by startCountdown or startDialog, kept so it can be broadcast again
     * once a freshly launched USBActivity reports ACTIVITY_STARTED.
     */
    private Intent m_showdialogintent;
    /**
     * True after USBActivity broadcasts ACTIVITY_STARTED and false again after COUNTDOWN_CANCELED;
     * it decides whether a dialog is broadcast directly or the activity is launched first.
     */
    private boolean m_activitystarted = false;
    private boolean m_issmilenbaled = false;
    private static String start_app;
    /**
     * Commit id returned by the import call; m_commitstr wraps it as the JSON body of the later
     * commit call.
     */
    private String m_commitid = "";
    private String m_commitstr = "";

    /**
     * SMIL directory found at the root of the last handled drive, or null; doPlaylistInstall
     * copies from it after the countdown.
     */
    private File m_smildir = null;

    /**
     * Starts true, so SMIL copying stays off until setDisableUSBSmil(false) is called.
     */
    private static boolean _isUSBSmilDisabled = true;

    private String m_ConfigPath = "";

    /**
     * Worker that copies the SMIL tree; GOING_HOME and doHandleUnmounted interrupt it while it is
     * alive.
     */
    private Thread m_copythread = null;

    private JSONObject m_dpfmodeappinfo;

    /**
     * JSON command built from config.xml by parseConfigXML. A non-null value sends doHandleMounted
     * into config mode, and tryImportConfig posts it as the import body.
     */
    private String m_cmdstr = null;

    /**
     * Opened at the end of onStartCommand and closed in onDestroy; the static block method lets
     * other code wait until setup is done.
     */
    private static ConditionVariable _serviceReadyCond = new ConditionVariable(
            false);
    /**
     * Opened once the boot volume list exists; onReceive waits on it so no media event runs before
     * m_premountedvolumeschecklist is built.
     */
    private static ConditionVariable _bootVolumeReadyCond = new ConditionVariable(
            false);

    /**
     * Volumes seen under /mnt at start, mapped to whether each was already mounted or checking.
     * checkPreMountedVolumeState removes an entry on the first relevant event for its path.
     */
    private HashMap<String, Boolean> m_premountedvolumeschecklist = null;
    private final IBinder m_binder = new LocalBinder();


    /**
     * Binder for local clients; getService hands back the running service instance itself.
     */
    public class LocalBinder extends Binder {
        USBService getService() {
            return USBService.this;
        }
    }

    /**
     * Handles both system media intents and the dialog activity's custom actions registered in
     * onStartCommand, one at a time under a lock on the receiver.
     */
    public class MediaStatusBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Blocks the receiving thread in 10-second slices until the boot volume list is ready,
            // logging each timeout; it never gives up.
            while (!_bootVolumeReadyCond.block(10000)) {
                Log.d(TAG, "wait boot volume list timeout!");
            }

            // While the firmware-update marker file exists, every event is dropped before any
            // state changes.
            if (new File("/norrelio_hack/firmware_updating").exists()) {
                Log.d(TAG, "USB is blocked for firmware updating. USB service event skipped.");
                return;
            }

            String action = intent.getAction();

            Log.d(TAG,
                    "==============================================================="
                            + "Action:" + action);
            {
                synchronized (this) {
                    // The filter declares the file scheme, so only intents with a file URI match,
                    // which is why every action can read its path from getData.
                    String usbpath = intent.getData().getPath();
                    // Accepts /mnt/sd plus one lowercase letter and optional digits, e.g.
                    // /mnt/sda1 or /mnt/sdb, but not /mnt/sda1/x or /mnt/sdA.
                    String pathregex = "^\\/mnt\\/sd[a-z]([0-9])*$";
                    String externalsd_path = "/mnt/external_sd";

                    if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                        // Mounts are handled for USB paths and for /mnt/external_sd; a volume
                        // already attached at boot may be filtered out by
                        // checkPreMountedVolumeState.
                        if (Pattern.matches(pathregex, usbpath) || externalsd_path.equals(usbpath)) {
                            if (checkPreMountedVolumeState(usbpath, action)) {
                                doHandleMounted(usbpath);
                            }
                        } else {
                            Log.d(TAG, "path:" + usbpath
                                    + " is not handled in USBService");
                        }
                    } else if (action.equals(Intent.ACTION_MEDIA_REMOVED)) {
                        // Removal is handled only for USB paths, and doHandleUnmounted does not
                        // look at which volume went away.
                        if (Pattern.matches(pathregex, usbpath)) {
                            doHandleUnmounted(null);
                        } else {
                            Log.d(TAG, "path:" + usbpath
                                    + " is not handled in USBService");
                        }
                    } else if (action.equals("com.norrelio.console.usbd.ACTIVITY_STARTED")) {
                        // The activity is up now, so a dialog requested before it started is sent
                        // to it.
                        m_activitystarted = true;
                        if (m_showdialogintent != null) {
                            sendBroadcast(m_showdialogintent);
                        }

                    } else if (action
                            .equals("com.norrelio.console.usbd.COUNTDOWN_COMPLETE")) {
                        try {
                            // Waits 300 ms on the receiver thread, still holding the lock, before
                            // resuming the saved step.
                            Thread.sleep(300);
                        } catch (Exception e) {
                            Log.e(TAG, "sleep failed");
                        }
                        Log.d(TAG,
                                "==============================================================="
                                        + "Completed:" + action);
                        // Resumes the step that was current when the countdown opened. Example:
                        // doPlaylistMode sets STATUS_INSTALL_PL (5), startCountdown saves 5, and
                        // completion runs doPlaylistInstall. The two missing-folder errors only
                        // return to ready, and any other saved value leaves the status unchanged.
                        switch (_previousServiceStatus) {
                            case STATUS_CONFIG:
                                doConfigInstall();
                                break;
                            case STATUS_CONFIG_COMPLETE:
                                doConfigCompleted();
                                break;
                            case STATUS_INSTALL_PL:
                                doPlaylistInstall();
                                break;
                            case STATUS_MAPPING_DPF:
                                doDPFNonInstall();
                                break;
                            case ERROR_SMILFOLDER_MISSED:
                            case ERROR_INDEXSMIL_MISSED:
                                _previousServiceStatus = STATUS_READY;
                                setStatus(STATUS_READY);
                                break;
                        }

                    } else if (action
                            .equals("com.norrelio.console.usbd.COUNTDOWN_CANCELED")) {
                        Log.d(TAG,
                                "==============================================================="
                                        + "canceled:" + action);
                        // Forgetting the activity here means the next dialog launches USBActivity
                        // again instead of broadcasting to it.
                        m_activitystarted = false;
                        setStatus(STATUS_READY);
                    } else if (action
                            .equals("com.norrelio.console.usbd.GOING_HOME")) {
                        // Interrupting the copy thread triggers its interrupt override, which
                        // removes partly copied files unless the install already finished.
                        if (m_copythread != null && m_copythread.isAlive()) {
                            m_copythread.interrupt();
                        }
                        Log.d(TAG,
                                "==============================================================="
                                        + "canceled:" + action);

                        setStatus(STATUS_READY);
                    }
                }
            }
        }
    }

    private MediaStatusBroadcastReceiver m_Receiver;

    // Generate Hex String
    private String generateHexString(byte[] bytes) {
        StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            hexString.append(Integer.toHexString(0xFF & bytes[i]));
        }

        return hexString.toString().toUpperCase();
    }

    // MD5 converter
    private String md5(String str) {
        // Hashes the UTF-8 bytes of str; any exception yields null instead of propagating.
        byte[] digest = null;
        MessageDigest md5_digester;
        String ret = null;

        try {
            md5_digester = MessageDigest.getInstance("MD5");
            digest = md5_digester.digest(str.getBytes("UTF-8"));
            ret = generateHexString(digest);
        } catch (Exception e) {
            ret = null;
        }

        return ret;
    }

    // generate ID by MD5 method - md5(fileSize, downloadPath, createdDate)
    private String generateID(String str) {
        return md5(str);
    }

    /**
     * Returns false only for a MOUNTED event on a listed volume that was mounted or checking at
     * boot; everything else returns true. The first MOUNTED, UNMOUNTED or REMOVED event for a
     * listed path removes it, so later events for that path go through. Example: /mnt/sda1 mapped
     * to true at boot gets its path published by updateVolumeInfo and its first MOUNTED event
     * skipped.
     */
    private boolean checkPreMountedVolumeState(String path, String action) {
        boolean isHandleThis = true;
        if (m_premountedvolumeschecklist.containsKey(path)) {
            if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
                Log.d(TAG, "this mounted event ignored:" + path);
                updateVolumeInfo(path);
                boolean isAttachedBefore = m_premountedvolumeschecklist.get(path);
                if (isAttachedBefore)
                    isHandleThis = false;
                m_premountedvolumeschecklist.remove(path);
            } else if (Intent.ACTION_MEDIA_UNMOUNTED.equals(action)
                    || Intent.ACTION_MEDIA_REMOVED.equals(action)) {
                Log.d(TAG, "this volume on boot removed:" + path);
                m_premountedvolumeschecklist.remove(path);
            }
        }
        return isHandleThis;
    }

    /**
     * Synchronized on the service so writes from the receiver, REST callbacks and the copy thread
     * do not interleave.
     */
    private synchronized void setStatus(int s) {
        _serviceStatus = s;
    }

    /**
     * Marks config mode before the import call, so a countdown opened from the import's success is
     * resumed as doConfigInstall.
     */
    private void doConfigMode() {
        setStatus(STATUS_CONFIG);

        tryImportConfig();
    }

    /**
     * STATUS_INSTALL_PL is set before the countdown so startCountdown saves it and
     * COUNTDOWN_COMPLETE runs doPlaylistInstall after 5 seconds.
     */
    private void doPlaylistMode() {
        setStatus(STATUS_INSTALL_PL);
        startCountdown("USB media detected",
                "SMIL directory found, SMIL installation will be started in 5 seconds",
                "", 5);
    }

    /**
     * Posts mode start to v2/app/switch with the access-token grant; the status returns to ready
     * on success, on error and when the grant type cannot be resolved.
     */
    private void startPlay() {
        String app_start_cmdjson = "{'mode':'start'}";

        try {
            adapiContext.setGrantType(GrantType.ACCESS_TOKEN);
            adapiContext.start("v2/app/switch", app_start_cmdjson, "POST",
                    new RESTApiCallbackInterface() {
                        @Override
                        public void onSuccess(int httpcode, String retVal) {
                            setStatus(STATUS_READY);
                            Log.d("Switch Calling OK:", retVal);
                        }

                        @Override
                        public void onError(int httpcode, String retVal) {
                            setStatus(STATUS_READY);
                            Log.d("Switch Calling Failed:", httpcode + ","
                                    + retVal);
                        }
                    });
        } catch (GrantTypeNotResolvedException e1) {
            setStatus(STATUS_READY);
            Log.d(TAG, "GrantTypeNotResolvedException");
        }

    }

    /**
     * Makes two POSTs: the first sets the player's SmilActivity as the start app with the local
     * index.smil URL under user-data/usbdata, where copyToDevice records files; the second sets
     * disableAutoStart to false in the console package settings. Results are only logged.
     */
    private void setAppStartToSmil() {
        String app_start_cmdjson = "{'packageName':'com.norrelio.player','className':'com.norrelio.player.SmilActivity','action':'android.intent.action.VIEW', 'uri':'http://localhost:8080/v2/user-data/usbdata/index.smil'}";

        try {
            adapiContext.setGrantType(GrantType.ACCESS_TOKEN);
            adapiContext.start("v2/app/start", app_start_cmdjson, "POST",
                    new RESTApiCallbackInterface() {
                        @Override
                        public void onSuccess(int httpcode, String retVal) {
                            Log.d("Set App Start OK:", retVal);
                        }

                        @Override
                        public void onError(int httpcode, String retVal) {
                            Log.d("Set App Start Failed:", retVal);
                        }
                    });
            app_start_cmdjson = "{'settings':[{'name':'disableAutoStart','value':false}]}";
            adapiContext.start("v2/app/settings/com.norrelio.console/update",
                    app_start_cmdjson, "POST", new RESTApiCallbackInterface() {
                        @Override
                        public void onSuccess(int httpcode, String retVal) {
                            Log.d("cancel disableAutoStart OK:", retVal);
                        }

                        @Override
                        public void onError(int httpcode, String retVal) {
                            Log.d("cancel disableAutoStart Failed:", retVal);
                        }
                    });

        } catch (GrantTypeNotResolvedException e1) {
            Log.d("Set App Start Failed:", "");
        }

    }

    /**
     * Copies one file into the app's external files directory, named by its generated id, and
     * inserts a files row pointing at a downloadPath under /user-data/usbdata. Example: a.mp4 with
     * parentpath /media gives /user-data/usbdata/media/a.mp4, and a top-level file with parentpath
     * "" gives /user-data/usbdata/a.mp4. Any exception returns false.
     */
    private boolean copyToDevice(File file, String parentpath) {
        final String etag = "";
        final String mimetype = "";
        ISO8601FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
        String createddate = ISO8601FORMAT.format(new Date());
        Log.d("Time:", createddate);
        String modifieddate = ISO8601FORMAT.format(new Date(file
                .lastModified()));
        String filename = file.getName();
        // index.smil in any letter case is recorded in lowercase, the name used in the start URL
        // set by setAppStartToSmil.
        if (file.getName().toLowerCase().equals("index.smil")) {
            filename = "index.smil";
        }
        String downloadpath = "/user-data/usbdata";
        Log.d(TAG, "filaname:" + filename);
        // Drops one trailing slash: /media/ becomes /media, while "" and /media stay as they are.
        String s = parentpath.endsWith("/") ? parentpath.substring(0,
                parentpath.lastIndexOf("/")) : parentpath;
        downloadpath = downloadpath + s + "/" + filename;

        long filesize = file.length();
        // The row is written as a finished transfer: transferredSize equals fileSize and completed
        // is 1.
        long transferredsize = filesize;
        int completed = 1;
        String id = generateID(String.valueOf(filesize) + downloadpath
                + createddate);
        try {
            File dest = new File(getExternalFilesDir(null), id);
            InputStream in = new FileInputStream(file);
            OutputStream out = new FileOutputStream(dest);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // Copies in 1 KB chunks until read returns -1 at end of file.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();

            // Opens the database at the path chosen by selectFileDBPath in onStartCommand.
            SQLiteDatabase db = DatabaseWrapper.open(DatabaseWrapper.DBSelectUtils.sFileDBPath);

            // build SQL command for inserting new record to the FILES table;
            // quotes in the path are doubled to keep the SQL literal intact
            String insertRecordSQL = new String("");
            insertRecordSQL += "INSERT INTO ";
            insertRecordSQL += "files"
                    + " (id, etag, mimeType, createdDate, modifiedDate, downloadPath, fileSize, transferredSize, completed) ";
            insertRecordSQL += "VALUES ('" + id + "','" + etag + "','"
                    + mimetype + "','" + createddate + "','" + modifieddate
                    + "','" + downloadpath.replace("'", "''") + "'," + filesize + ","
                    + transferredsize + "," + completed + ");";

            Log.d(TAG, "insert file record" + insertRecordSQL);
            DatabaseWrapper.update(db, insertRecordSQL);

            // close the database
            db.close();
            return true;
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Finds every files row whose downloadPath contains usbdata, deletes those rows in one
     * statement with an IN list, then deletes the cache file named by each id. Example: ids a and
     * b give DELETE FROM files WHERE id IN ('a','b').
     */
    private void removeAllInstalledFiles() {
        Log.d(TAG, "Remove All Files!");
        String sql = "SELECT " + "id" + " FROM " + "files"
                + " WHERE " + "downloadPath" + " LIKE '%" + "usbdata"
                + "%'";
        String delsql = "DELETE FROM " + "files" + " WHERE "
                + "id" + " IN ";
        SQLiteDatabase db = DatabaseWrapper.open(DatabaseWrapper.DBSelectUtils.sFileDBPath);
        Cursor smilresult = DatabaseWrapper.query(db, sql);

        String idlist = "(";
        int records = smilresult.getCount();
        int count = 0;

        String[] fileids = new String[records];

        while (smilresult.moveToNext()) {
            fileids[count] = smilresult.getString(smilresult
                    .getColumnIndex("id"));
            idlist += "'" + fileids[count] + "'";

            Log.d(TAG, fileids[count]);
            count++;
            // A comma follows every id except the last, counted against the cursor's row count.
            if (count < records)
                idlist += ",";
        }

        idlist += ")";
        delsql += idlist;
        DatabaseWrapper.update(db, delsql);

        db.close();

        // Cache files are removed after the rows, using the ids gathered from the cursor.
        for (String filename : fileids) {

            File cachefile = new File(getExternalFilesDir(null), filename);

            if (cachefile != null && cachefile.exists()) {
                cachefile.delete();
            }
        }
    }

    /**
     * Walks dir depth-first and returns false at the first failed copy or once the thread is
     * interrupted. parentdir is the path below the SMIL folder. Example: SMIL/media/a.mp4 turns ""
     * into "/" and recurses with /media, so copyToDevice gets parentdir /media.
     */
    private boolean copyAllFiles(File dir, String parentdir) {
        for (String filename : dir.list()) {
            // A cancelled copy stops before the next file.
            if (Thread.currentThread().isInterrupted()) {
                return false;
            }
            File file = new File(dir, filename);

            if (file.isFile()) {
                Log.d(TAG, "Copying..." + parentdir + "/" + filename);

                if (!copyToDevice(file, parentdir)) {
                    return false;
                }
            } else if (file.isDirectory()) {
                // The slash is added once and kept for later siblings; copyToDevice strips it
                // again, so a later top-level file still maps straight under usbdata.
                if (!parentdir.endsWith("/")) {
                    parentdir += "/";
                }

                Log.d(TAG, "Dir..." + parentdir);
                Log.d(TAG, "Dir..Child" + file.getName());

                if (!copyAllFiles(file, parentdir + file.getName())) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Does nothing when no command was parsed. The reboot flag is raised before the import. A
     * reply with a commit id keeps STATUS_CONFIG, so its countdown resumes as doConfigInstall,
     * while failure paths move to STATUS_CONFIG_COMPLETE so their countdown ends in
     * doConfigCompleted.
     */
    private void tryImportConfig() {
        if (m_cmdstr != null){
            try {
                m_configneedreboot = true;
                adapiContext.setGrantType(GrantType.ACCESS_TOKEN);
                adapiContext.start("/v2/task/importConfiguration", m_cmdstr, "POST",
                        new RESTApiCallbackInterface() {
                            @Override
                            public void onSuccess(int httpcode, String retVal) {
                                Log.d(TAG, "importConfig Calling OK:" + retVal);

                                JSONObject retobj;

                                try {
                                    retobj = new JSONObject(retVal);
                                } catch (JSONException e) {
                                    setStatus(STATUS_CONFIG_COMPLETE);
                                    stopUSBActivity();
                                    Log.d(TAG, "import result error");
                                    return;
                                }

                                // A missing commitId gives null here; the commit body is used only
                                // when the id is non-empty.
                                m_commitid = getStringFromJSONObj(retobj, "commitId");
                                m_commitstr = "{'commitId': '" + m_commitid + "' }";

                                if (m_commitid != null && !m_commitid.equals("")) {
                                    // A reply containing the text null anywhere counts as a failed
                                    // import: the 60-second countdown then ends in
                                    // doConfigCompleted, which reboots because the flag is still
                                    // true.
                                    if (!retVal.contains("null"))
                                        startCountdown("USB media detected",
                                                "config.xml found, Configuration will be started in 5 seconds",
                                                "", 5);
                                    else {
                                        setStatus(STATUS_CONFIG_COMPLETE);
                                        startCountdown(
                                                "Settings",
                                                "Configuration process failed : please check config.xml \n System will reboot in 60 seconds",
                                                "", 60);
                                    }
                                } else {
                                    // Without a commit id there is nothing to apply, so the reboot
                                    // flag is cleared and the dialog closed.
                                    setStatus(STATUS_CONFIG_COMPLETE);
                                    m_configneedreboot = false;
                                    stopUSBActivity();
                                    Log.d(TAG, "No commit id, not need update");
                                }

                            }

                            @Override
                            public void onError(int httpcode, String retVal) {
                                // A failed import call also ends, after 60 seconds, in
                                // doConfigCompleted with the reboot flag still true.
                                setStatus(STATUS_CONFIG_COMPLETE);
                                startCountdown(
                                        "Settings",
                                        "Configuration process failed : import config failed \n System will reboot in 60 seconds",
                                        "", 60);
                                Log.d(TAG, "importConfig Calling Failed:"
                                        + httpcode + "," + retVal);
                            }
                        });
            } catch (GrantTypeNotResolvedException e1) {
                startCountdown("Settings",
                        "Configuration process failed : internal error \n System will reboot in 5 seconds",
                        "", 5);
                Log.d(TAG, "GrantTypeNotResolvedException");
            }
        }
    }

    /**
     * Posts the commit body built by tryImportConfig. Each outcome sets STATUS_CONFIG_COMPLETE
     * before opening its countdown or dialog, so a completed countdown is routed to
     * doConfigCompleted.
     */
    private void configSystem() {
        try {
            adapiContext.setGrantType(GrantType.ACCESS_TOKEN);
            adapiContext.start("/v2/task/commitConfiguration", m_commitstr, "POST",
                    new RESTApiCallbackInterface() {
                        @Override
                        public void onSuccess(int httpcode, String retVal) {
                            Log.d(TAG, "commitConfig Calling OK:" + retVal);
                            setStatus(STATUS_CONFIG_COMPLETE);
                            try {
                                JSONObject retobj = new JSONObject(retVal);
                                // A missing or non-boolean restartRequired leaves the flag true
                                // from tryImportConfig; only an explicit false clears it and shows
                                // a plain dialog instead of a reboot countdown.
                                Boolean needrboot = getBooleanFromJSONobj(retobj, "restartRequired");
                                if (needrboot != null){
                                    if (needrboot == false){
                                        m_configneedreboot = false;
                                    }
                                }
                                if (m_configneedreboot == true) {
                                    startCountdown(
                                            "Settings",
                                            "Configuration process completed \n System will reboot in 5 seconds",
                                            "", 5);
                                } else {
                                    startDialog("Settings", "Configuration process completed");
                                }
                            } catch (Exception e) {
                                startCountdown(
                                        "Settings",
                                        "Configuration process failed : internal error \n System will reboot in 5 seconds",
                                        "", 5);

                                e.printStackTrace();
                            }

                        }

                        @Override
                        public void onError(int httpcode, String retVal) {
                            setStatus(STATUS_CONFIG_COMPLETE);
                            startCountdown(
                                    "Settings",
                                    "Configuration process failed : communication error \n System will reboot in 5 seconds",
                                    "", 5);
                            Log.d(TAG, "commitConfig Calling Failed:" + retVal);
                        }
                    });

        } catch (GrantTypeNotResolvedException e1) {
            setStatus(STATUS_CONFIG_COMPLETE);
            startCountdown("Settings",
                    "Configuration process failed : internal error \n System will reboot in 5 seconds",
                    "", 5);
            Log.d(TAG, "GrantTypeNotResolvedException");
        }

    }

    /**
     * Reboots through PowerManager with reason config while the flag is set; otherwise it just
     * closes the dialog.
     */
    private void doConfigCompleted() {
        if (m_configneedreboot) {
            Log.d(TAG, "Configuration completed, reboot");
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            powerManager.reboot("config");
        } else {
            stopUSBActivity();// for not need reboot, stop dialog
        }
    }

    /**
     * Sets STATUS_CONFIG, starts the commit and then sets ready; the commit callbacks set
     * STATUS_CONFIG_COMPLETE themselves when they run.
     */
    private void doConfigInstall() {
        Log.d(TAG,
                "==============================================================="
                        + "start config install:");
        setStatus(STATUS_CONFIG);// install config

        configSystem();

        setStatus(STATUS_READY);
    }

    /**
     * Reads the shared status: unless it is ERROR_INSTALL_FAILED, the SMIL start app is set and
     * the player switched to; otherwise the dialog is closed.
     */
    private void doCopyDone() {
        if (_serviceStatus != ERROR_INSTALL_FAILED) {
            setAppStartToSmil();
            startPlay();
        } else {
            stopUSBActivity();
            Log.d(TAG,
                    "==================================================Error: Install Failed");
        }
    }

    /**
     * Runs after the playlist countdown. Only top-level regular files are checked for index.smil
     * in any case. A missing folder or index sets an error status and opens a 3-second notice
     * whose completion returns to ready. Otherwise a worker clears earlier usbdata files, copies
     * the tree and, on success, switches playback to SMIL.
     */
    private void doPlaylistInstall() {
        Log.d(TAG,
                "==============================================================="
                        + "dialog passed:");

        setStatus(STATUS_INSTALL_PL);

        String[] filelist = null;
        int filecount = 0;
        boolean indexsmilexists = false;

        if (m_smildir != null && m_smildir.isDirectory()) {
            filelist = m_smildir.list();

            for (String filenames : filelist) {
                Log.d(TAG, "===Filename:" + filenames);

                if ((new File(m_smildir.getAbsolutePath(), filenames)).isFile()) {
                    if (filenames.toLowerCase().equals("index.smil"))
                        indexsmilexists = true;

                    filecount++;
                }
            }
            if (!indexsmilexists) {
                setStatus(ERROR_INDEXSMIL_MISSED);

                startCountdown("index.smil not found",
                        "Please check your SMIL folder",
                        "This window will be closed in 5 seconds", 3);
            } else {
                // Overriding interrupt makes every interrupt from GOING_HOME or doHandleUnmounted
                // roll back: unless the status is STATUS_INSTALL_DONE or STATUS_READY, installed
                // usbdata files are removed and the status reset. This cleanup runs on the thread
                // that calls interrupt, not on the copy thread.
                m_copythread = new Thread() {
                    @Override
                    public void interrupt() {
                        super.interrupt();
                        Log.d(TAG, "copy thread interrupted");
                        if (_serviceStatus != STATUS_INSTALL_DONE
                                && _serviceStatus != STATUS_READY) {
                            removeAllInstalledFiles();
                            setStatus(STATUS_READY);
                        }
                    }

                    public void run() {
                        // Removes files left by any earlier install so the new copy starts from an
                        // empty usbdata set.
                        removeAllInstalledFiles();
                        startDialog("Copying Files",
                                "Performing Copying files, please wait..");
                        // A failed or interrupted copy marks ERROR_INSTALL_FAILED, and the files
                        // copied so far are removed below.
                        if (!copyAllFiles(m_smildir, "")) {
                            setStatus(ERROR_INSTALL_FAILED);
                        }

                        if (_serviceStatus == ERROR_INSTALL_FAILED) {
                            Log.e(TAG, "Copy file failed");
                            removeAllInstalledFiles();
                        } else {
                            // STATUS_INSTALL_DONE is set before doCopyDone, so an interrupt
                            // arriving from here on no longer rolls back the install.
                            setStatus(STATUS_INSTALL_DONE);

                            doCopyDone();
                            setStatus(STATUS_READY);// install pl complete
                        }

                        // The progress dialog is closed on every path, success or failure.
                        endDialog();
                    }
                };
                m_copythread.start();
            }
        } else {
            setStatus(ERROR_SMILFOLDER_MISSED);
            startCountdown("SMIL folder not found",
                    "Please check your usb drive",
                    "This window will be closed in 5 seconds", 3);
        }
    }

    /**
     * Enters the DPF mapping status and switches the app with startPlay, which returns the status
     * to ready.
     */
    private void doDPFNonInstall() {
        setStatus(STATUS_MAPPING_DPF);

        startPlay();
    }

    /**
     * Saves the current status for the COUNTDOWN_COMPLETE switch and enters STATUS_WAIT_DIALOG,
     * during which doHandleMounted ignores new drives. If the activity is not running it is
     * launched, and the stored intent is broadcast once it reports ACTIVITY_STARTED.
     */
    private void startCountdown(String title, String msg, String timermsg,
                                int sec) {
        _previousServiceStatus = _serviceStatus;
        setStatus(STATUS_WAIT_DIALOG);
        m_showdialogintent = new Intent();
        m_showdialogintent.setAction("com.norrelio.console.usbd.SHOW_COUNTDOWN_DIALOG");
        m_showdialogintent.putExtra("title", title);
        m_showdialogintent.putExtra("msg", msg);
        m_showdialogintent.putExtra("timermsg", timermsg);
        m_showdialogintent.putExtra("sec", sec);

        if (m_activitystarted) {
            Log.d(TAG, "Activity Started");
            if (m_showdialogintent != null)
                sendBroadcast(m_showdialogintent);
        } else if (!m_activitystarted) {
            Log.d(TAG, "Start new activity");
            Intent startdialog = new Intent(this, USBActivity.class);
            startdialog.setAction(Intent.ACTION_VIEW);
            startdialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startdialog);
        }
    }

    /**
     * Sends CANCEL only when the activity is known to be running; endDialog sends it
     * unconditionally.
     */
    private void stopUSBActivity() {
        if (m_activitystarted) {
            Intent canceldialog = new Intent();
            canceldialog.setAction("com.norrelio.console.usbd.CANCEL");
            sendBroadcast(canceldialog);
        }
    }

    /**
     * Same flow as startCountdown but with SHOW_DIALOG and no timer extras; the copy thread uses
     * it, so copying also counts as STATUS_WAIT_DIALOG.
     */
    private void startDialog(String title, String msg) {
        _previousServiceStatus = _serviceStatus;
        setStatus(STATUS_WAIT_DIALOG);
        m_showdialogintent = new Intent();
        m_showdialogintent.setAction("com.norrelio.console.usbd.SHOW_DIALOG");
        m_showdialogintent.putExtra("title", title);
        m_showdialogintent.putExtra("msg", msg);

        if (m_activitystarted) {
            Log.d(TAG, "Activity Started");
            if (m_showdialogintent != null)
                sendBroadcast(m_showdialogintent);
        } else if (!m_activitystarted) {
            Log.d(TAG, "Start new activity");
            Intent startdialog = new Intent(this, USBActivity.class);// dialog
            startdialog.setAction(Intent.ACTION_VIEW);
            startdialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startdialog);
        }

    }

    private void endDialog() {
        Intent canceldialog = new Intent();
        canceldialog.setAction("com.norrelio.console.usbd.CANCEL");
        sendBroadcast(canceldialog);
    }

    private void doDPFMode(Intent intent) {
        setStatus(STATUS_MAPPING_DPF);// dpf mapping
    }

    /**
     * Returns null when the key is missing or cannot be read as a boolean; org.json also accepts
     * the strings true and false.
     */
    private Boolean getBooleanFromJSONobj(JSONObject jsonobj, String datatype){
        Boolean booleanvalue = null;

        try {
            booleanvalue = jsonobj.getBoolean(datatype);
        } catch (Exception e) {

        }

        return booleanvalue;
    }

    /**
     * Returns null when the key is missing instead of throwing.
     */
    private String getStringFromJSONObj(JSONObject jsonobj, String datatype) {
        String stringvalue = null;

        try {
            stringvalue = jsonobj.getString(datatype);
        } catch (Exception e) {

        }

        return stringvalue;
    }

    private JSONArray getArrayFromJSONObj(JSONObject jsonobj, String datatype) {
        JSONArray arrayvalue = null;

        try {
            arrayvalue = jsonobj.getJSONArray(datatype);
        } catch (Exception e) {

        }

        return arrayvalue;
    }

    private Integer getIntFromJSONObj(JSONObject jsonobj, String datatype) {
        Integer integervalue = null;

        try {
            integervalue = new Integer(jsonobj.getInt(datatype));
        } catch (Exception e) {

        }

        return integervalue;
    }

    private JSONObject getJSONObjFromArray(JSONArray jsonobj, int index) {
        JSONObject objectvalue = null;

        try {
            objectvalue = jsonobj.getJSONObject(index);
        } catch (Exception e) {

        }

        return objectvalue;
    }

    /**
     * Publishes the default media path: the JSON id default with path, or JSON null when path is
     * null, is stored under key default in the adapi_media_list preferences, then
     * defaultMediaChanged is broadcast with the same path. Exceptions are only printed.
     */
    private synchronized void updateVolumeInfo(String path)
    {
        try{
            SharedPreferences preference = getSharedPreferences("adapi_media_list", Context.MODE_PRIVATE);
            JSONObject media_json = new JSONObject();
            media_json.put("id", "default");

            if (path == null)
            {
                Log.d(TAG, "clear default media path");
                media_json.put("path", JSONObject.NULL);
            }
            else
            {
                Log.d(TAG, "update default media path: " + path);
                media_json.put("path", path);
            }

            SharedPreferences.Editor editor = preference.edit();
            editor.putString("default", media_json.toString());

            editor.apply();
            editor.commit();

            Intent mediaChanged = new Intent("com.norrelio.adapi.android.action.defaultMediaChanged");
            mediaChanged.putExtra("path", path);
            sendBroadcast(mediaChanged);
        }catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Acts only in STATUS_READY and drops the event otherwise, so one drive is processed at a
     * time. A config.xml at the drive root takes priority. Otherwise a SMIL folder in any case
     * starts playlist mode when enabled, and a DEBUG folder, independently, is handed to the debug
     * collection service through system properties.
     */
    public void doHandleMounted(String usbpath)
    {
        if (_serviceStatus == STATUS_READY)
        {
            updateVolumeInfo(usbpath);

            // A drive without config.xml leaves no command from an earlier drive behind.
            m_cmdstr = null;
            File configfileobj = new File(usbpath, "config.xml");

            if (configfileobj != null && configfileobj.isFile())
            {
                m_ConfigPath = configfileobj.getAbsolutePath();
                parseConfigXML();
            }

            if (m_cmdstr != null) {
                // Config mode needs a login, with credentials from ConfigUtil or admin with an
                // empty password. A failed login sets STATUS_CONFIG_COMPLETE and the reboot flag,
                // so the 5-second countdown ends in a reboot.
                if (!loginFromConfig())
                {
                    setStatus(STATUS_CONFIG_COMPLETE);
                    m_configneedreboot = true;
                    startCountdown("Settings",
                            "Configuration process failed : authentication failed \n System will reboot in 5 seconds",
                            "", 5);
                    Log.e(TAG, "Login failed");
                } else {
                    doConfigMode();
                }
            }
            else
            {
                File usb_dir = new File(usbpath);
                File debug_dir = null;
                m_smildir = null;

                // Only the drive root is scanned; if several directories match a name in different
                // cases, the one listed last is kept.
                for (File dir : usb_dir.listFiles()) {
                    if (dir.isDirectory()) {
                        if ("SMIL".equals(dir.getName().toUpperCase())) {
                            m_smildir = dir;
                        }
                        else if("DEBUG".equals(dir.getName().toUpperCase())){
                            debug_dir = dir;
                        }
                    }
                }

                if (m_smildir != null && !_isUSBSmilDisabled) {
                    if (!loginFromConfig())
                    {
                        setStatus(STATUS_CONFIG_COMPLETE);
                        m_configneedreboot = true;
                        startCountdown("SMIL mode",
                                "Run SMIL mode failed : authentication failed \n System will reboot in 5 seconds",
                                "", 5);
                        Log.e(TAG, "Login failed");
                        return;
                    }
                    // SMIL copying is offered only when the current start app is empty or is the
                    // player package.
                    if(isAppStartEnableUSB())
                        doPlaylistMode();
                    else
                        Log.d(TAG, "App start is not com.norrelio.player and not empty, cancel usb smil copying");
                }
                else if (_isUSBSmilDisabled)
                {
                    Log.d(TAG, "usb smil is diabled");
                }

                if(debug_dir != null){
                    Log.d(TAG, "Start USB debug collection service on " + debug_dir.getAbsolutePath());
                    // The debug service receives the folder path and the pending state through
                    // system properties set by reflection.
                    ReflectionUtil.setSystemProperty("service.usbdebug.dir", debug_dir.getAbsolutePath());
                    ReflectionUtil.setSystemProperty("service.usbdebug.state", "pending");
                }
            }
        }
        else
        {
            Log.d(TAG, "USB/SD is processing, ignore this event");
        }

    }

    /**
     * Reads the current start app. The result is true only if the success callback saw an empty
     * object or a packageName equal to the player package before the flag is read; errors, bad
     * JSON and grant failures leave it false. The one-element array lets the anonymous callback
     * write the result.
     */
    private boolean isAppStartEnableUSB(){
        final boolean[] bNorreLioPlayerSet = {false};

        try {
            adapiContext.setGrantType(GrantType.ACCESS_TOKEN);
            adapiContext.start("v2/app/start", "{}", "GET", new RESTApiCallbackInterface() {
                @Override
                public void onSuccess(int httpcode, String retVal) {
                    Log.d("Get App Start OK:", retVal);

                    try{
                        JSONObject appinfo = new JSONObject(retVal);

                        if(appinfo.length() == 0 || NORRELIO_PLAYER_PACKAGE.equals(appinfo.getString("packageName")))
                            bNorreLioPlayerSet[0] = true;
                    }catch(Exception e){
                        Log.e(TAG, "Invalid return value: " + retVal);
                    }
                }

                @Override
                public void onError(int httpcode, String retVal) {
                    Log.e(TAG, "Get App Start Failed: " + retVal);
                }
            });
        }catch (GrantTypeNotResolvedException grantTypeNotResolvedException) {
            Log.d(TAG, "Get App Start Failed:");
        }

        return bNorreLioPlayerSet[0];
    }

    /**
     * Clears the published media path. While a dialog or copy is active, the status becomes
     * STATUS_CANCEL, the copy thread is interrupted, and the dialog is closed. Example: during
     * copying 98 is neither done nor ready, so the interrupt override removes the copied files and
     * resets to ready. In any other state the service just returns to ready.
     */
    public void doHandleUnmounted(String message) {
        updateVolumeInfo(null);

        if (_serviceStatus == STATUS_WAIT_DIALOG) {
            setStatus(STATUS_CANCEL);
            if (m_copythread != null && m_copythread.isAlive()) {
                m_copythread.interrupt();
            }

            stopUSBActivity();
        } else {
            setStatus(STATUS_READY);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return m_binder;
    }

    @Override
    public void onCreate() {
        // The service is being created
        Log.i(TAG, "onCreate");

        super.onCreate();
    }

    /**
     * Converts config.xml into the JSON command through a file URL; it returns false only for a
     * malformed URL, and m_cmdstr takes whatever the converter returns.
     */
    private boolean parseConfigXML()
    {
        boolean ret = false;

        if (m_ConfigPath != null){
            try {
                m_cmdstr = ConfigUtil.ConfigXML2JSONString(new URL("file://" + m_ConfigPath));
                ret = true;
            }
            catch (MalformedURLException e) {

            }
        }

        return ret;
    }

    /**
     * Uses ConfigUtil's static credentials when both are set, else admin with an empty password.
     */
    private boolean loginFromConfig(){
        if(ConfigUtil.m_username != null && ConfigUtil.m_password != null){
            return loginRestAPI(ConfigUtil.m_username, ConfigUtil.m_password);
        }
        else {
            return loginRestAPI("admin","");
        }
    }

    /**
     * Switches the shared context to the password grant and logs in; success is judged only by
     * whether an access token exists afterwards. Later calls reset the grant to ACCESS_TOKEN
     * before each request.
     */
    private boolean loginRestAPI(String username, String password)
    {
        adapiContext.setGrantType(GrantType.PASSWORD);
        adapiContext.setUserCredentials(username, password);
        try {
            adapiContext.login();
        } catch (GrantTypeNotResolvedException e) {
            Log.e("Error", "Grant Type Error");
        }
        return adapiContext.getAccessToken() != null;
    }

    public static void setDisableUSBSmil(boolean f)
    {
        _isUSBSmilDisabled = f;
    }

    /**
     * Waits up to timeout milliseconds for onStartCommand to finish and returns whether it did.
     */
    public static boolean block(long timeout)
    {
        return _serviceReadyCond.block(timeout);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Starts from ready with no published media path before rebuilding the boot volume state.
        setStatus(STATUS_READY);// Ready
        updateVolumeInfo(null);

        m_Receiver = new MediaStatusBroadcastReceiver();
        IntentFilter filter = new IntentFilter();

        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        filter.addAction(Intent.ACTION_MEDIA_NOFS);
        filter.addAction(Intent.ACTION_MEDIA_BUTTON);
        filter.addAction(Intent.ACTION_MEDIA_CHECKING);
        filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        filter.addAction(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        filter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
        filter.addAction(Intent.ACTION_MEDIA_SHARED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTABLE);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);

        filter.addAction("com.norrelio.console.usbd.ACTIVITY_STARTED");
        filter.addAction("com.norrelio.console.usbd.COUNTDOWN_COMPLETE");
        filter.addAction("com.norrelio.console.usbd.COUNTDOWN_CANCELED");
        filter.addAction("com.norrelio.console.usbd.GOING_HOME");

        // With a data scheme in the filter, only intents carrying a file URI match, the custom
        // dialog actions included.
        filter.addDataScheme("file");
        registerReceiver(m_Receiver, filter);

        // check volume list status when boot, some volume may be attached before
        // service started
        m_premountedvolumeschecklist = new HashMap<>();

        // get mounted volumes when boot
        File mntpath = new File("/mnt");
        if (mntpath != null && mntpath.exists() && mntpath.isDirectory()) {
            // Lists /mnt entries accepted by FilenamePatternFilter with the USB name pattern; only
            // directories are kept.
            FilenamePatternFilter usbpathfilter = new FilenamePatternFilter(
                    "sd[a-z]([0-9])*", 2);
            File[] volumebeforelist = mntpath.listFiles(usbpathfilter);

            ArrayList<String> initvolumelist = new ArrayList<String>();
            for (File volume : volumebeforelist) {
                if (volume.isDirectory()) {
                    Log.d(TAG, "got before volumes:" + volume.getPath());
                    initvolumelist.add(volume.getPath());
                }
            }

            // Reaches the mount service through reflection: ServiceManager.getService with mount
            // gives a binder, IMountService.Stub.asInterface wraps it, and getVolumeState is
            // called for each volume. Any failure leaves the check list empty or partly filled, so
            // unlisted volumes are treated as new when their events arrive.
            try {
                Class ServiceManagerClass = Class.forName("android.os.ServiceManager");
                Class IMountServiceClass = Class.forName("android.os.storage.IMountService");
                Class IMountServiceStubClass = Class.forName("android.os.storage.IMountService$Stub");

                Class[] paramTypes = new Class[1];
                paramTypes[0] = String.class;
                Method getServiceMethod = ServiceManagerClass.getMethod("getService", paramTypes);
                Object[] params = new Object[1];
                params[0] = new String("mount");
                IBinder servicebinder = (IBinder) getServiceMethod.invoke(ServiceManagerClass, params);

                paramTypes[0] = IBinder.class;
                Method asInterfaceMethod = IMountServiceStubClass.getMethod("asInterface", paramTypes);
                params[0] = servicebinder;
                Object mounserviceobj = asInterfaceMethod.invoke(IMountServiceStubClass, params);

                paramTypes[0] = String.class;
                Method getVolumeStateMethod = IMountServiceClass.getMethod("getVolumeState", paramTypes);
                String volumestate = null;

                for (String volume : initvolumelist) {
                    params[0] = volume;
                    volumestate = (String) getVolumeStateMethod.invoke(mounserviceobj, params);
                    Log.d(TAG, "Volume on booting :" + volume + ", State:" + volumestate);

                    // /mnt/ext is kept out of the check list, so its events are never filtered.
                    if(!volume.equals("/mnt/ext")) {//ignore /mnt/ext
                        boolean isAttachedBefore = false;
                        // A volume that is mounted or still checking counts as attached before, so
                        // its first MOUNTED event is skipped; only an already mounted one is
                        // published now.
                        if (Environment.MEDIA_MOUNTED.equals(volumestate) || Environment.MEDIA_CHECKING.equals(volumestate))
                            isAttachedBefore = true;

                        m_premountedvolumeschecklist.put(volume, isAttachedBefore);
                        if (Environment.MEDIA_MOUNTED.equals(volumestate)) {
                            updateVolumeInfo(volume);
                        }
                    }
                }

            } catch (Exception e) {
                Log.e(TAG, "get mount service failed");
                e.printStackTrace();
            }

        }
        else {
            Log.d(TAG, "/mnt directory not exists");
        }



        // Opened only after the check list is complete, releasing receiver threads waiting in
        // onReceive.
        _bootVolumeReadyCond.open();

        // The file database path is chosen before the service is reported ready through
        // _serviceReadyCond.
        DatabaseWrapper.DBSelectUtils.selectFileDBPath(this); //initial database path

        _serviceReadyCond.open();
        // START_STICKY asks Android to recreate the service after it is killed, which runs
        // onStartCommand again.
        return START_STICKY;
    }

    /**
     * Unregisters the receiver, tolerating one that was never registered, and closes both
     * conditions so later waits block until the next onStartCommand.
     */
    @Override
    public void onDestroy() {
        // The service is no longer used and is being destroyed
        Log.i(TAG, "onDestroy");

        try {
            unregisterReceiver(m_Receiver);
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "receiver not exist");
        }

        _serviceReadyCond.close();
        _bootVolumeReadyCond.close();

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        Log.i(TAG, "Low on memory");
        super.onLowMemory();
    }
}
