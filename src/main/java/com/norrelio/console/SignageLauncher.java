package com.norrelio.console;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norrelio.adapi.android.AdapiActivity;
import com.norrelio.adapi.client.AdapiContext;
import com.norrelio.adapi.manager.AuthenticationService;
import com.norrelio.adapi.manager.IAuthenticationManager;
import com.norrelio.adapi.util.RESTApiCallbackInterface;
import com.norrelio.adapi.util.RESTApiUtil;
import com.norrelio.android.ReflectionUtil;
import com.norrelio.console.httpd.IAJettyService;
import com.norrelio.console.service.RestartMediaService;
import com.norrelio.console.usbd.USBService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import junit.framework.Assert;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.eclipse.jetty.util.IO;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignageLauncher extends AdapiActivity {
	private static final String TAG = "SignageLauncher";
	private static final String TAG_EXTENDER = "IA Extender";

	/**
	 * Message codes handled by m_Handler; each one loads a local launcher page into the WebView
	 * and then calls USBService.setDisableUSBSmil(false).
	 */
	private static final int SHOW_SETTING_UI = 1;
    private static final int SHOW_SERVICE_UI = 2;

    private static final String GET_HTTP = "com.norrelio.console.GET_HTTP";
    /**
     * Action of the broadcast that g_reboot_receiver is registered for; it is the only action in
     * that receiver's filter.
     */
    private static final String SCHEDULE_REBOOT = "com.norrelio.console.SCHEDULE_REBOOT";
    /**
     * While this marker file exists, a scheduled reboot broadcast re-arms the next reboot instead
     * of rebooting.
     */
    private static final String FILE_SKIP_SCHEDULE_REBOOT = "/norrelio_hack/skip_schedule_reboot";
    /**
     * The only entry added to g_SystemServiceCheckList, so startServices waits for this sticky
     * broadcast (or the 60 second limit) before it starts any service.
     */
    private static final String BOOT_VOLUMESLIST_READY =
                                           "com.norrelio.console.BOOT_VOLUMESLIST_READY";
    /**
     * Action that m_webservice_receiver listens for; its arrival starts the token lookup and the
     * start-app decision chain.
     */
    private static final String WEB_SERVICE_STARTED =
                                           "com.norrelio.console.SEVICE_STARTED";
    /**
     * Resolved against the app data directory, so web apps unpack into dataDir/jetty/webapps, the
     * same directory makeEnvironment creates as __jetty_home/__webapp.
     */
    private static final String WEBSERVERPATH = "jetty/webapps";

    /**
     * Subdirectory names created under __jetty_home. __tmp is also passed to the asset installers,
     * which resolve it against the data directory instead, so assets are staged in dataDir/tmp and
     * not dataDir/jetty/tmp.
     */
    public static final String __context = "contexts";
    public static final String __etc = "etc";
    public static final String __tmp = "tmp";
    public static final String __webapp = "webapps";
    public static final String __work = "work";
    /**
     * Static and set in onCreate; makeEnvironment dereferences it, so onCreate must run before the
     * init thread starts.
     */
    private static File __jetty_home;

    /**
     * Held in static fields so unregisterListener can remove the same instances; SharedPreferences
     * keeps its change listeners only weakly, so without these references the listeners could be
     * garbage collected and stop firing.
     */
    private static SharedPreferences.OnSharedPreferenceChangeListener g_prefListenerCommon;
    private static SharedPreferences.OnSharedPreferenceChangeListener g_prefListenerConsole;
    private static SharedPreferences.OnSharedPreferenceChangeListener g_prefListenerReboot;

    /**
     * Process-wide guard; onResume clears it before starting the init thread, so later resumes,
     * including those of a recreated activity, skip setup.
     */
    private static boolean g_FirstRun = true;

    private static BroadcastReceiver g_reboot_receiver  = null;
    private static BroadcastReceiver g_get_http_receiver  = null;

    /**
     * Comma-separated system property split into a set; entries keep any spaces after the commas,
     * so each use trims them, for example "A, B" yields "A" and " B".
     */
    private static Set<String> g_ModelVariants = new HashSet<String>(
                                                    Arrays.asList(
                                                        ReflectionUtil.getSystemProperty("ro.adapi.factoryDefaults")
                                                        .split(",")));
    private static Set<String> g_ModelOptions = new HashSet<String>(
            Arrays.asList(
                ReflectionUtil.getSystemProperty("ro.adapi.options")
                .split(",")));

    /**
     * Starts closed; m_systemservice_ready_receiver opens it once the checklist is empty, and
     * startServices waits on it for at most 60000 ms.
     */
    private static ConditionVariable g_SystemServiceReady = new ConditionVariable(false);
    /**
     * Actions still awaited; the receiver removes each one on arrival, and onResume builds its
     * intent filter from whatever is left at that moment.
     */
    private static ArrayList<String> g_SystemServiceCheckList = new ArrayList<String>();
    private BroadcastReceiver m_webservice_receiver = null;
    private WebView m_webview = null;
    /**
     * Written by the WebViewClient as each page starts and read by Extender.get on the JavaScript
     * bridge thread, hence volatile; it records the page currently in the WebView.
     */
    private volatile String m_pageUrl = null;

    private AuthenticationService m_authservice = null;
    private IAuthenticationManager.ClientCrentical m_consolecrentical = null;

    /**
     * Counts down the checklist: a known action is removed from the list and its sticky broadcast
     * is removed, so it is not delivered again the next time onResume registers the receiver.
     */
    private BroadcastReceiver m_systemservice_ready_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int actionidx = g_SystemServiceCheckList.indexOf(action);
            if (actionidx >= 0) {
                Log.d(TAG, "system service :" + g_SystemServiceCheckList.get(actionidx) + " completed");
                g_SystemServiceCheckList.remove(actionidx);
                context.removeStickyBroadcast(intent);
            } else {
                Log.d(TAG, "unknown system service :" + intent.getAction());
            }
            // This check also runs for an unknown action, so once the list is empty any delivery
            // reopens the already open condition, which has no further effect.
            if (g_SystemServiceCheckList.isEmpty()) {
                Log.d(TAG, "all system service completed");
                g_SystemServiceReady.open();
            }
        }
    };

    /**
     * Created on the thread that constructs the activity, so UI loads posted from elsewhere run on
     * that thread where the WebView lives.
     */
    private final Handler m_Handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHOW_SETTING_UI:
                    showSettingUI();
                    USBService.setDisableUSBSmil(false);
                    break;

                case SHOW_SERVICE_UI:
                    showServiceUI();
                    USBService.setDisableUSBSmil(false);
                    break;
            }
            super.handleMessage(msg);
        }
    };

    static {
        // Fills the checklist when the class loads, before any onResume builds its intent filter
        // from it.
        g_SystemServiceCheckList.add(BOOT_VOLUMESLIST_READY);
    }

    /**
     * Describes the console database's schema steps as a map from target version to SQL statements
     * and applies them through runUpdate. The version 1 script drops and recreates the users table
     * with one admin row and sets db_version to 1 itself; runUpdate never writes the version, so
     * each script must do so.
     */
    private void updateDatabases() {
        UpdateDBInfo consoledbinfo = new UpdateDBInfo();
        consoledbinfo.m_dbName = "NorreLioConsoleDB";
        consoledbinfo.m_sqls = new HashMap<Integer,String[]>();
        final String[] consoledb_v1_sqlstrings = {
                "DROP TABLE IF EXISTS access_tokens;",
                "DROP TABLE IF EXISTS client_credentials;",
                "DROP TABLE IF EXISTS users;",
                "UPDATE db_version SET ver = 1 WHERE id = 0;",
                "CREATE TABLE IF NOT EXISTS users (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, name VARCHAR, password VARCHAR, salt CHAR);",
                "INSERT INTO users (name,password,salt) VALUES ('admin','92EB5FFEE6AE2FEC3AD71C777531578F','b');",
        };
        consoledbinfo.m_sqls.put(1, consoledb_v1_sqlstrings);
        runUpdate(consoledbinfo);
    }

    /**
     * Runs pending schema scripts in one transaction: it creates db_version with row (0,0) if
     * absent, reads the stored version and runs the statements for every version above it up to
     * the map's size. For stored 0 and a map of size 1, only version 1 runs; for stored 1, nothing
     * runs. Because the bound is the map's size, version keys have to run 1..n without gaps to be
     * reached.
     */
    private void runUpdate(UpdateDBInfo updateinfo) {
        SQLiteDatabase db = null;
        try {
            db = this.openOrCreateDatabase(updateinfo.m_dbName,
                                  this.MODE_PRIVATE,
                                  null
                                 );
            db.beginTransaction();
            Cursor result;
            // A count of zero means the version table does not exist yet, as on a freshly created
            // database file.
            result = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='db_version';",null);
            if (result.getCount() <= 0) {
                Log.d(TAG, "Create db version table");
                db.execSQL("CREATE TABLE IF NOT EXISTS db_version (id INTEGER ,ver INTEGER)");
                db.execSQL("INSERT INTO db_version (id,ver) VALUES (0,0);");
            }
            result.close();
            result= db.rawQuery("SELECT ver FROM db_version", null);
            // Only the first row is read; the version table is expected to hold the single row
            // with id 0.
            if (result.moveToNext())  {
                int ver = result.getInt(0);
                for (ver++; ver <= updateinfo.m_sqls.size(); ver++) {
                    Log.d(TAG, "update db to" + ver );
                    String sqlstrings[] = updateinfo.m_sqls.get(ver);
                    if (sqlstrings != null){
                        for (int i = 0;i < sqlstrings.length; i++) {
                            Log.d(TAG, "exec sql update:" + sqlstrings[i]);
                            db.execSQL(sqlstrings[i]);
                        }
                    }
                }
            } else {
                Log.e(TAG, "Get Version Failed");
            }
            result.close();
            // Reached only when no SQLiteException was thrown; otherwise endTransaction rolls back
            // everything, including a version table created in this same call, and the next start
            // tries again.
            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            Log.e(TAG, "Update DB Failed!");
        } finally {
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }
    }

    /**
     * Builds the Jetty home tree (tmp, etc, webapps and contexts) and writes webdefault.xml,
     * realm.properties and keystore into etc from raw resources. With force false, a file that
     * already exists is kept, so edits made on the device survive later starts; a failed copy is
     * only logged and the other files are still tried.
     */
    private void makeEnvironment() {
        File dir;
        boolean ok = false;

        // mkdir is enough here because the parent is the app data directory, which already exists.
        if (!__jetty_home.exists()) {
            ok = __jetty_home.mkdir();
            Log.d(TAG, "mkdir jetty home: " + ok);
        }

        dir = new File(__jetty_home, __tmp);
        if (!dir.exists()) {
            ok = dir.mkdirs();
            Log.i(TAG, "mkdir jetty tmp: " + ok);
        }

        File etcDir = new File(__jetty_home, __etc);
        if (!etcDir.exists()) {
            ok = etcDir.mkdirs();
            Log.i(TAG, "mkdir jetty etc" + ok);
        }

        dir = new File(__jetty_home, __webapp);
        if (!dir.exists()) {
            ok = dir.mkdirs();
            Log.i(TAG, "mkdir jetty webapps: " + ok);
        }

        dir = new File(__jetty_home, __context);
        if (!dir.exists()) {
            ok = dir.mkdirs();
            Log.i(TAG, "mkdir jetty contexts: " + ok);
        }

        boolean force = false;

        File webdefaults = new File(etcDir, "webdefault.xml");
        if (!webdefaults.exists() || force) {
            try {
                // Both streams are closed in the finally block even when the copy throws, and the
                // outer catch then logs the failure without stopping the remaining steps.
                InputStream is = getResources().openRawResource(R.raw.webdefault);
                OutputStream os = new FileOutputStream(webdefaults);
                try {
                    IO.copy(is, os);
                } finally {
                    is.close();
                    os.close();
                }
                Log.i(TAG, "created webdefault.xml");
            } catch (Exception e) {
                Log.e(TAG, "cannot create webdefault.xml: " + e.getMessage());
            }
        }

        File realm = new File(etcDir, "realm.properties");
        if (!realm.exists() || force) {
            try {
                InputStream is = getResources().openRawResource(R.raw.realm_properties);
                OutputStream os = new FileOutputStream(realm);
                try {
                    IO.copy(is, os);
                } finally {
                    is.close();
                    os.close();
                }
                Log.i(TAG, "created realm.properties");
            } catch (Exception e) {
                Log.e(TAG, "cannot create realm.properties: " + e.getMessage());
            }
        }

        File keystore = new File(etcDir, "keystore");
        if (!keystore.exists() || force) {
            try {
                InputStream is = getResources().openRawResource(R.raw.keystore);
                OutputStream os = new FileOutputStream(keystore);
                try {
                    IO.copy(is, os);
                } finally {
                    is.close();
                    os.close();
                }
                Log.i(TAG, "created keystore");
            } catch (Exception e) {
                Log.e(TAG, "cannot create keystore: " + e.getMessage());
            }
        }
    }

    /**
     * Streams everything from in to out in 1024-byte chunks until read returns -1; it neither
     * flushes nor closes, so the caller owns both streams.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }

    /**
     * Stages every entry of the iadealauncher asset folder as a flat file in dataDir/tmpdir. The
     * first copy failure returns false, and the finally block still closes that file's streams; an
     * IOException from listing or opening ends the whole pass with false. Files copied before a
     * failure stay in place.
     */
    private boolean copyAssetFiles(String tmpdir) {
        File tmpDir = new File(getApplicationInfo().dataDir, tmpdir);
        Log.d(TAG,"install assets to " + tmpDir.getAbsolutePath());
        AssetManager assetManager = getAssets();
        if ( !tmpDir.exists() ){
            tmpDir.mkdir();
        }
        try {
            String[] filelist = assetManager.list("iadealauncher");
            Log.d(TAG, "asset count = " + String.valueOf(filelist.length));
            for (String filename : filelist){
                File targetfile = new File(tmpDir,filename);
                Log.d(TAG, "install asset " + filename);
                InputStream in = assetManager.open("iadealauncher/" + filename);
                OutputStream out = new FileOutputStream(targetfile);
                try {
                    if (in != null && out != null){
                        copyFile(in, out);
                    }
                    else {
                        Log.e(TAG,"open error");
                    }
                } catch( Exception e){
                    e.printStackTrace();
                    Log.e(TAG,e.getMessage());
                    return false;
                }
                finally{
                    out.flush();
                    out.close();
                    in.close();
                }
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG,e.getMessage());
            return false;
        }
    }

    /**
     * Copies desc.xml from the staging directory into dataDir/xmldocs, creating that directory if
     * needed. It returns false when no desc.xml was staged or the copy throws, and true only after
     * both streams were flushed and closed.
     */
    private boolean installDescXMLFile(String tmpDir){
        boolean bResult = false;
        File tempdir = new File(getApplicationInfo().dataDir, tmpDir);
        File xmldir = new File(getApplicationInfo().dataDir, "xmldocs");
        File descxml = new File(tempdir,"desc.xml");
        if ( descxml.exists() ){
            if(!xmldir.exists()){
                xmldir.mkdir();
            }
            try{
                Log.d(TAG,"install desc.xml");
                File targetxml = new File(xmldir,"desc.xml");
                InputStream in = new FileInputStream(descxml);
                OutputStream out = new FileOutputStream(targetxml);
                if (in != null && out != null){
                    copyFile(in, out);
                }
                else {
                    Log.e(TAG,"open error");
                }
                out.flush();
                out.close();
                in.close();
                bResult = true;
            } catch (Exception e){
                Log.e(TAG,e.getMessage());
            }
        }
        return bResult;
    }

    /**
     * Unpacks each .war asset from its staged copy in dataDir/tmp into
     * dataDir/jetty/webapps/<prefix>, so copyAssetFiles must have run first and makeEnvironment
     * must have created the webapps directory; if that directory is absent the method returns
     * false at once. Any exception stops the remaining archives and returns false.
     */
    private boolean extractWARFile(String tmpDir) {
        AssetManager assetManager = getAssets();
        try {
            File webserverDir = new File(getApplicationInfo().dataDir, WEBSERVERPATH);
            File tempdir = new File(getApplicationInfo().dataDir, tmpDir);
            Log.d(TAG,"extract WAR assets");
            if (!webserverDir.exists() ) {
                Log.d(TAG,"extract WAR: end failed?");
                return false;
            }
            String[] filelist = assetManager.list("iadealauncher");
            for (String filename : filelist) {
                if(!filename.toLowerCase().endsWith(".war")){
                    continue;
                }
                Log.d(TAG,"extract " + filename);
                // The prefix ends at the first dot, so "launcher.war" unpacks into
                // webapps/launcher and "a.b.war" into webapps/a.
                int split =filename.indexOf('.');
                String prefix = filename.substring(0, split);
                File warfileintmp = new File(tempdir,filename);
                File installtarget = new File(webserverDir,prefix);
                if(installtarget.exists()){
                    installtarget.delete();
                    installtarget.mkdir();
                }
                JarInputStream jin = new JarInputStream(new FileInputStream(warfileintmp));
                try {
                JarEntry entry;
                while( (entry =  jin.getNextJarEntry()) != null ) {
                    Log.d(TAG, "entry: " + entry.getName().toString());
                    File targetfile = new File(installtarget, entry.getName());
                    if( entry.isDirectory() ){
                        targetfile.mkdir();
                    }
                    else {
                        // File entries create their parent directories on demand, so an archive
                        // that lists files before their directory entries still unpacks.
                        File dir = new File(targetfile.getParent());
                        if( !dir.exists() ){
                             dir.mkdirs();
                        }
                        FileOutputStream fos = new FileOutputStream(targetfile);
                        try {
                            // Reads from the JarInputStream, which stops at the end of the current
                            // entry, so each entry's bytes go into its own file.
                            copyFile(jin,fos);
                        } finally {
                            fos.flush();
                            fos.close();
                        }
                    }
                }
                } finally {
                    jin.close();
                }
            }
        } catch (Exception e){
            Log.e(TAG,e.getMessage());
            return false;
        }
        Log.d(TAG, "extract WAR completed");
        return true;
    }

    /**
     * Derives the NTP server written to Settings.Secure "ntp_server" from the autoTimeServer
     * preference. "default" means none; "content" takes the uri field of the app_start JSON; any
     * other value is treated as a URI itself. A localhost or loopback host, a missing scheme or
     * host, or a parse error also means none, and none falls back to the public NTP pool host.
     */
    private void updateTimeServer() {
        SharedPreferences p1 = getSharedPreferences("adapi_app_settings_key_com.norrelio.console", Context.MODE_PRIVATE);
        String value = p1.getString("autoTimeServer", "default");
        if (value.equals("default")) {
            value = "";
        } else if (value.equals("content")) {
            value = "";
            SharedPreferences p2 = getSharedPreferences("adapi_servlet", Context.MODE_PRIVATE);
            String app_start = p2.getString("app_start", "{}");
            try {
                // A missing app_start entry parses as "{}" and a missing uri makes getString
                // throw; both are caught, leaving value empty so the pool fallback applies.
                value = new JSONObject(app_start).getString("uri");
            }
            catch (Exception e) {
                ;
            }
            if (value == null) {
                value = "";
            }
        }

        if (!value.isEmpty()) {
            try {
                URI uri = new URI(value);
                String scheme = uri.getScheme();
                String host = uri.getHost();
                int port = uri.getPort();

                if (host == null || scheme == null ||
                        host.equals("localhost") || host.equals("127.0.0.1")) {
                    value = "";
                } else if (scheme.equals("sntp") || scheme.equals("ntp")) {
                    value = host;
                } else {
                    value = new URI(scheme, null, host, port, null, null, null).toString();
                }
            } catch (Exception e) {
                value = "";
            }
        }

        if (value.isEmpty()) {
            value = "pool.ntp.org";
        }

        try {
            // Writing secure settings needs a system-level permission; if it is refused the
            // exception is logged and the previous server setting stays.
            Settings.Secure.putString(getContentResolver(), "ntp_server", value);
            Log.d(TAG,"updateTimeServer '" + value + "' succeeded");
        } catch (Exception e) {
            Log.e(TAG,"updateTimeServer '" + value + "' failed: " + e);
        }
    }

    /**
     * Starts one watchdog-feeding thread and reports success without checking whether the watchdog
     * files could be written.
     */
    private boolean startWatchdogService() {
        (new AmlWatchdogServiceThread()).start();
        return true;
    }

    private boolean startRebootService() {
        setNextReboot();
        return true;
    }

    /**
     * Re-arms the reboot alarm from the REBOOT_SCHEDULE JSON stored in adapi_servlet, defaulting
     * to "{}" when absent; runs at service start, when that preference changes and when a
     * scheduled reboot is skipped. A malformed schedule or an IllegalArgumentException is caught
     * and printed.
     */
    private void setNextReboot() {
        try {
            Log.d(TAG, "setNextReboot()");
            SharedPreferences prefs = getSharedPreferences("adapi_servlet", Context.MODE_PRIVATE);
            JSONObject json = new JSONObject(prefs.getString("REBOOT_SCHEDULE", "{}"));
            RebootUtil.ScheduleReboot(this, json);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets a console token on ia: it clears the current one, then prefers the intent_accesstoken
     * extra of the current intent and otherwise calls ia.login as admin with an empty password.
     * Whichever path yields a non-null token stores it under consoleToken; if login yields none,
     * the stored preference is left as it was. onNewIntent keeps getIntent current for this
     * lookup.
     */
    private void grantConsoleAccessToken() {
        ia.setAccessToken(null);
        String tokenfromintent = null;
        Log.d(TAG,"grantConsoleAccessToken");
        if ((getIntent() != null) && (getIntent().getExtras() != null)) {
            tokenfromintent = getIntent().getExtras().getString("intent_accesstoken", null);
        }
        if (tokenfromintent != null) {
            Log.d(TAG,"Get accesstoken from intent");
            ia.setAccessToken(tokenfromintent);
            final SharedPreferences pref = getSharedPreferences("adapi_app_settings_key_com.norrelio.console", Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = pref.edit();
            editor.putString("consoleToken", ia.getAccessToken());
            editor.apply();
        } else {
            try {
                ia.setGrantType(AdapiContext.GrantType.PASSWORD);
                ia.setUserCredentials("admin","");
                ia.login();
                if (ia.getAccessToken() != null) {
                    Log.d(TAG,"Get accesstoken from empty admin password ok");
                    final SharedPreferences pref = getSharedPreferences("adapi_app_settings_key_com.norrelio.console", Context.MODE_PRIVATE);
                    final SharedPreferences.Editor editor = pref.edit();
                    editor.putString("consoleToken", ia.getAccessToken());
                    editor.apply();
                }
            } catch (AdapiContext.GrantTypeNotResolvedException e) {
                Log.e(TAG,"set grant type to password failed");
            }
        }
    }

    /**
     * Registers three preference listeners and the scheduled reboot receiver; onCreate calls it
     * and onDestroy undoes it through unregisterListener, so the two must stay in step.
     */
    private void registerListener() {
        // An app_start change can change the derived time server when autoTimeServer is "content",
        // so the server is recomputed.
        g_prefListenerCommon = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {
                Log.d(TAG, "preference change adapi_servlet / " + key);
                if (key.equals("app_start")) {
                    updateTimeServer();
                }
            }
        };
        getSharedPreferences("adapi_servlet", Context.MODE_PRIVATE).
            registerOnSharedPreferenceChangeListener(g_prefListenerCommon);

        g_prefListenerConsole = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {
                Log.d(TAG, "preference change adapi_app_settings_key_com.norrelio.console / " + key);
                if (key.equals("autoTimeServer")) {
                    updateTimeServer();
                }
            }
        };
        getSharedPreferences("adapi_app_settings_key_com.norrelio.console", Context.MODE_PRIVATE).
            registerOnSharedPreferenceChangeListener(g_prefListenerConsole);

        g_prefListenerReboot = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {
                Log.d(TAG, "REBOOT LISTNER: adapi_servlet / " + key);
                if (key.equals("REBOOT_SCHEDULE")) {
                    setNextReboot();
                }
            }
        };
        getSharedPreferences("adapi_servlet", Context.MODE_PRIVATE).
            registerOnSharedPreferenceChangeListener(g_prefListenerReboot);

        // Handles a scheduled reboot in priority order: the skip marker file re-arms the next
        // reboot; the variant matched by name below asks the local service on port 9090 to close
        // its databases and sets an alarm that starts the reboot activity 15000 ms later;
        // otherwise the reboot activity starts at once with its extras.
        g_reboot_receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context con, Intent intent) {
                Intent rebootintent = new Intent("android.intent.action.REBOOT");
                AlarmManager am = (AlarmManager) con.getSystemService(Context.ALARM_SERVICE);
                // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent,
                // so repeated broadcasts reuse one pending reboot instead of stacking several.
                PendingIntent pendingintent =
                    PendingIntent.getActivity(con, 0, rebootintent, PendingIntent.FLAG_UPDATE_CURRENT);
                boolean Scala_variant = false;
                String var_trim;
                for(String var:g_ModelVariants) {
                    var_trim = var.trim();
                    if ("Scala".equals(var_trim)) {
                        Scala_variant = true;
                    }
                }
                if (new File(FILE_SKIP_SCHEDULE_REBOOT).exists()) {
                    Log.d(TAG,"The reboot_file exists in " + FILE_SKIP_SCHEDULE_REBOOT);
                    // set the next reboot timer
                    setNextReboot();
                } else if (Scala_variant) {
                    Log.d(TAG,"Reboot schedule for Scala variant");
                    //close sqlite dbs
                    HttpClient client = new DefaultHttpClient();
                    HttpGet request = new HttpGet("http://localhost:9090/close_all_db");
                    try {
                        // A failed close request is only logged; the reboot alarm below is still
                        // set.
                        HttpResponse response = client.execute(request);
                        Log.d(TAG,"Response Code : " + response.getStatusLine().getStatusCode());
                    } catch (Exception e) {
                        Log.e(TAG,"HttpGet exception: " + e.getMessage());
                    }
                    am.set(AlarmManager.RTC, System.currentTimeMillis() + 15000, pendingintent);
                } else if (intent.getAction().equals(SCHEDULE_REBOOT)) {
                    // Starting an activity from a non-activity context needs
                    // FLAG_ACTIVITY_NEW_TASK.
                    rebootintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    rebootintent.putExtra("nowait", 1);
                    rebootintent.putExtra("interval", 1);
                    rebootintent.putExtra("window", 0);
                    con.startActivity(rebootintent);
                }
            }
        };
        this.registerReceiver(g_reboot_receiver, new IntentFilter(SCHEDULE_REBOOT));
    }

    /**
     * Removes exactly the instances that registerListener stored in the static fields; calling it
     * without a matching registerListener makes unregisterReceiver throw IllegalArgumentException.
     */
    private void unregisterListener() {
        this.unregisterReceiver(g_reboot_receiver);
        getSharedPreferences("adapi_servlet", Context.MODE_PRIVATE).
            unregisterOnSharedPreferenceChangeListener(g_prefListenerCommon);
        getSharedPreferences("adapi_app_settings_key_com.norrelio.console", Context.MODE_PRIVATE).
            unregisterOnSharedPreferenceChangeListener(g_prefListenerConsole);
        getSharedPreferences("adapi_servlet", Context.MODE_PRIVATE).
            unregisterOnSharedPreferenceChangeListener(g_prefListenerReboot);
    }

    /**
     * Creates and starts the authentication service, registers a client credential for the console
     * package and drops any stored consoleToken, so a token from a previous run is not reused. It
     * runs on the init thread before the web service starts, so m_authservice is already set when
     * m_webservice_receiver runs after that start.
     */
    private boolean startAuthenticationService() {
        m_authservice = new com.norrelio.adapi.manager.AuthenticationService();
        m_authservice.init();
        m_authservice.start();
        m_consolecrentical = m_authservice
                .registerClientCrential("com.norrelio.console");
        SharedPreferences settings = getSharedPreferences("adapi_app_settings_key_com.norrelio.console", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove("consoleToken");
        editor.apply();
        Log.d(TAG, "Auth Service Started");
        return true;
    }

    private boolean startTimeService() {
        updateTimeServer();
        return true;
    }

    /**
     * Starts one SSDP responder thread for each interface that is up and supports multicast. A
     * SocketException ends the scan silently, and the method returns true even when no thread
     * started.
     */
    private boolean startSSDPService() {
        try {
            Enumeration<NetworkInterface> nifs = NetworkInterface.getNetworkInterfaces();
            int count = 0;
            while(nifs.hasMoreElements()) {
                NetworkInterface ni = nifs.nextElement();
                if (ni.isUp() && ni.getInetAddresses() != null && ni.supportsMulticast()) {
                    (new SSDPServiceThread((NetworkInterface) ni)).start();
                    count++;
                }
            }
        }
        catch (SocketException e) {
        }
        return true;
    }

    private boolean waitForExternalStorage() {
        Log.d(TAG, "Wait External Storage Ready");
        while(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
        }
        Log.d(TAG, "External Storage Ready");
        return true;
    }

    /**
     * startService returns the component name, or null when no matching service exists, so true
     * means the service was found, not that it is ready.
     */
    private boolean startWebService() {
        return (startService(new Intent(this, IAJettyService.class)) != null);
    }

    public boolean startUSBService() {
        return (startService(new Intent(this, USBService.class)) != null);
    }

    public boolean startRestartMediaService() {
        return (startService(new Intent(this, RestartMediaService.class)) != null);
    }

    /**
     * Runs on the init thread because it blocks: up to 60000 ms for the system checklist, which
     * only logs on timeout and then carries on, and then without limit for USBService and
     * IAJettyService, logging each time a 10000 ms wait expires. The order is database update,
     * authentication, watchdog, reboot alarm, time server, SSDP and USB, then web service and
     * media restart; the web service starts only after USB reports ready. The result is the AND of
     * the start methods' results.
     */
    private boolean startServices() {
        boolean succeeded = true;

        // wait until system services ready
        if (!g_SystemServiceReady.block(60000)) {
            Log.d(TAG, "wait system services ready timeout!");
        }

        updateDatabases();

        succeeded &= startAuthenticationService();
        succeeded &= startWatchdogService();
        succeeded &= startRebootService();
        succeeded &= startTimeService();
        succeeded &= startSSDPService();
        succeeded &= startUSBService();

        while (!USBService.block(10000)) {
            Log.d(TAG, "starting usb service timeout!");
        }
        succeeded &= startWebService();
        while (!IAJettyService.block(10000)) {
            Log.d(TAG, "starting web service timeout!");
        }
        succeeded &= startRestartMediaService();;
        return succeeded;
    }

    /**
     * The order matters: extraction and desc.xml installation read the files that copyAssetFiles
     * staged in dataDir/tmp.
     */
    private void installComponents() {
        copyAssetFiles(__tmp);
        extractWARFile(__tmp);
        installDescXMLFile(__tmp);
    }

    /**
     * Writes first-boot defaults into five preference files: a 04:00 daily reboot, a player name
     * taken from the ethaddr property, and disableAutoStart set to true. Matching model variants
     * then override or add settings. If several variants match, the HashSet's iteration order
     * decides which app_start or reboot schedule is written last, since later putString calls on
     * the same key replace earlier ones.
     */
    private void setFactoryDefaultSettings() {
        SharedPreferences.Editor common_settings
            = getSharedPreferences("adapi_servlet", Context.MODE_PRIVATE).edit();

        SharedPreferences.Editor hardware_settings
            = getSharedPreferences("adapi_hardware_settings", Context.MODE_PRIVATE).edit();

        SharedPreferences.Editor console_settings
            = getSharedPreferences("adapi_app_settings_key_com.norrelio.console", Context.MODE_PRIVATE).edit();

        SharedPreferences.Editor public_settings
            = getSharedPreferences("adapi_app_settings_key_public", Context.MODE_PRIVATE).edit();

        SharedPreferences.Editor player_settings
            = getSharedPreferences("adapi_app_settings_key_com.norrelio.player", Context.MODE_PRIVATE).edit();

        String option_trim;
        boolean is_ops = false;
        // The OPS option only affects the serial driver default chosen for the first variant
        // branch below.
        for (String option : g_ModelOptions) {
            option_trim = option.trim();
            if ("OPS".equals(option_trim)) {
                is_ops = true;
            }
        }

        // Default timed reboot at 4am every day of the week
        common_settings.putString("REBOOT_SCHEDULE",
                 "{\"days\":[\"Sun\",\"Mon\",\"Tue\",\"Wed\",\"Thu\",\"Fri\",\"Sat\"],\"time\":\"04:00\"}");

        // Default player name, using ethaddr
        String playerName = ReflectionUtil.getSystemProperty("ubootenv.var.ethaddr").replace(":", "").toLowerCase();
        // Colons are removed and the result lowercased, so "AB:CD:EF" becomes "abcdef".
        public_settings.putString("info.playerName", playerName);

        // disable auto start
        console_settings.putBoolean("disableAutoStart", true);

        String var_trim;
        for(String var:g_ModelVariants) {
            var_trim = var.trim();
            // This variant falls back to the USB smil page served on port 8080, reboots at 02:00,
            // gets a serial driver default when the OPS option is present and takes its time
            // server from the start app's URI.
            if ("MITSUBISHI-Sirius".equals(var_trim)) {
                // Fall back to the USB smil folder
                common_settings.putString("app_fallback",
                    "{\"action\":\"android.intent.action.VIEW\",\"className\":\"com.norrelio.player.SmilActivity\",\"packageName\":\"com.norrelio.player\",\"uri\":\"http://localhost:8080/v2/user-data/usbdata/index.smil\"}");

                // Default timed reboot at 2am every day of the week
                common_settings.putString("REBOOT_SCHEDULE",
                        "{\"days\":[\"Sun\",\"Mon\",\"Tue\",\"Wed\",\"Thu\",\"Fri\",\"Sat\"],\"time\":\"02:00\"}");

                if(is_ops) {
                    // default serial setting: MIT
                    hardware_settings.putString("serial0", "{\"id\":0,\"driver\":\"MIT\"}");
                }

                // Use content uri for timeserver
                console_settings.putString("autoTimeServer", "content");

            } else if ("SignageLive".equals(var_trim)) {
                common_settings.putString("app_start",
                    "{\"action\":\"android.intent.action.VIEW\",\"className\":\"com.iadea.player.SmilActivity\",\"packageName\":\"com.iadea.player\",\"uri\":\"http://go.signagelive.com\"}");

            } else if ("Scala".equals(var_trim)) {
                common_settings.putString("app_start",
                    "{\"action\":\"android.intent.action.VIEW\",\"className\":\"com.scala.player.InstallActivity\",\"packageName\":\"com.scala.player\"}");

            } else if ("RevelDigital".equals(var_trim)) {
                common_settings.putString("app_start",
                    "{\"action\":\"android.intent.action.MAIN\",\"className\":\"com.reveldigital.player.SplashActivity\",\"packageName\":\"com.reveldigital.player\"}");

            } else if("SignChannel".equals(var_trim)) {
                common_settings.putString("app_start",
                    "{\"packageName\":\"com.scala.signchannel\"}");

            } else if ("EmergingSoft".equals(var_trim)) {
                // enable html body background attachment fix
                player_settings.putBoolean("htmlBodyBackgroundAttachmentFix",true);
            }
        }

        // Each editor is applied asynchronously; none of the writes is visible until apply runs,
        // so a failure earlier in the method writes nothing.
        common_settings.apply();
        hardware_settings.apply();
        console_settings.apply();
        public_settings.apply();
        player_settings.apply();
    }

    /**
     * Loads factory defaults on first boot using the version long in adapi_servlet: 0, which is
     * also the value when the key is missing, or any negative value runs setFactoryDefaultSettings
     * and stores 1; 1 does nothing; any value above 1 is reset to 1 without loading defaults.
     * Independently, enableUsbSmil is reset to 0 on every start, and the start-app path sets it
     * back to 1 when the player package is the start app.
     */
    private void setDefaultSettings() {
        // Load factory defaults
        try {
            SharedPreferences prefs = getSharedPreferences("adapi_servlet", Context.MODE_PRIVATE);
            long version = prefs.getLong("version", 0);
            if (version != 1) {
                if (version <= 0) {
                    setFactoryDefaultSettings();
                }
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong("version", 1);
                editor.apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reset USB smil setting
        try {
            SharedPreferences prefs = getSharedPreferences("adapi_app_settings_key_com.norrelio.console", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("enableUsbSmil", 0);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            SharedPreferences prefs = getSharedPreferences("adapi_media_list", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            if (false) {
                editor.apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns a JSON description into an activity intent: packageName with className gives an
     * explicit component, packageName alone restricts resolution to that package, and action, uri,
     * type and string extras are added when present. A malformed extra stops the remaining extras,
     * but the intent is still launched. setFlags replaces any other flags with NEW_TASK; a launch
     * failure is only logged.
     */
    private void launchProxiedIntent(String proxiedIntent) {
        Log.d(TAG, "proxiedIntent: " + proxiedIntent);
        JSONObject jsonProxiedIntent = RESTApiUtil.parseJSONString(proxiedIntent);

        String pkg = RESTApiUtil.getJSONValue(jsonProxiedIntent, "packageName");
        String cls = RESTApiUtil.getJSONValue(jsonProxiedIntent, "className");
        String action = RESTApiUtil.getJSONValue(jsonProxiedIntent, "action");
        String uri = RESTApiUtil.getJSONValue(jsonProxiedIntent, "uri");
        String type = RESTApiUtil.getJSONValue(jsonProxiedIntent, "type");
        JSONArray extras = RESTApiUtil.getJSONArray(jsonProxiedIntent, "extras");
        Intent intent = new Intent();

        if(pkg != null) {
            if(cls != null) {
                intent.setClassName(pkg, cls);
            } else {
                intent.setPackage(pkg);
            }
        }

        if(action != null) {
            intent.setAction(action);
        }

        if(uri != null) {
            intent.setData(Uri.parse(uri));
        }

        if(type != null) {
            intent.setType(type);
        }

        if(extras != null) {
            try {
                for(int i = 0; i < extras.length(); ++i) {
                    JSONObject eo = (JSONObject)extras.get(i);
                    intent.putExtra(eo.getString("name"), eo.getString("value"));
                }
            } catch (Exception e) {
            }
        }

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            Log.d(TAG, "About to startActivity()");
            startActivity(intent);
        } catch(Exception e) {
            Log.e(TAG, "Launch failed: " + e.getMessage());
        }
    }

    /**
     * Stores the flag as a long of 1 or 0, the same key and type that setDefaultSettings resets.
     */
    private void setUSBSmilEnabled(boolean enabled) {
        // Set USB smil setting
        SharedPreferences prefs = getSharedPreferences("adapi_app_settings_key_com.norrelio.console", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("enableUsbSmil", enabled ? 1 : 0);
        editor.apply();
    }

    /**
     * Returns true only when the marker file is missing and creates it, so later calls in the same
     * boot return false. If creating the file fails, the next call also returns true.
     */
    private boolean checkAndUpdateJustBooted() {
        File file = new File("/norrelio_hack/bBooted");
        boolean bJustBooted = !file.exists();
        if(bJustBooted) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                Log.e(TAG, "Touch bAlreadyBooted failed: " + e.getMessage());
            }
        }
        return bJustBooted;
    }

    /**
     * Chooses what the launcher does when started: just after boot it clears the recovery records
     * and handles nothing; otherwise a PROXIED_INTENT extra is launched, and failing that the
     * recovery records drive a retry ladder. It returns true when either path acted.
     */
    private boolean doProxiedIntent() {
        boolean bHandled = false;

        if(checkAndUpdateJustBooted()) {
            SharedPreferences recoveryRecords = getSharedPreferences("recovery", Context.MODE_PRIVATE);
            recoveryRecords.edit().clear().apply();
        } else {
            Bundle extras = getIntent().getExtras();

            if(extras != null) {
                String proxiedIntent = extras.getString("PROXIED_INTENT");
                if(proxiedIntent != null) {
                    bHandled = true;
                    launchProxiedIntent(proxiedIntent);
                }
            }


            if(bHandled == false) {
                SharedPreferences recoveryRecords = getSharedPreferences("recovery", Context.MODE_PRIVATE);
                String mode = recoveryRecords.getString("mode", null);
                // Counts retries modulo 3: from mode start, tries 0 and 1 become 1 and 2, and
                // tries 2 becomes 0 and moves to fallback; after three fallback tries the mode
                // becomes reboot. A missing tries value reads as -1, so (-1 + 1) % 3 = 0 moves to
                // the next mode at once.
                int cTries = recoveryRecords.getInt("tries", -1);
                Log.d(TAG, "Mode:" + mode + ", tries: " + cTries);
                if(mode != null && (mode.equals("start") || mode.equals("fallback"))) {
                    bHandled = true;
                    int cNextTries = (cTries + 1) % 3;
                    if(cNextTries == 0) {
                        if(mode.equals("start")) {
                            mode = "fallback";
                        } else {
                            mode = "reboot";
                        }
                    }
                    if(mode.equals("reboot")) {
                        // commit is used instead of apply so the cleared records reach the disk
                        // before the reboot request.
                        SharedPreferences.Editor ed = recoveryRecords.edit();
                        ed.clear();
                        ed.commit();
                        Log.d(TAG, "Rebooting");
                        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                        pm.reboot("AutoRecoverer retry exhausted");
                    } else {
                        Log.d(TAG, "Next mode:" + mode + ", tries: " + cNextTries);
                        SharedPreferences.Editor ed = recoveryRecords.edit();
                        ed.putString("mode", mode);
                        ed.putInt("tries", cNextTries);
                        ed.commit();

                        String cmdjson = "{'mode':'" + mode + "', _recoveryMode: 'true' }";
                        grantConsoleAccessToken();
                        if (ia.getAccessToken() == null) {
                            Log.e(TAG,"autorecoverer get accesstoken failed");
                        }
                        // The switch call runs with the token grant type whether or not a token
                        // was obtained; the missing token is only logged.
                        ia.setGrantType(AdapiContext.GrantType.ACCESS_TOKEN);
                        try {
                            ia.start("v2/app/switch", cmdjson, "POST", new RESTApiCallbackInterface() {
                                @Override
                                public void onSuccess(int httpcode, String retval) {
                                    Log.d(TAG,"Switch Calling OK:" + retval);
                                }
                                @Override
                                public void onError(int httpcode, String retval) {
                                    Log.d(TAG,"Switch Calling Failed:" + httpcode);
                                    throw new RuntimeException("Switch failed");
                                }
                            });
                        } catch (Exception e) {
                            Log.e(TAG, "Recovery switch failed, reloading: " + e.getMessage());
                            finish();
                            Intent i = new Intent(Intent.ACTION_MAIN);
                            i.addCategory(Intent.CATEGORY_HOME);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                        }
                    }
                }
            }
        }

        return bHandled;
    }

    /**
     * Clears the WebView cache before loading the local settings page so a changed page is fetched
     * anew. Between onPause and the next onResume the WebView is null, and the call is only
     * logged.
     */
    public void showSettingUI() {
        if (m_webview == null) {
            Log.e(TAG, "WebView used before created");
        } else {
            try {
                m_webview.clearCache(true);
                m_webview.loadUrl("http://localhost:8080/launcher/basicsettings.html");
            } catch (Exception e) {
                Log.e(TAG, "Load UI failed: " + e.getMessage());
            }
        }
    }

    public void showServiceUI() {
        if (m_webview == null) {
            Log.e(TAG, "WebView used before created");
        } else {
            try {
                m_webview.clearCache(true);
                m_webview.loadUrl("http://localhost:8080/launcher/servicechooser.html");
            } catch (Exception e) {
                Log.e(TAG, "Load UI failed: " + e.getMessage());
            }
        }
    }

    /**
     * Builds a full-screen WebView in mainLayout, so setContentView must have run first.
     * JavaScript and DOM storage are on, and an Extender is exposed to page script as "ia". The
     * client records each page's URL in m_pageUrl as it starts, which Extender.get uses to decide
     * whether to hand out the token, and it keeps every link inside this view by loading it itself
     * and returning true.
     */
    private void createWebView() {
        m_webview = new WebView(this);
        m_webview.setBackgroundColor(0xFF000000);
        WebSettings webSettings = m_webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        m_webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                m_pageUrl = url;
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    view.loadUrl(url);
                }  catch (Exception e) {
                    Log.e(TAG, "Load URL failed: " + e.getMessage());
                }
                return true;
            }

        });
        m_webview.setFocusable(true);
        m_webview.setFocusableInTouchMode(true);
        m_webview.setWebChromeClient(new WebChromeClient());

        m_webview.addJavascriptInterface(new Extender(), "ia");
        ViewGroup layout = (ViewGroup) this.findViewById(R.id.mainLayout);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT);
        Assert.assertNotNull(layoutParams);
        Assert.assertNotNull(m_webview);
        layout.addView(m_webview, layoutParams);
    }

    /**
     * Removes the view before destroying it and nulls the field, so a later show*UI call logs
     * instead of touching a destroyed view.
     */
    private void destroyWebView() {
        final ViewGroup layout = (ViewGroup) this.findViewById(R.id.mainLayout);
        layout.removeView(m_webview);
        m_webview.destroy();
        m_webview = null;
    }

    /**
     * Starts the first installed package whose name has the production prefix and whose
     * package-only intent can be launched. A package whose launch throws is skipped and the scan
     * goes on; returns false when none starts.
     */
    private boolean startProductionTestPackage() {
        List<PackageInfo> packages = getPackageManager().getInstalledPackages(PackageManager.GET_ACTIVITIES);
        for(PackageInfo pkg : packages) {
            if(pkg.packageName.startsWith("com.norrelio.production.")) {
                try {
                    Intent intent = new Intent();
                    intent.setPackage(pkg.packageName);
                    this.startActivity(intent);
                } catch (Exception e) {
                    Log.e(TAG, "Start production package failed: " + pkg.packageName);
                    continue;
                }
                return true;
            }
        }

        return false;
    }

    /* Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "Call On Create");
		super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

		String appDataPath = getApplicationInfo().dataDir;
		// Set before registerListener and before any resume, so the init thread's makeEnvironment
		// sees it.
		__jetty_home = new File(appDataPath, "jetty");

		registerListener();
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "Call On Destory");
		super.onDestroy();

		// Undoes the listener and receiver registrations made in onCreate for this instance.
		unregisterListener();
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "Call Resume:");

		this.getIntent();

		Log.i(TAG, "Starting UI operation...");
        // The WebView is rebuilt on every resume because onPause destroys it.
        createWebView();
        // Created anew on each resume and unregistered in onPause. After grantConsoleAccessToken,
        // a stored consoleToken shows the settings page; when none is stored, it gets a token from
        // the authentication service, stores it and starts the decision chain.
        m_webservice_receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent arg1) {
                String token = null;
                grantConsoleAccessToken();
                SharedPreferences settings = getSharedPreferences("adapi_app_settings_key_com.norrelio.console", MODE_PRIVATE);
                token = settings.getString("consoleToken",null);
                if (token == null) {
                    IAuthenticationManager.AccesstokenInfo accesstoken_info = m_authservice.grantAccessTokenByClientCrentical(m_consolecrentical);
                    token = accesstoken_info.m_accesstoken;
                    if (token == null) {
                        Log.e(TAG,"get console accesstoken failed while try to playing");
                    } else {
                        SharedPreferences prefs = getSharedPreferences("adapi_app_settings_key_com.norrelio.console", MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("consoleToken", token);
                        editor.apply();
                        ia.setAccessToken(token);
                        ia.setGrantType(AdapiContext.GrantType.ACCESS_TOKEN);
                        final SignageLauncher signagelouncher_obj = SignageLauncher.this;
                        Log.d(TAG,"VER check!====");
                        try {
                            // disableAutoStart true shows the login dialog. A reply whose "value"
                            // cannot be read as a boolean falls through to auto start; otherwise
                            // the start app info is read next.
                            ia.start("v2/app/settings/com.norrelio.console/disableAutoStart", "{}", "GET", new RESTApiCallbackInterface() {
                                @Override
                                public void onSuccess(int httpcode, String retval) {
                                    Log.d(TAG,"Get disableAutoStart OK:" + retval);
                                    try {
                                        JSONObject autostart = new JSONObject(retval);
                                        if (autostart != null && autostart.getBoolean("value")) {
                                            ShowLoginDialog();
                                            return;
                                        }
                                    } catch (JSONException e2) {
                                        Log.d(TAG,"Get disableAutoStart Failed, default : autostart");
                                    }
                                    try {
                                        ia.start("v2/app/start", "{}", "GET", new RESTApiCallbackInterface() {
                                            @Override
                                            public void onSuccess(int httpcode, String retval) {
                                                JSONObject appstartinfo;
                                                try {
                                                    appstartinfo = new JSONObject(retval);
                                                } catch (JSONException e) {
                                                    Log.d(TAG, "Get APP STart info Failed:" + httpcode);
                                                    return;
                                                }
                                                // A non-empty start-app description switches to it
                                                // with mode start, first turning on USB smil when
                                                // the player package is the start app; an empty
                                                // object shows the login dialog instead.
                                                if (appstartinfo != null && appstartinfo.length() > 0){
                                                    try {
                                                        String packagename = appstartinfo.getString("packageName");
                                                        if ("com.norrelio.player".equals(packagename)) {
                                                            SignageLauncher.this.setUSBSmilEnabled(true);
                                                        }
                                                    } catch (JSONException e) {
                                                    }
                                                    Log.d(TAG,"Get APP STart info OK:" + retval);
                                                    String cmdjson = "{'mode':'start'}";
                                                    try {
                                                        ia.start("v2/app/switch", cmdjson, "POST", new RESTApiCallbackInterface() {
                                                            @Override
                                                            public void onSuccess(int httpcode, String retval) {
                                                                Log.d(TAG,"Switch Calling OK:" + retval);
                                                            }
                                                            @Override
                                                            public void onError(int httpcode, String retval) {
                                                                Log.d(TAG,"Switch Calling Failed:" + httpcode);
                                                                throw new RuntimeException("Switch failed");
                                                            }
                                                        });
                                                    } catch (Exception e) {
                                                      e.printStackTrace();
                                                    }
                                                } else {
                                                    ShowLoginDialog();
                                                }
                                            }
                                            @Override
                                            public void onError(int httpcode, String retval) {
                                                Log.d(TAG,"Get APP STart info Failed:"+ httpcode);
                                                throw new RuntimeException("Get APP STart info failed");
                                            }
                                        });
                                    } catch (Exception e2) {
                                        e2.printStackTrace();
                                    }
                                }
                                @Override
                                public void onError(int httpcode, String retval) {
                                    Log.d(TAG,"Get disableAutoStart Failed:" + httpcode);
                                    throw new RuntimeException("Get disableAutoStart failed");
                                }
                            });
                            USBService.setDisableUSBSmil(false);
                        } catch(Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                } else {
                    Message.obtain(m_Handler, SHOW_SETTING_UI).sendToTarget();
                }
            }
        };

        {
            // Built from the checklist as it stands, so actions already received are not listened
            // for; sticky broadcasts for the remaining actions are delivered as soon as the
            // receiver is registered.
            IntentFilter systemservice_filter = new IntentFilter();
            for (String action : g_SystemServiceCheckList) {
                systemservice_filter.addAction(action);
            }
            this.registerReceiver(m_systemservice_ready_receiver, systemservice_filter);
        }

        {
            this.registerReceiver(m_webservice_receiver, new IntentFilter(WEB_SERVICE_STARTED));
        }

		// Cleared before the thread starts, so a second resume in the same process cannot start
		// setup twice. Setup runs off the UI thread because startServices blocks on several waits.
		if (g_FirstRun) {
			g_FirstRun = false;

			Thread init = new Thread(new Runnable() {
				@Override
				public void run() {
					makeEnvironment();
					installComponents();
					setDefaultSettings();
					startServices();
					startProductionTestPackage();
				}
			});

			init.start();
		}
		Log.d(TAG,"Done Resume");
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the two registrations in onResume; both receivers must have been registered
		// there, or unregisterReceiver throws.
		unregisterReceiver(m_webservice_receiver);
		unregisterReceiver(m_systemservice_ready_receiver);
		if (m_webview != null) {
            destroyWebView();
        }
	}

    @Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.d(TAG, "onNewIntent");
		// Replaces the stored intent so later getIntent calls, such as the token extra lookup, see
		// the newest extras.
		this.setIntent(intent);
	}

    class TouchWebView extends WebView {

        public TouchWebView(Context context) {
            super(context);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            return super.onTouchEvent(ev);
        }
    }

    /* broadcast discovery */
    public class SSDPServiceThread extends Thread {
        /**
         * Each thread serves one interface: it joins the group on that interface and advertises
         * that interface's address and MAC.
         */
        private NetworkInterface m_networkinterface;
        private final String m_uuidPrefix = "80db43f3-c323-41b5-914a";

        public SSDPServiceThread(NetworkInterface ninterface) {
            m_networkinterface = ninterface;
        }

        /**
         * One formatter per thread, so the non-thread-safe SimpleDateFormat is never shared; the
         * reply sets its zone to GMT before formatting.
         */
        private SimpleDateFormat HTTPFORMAT = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US);
        class SSDPInfo {
            public SSDPInfo() {
                m_StartLine = null;
            }
            String m_StartLine;
            String m_ST;
            String m_MAN;
            String m_HOST;
            String m_MX;
            String m_LOCATION;
        }

        public SSDPInfo parseSSDPInfo(String buffer) {
            SSDPInfo info = new SSDPInfo();
            String[] datafields = buffer.split("\r\n");
            for (int i = 0; i < datafields.length; i ++){
                if (datafields[i].toUpperCase().equals("NOTIFY * HTTP/1.1")
                    || datafields[i].toUpperCase().equals("M-SEARCH * HTTP/1.1")
                    || datafields[i].toUpperCase().equals("HTTP/1.1 200 OK")) {
                    info.m_StartLine = datafields[i];
                    continue;
                }
                if (datafields[i].toUpperCase().startsWith("ST")) {
                    info.m_ST = datafields[i].substring(datafields[i].indexOf(':') + 1).trim();
                    continue;
                }
                if (datafields[i].toUpperCase().startsWith("MAN")) {
                    info.m_MAN = datafields[i].substring(datafields[i].indexOf(':') + 1).trim();
                    continue;
                }
                if (datafields[i].toUpperCase().startsWith("HOST")) {
                    info.m_HOST = datafields[i].substring(datafields[i].indexOf(':') + 1).trim();
                    continue;
                }
                if (datafields[i].toUpperCase().startsWith("MX")) {
                    info.m_MX = datafields[i].substring(datafields[i].indexOf(':') + 1).trim();
                    continue;
                }
                if (datafields[i].toUpperCase().startsWith("LOCATION")) {
                    info.m_LOCATION = datafields[i].substring(datafields[i].indexOf(':') + 1).trim();
                    continue;
                }
            }
            if (info.m_StartLine == null) {
                info = null;
            }
            return info;
        }

        /**
         * Listens on the SSDP port and multicast group and answers only M-SEARCH requests whose
         * MAN contains ssdp:discover and whose ST contains upnp:rootdevice. Each reply goes back
         * to the sender's address and port, pointing at desc.xml on port 8080. Any exception ends
         * the thread.
         */
        public void run() {
            try {
                int port = 1900;
                String ssdpmulticasthost = "239.255.255.250";
                MulticastSocket msocket = new MulticastSocket(port);
                msocket.joinGroup( new InetSocketAddress(ssdpmulticasthost,port), m_networkinterface);
                byte[] buffer = new byte[2048];
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                while ( true ) {
                    NetworkInterface ni=msocket.getNetworkInterface();
                    msocket.receive(packet);
                    String msg = new String (buffer, 0, packet.getLength());
                    SSDPInfo info = parseSSDPInfo(msg);
                    if (info != null
                            && info.m_StartLine.startsWith("M-SEARCH")
                            && info.m_MAN != null && info.m_MAN.contains("ssdp:discover")
                            && info.m_ST != null && info.m_ST.contains("upnp:rootdevice")){
                        HTTPFORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
                        String createddate = HTTPFORMAT.format(new Date());
                        String hostaddr = "";
                        java.util.Enumeration<java.net.InetAddress> addresses = m_networkinterface.getInetAddresses();
                        if (addresses != null) {
                            while (addresses.hasMoreElements()) {
                                java.net.InetAddress addr = addresses.nextElement();
                                // The first IPv4 address replaces any IPv6 text collected before
                                // it; an interface without IPv4 gets bracketed IPv6 text, as a URL
                                // host needs.
                                if ((addr instanceof java.net.Inet4Address)) {
                                    hostaddr = addr.getHostAddress();
                                    break;
                                } else if ((addr instanceof java.net.Inet6Address)) {
                                    hostaddr = hostaddr + '[' + addr.getHostAddress() + ']';
                                }
                            }
                        }
                        String urlbase = "http://" + hostaddr + ":8080";
                        byte[] mac = m_networkinterface.getHardwareAddress();
                        StringBuilder sb = new StringBuilder();
                        // Each MAC byte becomes two hex digits, lowercased below, so a six-byte
                        // MAC adds twelve characters to the fixed uuid prefix.
                        for (int i = 0; i < mac.length; i++) {
                            sb.append(String.format("%02X", mac[i]));
                        }
                        String macstring = sb.toString().toLowerCase();
                        String uuid = m_uuidPrefix + "-" + macstring;
                        String usn = "uuid:" + uuid;
                        String returnmsg = "HTTP/1.1 200 OK" + "\r\n"
                                           + "CACHE-CONTROL: max-age=1800" + "\r\n"
                                           + "DATE: " + createddate + "\r\n"
                                           + "EXT:" + "\r\n"
                                           + "LOCATION: " + urlbase + "/upnphost/desc.xml" + "\r\n"
                                           + "SERVER: Android/4.0.3, UPnP/1.0, NorreLioUpnpService/1.0" + "\r\n"
                                           + "X-User-Agent: redsonic" + "\r\n"
                                           + "ST: upnp:rootdevice" + "\r\n"
                                           + "USN: " + usn +"::upnp:rootdevice" + "\r\n"
                                           + "\r\n";
                        // Using the string's length as the byte count is correct because the ASCII
                        // encoding produces one byte per character.
                        DatagramPacket datagram = new DatagramPacket(returnmsg.getBytes("ASCII"), returnmsg.length());
                        datagram.setAddress(InetAddress.getByName(packet.getAddress().getHostAddress()));
                        datagram.setPort(packet.getPort());
                        msocket.send(datagram);
                        }
                    // receive shrinks the packet's length to the size of the datagram it got, so
                    // it is reset here to let the next receive use the full 2048-byte buffer.
                    packet.setLength(buffer.length);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Keeps a hardware watchdog fed: it writes a timeout and enables user petting, stopping at
     * once if either write fails, then writes 0 to the timer count every 10000 ms until the thread
     * is interrupted.
     */
    public class AmlWatchdogServiceThread extends Thread {
        private static final String WDT_TIMEOUT = "/sys/devices/platform/aml_wdt/user_pet_timeout";
        private static final String WDT_ENABLE = "/sys/module/aml_wdt/parameters/user_pet";
        private static final String WDT_TIMER_COUNT = "/sys/module/aml_wdt/parameters/user_pet_timer_count";

	    /**
	     * Writes value to a sysfs file and returns true once the write succeeds, even if the close
	     * then fails; a write failure returns false without logging.
	     */
	    public boolean writeSysClass(String sysclasspath, String value) {
	        boolean succeeded = false;
            OutputStream os = null;
            try {
                os = new FileOutputStream(sysclasspath);
                os.write(value.getBytes("utf-8"));
                succeeded = true;
            } catch (IOException e) {
            } finally {
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                        Log.d(TAG, "write watchdog failed: " + e);
                    }
                }
            }
            return succeeded;
        }

        public void run() {
            try {
                if (!writeSysClass(WDT_TIMEOUT, "30") || (!writeSysClass(WDT_ENABLE, "1"))) {
                    return;
                }
                while( !Thread.interrupted()) {
                    writeSysClass(WDT_TIMER_COUNT,"0");
                    Thread.sleep(10000);
                }
                writeSysClass(WDT_ENABLE, "0");
            } catch ( Exception e ) {
                e.printStackTrace();
            }
        }
    }

    public class Extender {
        private AsyncHttpChecker m_checker = null;
        private String m_prevUrl = new String();

        /**
         * Called from page script; returns the stored consoleToken only for type access_token
         * while the current page is a console page, and null otherwise.
         */
        public synchronized String get(String type) {
            String strAccessToken = null;
            if (type != null) {
                if (type.equals("access_token") && isConsolePage(m_pageUrl)) {
                    SharedPreferences pref = getSharedPreferences("adapi_app_settings_key_com.norrelio.console", Context.MODE_PRIVATE);
                    strAccessToken = pref.getString("consoleToken", null);
                }
            }
            return strAccessToken;
        }

        private boolean isConsolePage(String url) {
            if (url == null) {
                return false;
            }
            Uri uri = Uri.parse(url);
            return "http".equalsIgnoreCase(uri.getScheme())
                    && "localhost".equalsIgnoreCase(uri.getHost())
                    && uri.getPort() == 8080;
        }

        /**
         * Polling check for page script. The first call for a URL starts a background GET and
         * returns -1 until it finishes; repeat calls return the stored code; a different URL
         * cancels the old check and starts a new one. A failed request cancels its own task, so
         * the next call drops the checker and returns -1, and the call after that starts a new
         * check.
         */
        public int httpStatus(String url)
        {
            int result = -1;

            if ((m_checker == null) || (!m_prevUrl.equals(url))) {
                m_prevUrl = url;

                if (m_checker != null) {
                    m_checker.cancel(true);
                }

                Log.v(TAG_EXTENDER, "Starting checker: " + url);
                m_checker = new AsyncHttpChecker();
                m_checker.execute(url);
            }

            if (m_checker.isCancelled()) {
                Log.v(TAG_EXTENDER, "Checker cancelled");
                m_checker = null;
            } else {
                result = m_checker.httpCode;
            }

            return result;
        }

        private void updateLanguage(Locale locale) {
            Log.d(TAG_EXTENDER,"updateLanguage " + locale.toString());
            try {
                Class<?> clzIActMag = Class.forName("android.app.IActivityManager");
                Class clzActMagNative = Class.forName("android.app.ActivityManagerNative");
                Method mtdActMagNative$getDefault = clzActMagNative.getDeclaredMethod("getDefault");
                Object objIActMag = mtdActMagNative$getDefault.invoke(clzActMagNative);
                Method mtdIActMag$getConfiguration = clzIActMag.getDeclaredMethod("getConfiguration");
                Configuration config = (Configuration) mtdIActMag$getConfiguration.invoke(objIActMag);
                config.locale = locale;
                Class[] clzParams = {Configuration.class};
                Method mtdIActMag$updateConfiguration = clzIActMag.getDeclaredMethod("updateConfiguration", clzParams);
                mtdIActMag$updateConfiguration.invoke(objIActMag, config);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Runs the HTTP status check on a background thread
        private class AsyncHttpChecker extends AsyncTask<String, Void, Integer>
        {
            /**
             * Starts at -1, which is what httpStatus returns while the request is still running.
             */
            public Integer httpCode = -1;

            @Override
            protected Integer doInBackground(String... urls) {
                // Exactly one URL is expected; any other count returns -1 without a request.
                if (1 == urls.length) {
                    HttpClient hc = new DefaultHttpClient();

                    try {
                        HttpResponse hr = hc.execute(new HttpGet(urls[0]));
                        httpCode = hr.getStatusLine().getStatusCode();
                        Log.v(TAG_EXTENDER, "AsyncHttpChecker done: " + httpCode);
                    } catch (Exception e) {
                        Log.e(TAG_EXTENDER, "HttpGet exception: " +  e.getMessage());
                        cancel(true);
                    }
                }
                return httpCode;
            }
        }
    }

	/**
	 * Input to runUpdate: the database file name and a map from target schema version to the SQL
	 * statements that bring the database up to that version.
	 */
	class UpdateDBInfo {
	    public String m_dbName;
	    public HashMap<Integer,String[]> m_sqls;
	}

}
