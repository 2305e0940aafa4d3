/*
 * Bound Android service that owns the signage playback session: the mode, the ordered list of
 * resolved content intents, the current and reload indexes, and the network state, all guarded by
 * lock. onCreate binds the calendar, solution and optional proxy services. Once the required ones
 * are connected, registerAndSync registers callbacks and loads the schedule, which rebuilds the
 * list through collectContents, resolveContents and the solution resolver. updateContentList keeps
 * the current position when the new list agrees with the old one, and launchCurrentContent starts
 * the console activity for the entry at contentIndex. Network callbacks skip entries that need a
 * network while offline and return to them on reconnect, and the binder lets clients step to the
 * next entry or reboot once the list is exhausted.
 */
package com.norrelio.console;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import com.norrelio.adapi.ICalendarManager;
import com.norrelio.adapi.IGeneralCallback;
import com.norrelio.adapi.IProxyManager;
import com.norrelio.adapi.ISessionManager;
import com.norrelio.adapi.ISolutionManager;
import com.norrelio.adapi.android.IntentUtil;
import com.norrelio.admin.DeviceAdmin;
import com.norrelio.admin.DeviceAdminFactory;
import com.norrelio.compat.net.ConnectivityManagerCompat;
import com.norrelio.compat.os.BuildCompat;
import com.norrelio.proxy.ProxyManagerService;
import com.norrelio.util.AdapiEventLogger;
import com.norrelio.util.Calls;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionManagerService extends Service {
    /**
     * HOME and SETTINGS only launch an activity, START and FALLBACK build a content list, and NONE
     * does neither.
     */
    public enum SessionMode {
        NONE,
        HOME,
        SETTINGS,
        START,
        FALLBACK,
    }

    private static final String TAG = "SessionManagerService";
    private static final String KEY_APP_START = "app_start";
    private static final String KEY_APP_FALLBACK = "app_fallback";
    private static final String EXTRA_RELOAD_ON_NETWORK_CONNECT = "adapi:reloadOnNetworkConnect";
    private static final String EXTRA_FAIL_ON_NETWORK_DISCONNECT = "adapi:failOnNetworkDisconnect";
    private static final String ACTION_DEFAULT_NETWORK_CONNECTED = "com.norrelio.console.action.DEFAULT_NETWORK_CONNECTED";

    /**
     * An optional "adapi:<host>:v2/app/solutions" prefix is captured as group 1, the host. It is
     * followed by an optional "#<solution>" (group 2) and "?<query>" (group 3). A bare
     * "#sol?content=x" also matches.
     */
    public static final Pattern adapiUriPattern = Pattern.compile(
            "^(?:adapi:([^:#]*):v2/app/solutions)?(?:#([^?]*)(?:[?](.*))?)?$");
    public static String stringOrDefault(Object obj, String def) {
        return (obj instanceof String) ? (String)obj : def;
    }
    public static String decodeUri(String s) {
        return (s == null) ? null : Uri.decode(s);
    }
    /**
     * True only when every key is type or data and data is a non-empty string. For example,
     * {"type":"t","data":"x"} is true, but adding "extras" makes it false.
     */
    public static boolean isDataOnly(JSONObject obj) {
        String data = null;
        Iterator<String> keys = obj.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            switch (key) {
                case "type":
                    break;
                case "data":
                    data = SessionManagerService.stringOrDefault(obj.opt(key), null);
                    break;
                default:
                    return false;
            }
        }
        return ((data == null) || data.isEmpty()) ? false : true;
    }

    public SignageServiceApp app;
    public ServicePolicy policy;
    public ISolutionManager solutionManager;
    public ServiceConnection solutionConnection;
    public ICalendarManager calendarManager;
    public ServiceConnection calendarConnection;
    public IProxyManager proxyManager;
    public ServiceConnection proxyConnection;
    public String solutionUriFormat;
    public String startUrl;
    public String fallbackUrl;
    public JSONObject startContent;
    public JSONObject fallbackContent;
    /**
     * Hosts whose references get resolved: localhost and the local host name, both added in
     * onCreate.
     */
    public HashSet allowedHosts;
    /**
     * Guards mode, contents, contentKeys, the indexes, sessionId and the network flags, which
     * binder calls, service callbacks and network callbacks all touch.
     */
    public final Object lock = new Object();
    public SessionMode mode;
    public String sessionId;
    /**
     * Calendar entries that have a content object. In START mode only the first one is used.
     */
    public ArrayList scheduledContents;
    /**
     * Resolved intents in launch order. updateContentList caps each collection at 32 entries.
     */
    public final ArrayList contents = new ArrayList();
    /**
     * Filled by the resolver with the solution ids looked up while building contents.
     */
    public final HashSet contentKeys = new HashSet();
    /**
     * Position in contents of the entry being shown, or -1 when there is none.
     */
    public int contentIndex;
    /**
     * Entry to return to when the network comes back, or -1.
     */
    public int reloadIndex;
    public boolean networkConnected;
    public boolean useGlobalProxy;
    /**
     * Taken from the current entry's extras. When true, losing the network triggers a relaunch,
     * and that relaunch omits the entry.
     */
    public boolean failOnNetworkDisconnect;

    public SharedPreferences prefs;
    public AdapiEventLogger eventLogger;
    public PreferenceChangeListener prefListener;
    public ConnectivityManagerCompat connectivityManager;
    public DeviceAdmin deviceAdmin;

    /**
     * Replaces the schedule and rebuilds the list, all under lock. A null array clears the
     * schedule, and items that are not objects or lack a content object are dropped.
     */
    public final void setScheduledContents(JSONArray contents) {
        synchronized (lock) {
            scheduledContents.clear();
            if (contents != null) {
                for (int i = 0; i < contents.length(); ++i) {
                    JSONObject obj = contents.optJSONObject(i);
                    if ((obj != null) && (obj.optJSONObject("content") != null)) {
                        scheduledContents.add(obj);
                    }
                }
            }
            updateContentList();
        }
    }

    /**
     * Rebuilds contents for the current mode and decides whether to relaunch. Each new entry is
     * searched for forward in the old list, but only up to contentIndex. If the new list
     * reproduces the old entries through the current one, the index moves to its new position and
     * nothing relaunches; otherwise the first unmatched new entry is launched. Example: old
     * [A,B,C] at index 1 and new [B] keep B silently at index 0, while new [A,X,B] relaunches at
     * index 1 with X.
     */
    public final void updateContentList() {
        synchronized (lock) {
            ArrayList newContents = new ArrayList();
            HashSet newContentKeys = new HashSet();
            switch (mode) {
                case START:
                    // With no schedule, the stored start content is used; otherwise the first
                    // schedule entry is used with its own ref.
                    if (scheduledContents.isEmpty()) { collectContents(startContent, newContents, newContentKeys, startUrl, 32); }
                    else {
                        JSONObject obj = (JSONObject) scheduledContents.get(0);
                        collectContents(obj.optJSONObject("content"), newContents, newContentKeys, SessionManagerService.stringOrDefault(obj.opt("ref"), null), 32);
                    }
                    // Fallback entries are appended after the start entries, so stepping past the
                    // last start entry reaches them. This is skipped when
                    // ContentUtil.isNavigationIntent reports the fallback.
                    if (!ContentUtil.isNavigationIntent(fallbackContent)) { collectContents(fallbackContent, newContents, newContentKeys, fallbackUrl, 32); }
                    break;
                // FALLBACK mode uses the fallback content alone; any other mode produces an empty
                // list.
                case FALLBACK:
                    collectContents(fallbackContent, newContents, newContentKeys, fallbackUrl, 32);
                    break;
            }

            // Both scans start at -1, so the first iteration compares index 0 of each list.
            int _contentIndex = -1, _reloadIndex = -1;
            boolean relaunch = false;

            Log.d(TAG, "UPDATE CONTENT: MODE = " + mode);
            if (!newContents.isEmpty()) {
                int _contentLimit = -1;
                int _reloadCandidate = -1;
                // walk the new list as long as it follows the current list up to the current index
                do {
                    _contentIndex++;
                    if (_contentIndex >= newContents.size()) { break; }
                    String key = String.valueOf(newContents.get(_contentIndex));
                    while (true) {
                        _contentLimit++;
                        // The scan went past the old current entry without a match, so the new
                        // list diverges here and this new entry is launched.
                        if (_contentLimit > contentIndex) {
                            relaunch = true;
                            break;
                        }
                        if (key.equals(String.valueOf(contents.get(_contentLimit)))) {
                            relaunch = false;
                            break;
                        }
                    }
                    // The first new entry that matched at or after the old reloadIndex becomes the
                    // new reload target.
                    if ((reloadIndex >= 0) && (_contentLimit >= reloadIndex) && (_reloadCandidate < 0)) { _reloadCandidate = _contentIndex; }
                } while (!relaunch && (_contentLimit != contentIndex));
                // The new list ran out before reaching the old current entry, for example old
                // [A,B,C] at index 2 against new [A]. Playback restarts from the new first entry.
                if (_contentIndex >= newContents.size()) {
                    _contentIndex = 0;
                    relaunch = true;
                }
                else {
                    _reloadIndex = _reloadCandidate;
                }

                contents.clear();
                contents.addAll(newContents);
                contentKeys.clear();
                contentKeys.addAll(newContentKeys);
                this.contentIndex = _contentIndex;
                this.reloadIndex = _reloadIndex;
                // A rebuilt list drops the session token.
                this.sessionId = null;

                for (int i = 0; i < contents.size(); ++i) {
                    String endingText = (i == this.contentIndex) ? " *" : "";
                    Log.d(TAG, String.format("CONTENT[%d] = %s%s", i, contents.get(i), endingText));
                }
                // When contentIndex was -1, the first inner step already exceeds it, so a fresh
                // non-empty list always launches entry 0.
                if (relaunch) { launchCurrentContent(); }
            }
            else {
                // An empty result clears the list and both indexes and launches nothing.
                contents.clear();
                contentKeys.clear();
                this.contentIndex = -1;
                this.reloadIndex = -1;
                this.failOnNetworkDisconnect = false;
            }
        }
    }

    /**
     * Public entry for resolving one top-level content. A ref naming an allowed host supplies its
     * solution as the default for bare "#sol" references inside. Null lists are created as needed,
     * and each call gets a fresh visitedRefs set, so cycle detection covers only this expansion.
     */
    public final List collectContents(JSONObject content, ArrayList contents, HashSet contentKeys, String ref, int maxContents) {
        if (contents == null) { contents = new ArrayList(); }
        if (contentKeys == null) { contentKeys = new HashSet(); }
        String defaultSolutionId = null;
        if (ref != null) {
            Matcher m = adapiUriPattern.matcher(ref);
            if (m.matches()) {
                String host = decodeUri(m.group(1));
                if (allowedHosts.contains(host)) { defaultSolutionId = decodeUri(m.group(2)); }
            }
        }
        resolveContents(content, contents, contentKeys, ref, maxContents, new HashSet(), defaultSolutionId);
        return contents;
    }

    /**
     * Recursive step. It sanitizes the content, resolves the overlay, beacon, NFC record and
     * screensaver references in place, and then expands the main content into the list. It adds
     * nothing if sanitizing yields null or contents already holds maxContents entries.
     */
    public final List resolveContents(JSONObject content, List contents, Set contentKeys, String ref, int maxContents, HashSet visitedRefs, String defaultSolutionId) {
        content = (content == null) ? null : IntentUtil.sanitizeIntent(content);
        if (content == null) { return contents; }
        else if (contents.size() >= maxContents) {
            Log.e(TAG, "exceed the content list limit");
            return contents;
        }

        // One resolver serves all five sections, so contentKeys collects every solution id any of
        // them touches.
        final SessionManagerService$1SolutionContentResolver resolver = new SessionManagerService$1SolutionContentResolver(this, defaultSolutionId, contentKeys, visitedRefs);

        // Each section has its own try, so a failure in one still lets the later sections and the
        // main content run.
        try {
            /* overlay */ {
                // The side sections resolve with dataOnly and without the recursion check. Their
                // consumers write the first hit back into content, and any unresolved parts stay
                // as they were.
                resolver.resolve(content.optJSONObject("overlay"), true, false, new OverlayConsumer(content));
            }
        }
        catch (Exception e) { Log.e(TAG, "", e); }

        try {
            /* bleAdvertising.beacons[] */ {
                JSONObject bleAdvertising = content.optJSONObject("bleAdvertising");
                JSONArray beacons = (bleAdvertising == null) ? null : bleAdvertising.optJSONArray("beacons");
                if (beacons != null) {
                    for (int i = 0; i < beacons.length(); ++i) {
                        resolver.resolve(beacons.optJSONObject(i), true, false, new BeaconConsumer(beacons, i));
                    }
                }
            }
        }
        catch (Exception e) { Log.e(TAG, "", e); }

        try {
            /* nfcTag.records[] */ {
                JSONObject nfcTag = content.optJSONObject("nfcTag");
                JSONArray records = (nfcTag == null) ? null : nfcTag.optJSONArray("records");
                if (records != null) {
                    for (int i = 0; i < records.length(); ++i) {
                        resolver.resolve(records.optJSONObject(i), true, false, new NfcRecordConsumer(records, i));
                    }
                }
            }
        }
        catch (Exception e) { Log.e(TAG, "", e); }

        try {
            /* screensaver */ {
                resolver.resolve(content.optJSONObject("screensaver"), true, false, new ScreensaverConsumer(content));
            }
        }
        catch (Exception e) { Log.e(TAG, "", e); }

        try {
            /* content */ {
                // A full intent may only take data and type from the reference, merged into
                // itself, while a bare data-and-type intent is replaced by its target whole.
                // checkRecursion stops reference loops, and each hit recurses back here through
                // MainContentConsumer.
                resolver.resolve(content, !SessionManagerService.isDataOnly(content), true,
                        new MainContentConsumer(this, ref, contents, contentKeys, maxContents, visitedRefs));
            }
        }
        catch (Exception e) { Log.e(TAG, "", e); }

        return contents;
    }

    /**
     * Starts the console for contents[contentIndex], moving forward past entries that must not run
     * while offline. An index outside the list launches an empty content in fallback mode, which
     * is also what happens after the last entry has been omitted.
     */
    public final void launchCurrentContent() {
        synchronized (lock) {
            boolean _reload, _omit;
            JSONObject content;
            JSONObject extras;
            do {
                boolean fallback;
                if ((contentIndex >= 0) && (contentIndex < contents.size())) {
                    content = (JSONObject) contents.get(contentIndex);
                    // The fallback's entries carry its ref as their id.
                    fallback = fallbackUrl.equals(content.optString("id"));
                    extras = content.optJSONObject("extras");

                    _reload = ((extras != null) && extras.optBoolean(EXTRA_RELOAD_ON_NETWORK_CONNECT, false));
                    failOnNetworkDisconnect = ((extras != null) && extras.optBoolean(EXTRA_FAIL_ON_NETWORK_DISCONNECT, false));
                    // An entry flagged to fail without a network is skipped whenever
                    // networkConnected is false.
                    _omit = failOnNetworkDisconnect && !networkConnected;
                }
                else {
                    content = new JSONObject();
                    extras = null;

                    fallback = true;
                    _reload = false;
                    failOnNetworkDisconnect = false;
                    _omit = false;
                }

                // Only the first reload-worthy index is kept, so reconnecting returns to the
                // earliest skipped or reload-flagged entry.
                if ((_reload || _omit) && (reloadIndex < 0)) {
                    Log.d(TAG, String.format("SET RELOAD CONTENT ON NETWORK CONNECT: index = %d", contentIndex));
                    reloadIndex = contentIndex;
                }

                if (_omit) {
                    Log.d(TAG, String.format("OMIT CONTENT ON NETWORK DISCONNECT: index = %d", contentIndex));
                    ++contentIndex;
                    continue;
                }

                String launchMode = fallback ? "fallback" : "start";
                Log.d(TAG, String.format("RELOAD CONTENT: index = %d, mode = %s, content = %s", contentIndex, launchMode.toUpperCase(), content));
                try {
                    // Sends the console intent with action AUTO_RECOVER, the content as a JSON
                    // string, and LAUNCH_MODE set to start or fallback.
                    startActivity(new Intent(app.consoleIntent).setAction("com.norrelio.console.action.AUTO_RECOVER")
                            .putExtra("CONTENT", String.valueOf(content)).putExtra("LAUNCH_MODE", launchMode));
                }
                catch (Exception e) { Log.e(TAG, "", e); }
                return;
            } while (true);
        }
    }

    /**
     * Resets the list and indexes and stores sessionId before acting. START and FALLBACK rebuild
     * through updateContentList, which launches entry 0 of a non-empty list because contentIndex
     * is now -1. NONE launches nothing.
     */
    public final void setMode(SessionMode mode, String sessionId) {
        synchronized (lock) {
            this.mode = mode;
            this.contents.clear();
            this.contentIndex = -1;
            this.reloadIndex = -1;
            this.failOnNetworkDisconnect = false;
            this.sessionId = sessionId;
            Intent intent = null;
            switch (this.mode) {
                case HOME:
                    intent = new Intent(app.homeIntent);
                    break;
                case SETTINGS:
                    intent = new Intent(app.consoleIntent).setAction("com.norrelio.console.action.SETTINGS");
                    break;
                case START:
                case FALLBACK:
                    updateContentList();
                    break;
            }
            if (intent != null) {
                try {
                    startActivity(intent);
                }
                catch (Exception e) { Log.e(TAG, "", e); }
            }
        }
    }

    /**
     * Proceeds only once the solution and calendar managers are bound, plus the proxy manager when
     * the globalProxy policy is on. Each connection calls this, so the last service to connect
     * does the work, and a reconnect repeats it. The calendar manager's getVersionName string is
     * parsed as the schedule's JSON array, and any failure clears the schedule.
     */
    public static void registerAndSync(SessionManagerService service) {
        if ((service.solutionManager != null) && (service.calendarManager != null)
                && (!service.useGlobalProxy || (service.proxyManager != null))) {
            try {
                service.calendarManager.registerCallback(service.calendarCallback);
            }
            catch (Exception e) { }
            try {
                service.solutionManager.registerCallback(service.solutionCallback);
            }
            catch (Exception e) { }
            try {
                service.setScheduledContents(new JSONArray(service.calendarManager.getVersionName()));
            }
            catch (Exception e) {
                service.setScheduledContents(null);
            }
        }
    }

    public final ISessionManager.Stub binder = new ISessionManager.Stub() {
        // Returns the token set by setMode. clearSession and every list rebuild clear it.
        @Override public final String getToken() { synchronized (lock) { return sessionId; } }
        // These calls delegate to SessionManagerTask through Calls, each with its own selector
        // number.
        @Override public final String lookupKey(String password) { return Calls.function(new SessionManagerTask(SessionManagerService.this, 2)).apply(password); }
        @Override public final String encryptText(String password) { return Calls.function(new SessionManagerTask(SessionManagerService.this, 3)).apply(password); }
        @Override public final String decryptToken(String password) { return Calls.function(new SessionManagerTask(SessionManagerService.this, 4)).apply(password); }
        @Override public final String getSessionId() { return Calls.supplier(new SessionManagerTask(SessionManagerService.this, 0)).get(); }
        @Override public final String getSessionStatus() { return Calls.supplier(new SessionManagerTask(SessionManagerService.this, 1)).get(); }
        @Override public final void clearSession() { synchronized (lock) { sessionId = null; } }
        @Override public final String readConfig(String obj) { return Calls.function(new SessionManagerTask(SessionManagerService.this, 5)).apply(obj); }
        @Override public final String fetchSetting(String obj) { return Calls.function(new SessionManagerTask(SessionManagerService.this, 6)).apply(obj); }
        // Fail-safe step: advance to the next entry and launch it, and reboot through deviceAdmin
        // once past the last one. For example, with 3 entries at index 2, the index becomes 3 and
        // the device reboots. With no valid current entry it only logs.
        @Override public final void logout() { synchronized (lock) { if ((contentIndex >= 0) && (contentIndex < contents.size())) {
            if (++contentIndex < contents.size()) { Log.e(TAG, String.format("fail-safe fallback %d/%d", contentIndex, contents.size())); launchCurrentContent(); }
            else { Log.e(TAG, "fail-safe reboot"); deviceAdmin.rebootDevice(); }
        } else { Log.e(TAG, "fail-safe not handled"); } } }
        // Switches to NONE, which clears the list but keeps sessionId, and then starts the intent
        // built by app.createUsbIntent.
        @Override public final void recordEvent(long time, String key, int value) { synchronized (lock) { setMode(SessionMode.NONE, sessionId);
            try { startActivity(app.createUsbIntent(time, key, value)); }
            catch (Exception e) { Log.e(TAG, "", e); } } }
    };

    /**
     * Callback failures are logged here rather than passed back to the calling service.
     */
    public final IGeneralCallback.Stub calendarCallback = new IGeneralCallback.Stub() {
        @Override public final void onCallback(final String value) {
            try { Calls.consumer(new SessionManagerTask(SessionManagerService.this, 7)).accept(value); }
            catch (Exception e) { Log.e(TAG, "", e); }
        }
    };

    public final IGeneralCallback.Stub solutionCallback = new IGeneralCallback.Stub() {
        @Override public final void onCallback(final String value) {
            try { Calls.consumer(new SessionManagerTask(SessionManagerService.this, 8)).accept(value); }
            catch (Exception e) { Log.e(TAG, "", e); }
        }
    };

    public final ConnectivityManagerCompat.NetworkCallbackCompat networkCallback = new ConnectivityManagerCompat.NetworkCallbackCompat() {
        // Losing the network relaunches the current entry only when it asked to fail offline;
        // launchCurrentContent then skips it and records it for reload.
        @Override public final void onUnavailable() {
            synchronized (lock) {
                networkConnected = false;
                Log.d(TAG, "network is unavailable");
                if (failOnNetworkDisconnect) { launchCurrentContent(); }
            }
        }
        @Override public final void onLost() {
            synchronized (lock) { networkConnected = false; Log.d(TAG, "network is disconnected"); if (failOnNetworkDisconnect) { launchCurrentContent(); } }
        }
        // Re-enables the proxy's default authenticator, jumps back to the recorded reload entry
        // and relaunches it.
        @Override public final void onAvailable() {
            synchronized (lock) {
                networkConnected = true;
                Log.d(TAG, "network is connected");
                try {
                    if (useGlobalProxy && (proxyManager != null)) { proxyManager.getDefaultAuthenticator().enable(null); }
                }
                catch (Exception e) { }

                if (reloadIndex >= 0) {
                    contentIndex = reloadIndex;
                    reloadIndex = -1;
                    launchCurrentContent();
                }

                // Only receivers holding this permission get the broadcast.
                sendBroadcast(new Intent(ACTION_DEFAULT_NETWORK_CONNECTED), "norrelio.permission.SIGNAGE_SERVICE");
            }
        }
    };

    /**
     * Prefs and URLs must exist before setMode is called. setMode(NONE) runs before allowedHosts
     * is built, which works because NONE builds no list.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        app = (SignageServiceApp) getApplication();
        policy = app.servicePolicy;
        connectivityManager = ConnectivityManagerCompat.create(this);
        deviceAdmin = DeviceAdminFactory.DEFAULT_INSTANCE.getDeviceAdmin(this);
        prefs = this.getSharedPreferences("adapi_servlet", MODE_PRIVATE);
        solutionUriFormat = BuildCompat.ADAPI.buildAdapiUri(this, "app/solutions#%s?%s=%s");
        startUrl = BuildCompat.ADAPI.buildAdapiUri(this, "app/start");
        fallbackUrl = BuildCompat.ADAPI.buildAdapiUri(this, "app/fallback");
        // Stored start and fallback intents, parsed from "{}" when unset.
        startContent = ContentUtil.parseIntentJson(prefs.getString(KEY_APP_START, "{}"));
        fallbackContent = ContentUtil.parseIntentJson(prefs.getString(KEY_APP_FALLBACK, "{}"));
        scheduledContents = new ArrayList();
        useGlobalProxy = policy.isPolicyEnabled("globalProxy");
        networkConnected = false;
        setMode(SessionMode.NONE, null);
        allowedHosts = new HashSet();
        allowedHosts.add("localhost");
        allowedHosts.add(BuildCompat.ADAPI.getLocalHostname(SessionManagerService.this));
        calendarManager = null;
        calendarConnection = new CalendarConnection(this);
        try {
            // BIND_AUTO_CREATE creates the service if needed. The connection objects fill in the
            // managers when the services connect.
            bindService(new Intent(this, CalendarManagerService.class), calendarConnection, BIND_AUTO_CREATE | BIND_ADJUST_WITH_ACTIVITY);
        }
        catch (Exception e) { Log.e(TAG, "unable to bind CalendarManagerService", e); }
        solutionManager = null;
        solutionConnection = new SolutionConnection(this);
        try {
            bindService(new Intent(this, SolutionManagerService.class), solutionConnection, BIND_AUTO_CREATE | BIND_ADJUST_WITH_ACTIVITY);
        }
        catch (Exception e) { Log.e(TAG, "unable to bind SolutionManagerService", e); }
        proxyManager = null;
        proxyConnection = new ProxyConnection(this);
        try {
            if (useGlobalProxy) { bindService(new Intent(this, ProxyManagerService.class), proxyConnection, BIND_AUTO_CREATE | BIND_ADJUST_WITH_ACTIVITY); }
        }
        catch (Exception e) { Log.e(TAG, "unable to bind ProxyManagerService", e); }
        eventLogger = new AdapiEventLogger(this, TAG);
        connectivityManager.registerCallback(networkCallback);
        // Seeds networkConnected from the currently active network.
        final NetworkInfo networkInfo = connectivityManager.connectivityManager.getActiveNetworkInfo();
        networkConnected = ((networkInfo != null) && networkInfo.isConnected());
        Log.d(TAG, "initial network is " + (networkConnected ? "connected" : "disconnected"));
        prefListener = new PreferenceChangeListener(this);
        prefs.registerOnSharedPreferenceChangeListener(prefListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each manager may never have connected and so be null; the wrapping try blocks swallow
        // the resulting exceptions.
        connectivityManager.unregisterCallback(networkCallback);
        prefs.unregisterOnSharedPreferenceChangeListener(prefListener);
        try { calendarManager.unregisterCallback(calendarCallback); } catch (Exception e) { }
        try { solutionManager.unregisterCallback(solutionCallback); } catch (Exception e) { }
        try { unbindService(calendarConnection); } catch (Exception e) { }
        calendarManager = null; calendarConnection = null;
        try { unbindService(solutionConnection); } catch (Exception e) { }
        solutionManager = null; solutionConnection = null;
        try { if (useGlobalProxy) { unbindService(proxyConnection); } } catch (Exception e) { }
        proxyManager = null; proxyConnection = null;
        eventLogger.destroy();
        eventLogger = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // With START_NOT_STICKY, the system does not recreate the service after killing it unless
        // a new start request arrives.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Stores the calendar manager on connect and tries registerAndSync. A disconnect only clears
     * the reference, so syncing happens again on the next connect.
     */
    static class CalendarConnection implements ServiceConnection {
        public final SessionManagerService owner;

        public CalendarConnection(SessionManagerService owner) {
            this.owner = owner;
        }

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Log.d("SessionManagerService", "CalendarManagerService connected");
            ICalendarManager manager = ICalendarManager.Stub.asInterface(binder);
            SessionManagerService service = this.owner;
            service.calendarManager = manager;
            SessionManagerService.registerAndSync(service);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Log.d("SessionManagerService", "CalendarManagerService disconnected");
            this.owner.calendarManager = null;
        }
    }

    /**
     * Same pattern as CalendarConnection, for the solution manager.
     */
    static class SolutionConnection implements ServiceConnection {
        public final SessionManagerService owner;

        public SolutionConnection(SessionManagerService owner) {
            this.owner = owner;
        }

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Log.d("SessionManagerService", "SolutionManagerService connected");
            ISolutionManager manager = ISolutionManager.Stub.asInterface(binder);
            SessionManagerService service = this.owner;
            service.solutionManager = manager;
            SessionManagerService.registerAndSync(service);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Log.d("SessionManagerService", "SolutionManagerService disconnected");
            this.owner.solutionManager = null;
        }
    }

    /**
     * Same pattern as CalendarConnection, for the proxy manager, which is bound only under the
     * globalProxy policy.
     */
    static class ProxyConnection implements ServiceConnection {
        public final SessionManagerService owner;

        public ProxyConnection(SessionManagerService owner) {
            this.owner = owner;
        }

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Log.d("SessionManagerService", "ProxyManagerService connected");
            IProxyManager manager = IProxyManager.Stub.asInterface(binder);
            SessionManagerService service = this.owner;
            service.proxyManager = manager;
            SessionManagerService.registerAndSync(service);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Log.d("SessionManagerService", "ProxyManagerService disconnected");
            this.owner.proxyManager = null;
        }
    }

    /**
     * Writes the resolved overlay into the target's overlay field. Returning false stops the
     * resolver at the first hit, and an unresolved overlay is left untouched because addContent
     * does nothing.
     */
    static class OverlayConsumer extends SessionManagerService$1SolutionContentConsumer {
        public final JSONObject target;

        public OverlayConsumer(JSONObject target) {
            this.target = target;
        }

        @Override
        public final boolean accept(String solutionId, JSONObject content, String ref) {
            try {
                this.target.put("overlay", content);
            } catch (JSONException e) {
                Log.e("SessionManagerService", "", e);
            }
            return false;
        }

        @Override
        public final void addContent(JSONObject content) {
        }
    }

    /**
     * Replaces beacon index in place with its resolved form; the first hit wins.
     */
    static class BeaconConsumer extends SessionManagerService$1SolutionContentConsumer {
        public final JSONArray array;
        public final int index;

        public BeaconConsumer(JSONArray array, int index) {
            this.array = array;
            this.index = index;
        }

        @Override
        public final boolean accept(String solutionId, JSONObject content, String ref) {
            try {
                this.array.put(this.index, content);
            } catch (JSONException e) {
                Log.e("SessionManagerService", "", e);
            }

            return false;
        }

        @Override
        public final void addContent(JSONObject content) {
        }
    }

    /**
     * Replaces NFC record index in place with its resolved form; the first hit wins.
     */
    static class NfcRecordConsumer extends SessionManagerService$1SolutionContentConsumer {
        public final JSONArray array;
        public final int index;

        public NfcRecordConsumer(JSONArray array, int index) {
            this.array = array;
            this.index = index;
        }

        @Override
        public final boolean accept(String solutionId, JSONObject content, String ref) {
            try {
                this.array.put(this.index, content);
            } catch (JSONException e) {
                Log.e("SessionManagerService", "", e);
            }

            return false;
        }

        @Override
        public final void addContent(JSONObject content) {
        }
    }

    /**
     * Writes the resolved screensaver into the target's screensaver field; the first hit wins.
     */
    static class ScreensaverConsumer extends SessionManagerService$1SolutionContentConsumer {
        public final JSONObject target;

        public ScreensaverConsumer(JSONObject target) {
            this.target = target;
        }

        @Override
        public final boolean accept(String solutionId, JSONObject content, String ref) {
            try {
                this.target.put("screensaver", content);
            } catch (JSONException e) {
                Log.e("SessionManagerService", "", e);
            }
            return false;
        }

        @Override
        public final void addContent(JSONObject content) {
        }
    }

    /**
     * Feeds main-content results into the list. Each resolved child is expanded recursively with
     * its own ref and its solution as the default, sharing the list, key set, limit and visited
     * refs.
     */
    static class MainContentConsumer extends SessionManagerService$1SolutionContentConsumer {

        public final SessionManagerService service;

        public final String ref;

        public final List contents;

        public final Set contentKeys;

        public final int maxContents;

        public final HashSet visitedRefs;

        public MainContentConsumer(SessionManagerService service, String ref, List contents, Set contentKeys, int maxContents, HashSet visitedRefs) {
            this.service = service;
            this.ref = ref;
            this.contents = contents;
            this.contentKeys = contentKeys;
            this.maxContents = maxContents;
            this.visitedRefs = visitedRefs;
        }

        @Override
        public final boolean accept(String solutionId, JSONObject content, String ref) {
            this.service.resolveContents(content, this.contents, this.contentKeys, ref, this.maxContents, this.visitedRefs, solutionId);
            // Returning true lets the resolver continue with the remaining ids.
            return true;
        }

        @Override
        public final void addContent(JSONObject content) {
            try {
                // An entry without an id takes the ref it came from. Fallback entries thus carry
                // fallbackUrl, which launchCurrentContent uses to choose fallback mode.
                if (!content.has("id")) {
                    content.put("id", this.ref);
                }
            } catch (JSONException e) {
                Log.e("SessionManagerService", "", e);
            }

            // There is no cap check here; resolveContents checks maxContents before each
            // expansion.
            this.contents.add(content);
        }
    }
}
