/*
 * Shows the screensaver as an Android dream, driven by the state that ScreensaverManagerService
 * holds. onCreate binds to that service, and onServiceConnected pulls its current mode and
 * content. onAttachedToWindow registers for SCREENSAVER_CHANGED broadcasts and, if a connection
 * already exists, pulls the state again, because a bundle that arrives before the window exists is
 * dropped. applyScreensaverBundle turns each mode into an action: ending the dream, waking up,
 * locking or shutting down the device, or loading content into a WebApp that is created on first
 * use. The decor view's system UI flags are reapplied whenever the view reports a visibility
 * change or focus returns.
 */
package com.norrelio.console;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.service.dreams.DreamService;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.norrelio.admin.DeviceAdmin;
import com.norrelio.admin.DeviceAdminFactory;
import com.norrelio.widget.WebApp;

import org.json.JSONObject;

public class ScreensaverDreamService extends DreamService {

    /**
     * Full immersive set, used while the screensaver is not interactive. The mask below equals it,
     * so applySystemUiFlags replaces exactly these bits and carries every other bit of the old
     * value over.
     */
    public static final int IMMERSIVE_FLAGS =
        View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
        View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

    public static final int IMMERSIVE_FLAGS_MASK = IMMERSIVE_FLAGS;

    public ServicePolicy policy;

    public DeviceAdmin deviceAdmin;

    public SharedPreferences settings;

    public WebApp webApp;

    public ServiceConnection serviceConnection;

    public BroadcastReceiver receiver;

    public IScreensaverManagerInternal manager;

    public SignageServiceApp app;

    public boolean immersiveMode;

    public View decorView;

    /**
     * Also installed as the decor view's visibility listener, so flags that the system clears (for
     * example after a swipe reveals the bars) are put back.
     */
    public final void applySystemUiFlags(final int oldFlags) {
        final View decorView = this.decorView;
        if (decorView == null) {
            return;
        }

        // Example: with immersiveMode false and oldFlags = IMMERSIVE_FLAGS | X, the result is
        // LAYOUT_STABLE | LAYOUT_FULLSCREEN | FULLSCREEN | X. The sticky and navigation-hiding
        // bits are dropped and X is kept.
        final int systemUiFlags = (immersiveMode ? IMMERSIVE_FLAGS : View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN) |
            (oldFlags & ~IMMERSIVE_FLAGS_MASK);

        // Skipping an unchanged value stops the listener from looping: the visibility change
        // caused by setSystemUiVisibility comes back here with matching flags and does nothing.
        if (systemUiFlags != oldFlags) {
            decorView.setSystemUiVisibility(systemUiFlags);
            decorView.requestLayout();
        }
    }

    /**
     * Ends the dream unless the alwaysOnDisplay policy is enabled. An unknown policy counts as not
     * enabled, so the dream also ends in that case.
     */
    public final void finishIfAlwaysOnDisplay() {
        if (policy.isPolicyDisabled("alwaysOnDisplay")) {
            finish();
        }
    }

    /**
     * Returns early until the window is attached; onAttachedToWindow then fetches the state again.
     * A missing mode defaults to 2, and unparsable content becomes null.
     */
    public final void applyScreensaverBundle(final Bundle screensaverState) {
        if (decorView == null) {
            return;
        }

        final int mode = screensaverState.getInt("adapi:screensaver.mode", 2);

        JSONObject parsedContent = null;
        final String contents = screensaverState.getString("adapi:screensaver.content");
        if (contents != null) {
            try {
                parsedContent = new JSONObject(contents);
            } catch (final Exception e) {
                /* Do nothing */
            }
        }

        // only content screensavers keep their content for display
        JSONObject content = null;

        // Only mode 3 keeps content, so every other mode leaves the WebApp hidden. Mode 2 and
        // navigation content go through the alwaysOnDisplay end check. Any mode other than 1, 2 or
        // 3 wakes the dream instead.
        switch (mode) {
            case 2:
                finishIfAlwaysOnDisplay();
                break;

            // content screensaver
            case 3:
                if (ContentUtil.isNavigationIntent(parsedContent)) {
                    finishIfAlwaysOnDisplay();
                } else {
                    content = parsedContent;
                }
                break;

            default:
                wakeUp();
                break;

            // power save timer
            case 1:
                // Any action string other than shutdown is handled like sleep: the console
                // activity is started with the LOCK_DEVICE action.
                switch (settings.getString("powerSaveTimerTimeoutAction", "sleep")) {
                    case "shutdown":
                        if (deviceAdmin.shutdownDevice()) break;
                        // lock the device when it can't be shut down

                    case "sleep":
                    default:
                        startActivity(new Intent(app.consoleIntent)
                            .setAction("com.norrelio.console.action.LOCK_DEVICE"));
                        break;
                }

                finishIfAlwaysOnDisplay();
                break;
        }

        // Interactive content lets touches through and turns immersive mode off so that navigation
        // stays reachable. For example, {"interactive":true} gives setInteractive(true) with only
        // the basic fullscreen flags.
        final boolean interactive = content != null &&
            content.optBoolean("interactive", false);

        setInteractive(interactive);

        immersiveMode = !interactive;
        if (decorView != null) {
            applySystemUiFlags(decorView.getSystemUiVisibility());
        }

        // The WebApp is inflated only once, on the first bundle that carries content. Later
        // bundles reuse it until the window detaches.
        if (webApp == null && content != null) {
            setContentView(R.layout.screensaver);
            webApp = (WebApp) findViewById(R.id.screensaver_webapp);
            WebView.setWebContentsDebuggingEnabled(true);
        }

        if (webApp != null) {
            webApp.setContent(content);
            webApp.setVisibility(content == null ? View.INVISIBLE : View.VISIBLE);
        }
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Setting decorView here is what allows applyScreensaverBundle to run at all. The dream
        // starts non-interactive and immersive until a bundle says otherwise.
        decorView = getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(this::applySystemUiFlags);

        setFullscreen(true);
        setInteractive(false);

        immersiveMode = true;
        if (decorView != null) {
            applySystemUiFlags(decorView.getSystemUiVisibility());
        }

        // On Android 13 and later the receiver is registered as not exported, so only this app and
        // the system can deliver to it; ScreensaverManagerService's broadcasts come from this app.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.norrelio.console.action.SCREENSAVER_CHANGED");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, intentFilter);
        }

        // A null serviceConnection means binding failed in onCreate, so no state will ever arrive,
        // and the dream keeps running only if alwaysOnDisplay is enabled. An exception while
        // reading the state also falls through to that check.
        try {
            if (serviceConnection != null) {
                // state arrives via onServiceConnected when not yet connected
                final IScreensaverManagerInternal manager = this.manager;
                if (manager != null) {
                    applyScreensaverBundle(((ScreensaverManagerService.ScreensaverManagerInternal) manager)
                        .getScreensaverState());
                }
                return;
            }
        } catch (final Exception e) {
            /* Ignore */
        }

        finishIfAlwaysOnDisplay();
    }

    /**
     * Runs before the window attaches. onServiceConnected may therefore apply a bundle while
     * decorView is still null; that bundle is ignored and then re-read in onAttachedToWindow.
     */
    @Override
    public final void onCreate() {
        super.onCreate();

        app = (SignageServiceApp) getApplication();

        policy = app.servicePolicy;

        deviceAdmin = DeviceAdminFactory.DEFAULT_INSTANCE.getDeviceAdmin(this);

        settings = getSharedPreferences("adapi_app_settings_key_com.norrelio.console", Context.MODE_PRIVATE);

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                applyScreensaverBundle(intent.getExtras());
            }
        };

        final ServiceConnection serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(final ComponentName name,
                                           final IBinder binder)
            {
                // The cast works because the service runs in this process and its binder
                // implements the interface itself.
                manager = (IScreensaverManagerInternal) binder;
                applyScreensaverBundle(((ScreensaverManagerService.ScreensaverManagerInternal) manager)
                    .getScreensaverState());
            }

            @Override
            public void onServiceDisconnected(final ComponentName name) {
                manager = null;
            }
        };

        try {
            // serviceConnection is stored only after bindService returns without throwing, so a
            // failed bind leaves it null for onAttachedToWindow and onDestroy to test.
            bindService(new Intent(this, ScreensaverManagerService.class),
                serviceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
            this.serviceConnection = serviceConnection;
        } catch (final Exception e) {
            Log.e("ScreensaverDreamService", "unable to bind service", e);
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        if (serviceConnection != null) {
            try {
                unbindService(serviceConnection);
            } catch (final Exception e) {
                /* Ignore */
            }

            // Nulling the field after unbinding makes a repeated onDestroy skip the unbind.
            serviceConnection = null;
        }
    }

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Clearing decorView makes any later broadcast or connection callback a no-op in
        // applyScreensaverBundle. Destroying the WebApp means the next attach inflates a fresh
        // one.
        unregisterReceiver(receiver);

        decorView = null;

        if (webApp != null) {
            webApp.destroy();
            webApp = null;
        }
    }

    /**
     * Regaining focus is another point where the system may have reset the bars, so the current
     * flags are checked again; losing focus changes nothing.
     */
    @Override
    public final void onWindowFocusChanged(final boolean hasFocus) {
        final View decorView = this.decorView;
        if (decorView != null && hasFocus) {
            applySystemUiFlags(decorView.getSystemUiVisibility());
        }
    }
}
