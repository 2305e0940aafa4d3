package com.norrelio.console;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norrelio.adapi.AdapiKeys;
import com.norrelio.adapi.ISessionManager;
import com.norrelio.adapi.android.IntentUtil;
import com.norrelio.admin.DeviceAdminFactory;
import com.norrelio.compat.app.ActivityCompat;

import org.json.JSONObject;

/**
 * The console's main activity. It does what the intents sent to it ask: PLAY (the configured
 * content), AUTO_RECOVER (keep CONTENT running), SETTINGS (the settings page) and LOCK_DEVICE.
 */
public class MainActivity extends ActivityCompat {
    private static final String TAG = "MainActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    public final void handleIntent(Intent intent) {
        String action = intent.getAction() != null ? intent.getAction() : "";
        try {
            // What is shown needs the screen on; a screen that is on is left as it is.
            if (!action.equals("com.norrelio.console.action.LOCK_DEVICE")) {
                DeviceAdminFactory.DEFAULT_INSTANCE.getDeviceAdmin(this).turnScreenOn(this, null);
            }
            switch (action) {
                case "com.norrelio.console.action.LOCK_DEVICE":
                    DeviceAdminFactory.DEFAULT_INSTANCE.getDeviceAdmin(this).lockScreen(this);
                    finish();
                    return;
                case "com.norrelio.console.action.AUTO_RECOVER":
                    JSONObject content = new JSONObject(intent.getStringExtra("CONTENT"));
                    // The content's overlay, beacons, NFC tag and screensaver hold while it plays.
                    startService(new Intent(this, SignageService.class)
                            .setAction("com.norrelio.console.action.START_APP_LOCK")
                            .putExtra("OVERLAY_CONTENT", optJson(content, "overlay"))
                            .putExtra("BLE_ADVERTISING", optJson(content, "bleAdvertising"))
                            .putExtra("NFC_TAG", optJson(content, "nfcTag"))
                            .putExtra("SCREENSAVER_CONTENT", optJson(content, "screensaver")));
                    Bundle extras = new Bundle();
                    // The launched app learns whether it is the start or the fallback content.
                    extras.putParcelable("PROXIED_INTENT", IntentUtil.buildIntent(content, this)
                            .putExtra(AdapiKeys.EXTRA_LAUNCH_MODE, intent.getStringExtra("LAUNCH_MODE")));
                    extras.putBinder("INPUT_MANAGER", (IBinder) null);
                    startActivity(new Intent(this, AutoRecover.class).putExtras(extras));
                    finish();
                    return;
                case "com.norrelio.console.action.SETTINGS":
                    // No content plays: the power save timer (screensaver mode 1) applies.
                    startService(new Intent(this, SignageService.class)
                            .setAction("com.norrelio.console.action.STOP_APP_LOCK")
                            .putExtra("SCREENSAVER_MODE", 1));
                    showSettings();
                    return;
                case "com.norrelio.console.action.PLAY":
                default:
                    play();
                    finish();
            }
        } catch (Exception e) {
            Log.e(TAG, "unable to handle " + action, e);
            finish();
        }
    }

    /** The value of key as JSON text when it is an object, else null. */
    public static String optJson(JSONObject content, String key) {
        Object value = content.opt(key);
        return value instanceof JSONObject ? value.toString() : null;
    }

    /** The launcher web app's settings page, which HttpService serves at "/". */
    public final void showSettings() {
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl("http://127.0.0.1:8080" + getString(R.string.settings_endpoint));
    }

    /** Starts the session with the configured start content (ISessionManager.readConfig). */
    public final void play() {
        final Context context = getApplicationContext();
        context.bindService(new Intent(context, SessionManagerService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                ServiceConnection connection = this;
                // Off the main thread: a solution reference in the start content is read from Room.
                new Thread(() -> {
                    try {
                        ISessionManager.Stub.asInterface(service).readConfig("{}");
                    } catch (Exception e) {
                        Log.e(TAG, "unable to start the session", e);
                    }
                    context.unbindService(connection);
                }).start();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, BIND_AUTO_CREATE);
    }
}
