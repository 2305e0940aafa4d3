package com.norrelio.console;

import android.accessibilityservice.AccessibilityService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.webkit.WebView;

import com.norrelio.widget.AppUnlock;
import com.norrelio.widget.FloatingWindow;
import com.norrelio.widget.WebApp;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class SignageAccessibilityService extends AccessibilityService {

    /**
     * Window size and gravity for one unlock helper.
     */
    public static class UnlockHelperProfile {
        public final int width, height, gravity;
        public UnlockHelperProfile(int width, int height, int gravity) {
            this.width = width;
            this.height = height;
            this.gravity = gravity;
        }
    }

    /**
     * Keys are the names accepted in "unlockRegion". Edge profiles span their full side, and
     * corner profiles wrap their content.
     */
    public static final HashMap<String, UnlockHelperProfile> profiles = new HashMap<String, UnlockHelperProfile>() {{
        put("left", new UnlockHelperProfile(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.MATCH_PARENT, Gravity.LEFT));
        put("top", new UnlockHelperProfile(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        put("right", new UnlockHelperProfile(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.MATCH_PARENT, Gravity.RIGHT));
        put("bottom", new UnlockHelperProfile(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        put("topLeft", new UnlockHelperProfile(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));
        put("topRight", new UnlockHelperProfile(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
        put("bottomLeft", new UnlockHelperProfile(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.LEFT));
        put("bottomRight", new UnlockHelperProfile(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT));
    }};

    public SignageServiceApp application;

    /**
     * Decides the window type for every overlay: TYPE_ACCESSIBILITY_OVERLAY when true,
     * TYPE_SYSTEM_ERROR otherwise. It is read once in onCreate.
     */
    public boolean secureOverlay = false;

    public Handler handler;
    public IBinder overlayManager, inputManager;
    public WindowManager windowManager;
    public Context displayContext;
    public LayoutInflater inflater;
    public SharedPreferences preferences;
    public BroadcastReceiver networkReceiver, dreamReceiver;

    /**
     * Guards config, contentPending and the two enable flags, which binder threads write and the
     * handler thread reads.
     */
    public final Object lock = new Object();

    public JSONObject config = null;
    public boolean contentPending = false;

    public boolean statusEnabled = false, unlockRegionEnabled = false, serviceConnected = false, dreaming = false;

    public FloatingWindow floatingWindow = null;
    public WebApp webApp = null; public View statusView = null;

    // Unlock helper views currently added to the window manager
    public final ArrayList<View> unlockViews = new ArrayList<>();

    /**
     * Binder calls arrive on binder threads. They only record state under lock and post the window
     * work to handler, which was created on the main thread in onCreate.
     */
    public class OverlayManagerInternal extends Binder implements IOverlayManagerInternal {
        @Override
        public void setStatusEnabled(boolean enabled) {
            synchronized (lock) {
                statusEnabled = enabled;
                handler.post(() -> updateStatusIndicator());
            }
        }
        @Override
        public void setUnlockRegionEnabled(boolean enabled) {
            synchronized (lock) {
                unlockRegionEnabled = enabled;
                handler.post(() -> updateUnlockHelpers());
            }
        }
        @Override
        public void setOverlayConfig(String config) {
            synchronized (lock) {
                // A null or unparsable config that replaces an already-null config changes
                // nothing, so no update is posted.
                boolean wasNullConfig = (SignageAccessibilityService.this.config == null);
                try {
                    SignageAccessibilityService.this.config = (config == null) ? null : new JSONObject(config);
                } catch (Exception e) {
                    SignageAccessibilityService.this.config = null;
                }
                if (wasNullConfig && SignageAccessibilityService.this.config == null) {
                    return; // null config is already set
                }
                // Coalesces bursts of setConfig calls into one posted update. updateOverlay reads
                // whatever config is newest when it runs and clears the flag.
                if (!contentPending) {
                    contentPending = true;
                    handler.post(() -> updateOverlay());
                }
            }
        }
        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    public class InputManagerInternal extends Binder implements IInputManagerInternal {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    @Override // Service
    public void onCreate() {

        super.onCreate();

        application = (SignageServiceApp) getApplication();

        secureOverlay = application.servicePolicy.useAccessibilityOverlay();

        handler = new Handler();

        overlayManager = new OverlayManagerInternal();
        inputManager = new InputManagerInternal();

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        DisplayManager manager = (DisplayManager) getSystemService(DISPLAY_SERVICE);
        displayContext = createDisplayContext(manager.getDisplay(Display.DEFAULT_DISPLAY));

        inflater = (LayoutInflater) displayContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        preferences = getSharedPreferences("adapi_app_settings_key_com.norrelio.console", 0);
        preferences.registerOnSharedPreferenceChangeListener(new UnlockRegionListener(this));

        networkReceiver = new NetworkReceiver(this);
        IntentFilter networkFilter = new IntentFilter();
        networkFilter.addAction("com.norrelio.console.action.DEFAULT_NETWORK_CONNECTED");
        registerReceiver(networkReceiver, networkFilter);

        dreamReceiver = new DreamReceiver(this);
        IntentFilter dreamFilter = new IntentFilter();
        dreamFilter.addAction(Intent.ACTION_DREAMING_STARTED);
        dreamFilter.addAction(Intent.ACTION_DREAMING_STOPPED);
        registerReceiver(dreamReceiver, dreamFilter);
    }

    @Override // Service
    public void onDestroy() {
        super.onDestroy();
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
            networkReceiver = null;
        }
        if (dreamReceiver != null) {
            unregisterReceiver(dreamReceiver);
            dreamReceiver = null;
        }
        // With config null and both flags false, the update calls below tear down the web app, the
        // status view and the unlock helpers.
        synchronized (lock) {
            config = null;
            contentPending = false;
            statusEnabled = unlockRegionEnabled = false;
        }
        if (serviceConnected) {
            updateOverlay();
            updateStatusIndicator();
            updateUnlockHelpers();
            serviceConnected = false;
        }
    }

    @Override // Service
    public int onStartCommand(Intent intent, int flags, int id) {
        super.onStartCommand(intent, flags, id);
        // The binders are registered only for this action, so other start intents leave
        // registration alone.
        if (intent != null && "com.norrelio.console.action.INTERNAL_SERVICE_CONNECTED".equals(intent.getAction())) {
            SignageService.sendServiceConnected(this, "OVERLAY_MANAGER", (Binder) overlayManager);
            SignageService.sendServiceConnected(this, "INPUT_MANAGER", (Binder) inputManager);
        }
        return Service.START_NOT_STICKY;
    }

    @Override // AccessibilityService
    public void onServiceConnected() {
        serviceConnected = true;
        updateOverlay();
        updateStatusIndicator();
        updateUnlockHelpers();
    }

    @Override // AccessibilityService
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override // AccessibilityService
    public void onInterrupt() {
    }

    @Override // Service
    public void onConfigurationChanged(Configuration config) {
        updateOverlay();
    }

    public final void updateOverlay() {
        // TYPE_ACCESSIBILITY_OVERLAY windows can only be added by a connected accessibility
        // service. onServiceConnected repeats all three updates to catch up.
        if (secureOverlay && !serviceConnected) return;
        JSONObject config; boolean contentPending;
        // Snapshot and clear the pending flag under lock. The window calls below run outside it.
        synchronized (lock) {
            config = this.config;
            contentPending = this.contentPending;
            this.contentPending = false;
        }
        try {
            // A null config drops floatingWindow so the web app is removed further down. If
            // neither exists there is nothing to do.
            if (config == null) {
                if (floatingWindow != null) {
                    floatingWindow = null;
                } else if (webApp == null) {
                    return;
                }
            } else if (floatingWindow == null) {
                (floatingWindow = new FloatingWindow(displayContext)).setStyles(config.optJSONArray("styles"));
            } else if (contentPending) {
                // An existing window is restyled only when new content arrived. Configuration or
                // dream changes just reapply layout and background.
                floatingWindow.setStyles(config.optJSONArray("styles"));
            }
            if (floatingWindow != null) {
                WindowManager.LayoutParams windowLayoutParams = floatingWindow.getWindowLayoutParams(
                        secureOverlay ? WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY
                                : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
                int backgroundColor = floatingWindow.getBackgroundColor();
                if (webApp == null) {
                    webApp = new WebApp(displayContext);
                    WebView.setWebContentsDebuggingEnabled(true);
                    webApp.setZOrderOverlay(true);
                    webApp.setBackgroundColor(backgroundColor);
                    // On first creation the view is added before setContent loads the config.
                    windowManager.addView(webApp, windowLayoutParams);
                    webApp.setContent(config);
                } else {
                    webApp.setBackgroundColor(backgroundColor);
                    windowManager.updateViewLayout(webApp, windowLayoutParams);
                    // Without pending content only layout and background are refreshed, for
                    // example after rotation.
                    if (contentPending) webApp.setContent(config);
                }
                // While dreaming the web app is hidden rather than removed, so its content stays
                // loaded.
                webApp.setVisibility(dreaming ? View.GONE : View.VISIBLE);
            } else if (webApp != null) {
                // Teardown order: detach from the window manager, clear content, destroy, then
                // drop the reference.
                windowManager.removeView(webApp);
                webApp.setContent(null);
                webApp.destroy();
                webApp = null;
            }
        } catch (Exception e) {
            Log.e("SignageAccessibilityService", "unable to update overlay content", e);
        }
    }

    public final void updateStatusIndicator() {
        if (secureOverlay && !serviceConnected) return;
        if (statusEnabled) {
            if (statusView != null) return;
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    secureOverlay ? WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.TOP | Gravity.RIGHT;
            try {
                View view = inflater.inflate(R.layout.status, null);
                windowManager.addView(view, params);
                // statusView is assigned only after addView succeeds, so a failed add is tried
                // again on the next call.
                statusView = view;
            } catch (Exception e) {
                Log.e("SignageAccessibilityService", "unable to add overlay for status indicator", e);
            }
        } else {
            if (statusView == null) return;
            windowManager.removeView(statusView);
            statusView = null;
        }
    }

    /**
     * Rebuilds every helper from scratch. "unlockRegion" holds either a JSON object keyed by
     * profile name or a bare name: "topLeft" becomes {"topLeft":true}, and
     * {"left":0.5,"bottom":true} gives two helpers.
     */
    public final void updateUnlockHelpers() {

        if (secureOverlay && !serviceConnected) return;

        String initString = unlockRegionEnabled ? preferences.getString("unlockRegion", null) : null;
        JSONObject jsonObject = null;

        if (initString != null && !initString.isEmpty()) {
            try {
                jsonObject = new JSONObject(initString);
            } catch (Exception e) {
                // ignore
            }
            if (jsonObject == null) {
                try {
                    jsonObject = new JSONObject().put(initString, true);
                } catch (Exception e) {
                    // ignore
                }
            }
        }

        // Old views are removed before any early return, so disabling the region or clearing the
        // preference removes every helper.
        for (View view : unlockViews) windowManager.removeView(view);
        unlockViews.clear();

        if (jsonObject == null) return;

        // HashMap order is unspecified, so the order in which helpers are added is not fixed.
        for (HashMap.Entry<String, UnlockHelperProfile> entry: profiles.entrySet()) {

            String key = entry.getKey();
            Object value = jsonObject.opt(key);

            // Profiles absent from the JSON are skipped. JSON keys that match no profile are never
            // read.
            if (value == null) continue;

            // true or a non-empty string leaves the factor at 0. Only a number sets it, e.g. 0.5
            // gives setSizeFactor(0.5f).
            float sizeFactor = 0f;
            if (value instanceof Boolean) {
                // false and "" disable that profile.
                if (value.equals(false)) continue;
            } else if (value instanceof String) {
                if (value.equals("")) continue;
            } else if (value instanceof Number) {
                sizeFactor = ((Number) value).floatValue();
            } else if (value instanceof JSONObject && value == JSONObject.NULL) {
                continue;
            }

            UnlockHelperProfile profile = entry.getValue();

            AppUnlock unlockView = new AppUnlock(displayContext);
            unlockView.setSizeFactor(sizeFactor);
            unlockView.setOnLongClickListener(v -> {
                // Two rebuilds are scheduled, 25 ms and 100 ms later. Each one replaces every
                // helper, including the pressed one.
                handler.postDelayed(SignageAccessibilityService.this::updateUnlockHelpers, 25);
                handler.postDelayed(SignageAccessibilityService.this::updateUnlockHelpers, 100);
                return true;
            });

            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    profile.width, profile.height,
                    secureOverlay ? WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY
                            : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT);
            params.gravity = profile.gravity;

            try {
                windowManager.addView(unlockView, params);
                // Only views that were actually added are tracked, so the removal loop touches
                // only attached views.
                unlockViews.add(unlockView);
            } catch (Exception e) {
                Log.e("SignageAccessibilityService", "unable to add overlay for unlock helper, profile = " + key, e);
            }
        }
    }

    static class UnlockRegionListener implements SharedPreferences.OnSharedPreferenceChangeListener {
        public final SignageAccessibilityService service;

        public UnlockRegionListener(SignageAccessibilityService service) {
            this.service = service;
        }

        @Override
        public final void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
            // A null key means the preferences were cleared. When the region is disabled,
            // setUnlockRegionEnabled has already removed the helpers.
            if ((key == null || key.equals("unlockRegion"))
                    && service.unlockRegionEnabled) {
                service.updateUnlockHelpers();
            }
        }
    }

    static class NetworkReceiver extends BroadcastReceiver {
        public final SignageAccessibilityService service;

        public NetworkReceiver(SignageAccessibilityService service) {
            this.service = service;
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            // Copied to a local so the null check and the call see the same instance. Nothing is
            // forwarded when no overlay exists.
            WebApp webApp = service.webApp;
            if (webApp != null) {
                webApp.onNetworkConnected();
            }
        }
    }

    static class DreamReceiver extends BroadcastReceiver {
        public final SignageAccessibilityService service;

        public DreamReceiver(SignageAccessibilityService service) {
            this.service = service;
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case Intent.ACTION_DREAMING_STARTED:
                    // The overlay is updated only when the dreaming state actually changes.
                    // updateOverlay then hides or shows the web app without reloading its content.
                    if (!service.dreaming) {
                        service.dreaming = true;
                        service.updateOverlay();
                    }
                    break;
                case Intent.ACTION_DREAMING_STOPPED:
                    if (service.dreaming) {
                        service.dreaming = false;
                        service.updateOverlay();
                    }
                    break;
            }
        }
    }
}
