package com.norrelio.console;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import com.norrelio.compat.app.ApplicationCompat;
import com.norrelio.compat.os.BuildCompat;

import java.security.MessageDigest;

/**
 * The console's Application: holds the service policy and default settings, which the device's
 * variants adjust when the app is created, and the intents the services open the console with.
 */
public class SignageServiceApp extends ApplicationCompat {
    private static final String TAG = "SignageServiceApp";

    public ApplicationInfo appInfo;
    public ServicePolicy servicePolicy;
    public DefaultSettings defaultSettings;

    /** The console's main activity; callers set the action (PLAY, SETTINGS, AUTO_RECOVER, LOCK_DEVICE). */
    public Intent consoleIntent;
    public Intent homeIntent;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            appInfo = getApplicationInfo();
        }
        consoleIntent = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        homeIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        servicePolicy = new ServicePolicy(this);
        defaultSettings = new DefaultSettings();
        // Each variant name the device reports names a class in console.variant ("EMS-Accenture"
        // is EMS_Accenture).
        for (String variant : BuildCompat.ADAPI.factoryDefaultKeys) {
            try {
                Class<?> cls = Class.forName("com.norrelio.console.variant." + variant.replace('-', '_'));
                if (VariantCallback.class.isAssignableFrom(cls)) {
                    ((VariantCallback) cls.newInstance()).onCreate(this);
                    Log.i(TAG, "variant applied: " + variant);
                }
            } catch (ClassNotFoundException e) {
                // not a variant of this app
            } catch (Exception e) {
                Log.e(TAG, "unable to apply variant " + variant, e);
            }
        }
    }

    /** Opens the console to play the configured content. */
    public Intent getLaunchIntent() {
        return new Intent(consoleIntent).setAction("com.norrelio.console.action.PLAY");
    }

    /** The console, asked to show a USB stick event. */
    public Intent createUsbIntent(long time, String key, int value) {
        return new Intent(consoleIntent).setAction("com.norrelio.console.action.USB")
                .putExtra("TIME", time).putExtra("KEY", key).putExtra("VALUE", value);
    }

    public boolean hasPermission(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The SHA-256 of the platform's signing certificate when this app is signed with it, else
     * "unknown".
     */
    public String getPlatformKeyId() {
        try {
            PackageManager pm = getPackageManager();
            if (pm.checkSignatures("android", getPackageName()) == PackageManager.SIGNATURE_MATCH) {
                Signature[] signatures = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures;
                StringBuilder id = new StringBuilder();
                for (byte b : MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray())) {
                    id.append(String.format("%02x", b));
                }
                return id.toString();
            }
        } catch (Exception e) {
            Log.w(TAG, "unable to read the platform key", e);
        }
        return "unknown";
    }

    /**
     * Applies the service policy after its preferences changed: 1 enables or disables the signage
     * launcher (the home screen), 2 starts or stops the signage service.
     */
    public void applyPolicy(int flags) {
        if ((flags & 1) != 0) {
            boolean enabled = servicePolicy.isPolicyEnabled("signageLauncher")
                    && !getSharedPreferences("adapi_app_settings_key_com.norrelio.console", MODE_PRIVATE)
                            .getBoolean("disableSignageLauncher", false);
            getPackageManager().setComponentEnabledSetting(new ComponentName(this, Launcher.class),
                    enabled ? PackageManager.COMPONENT_ENABLED_STATE_DEFAULT : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        }
        if ((flags & 2) != 0) {
            Intent service = new Intent(this, SignageService.class);
            if (servicePolicy.isPolicyEnabled("signageService")) {
                startService(service.setAction("com.norrelio.console.action.START_SERVICE"));
            } else {
                stopService(service);
            }
        }
    }
}
