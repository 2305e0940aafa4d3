/*
 * Wraps Android device-policy, keyguard, power, connectivity and Wi-Fi services behind one admin
 * object that locks, reboots, resets passwords, sets proxy and update policy and looks up MAC
 * addresses. Most operations try a device-owner API first, then fall back to a permission-gated or
 * reflective platform call, and turn failures into false, null or an empty result. Screen
 * blanking, screen waking and keyguard dismissal are handed to the ActivityTask activity, which
 * reports back through a ResultReceiver. ActivityTask shares static state with the admin under
 * stateLock: a blank reference count, the blanked flag, the requested screen-off timeout and the
 * last wake time. Receiver takes platform admin events and fans bugreport and password events out
 * to the Callbacks of each admin in activeAdmins, locking activeAdmins before an individual admin,
 * the same order addCallbacks and removeCallbacks use. ActivityHandler answers provisioning-time
 * requests and finishes at once.
 */
package com.norrelio.admin;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.net.ConnectivityManager;
import android.net.ProxyInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.PowerManager;
import android.os.Process;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.os.UserHandle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.google.common.io.BaseEncoding;
import com.norrelio.adapi.config.NetworkConfigFunction;
import com.norrelio.compat.admin.DevicePolicyManagerCompat;
import com.norrelio.compat.admin.SystemUpdatePolicyCompat;
import com.norrelio.compat.app.ActivityCompat;
import com.norrelio.compat.content.IntentCompat;
import com.norrelio.compat.net.NetworkInterfaceCompat;
import com.norrelio.compat.net.ProxyInfoCompat;
import com.norrelio.compat.net.WifiManagerCompat;
import com.norrelio.console.MainActivity;
import com.norrelio.console.ServiceSupplier;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public abstract class DeviceAdmin {
    public final Context context;
    public final Handler handler;
    public final ContentResolver contentResolver;

    public final ComponentName adminComponent;

    public final DevicePolicyManagerCompat policyCompat;
    public final DevicePolicyManager devicePolicyManager;

    public final KeyguardManager keyguardManager;
    public final ActivityManager activityManager;
    public final PowerManager powerManager;
    public final ConnectivityManager connectivityManager;
    public final WifiManagerCompat wifiManagerCompat;
    public final BluetoothManager bluetoothManager;
    public final DisplayManager displayManager;

    public final File updateDir;

    public DeviceAdmin(Context context) {
        // Keeps the application context rather than the caller's, so a long-lived admin does not
        // hold an activity; launchActivityTask switches to a caller activity only when one is
        // passed.
        this.context = context.getApplicationContext();

        // Main-looper handler used by adjustBlankCount to run status bar changes on the UI thread,
        // whichever thread changed the blank count.
        handler = new Handler(Looper.getMainLooper());
        contentResolver = this.context.getContentResolver();

        // The admin component is always the nested Receiver, so every policy call below acts as
        // that receiver's admin.
        adminComponent = new ComponentName(this.context, Receiver.class);

        DevicePolicyManager systemService = (DevicePolicyManager) this.context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        policyCompat = systemService == null ? null : new DevicePolicyManagerCompat(systemService);
        devicePolicyManager = policyCompat.manager;

        keyguardManager = (KeyguardManager) this.context.getSystemService(Context.KEYGUARD_SERVICE);
        activityManager = (ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE);
        powerManager = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
        connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        wifiManagerCompat = WifiManagerCompat.from(this.context);
        bluetoothManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
        displayManager = (DisplayManager) this.context.getSystemService(Context.DISPLAY_SERVICE);

        // Cache subdirectory where createOtaFile places update packages.
        updateDir = new File(this.context.getCacheDir(), "system-update");

        // The reset-password token is static, so it is derived once per process under the runtime
        // class's lock even when several admins are built concurrently; a failure leaves it null
        // and is only logged.
        synchronized (getClass()) {
            if (resetPasswordToken == null) {
                try {
                    // The token is the SHA-512 digest of the device's ANDROID_ID in UTF-8, so each
                    // process start derives the same bytes, which resetPassword presents to
                    // resetPasswordWithToken.
                    MessageDigest digest = MessageDigest.getInstance("SHA512");
                    String androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID);
                    resetPasswordToken = digest.digest(androidId.getBytes(StandardCharsets.UTF_8));
                } catch (Exception e) {
                    Log.e("DeviceAdmin", "unable to initialize DEFAULT_RESET_PASSWORD_TOKEN", e);
                }
            }
        }
    }

    /**
     * Adds all given packages to the lock-task allow list in one write, but only if at least one
     * of them is not yet permitted; if every package is already permitted nothing is written.
     * Example: existing list {a}, call (a, b): a is skipped, b triggers the merge, {a, b} is
     * written once and the loop breaks.
     */
    public void addLockTaskPackages(String... packages) {
        for (String pakageName : packages) {
            if (!devicePolicyManager.isLockTaskPermitted(pakageName)) {
                String[] existing;
                try {
                    // Below API 26 the getter is reached reflectively; any failure treats the
                    // current list as empty, so the write then contains only the given packages.
                    if (Build.VERSION.SDK_INT >= 26) {
                        existing = devicePolicyManager.getLockTaskPackages(adminComponent);
                    } else {
                        existing = (String[]) DevicePolicyManager.class.getMethod("getLockTaskPackages", ComponentName.class).invoke(devicePolicyManager, adminComponent);
                        if (existing == null) {
                            existing = new String[0];
                        }
                    }
                } catch (Exception ignored) {
                    existing = new String[0];
                }

                Set<String> allowedPackages = new HashSet<>(Arrays.asList(existing));
                allowedPackages.addAll(Arrays.asList(packages));

                try {
                    // A rejected write is ignored, so callers cannot tell whether the list
                    // changed.
                    devicePolicyManager.setLockTaskPackages(adminComponent, allowedPackages.toArray(new String[0]));
                } catch (Exception ignored) {
                }
                break;
            }
        }
    }

    public boolean isLockTaskActive() {
        // API 23+ reports pinned and locked modes through getLockTaskModeState, so any state other
        // than NONE counts as active; older releases only have the boolean isInLockTaskMode.
        return Build.VERSION.SDK_INT >= 23 ? activityManager.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE : activityManager.isInLockTaskMode();
    }

    public void rebootDevice() {
        ComponentName adminComponent = this.adminComponent;
        // safeBootReason is always null here, so the empty-reason test on the device-owner path
        // always passes and PowerManager.reboot receives a null reason.
        String safeBootReason = null;

        try {
            // Preferred path: a device owner on API 24+ reboots through the policy manager and
            // returns; any exception falls through to the permission-based reboot.
            if (isDeviceOwner(adminComponent) && TextUtils.isEmpty(safeBootReason) && Build.VERSION.SDK_INT >= 24) {
                devicePolicyManager.reboot(adminComponent);
                return;
            }
        } catch (Exception ignored) {
        }

        try {
            // Without the REBOOT permission the method does nothing and reports nothing.
            if (hasPermission("android.permission.REBOOT")) {
                powerManager.reboot(safeBootReason);
            }
        } catch (Exception ignored) {
        }
    }

    public boolean hasPermission(String permission) {
        // checkSelfPermission exists from API 23; earlier releases make the same check with this
        // process's pid and uid.
        int result = Build.VERSION.SDK_INT >= 23 ? context.checkSelfPermission(permission) : context.checkPermission(permission, Process.myPid(), Process.myUid());
        return result == PackageManager.PERMISSION_GRANTED;
    }

    public boolean isDeviceSecure() {
        // Uses the device-level secure check on API 23+, otherwise the keyguard-level one.
        return Build.VERSION.SDK_INT >= 23 ? keyguardManager.isDeviceSecure() : keyguardManager.isKeyguardSecure();
    }

    public boolean isDeviceLocked() {
        // Uses the device-level locked check on API 22+, otherwise only whether the keyguard is
        // locked.
        return Build.VERSION.SDK_INT >= 22 ? keyguardManager.isDeviceLocked() : keyguardManager.isKeyguardLocked();
    }

    public boolean isDeviceOwner(ComponentName adminComponent) {
        DevicePolicyManager devicePolicyManager = this.devicePolicyManager;
        // Requires both an active admin and a package that is the device-owner app; the package
        // test alone would also pass for any other admin component in the same package.
        return devicePolicyManager.isAdminActive(adminComponent) && devicePolicyManager.isDeviceOwnerApp(adminComponent.getPackageName());
    }

    /**
     * Makes this app device owner through hidden DevicePolicyManager methods reached by
     * reflection; a missing method or a thrown exception counts as failure. Steps: check whether
     * the admin is active for the system user, activate it if not, call setDeviceOwner, and on
     * success mark user setup finalized. If ownership is not granted, an admin that was inactive
     * on entry is deactivated again.
     */
    public boolean activateDeviceOwner() {
        boolean success = false;

        ComponentName adminComponent = this.adminComponent;
        DevicePolicyManager devicePolicyManager = this.devicePolicyManager;

        // Ownership is always requested for the system user; when the app runs as a different
        // user, the per-user hidden variants are used instead.
        int userId = getSystemUserId();
        boolean active;

        if (userId == getCurrentUserId()) {
            active = devicePolicyManager.isAdminActive(adminComponent);
        } else {
            active = false;
            try {
                // If the reflective check fails, the admin is treated as inactive and activation
                // is attempted.
                active = (Boolean) DevicePolicyManager.class.getMethod("isAdminActiveAsUser", ComponentName.class, int.class).invoke(devicePolicyManager, adminComponent, userId);
            } catch (Exception ignored) {
            }
        }

        if (!active) {
            int currentUserId = getCurrentUserId();
            try {
                if (userId == currentUserId) {
                    DevicePolicyManager.class.getMethod("setActiveAdmin", ComponentName.class, boolean.class).invoke(devicePolicyManager, adminComponent, true);
                } else {
                    DevicePolicyManager.class.getMethod("setActiveAdmin", ComponentName.class, boolean.class, int.class).invoke(devicePolicyManager, adminComponent, true, userId);
                }
            } catch (Exception ignored) {
                // Activation failure ends the attempt with false before ownership is tried.
                return success;
            }
        }

        if (Build.VERSION.SDK_INT >= 25) {
            boolean invoked = false;
            try {
                // Hidden three-argument setDeviceOwner with null for the String argument; invoked
                // distinguishes a call that threw from one that returned false.
                success = (Boolean) DevicePolicyManager.class.getMethod("setDeviceOwner", ComponentName.class, String.class, int.class).invoke(devicePolicyManager, adminComponent, null, userId);
                invoked = true;
            } catch (Exception ignored) {
            }
            // once ownership is granted, the admin stays active
            if (invoked && success) {
                if (Build.VERSION.SDK_INT >= 25) {
                    try {
                        // STATE_USER_SETUP_FINALIZED is hidden and read reflectively; failing to
                        // set the provisioning state does not undo the granted ownership.
                        int stateUserSetupFinalized = DevicePolicyManager.class.getField("STATE_USER_SETUP_FINALIZED").getInt(null);
                        DevicePolicyManager.class.getMethod("setUserProvisioningState", int.class, int.class).invoke(devicePolicyManager, stateUserSetupFinalized, userId);
                    } catch (Exception ignored2) {
                    }
                }
                return success;
            }
        } else if (userId == getSystemUserId()) {
            try {
                // Before API 25 the single-argument package-name variant is used and its result is
                // returned directly; only a thrown exception continues to the cleanup below.
                return (Boolean) DevicePolicyManager.class.getMethod("setDeviceOwner", String.class).invoke(devicePolicyManager, adminComponent.getPackageName());
            } catch (Exception ignored) {
            }
        }
        // Cleanup runs only when the admin was inactive on entry, so an admin that was already
        // active before this call is never removed here.
        if (!active) {
            if (userId == getCurrentUserId()) {
                try {
                    DevicePolicyManager.class.getMethod("removeActiveAdmin", ComponentName.class).invoke(devicePolicyManager, adminComponent);
                } catch (Exception ignored2) {
                }
            } else if (Build.VERSION.SDK_INT >= 25) {
                try {
                    DevicePolicyManager.class.getMethod("forceRemoveActiveAdmin", ComponentName.class, int.class).invoke(devicePolicyManager, adminComponent, userId);
                } catch (Exception ignored2) {
                }
            }
        }

        return success;
    }

    public boolean isScreenInteractive() {
        synchronized (stateLock) {
            // A blank requested through ActivityTask counts as not interactive even while the
            // power manager reports interactive, so turnScreenOn still launches its wake task.
            if (screenBlanked) {
                return false;
            }
        }
        return powerManager.isInteractive();
    }

    public boolean isKeyguardLocked() {
        // Treats the device as locked if the keyguard is showing or, on API 22+, the device itself
        // is locked; requestDismissKeyguard and the pre-26 dismissal polling rely on this combined
        // test.
        return Build.VERSION.SDK_INT >= 22 ? keyguardManager.isKeyguardLocked() || keyguardManager.isDeviceLocked() : keyguardManager.isKeyguardLocked();
    }

    /**
     * A device owner sets the policy lock timeout directly and leaves the shared static value
     * untouched; other callers change the system screen-off timeout instead.
     */
    public void setMaximumTimeToLock(long timeout) {
        try {
            if (isDeviceOwner(adminComponent)) {
                devicePolicyManager.setMaximumTimeToLock(adminComponent, timeout);
                return;
            }
        } catch (Exception ignored) {
        }
        // Clamps to a positive int: 30000 stays 30000, while 0, negatives and anything at or above
        // Integer.MAX_VALUE become Integer.MAX_VALUE.
        timeout = 0L < timeout && timeout < Integer.MAX_VALUE ? (int) timeout : Integer.MAX_VALUE;

        synchronized (stateLock) {
            // Stored under stateLock so the end of a blank restores this value rather than the 1
            // ms blank timeout; during a blank the new value only takes effect once the blank
            // ends.
            screenOffTimeout = (int) timeout;
            applyScreenOffTimeout();
        }
    }

    /**
     * Locks through lockNow when the admin is active; otherwise covers an interactive screen with
     * the blank activity.
     */
    public void lockScreen(MainActivity activity) {
        try {
            if (devicePolicyManager.isAdminActive(adminComponent)) {
                long delay;
                synchronized (stateLock) {
                    // Keeps lockNow at least one second after the last confirmed screen wake.
                    // Example: woken at uptime 5000, lock at 5400 gives delay 600, so the calling
                    // thread sleeps 600 ms; at 6200 the delay is negative and locking is
                    // immediate.
                    delay = lastDismissTime + 1000 - SystemClock.uptimeMillis();
                }
                if (0L < delay && delay <= 1000L) {
                    try {
                        Thread.sleep(delay);
                    } catch (InterruptedException ignored) {
                    }
                }
                devicePolicyManager.lockNow();
                return;
            }
        } catch (Exception ignored) {
        }
        try {
            if (powerManager.isInteractive()) {
                launchActivityTask(activity, ActivityTask.ACTION_BLANK_SCREEN, null);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Tries the hidden three-argument PowerManager.shutdown reflectively on API 23+ when REBOOT is
     * granted, then falls back to starting the shutdown activity if SHUTDOWN is granted. True
     * means a call was made, not that the device has shut down.
     */
    public boolean shutdownDevice() {
        boolean success = false;
        try {
            if (Build.VERSION.SDK_INT >= 23 && hasPermission("android.permission.REBOOT")) {
                PowerManager.class.getMethod("shutdown", boolean.class, String.class, boolean.class).invoke(powerManager, false, null, false);
                return true;
            }
        } catch (Exception ignored) {
        }
        try {
            if (hasPermission("android.permission.SHUTDOWN")) {
                context.startActivity(new Intent(IntentCompat.ACTION_SHUTDOWN).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                success = true;
            }
        } catch (Exception ignored) {
        }
        return success;
    }

    /**
     * On API 26+ an active reset-password token lets the password change even while the device is
     * locked; without an active token, the legacy resetPassword is tried only when the device is
     * unlocked. Below 26 the legacy call is used directly. Every path passes
     * DO_NOT_ASK_CREDENTIALS_ON_BOOT, and any exception yields false.
     */
    public boolean resetPassword(String password) {
        boolean success = false;

        try {
            if (Build.VERSION.SDK_INT >= 26) {
                ComponentName adminComponent = this.adminComponent;
                DevicePolicyManager devicePolicyManager = this.devicePolicyManager;

                boolean setResetPasswordToken = false;
                try {
                    setResetPasswordToken = Build.VERSION.SDK_INT >= 26 && devicePolicyManager.isResetPasswordTokenActive(adminComponent);
                } catch (Exception ignored) {
                }

                if (setResetPasswordToken) {
                    // The static token from the constructor; the platform accepts it only if it
                    // equals the token registered and activated for this admin.
                    byte[] token = resetPasswordToken;
                    if (Build.VERSION.SDK_INT >= 26) {
                        try {
                            success = devicePolicyManager.resetPasswordWithToken(adminComponent, password, token, DevicePolicyManager.RESET_PASSWORD_DO_NOT_ASK_CREDENTIALS_ON_BOOT);
                        } catch (Exception ignored) {
                        }
                    }
                } else if (!isDeviceLocked()) {
                    success = devicePolicyManager.resetPassword(password, DevicePolicyManager.RESET_PASSWORD_DO_NOT_ASK_CREDENTIALS_ON_BOOT);
                }
            } else {
                success = devicePolicyManager.resetPassword(password, DevicePolicyManager.RESET_PASSWORD_DO_NOT_ASK_CREDENTIALS_ON_BOOT);
            }
        } catch (Exception ignored) {
        }

        return success;
    }

    /**
     * API 26+ forwards the scope list unchanged. Earlier releases know only two delegations,
     * mapped to dedicated setters: cert install needs API 23 and app restrictions need API 24. An
     * unknown scope, or one too new for the running release, throws inside the loop before any
     * setter runs, so false is returned. Example on API 23: delegation-cert-install sets the cert
     * installer; delegation-app-restrictions reaches default and fails.
     */
    public boolean setDelegatedScopes(String delegatePackage, ArrayList<String> scopes) {
        boolean success = false;

        try {
            ComponentName adminComponent = this.adminComponent;
            DevicePolicyManager devicePolicyManager = this.devicePolicyManager;

            if (Build.VERSION.SDK_INT >= 26) {
                devicePolicyManager.setDelegatedScopes(adminComponent, delegatePackage, scopes);
                success = true;
            } else {
                boolean setCertInstaller = false;
                boolean setRestrictionsManager = false;

                for (String scope : scopes) {
                    switch (scope) {
                        case DELEGATION_CERT_INSTALL:
                            if (Build.VERSION.SDK_INT >= 23) {
                                setCertInstaller = true;
                                break;
                            }
                            // no break
                        case DELEGATION_APP_RESTRICTIONS:
                            if (Build.VERSION.SDK_INT >= 24) {
                                setRestrictionsManager = true;
                                break;
                            }
                            // no break
                        default:
                            throw new IllegalArgumentException("Unexpected delegation scopes");
                    }
                }

                if (setCertInstaller) {
                    devicePolicyManager.setCertInstallerPackage(adminComponent, delegatePackage);
                }
                if (setRestrictionsManager) {
                    devicePolicyManager.setApplicationRestrictionsManagingPackage(adminComponent, delegatePackage);
                }

                success = true;
            }
        } catch (Exception ignored) {
        }

        return success;
    }

    /**
     * Returns true only when the keyguard is locked and the dismissal task was launched; the
     * receiver later gets -1 if the keyguard was dismissed, 0 otherwise.
     */
    public boolean requestDismissKeyguard(ActivityCompat activity, ResultReceiver receiver) {
        try {
            if (isKeyguardLocked()) {
                launchActivityTask(activity, ActivityTask.ACTION_REQUEST_DISMISS_KEYGUARD, receiver);
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * True only when the screen is not interactive (including while blanked) and the wake task was
     * launched; the receiver later gets -1 once the display is on, or 0 after about three seconds.
     */
    public boolean turnScreenOn(MainActivity activity, ResultReceiver receiver) {
        try {
            if (!isScreenInteractive()) {
                launchActivityTask(activity, ActivityTask.ACTION_TURN_SCREEN_ON, receiver);
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Skipped below API 23; a null policy clears any existing one.
     */
    public void setSystemUpdatePolicy(SystemUpdatePolicyCompat policy) {
        try {
            if (Build.VERSION.SDK_INT >= 23) {
                devicePolicyManager.setSystemUpdatePolicy(adminComponent, policy != null ? policy.policy : null);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Device owners set a recommended global proxy, with null clearing it. Other callers need
     * CONNECTIVITY_INTERNAL and call the hidden ConnectivityManager.setGlobalProxy reflectively,
     * where Throwable is caught, so linkage errors are swallowed too.
     */
    public void setGlobalProxy(ProxyInfoCompat proxy) {
        ConnectivityManager connectivityManager = this.connectivityManager;
        ComponentName adminComponent = this.adminComponent;

        try {
            if (isDeviceOwner(adminComponent)) {
                DevicePolicyManager devicePolicyManager = this.devicePolicyManager;
                if (proxy == null) {
                    devicePolicyManager.setRecommendedGlobalProxy(adminComponent, null);
                } else {
                    devicePolicyManager.setRecommendedGlobalProxy(adminComponent, (ProxyInfo) proxy.info);
                }
                return;
            }
        } catch (Exception ignored) {
        }

        try {
            if (hasPermission("android.permission.CONNECTIVITY_INTERNAL")) {
                connectivityManager.getClass().getMethod("setGlobalProxy", ProxyInfo.class).invoke(connectivityManager, proxy != null ? proxy.info : null);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns true once a background thread is started, not when the update succeeds. The last
     * UserManagerHolder argument is 0 for the API 29+ route (device owner or cache-filesystem
     * permission) and 1 for the route needing both RECOVERY and ACCESS_CACHE_FILESYSTEM. A null
     * URI, or neither route being available, returns false without starting anything.
     */
    public boolean installSystemUpdate(Uri updateUri, ServiceSupplier serviceSupplier) {
        if (updateUri != null) {
            if (Build.VERSION.SDK_INT >= 29 && (isDeviceOwner(adminComponent) || hasPermission("android.permission.ACCESS_CACHE_FILESYSTEM"))) {
                new Thread(new UserManagerHolder(this, updateUri, serviceSupplier, 0)).start();
                return true;
            } else if (hasPermission("android.permission.RECOVERY") && hasPermission("android.permission.ACCESS_CACHE_FILESYSTEM")) {
                new Thread(new UserManagerHolder(this, updateUri, serviceSupplier, 1)).start();
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a managed-device provisioning intent for a component that is not yet device owner.
     * Returns null for a null component, a component that already owns the device, provisioning
     * disallowed on API 24+, or any release below 23.
     */
    public Intent createProvisioningIntent(ComponentName component, Bundle extras) {
        if (component == null || isDeviceOwner(component)) {
            return null;
        } else if (Build.VERSION.SDK_INT >= 24 && !devicePolicyManager.isProvisioningAllowed(DevicePolicyManager.ACTION_PROVISION_MANAGED_DEVICE)) {
            return null;
        }

        Intent intent = null;
        if (Build.VERSION.SDK_INT >= 23) {
            intent = new Intent(DevicePolicyManager.ACTION_PROVISION_MANAGED_DEVICE);

            // Caller extras replace the defaults entirely; without them, encryption is skipped and
            // system apps stay enabled. The admin component is added after either set, so it
            // overrides any value in the extras.
            if (extras == null) {
                intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_SKIP_ENCRYPTION, true);
                intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_LEAVE_ALL_SYSTEM_APPS_ENABLED, true);
            } else {
                intent.putExtras(extras);
            }

            intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME, component);

            // Holding DISPATCH_PROVISIONING_MESSAGE on API 24+ switches to the trusted-source
            // action. The consent-skip extra is added only when the compat layer has an extended
            // manager and reports a positive API version.
            if (hasPermission("android.permission.DISPATCH_PROVISIONING_MESSAGE") && Build.VERSION.SDK_INT >= 24) {
                intent.setAction("android.app.action.PROVISION_MANAGED_DEVICE_FROM_TRUSTED_SOURCE");

                if (Build.VERSION.SDK_INT >= 26 && policyCompat.managerEx != null && DevicePolicyManagerCompat.apiVersion > 0 && Build.VERSION.SDK_INT >= 26) {
                    intent.putExtra("android.app.extra.PROVISIONING_SKIP_USER_CONSENT", true);
                }
            }
        }
        return intent;
    }

    /**
     * activeAdmins holds an admin exactly while it has at least one callback, so Receiver only
     * walks admins with listeners. The lock order, activeAdmins then this admin, matches
     * Receiver's dispatch loops. Adding the same callbacks twice keeps one entry, so a single
     * removeCallbacks drops it.
     */
    public void addCallbacks(Callbacks callbacks) {
        synchronized (activeAdmins) {
            synchronized (this) {
                if (this.callbacks.isEmpty()) {
                    activeAdmins.add(this);
                }
                this.callbacks.add(callbacks);
            }
        }
    }

    public void removeCallbacks(Callbacks callbacks) {
        synchronized (activeAdmins) {
            synchronized (this) {
                this.callbacks.remove(callbacks);
                if (this.callbacks.isEmpty()) {
                    activeAdmins.remove(this);
                }
            }
        }
    }

    public File createOtaFile() throws IOException {
        File updateDir = this.updateDir;
        // mkdir's result is ignored; if the directory cannot be created, createTempFile throws
        // IOException. Files are named ota-<random>.zip.
        updateDir.mkdir();
        return File.createTempFile("ota-", ".zip", updateDir);
    }

    /**
     * Passing an Activity starts the task from it, inside the caller's task. Anything else,
     * including null, uses the application context, which requires FLAG_ACTIVITY_NEW_TASK.
     * NO_HISTORY keeps the task out of the back stack once it is left, and a null receiver is
     * stored as is; ActivityTask checks for null.
     */
    public void launchActivityTask(ActivityCompat activity, String action, ResultReceiver resultReceiver) {
        Context context = this.context;
        Intent intent = new Intent(context, ActivityTask.class)
                .setAction(action)
                .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                .putExtra("android.intent.extra.RESULT_RECEIVER", resultReceiver);

        if (activity instanceof Activity) {
            context = (Context) activity;
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        context.startActivity(intent);
    }

    /**
     * Reference count of outstanding blank requests: only the 0-to-1 transition blanks and only
     * the drop to zero or below unblanks. Example: two blank tasks take the count to 2; one
     * finishing leaves 1 and the screen stays blanked; the second reaches 0 and restores the
     * status bar and timeout. The status bar change is posted to the main looper, while the
     * timeout is written at once under stateLock.
     */
    public static void adjustBlankCount(DeviceAdmin admin, int delta) {
        synchronized (stateLock) {
            if ((blankRequestCount += delta) > 0) {
                if (!screenBlanked) {
                    screenBlanked = true;
                    admin.handler.post(() -> blockStatusBar(admin, true));
                    admin.applyScreenOffTimeout();
                }
            } else {
                if (screenBlanked) {
                    screenBlanked = false;
                    admin.handler.post(() -> blockStatusBar(admin, false));
                    admin.applyScreenOffTimeout();
                }
            }
        }
    }

    /**
     * Keeps the status bar shut while the screen is blanked, so nothing can be pulled down over
     * the blank; only a device owner can, otherwise nothing changes.
     */
    public static void blockStatusBar(DeviceAdmin admin, boolean blocked) {
        try {
            if (Build.VERSION.SDK_INT >= 23) {
                DevicePolicyApi23.setDisabled(admin.devicePolicyManager, admin.adminComponent, blocked);
            }
        } catch (Exception ignored) {
        }
    }

    public boolean applyScreenOffTimeout() {
        ComponentName adminComponent = this.adminComponent;
        ContentResolver contentResolver = this.contentResolver;

        try {
            // While blanked the system timeout is forced to 1 ms; otherwise the value from
            // setMaximumTimeToLock is restored. Example: timeout 60000, a blank starts and 1 is
            // written; when it ends, 60000 is written back. The statics are read without taking
            // stateLock; both shown callers already hold it.
            int expectedValue = screenBlanked ? 1 : screenOffTimeout;
            // A missing setting reads as -1, which never equals the expected value (1 or a
            // positive clamp), so a write follows.
            int currentValue = Settings.System.getInt(contentResolver, Settings.System.SCREEN_OFF_TIMEOUT, -1);

            if (currentValue == expectedValue) {
                return true;
            }

            // API 28+ device owners write through setSystemSetting; otherwise a direct
            // Settings.System write is tried, which fails without write-settings access.
            if (Build.VERSION.SDK_INT >= 28 && isDeviceOwner(adminComponent)) {
                devicePolicyManager.setSystemSetting(adminComponent, Settings.System.SCREEN_OFF_TIMEOUT, String.valueOf(expectedValue));
                return true;
            } else {
                return Settings.System.putInt(contentResolver, Settings.System.SCREEN_OFF_TIMEOUT, expectedValue);
            }
        } catch (Exception ignored) {
        }

        return false;
    }

    public boolean installKeyPair(PrivateKey privateKey, Certificate[] certificates, String alias, int flags) {
        ComponentName adminComponent = this.adminComponent;
        DevicePolicyManager manager = this.devicePolicyManager;

        try {
            // Only API 28+ honours flags; API 24–27 pass false for the request-access argument,
            // and older releases install only certificates[0], so an empty array there throws and
            // returns false.
            return Build.VERSION.SDK_INT >= 28 ?
                    manager.installKeyPair(adminComponent, privateKey, certificates, alias, flags) :
                    Build.VERSION.SDK_INT >= 24 ?
                            manager.installKeyPair(adminComponent, privateKey, certificates, alias, false) :
                            manager.installKeyPair(adminComponent, privateKey, certificates[0], alias);
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * The do/while(false) block only serves as a breakable scope: break jumps straight to the
     * device-owner fallback. On API 29+ the factory MAC list needs NETWORK_SETTINGS and a
     * non-empty result; earlier releases use the connected Wi-Fi address if it parses as a MAC.
     * When every source fails, the method returns an empty array, never null.
     */
    public String[] getMacAddresses() {
        ComponentName adminComponent = this.adminComponent;

        do {
            try {
                if (Build.VERSION.SDK_INT >= 29) {
                    if (!hasPermission("android.permission.NETWORK_SETTINGS")) {
                        break;
                    }

                    String[] addresses;
                    try {
                        Method method = WifiManagerCompat.factoryMacAddressesMethod;
                        addresses = method != null ? (String[]) method.invoke(wifiManagerCompat.wifiManager) : new String[0];
                    } catch (Exception ignored) {
                        addresses = new String[0];
                    }
                    if (addresses == null || addresses.length <= 0) {
                        break;
                    }

                    return addresses;
                } else {
                    WifiInfo wifi = wifiManagerCompat.wifiManager.getConnectionInfo();

                    if (wifi != null) {
                        String macAddress = wifi.getMacAddress();
                        if (NetworkInterfaceCompat.parseMacAddress(macAddress) != null) {
                            return new String[]{ macAddress };
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        } while (false);

        try {
            // Last resort: device owners on API 24+ ask the policy manager, again accepting only a
            // parsable address.
            if (Build.VERSION.SDK_INT >= 24 && isDeviceOwner(adminComponent)) {
                DevicePolicyManager manager = this.devicePolicyManager;
                String macAddress = manager.getWifiMacAddress(adminComponent);
                if (NetworkInterfaceCompat.parseMacAddress(macAddress) != null) {
                    return new String[] { macAddress };
                }
            }
        } catch (Exception ignored) {
        }

        return new String[0];
    }

    /**
     * Resolution order: the compat policy manager's address for the interface, then the live
     * interface's non-empty hardware address, then the interface's address attribute. A supplied
     * nif skips the lookup by name; an unknown name returns null. Output is lowercase hex pairs
     * joined by colons, e.g. bytes 0A 1B 2C 3D 4E 5F give 0a:1b:2c:3d:4e:5f.
     */
    public String getDeviceMacAddress(String interfaceName, NetworkInterfaceCompat nif) {
        ComponentName adminComponent = this.adminComponent;

        try {
            DevicePolicyManagerCompat policyCompat = this.policyCompat;
            // Any exception from the compat call is ignored so the interface-based lookups still
            // run.
            String address = policyCompat.getNetworkInterfaceHardwareAddress(adminComponent, interfaceName);
            if (address != null) {
                return address;
            }
        } catch (Exception ignored) {
        }

        if (nif == null && (nif = NetworkInterfaceCompat.getByName(interfaceName)) == null) {
            return null;
        }

        byte[] hardwareAddress = null;
        boolean found = false;
        NetworkInterface networkInterface = nif.networkInterface;
        if (networkInterface != null) {
            try {
                hardwareAddress = networkInterface.getHardwareAddress();
                found = !NetworkInterfaceCompat.isEmptyAddress(hardwareAddress);
            } catch (Exception ignored) {
            }
        }
        // fall back to the configured address
        if (!found) {
            // Reached when there is no NetworkInterface or it reports an empty or unreadable
            // address; an unparsable attribute leaves hardwareAddress null, and the method returns
            // null.
            String addressText = (String) nif.readAttribute("address", new NetworkConfigFunction(7));
            hardwareAddress = NetworkInterfaceCompat.parseMacAddress(addressText);
        }

        return hardwareAddress != null ? BaseEncoding.base16().lowerCase().withSeparator(":", 2).encode(hardwareAddress) : null;
    }

    /**
     * grantState comes first here, unlike in setPermissionGrantState. Below API 23 nothing
     * happens, and failures are ignored.
     */
    public void grantPermission(int grantState, String packageName, String permission) {
        if (Build.VERSION.SDK_INT >= 23) {
            try {
                devicePolicyManager.setPermissionGrantState(adminComponent, packageName, permission, grantState);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Registered with addCallbacks. Receiver calls the bugreport and password methods on each
     * registered instance while holding activeAdmins and the owning admin's lock, so a slow
     * implementation delays every other dispatch.
     */
    public interface Callbacks {
        void onLockTaskStateChanged();

        void onBugreportShared(Uri uri);
        void onBugreportFailed();
        void onBugreportSharingDeclined();

        void onPasswordChanged(UserHandle userHandle);
        void onPasswordFailed(UserHandle userHandle);
        void onPasswordSucceeded(UserHandle userHandle);
    }

    public static int getCurrentUserId() {
        try {
            // Reflective call to the hidden UserHandle.myUserId; falls back to 0 when it fails.
            return (int) UserHandle.class.getMethod("myUserId").invoke(null);
        } catch (Exception ignored) {
        }
        return 0;
    }

    public static int getSystemUserId() {
        try {
            // Reads the hidden USER_SYSTEM constant on API 25+ and USER_OWNER below it, both
            // reflectively, with 0 as the fallback.
            return Build.VERSION.SDK_INT >= 25 ?
                    UserHandle.class.getField("USER_SYSTEM").getInt(null) :
                    UserHandle.class.getField("USER_OWNER").getInt(null);
        } catch (Exception ignored) {
        }
        return 0;
    }

    /**
     * Platform admin receiver named by adminComponent. Events go to static dispatchers that
     * iterate activeAdmins, so only admins with registered callbacks hear them.
     */
    public static class Receiver extends DeviceAdminReceiver {
        @Override
        public void onEnabled(Context context, Intent intent) {
            dispatchAdminState(true);

            // Re-broadcast to other components; only receivers holding the given custom permission
            // get it.
            context.sendBroadcast(
                    new Intent(DeviceAdmin.ACTION_DEVICE_ADMIN_ENABLED),
                    "norrelio.permission.DEVICE_ADMIN"
            );
        }

        @Override
        public void onDisabled(Context context, Intent intent) {
            dispatchAdminState(false);

            context.sendBroadcast(
                    new Intent(DeviceAdmin.ACTION_DEVICE_ADMIN_DISABLED),
                    "norrelio.permission.DEVICE_ADMIN"
            );
        }

        @Override
        public void onBugreportFailed(Context context, Intent intent, int failureCode) {
            // Same lock order as addCallbacks: the set first, then each admin.
            synchronized (activeAdmins) {
                for (DeviceAdmin admin : activeAdmins) {
                    synchronized (admin) {
                        for (Callbacks callbacks : admin.callbacks) {
                            callbacks.onBugreportFailed();
                        }
                    }
                }
            }
        }

        @Override
        public void onLockTaskModeEntering(Context context, Intent intent, String pkg) {
            dispatchLockTaskMode(true);
        }

        @Override
        public void onLockTaskModeExiting(Context context, Intent intent) {
            dispatchLockTaskMode(false);
        }

        @Override
        public void onBugreportShared(Context context, Intent intent, String bugreportHash) {
            // The shared bugreport's URI comes from the intent data; the hash parameter is not
            // passed on.
            Uri data = intent.getData();
            synchronized (activeAdmins) {
                for (DeviceAdmin admin : activeAdmins) {
                    synchronized (admin) {
                        for (Callbacks callbacks : admin.callbacks) {
                            callbacks.onBugreportShared(data);
                        }
                    }
                }
            }
        }

        @Override
        public void onBugreportSharingDeclined(Context context, Intent intent) {
            synchronized (activeAdmins) {
                for (DeviceAdmin admin : activeAdmins) {
                    synchronized (admin) {
                        for (Callbacks callbacks : admin.callbacks) {
                            callbacks.onBugreportSharingDeclined();
                        }
                    }
                }
            }
        }

        @Override
        public String onChoosePrivateKeyAlias(Context context, Intent intent, int uid, Uri uri, String alias) {
            synchronized (activeAdmins) {
                for (DeviceAdmin admin : activeAdmins) {
                    synchronized (admin) {
                        for (Callbacks callbacks : admin.callbacks) {
                        }
                    }
                }
            }
            // Always returns null, so no key alias is chosen here.
            return null;
        }

        @Override
        public void onPasswordChanged(Context context, Intent intent, UserHandle userHandle) {
            dispatchPasswordChanged(userHandle);
        }

        @Override
        public void onPasswordFailed(Context context, Intent intent, UserHandle userHandle) {
            dispatchPasswordFailed(userHandle);
        }

        @Override
        public void onPasswordSucceeded(Context context, Intent intent, UserHandle userHandle) {
            dispatchPasswordSucceeded(userHandle);
        }

        @Override
        public void onPasswordChanged(Context context, Intent intent) {
            // The older overloads without a UserHandle report the receiving process's own user.
            dispatchPasswordChanged(Process.myUserHandle());
        }

        @Override
        public void onPasswordFailed(Context context, Intent intent) {
            dispatchPasswordFailed(Process.myUserHandle());
        }

        @Override
        public void onPasswordSucceeded(Context context, Intent intent) {
            dispatchPasswordSucceeded(Process.myUserHandle());
        }

        public static void dispatchAdminState(boolean enabled) {
            synchronized (activeAdmins) {
                for (DeviceAdmin admin : activeAdmins) {
                    synchronized (admin) {
                        for (Callbacks callbacks : admin.callbacks) {
                        }
                    }
                }
            }
        }

        public static void dispatchLockTaskMode(boolean enabled) {
            synchronized (activeAdmins) {
                for (DeviceAdmin admin : activeAdmins) {
                    synchronized (admin) {
                        for (Callbacks callbacks : admin.callbacks) {
                        }
                    }
                }
            }
        }

        public static void dispatchPasswordChanged(UserHandle userHandle) {
            synchronized (activeAdmins) {
                for (DeviceAdmin admin : activeAdmins) {
                    synchronized (admin) {
                        for (Callbacks callbacks : admin.callbacks) {
                            callbacks.onPasswordChanged(userHandle);
                        }
                    }
                }
            }
        }

        public static void dispatchPasswordFailed(UserHandle userHandle) {
            synchronized (activeAdmins) {
                for (DeviceAdmin admin : activeAdmins) {
                    synchronized (admin) {
                        for (Callbacks callbacks : admin.callbacks) {
                            callbacks.onPasswordFailed(userHandle);
                        }
                    }
                }
            }
        }

        public static void dispatchPasswordSucceeded(UserHandle userHandle) {
            synchronized (activeAdmins) {
                for (DeviceAdmin admin : activeAdmins) {
                    synchronized (admin) {
                        for (Callbacks callbacks : admin.callbacks) {
                            callbacks.onPasswordSucceeded(userHandle);
                        }
                    }
                }
            }
        }
    }

    /**
     * Short-lived full-screen activity started by launchActivityTask to blank the screen, wake it
     * or dismiss the keyguard. It waits on the display or keyguard, then reports -1 (RESULT_OK) or
     * 0 (RESULT_CANCELED) through the ResultReceiver at most once, from finish.
     */
    public static class ActivityTask extends ActivityCompat {
        public static final String ACTION_BLANK_SCREEN = "com.norrelio.admin.action.BLANK_SCREEN";
        public static final String ACTION_TURN_SCREEN_ON = "com.norrelio.admin.action.TURN_SCREEN_ON";
        public static final String ACTION_REQUEST_DISMISS_KEYGUARD = "com.norrelio.admin.action.REQUEST_DISMISS_KEYGUARD";

        public static final int DEFAULT_RESULT = Activity.RESULT_CANCELED;

        public DeviceAdmin admin;
        public KeyguardManager keyguardManager;

        /**
         * resumed gates the one-time start work in onResume; finished makes finish idempotent and
         * stops the polling loop.
         */
        public boolean resumed;
        public boolean finished;
        public String action;
        /**
         * Uptime at onCreate; the 2 s touch grace period and the 3 s wake timeout are measured
         * from it.
         */
        public long startUptimeMillis;
        public ResultReceiver resultReceiver;

        public int resultCode;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            Intent intent = getIntent();

            startUptimeMillis = SystemClock.uptimeMillis();

            resumed = false;
            finished = false;
            resultCode = DEFAULT_RESULT;

            action = intent.getAction();
            resultReceiver = intent.getParcelableExtra("android.intent.extra.RESULT_RECEIVER");

            // Obtains its admin from DeviceAdminFactory.DEFAULT_INSTANCE rather than from the
            // launching admin.
            admin = DeviceAdminFactory.DEFAULT_INSTANCE.getDeviceAdmin(this);
            keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);

            setFullscreen(true);

            // An action matching no case only gets the full-screen window.
            switch (action) {
                case ACTION_BLANK_SCREEN: {
                    setTurnScreenOn(false);
                    setShowWhenLocked(true);

                    WindowManager.LayoutParams params = getWindow().getAttributes();

                    // Screen and button backlight are forced off for this window, which is shown
                    // over the lock screen without waking the device.
                    params.buttonBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF;
                    params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF;

                    getWindow().setAttributes(params);
                    break;
                }
                case ACTION_TURN_SCREEN_ON: {
                    setTurnScreenOn(true);
                    setShowWhenLocked(true);

                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    break;
                }
                case ACTION_REQUEST_DISMISS_KEYGUARD: {
                    // API 26+ requests dismissal from onResume and waits for the callback; older
                    // releases ask the window to dismiss the keyguard and are polled by
                    // scheduleScreenCheck.
                    if (Build.VERSION.SDK_INT >= 26) {
                        setTurnScreenOn(true);
                        setShowWhenLocked(true);
                    } else {
                        setTurnScreenOn(true);
                        setShowWhenLocked(false);

                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                    }
                    break;
                }
            }
        }

        @Override
        public void onResume() {
            super.onResume();

            // onResume can run many times; the blank increment, the dismissal request and the
            // first screen check happen only on the first.
            if (!resumed) {
                switch (action) {
                    case ACTION_BLANK_SCREEN: {
                        adjustBlankCount(admin, 1);
                        break;
                    }
                    case ACTION_REQUEST_DISMISS_KEYGUARD: {
                        if (Build.VERSION.SDK_INT >= 26) {
                            keyguardManager.requestDismissKeyguard(this, new DeviceAdmin$ActivityTask$1(this));

                            if (admin.isDeviceSecure()) {
                                setShowWhenLocked(false);
                            }
                        }
                        break;
                    }
                }

                scheduleScreenCheck();
                resumed = true;
            }
        }

        @Override
        public void onUserInteraction() {
            super.onUserInteraction();
            // Touches in the first 2000 ms after creation are ignored; later ones end the blank.
            // Example: a touch at 1500 ms keeps it, one at 2500 ms finishes it.
            long delta = SystemClock.uptimeMillis() - startUptimeMillis;
            switch (action) {
                case ACTION_BLANK_SCREEN: {
                    if (delta >= 2000L) {
                        finish();
                    }
                    break;
                }
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            // A blank ends as soon as it loses the foreground, and finish then releases its blank
            // count.
            switch (action) {
                case ACTION_BLANK_SCREEN: {
                    finish();
                    break;
                }
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Covers destruction without a prior finish, so the blank count is still released and
            // the receiver still gets a result.
            if (!finished) {
                finish();
            }
        }

        @Override
        public void finish() {
            // Idempotent. The first call releases a blank request and sends resultCode, which
            // stays DEFAULT_RESULT (0) unless finishWithResult set it; later calls return at once.
            // A failing send is logged and does not stop the activity finishing.
            if (finished) {
                return;
            }

            finished = true;
            switch (action) {
                case ACTION_BLANK_SCREEN: {
                    adjustBlankCount(admin, -1);
                    break;
                }
            }

            try {
                if (resultReceiver != null) {
                    resultReceiver.send(resultCode, null);
                }
            } catch (Exception e) {
                Log.e("DeviceAdmin", "unable to send pending finished intent", e);
            }

            super.finish();
        }

        public void finishWithResult(int resultCode) {
            // Sets both the Activity result and the code that finish sends to the receiver, so
            // both report the same value.
            this.resultCode = resultCode;
            setResult(resultCode, null);
            finish();
        }

        /**
         * Polling loop rerun every 100 ms until finished. deadline is the time elapsed since
         * onCreate. The blank action and dismissal on API 26+ never poll; they end through
         * onPause, a touch or the dismiss callback.
         */
        public void scheduleScreenCheck() {
            if (finished) {
                return;
            }

            DeviceAdmin admin = this.admin;

            long delay = 0L;
            long deadline = SystemClock.uptimeMillis() - startUptimeMillis;
            switch (action) {
                case ACTION_TURN_SCREEN_ON: {
                    boolean screenOn = true;
                    try {
                        // The display state is checked first; if the default display cannot be
                        // read, PowerManager.isScreenOn is used.
                        if (admin.displayManager.getDisplay(Display.DEFAULT_DISPLAY).getState() != Display.STATE_ON) {
                            screenOn = false;
                        }
                    } catch (Exception e) {
                        screenOn = admin.powerManager.isScreenOn();
                    }
                    if (screenOn) {
                        // Records the wake time that lockScreen uses to keep a following lock at
                        // least one second later.
                        synchronized (stateLock) {
                            lastDismissTime = SystemClock.uptimeMillis();
                        }
                        finishWithResult(-1);
                    } else if (deadline > 3000L) {
                        finishWithResult(0);
                    } else {
                        delay = 100L;
                    }
                    break;
                }
                case ACTION_REQUEST_DISMISS_KEYGUARD: {
                    // Pre-26 dismissal succeeds once the keyguard is no longer locked, keeps
                    // waiting while the screen stays on, and fails as soon as the screen is off;
                    // this path has no time limit.
                    if (Build.VERSION.SDK_INT < 26) {
                        if (!admin.isKeyguardLocked()) {
                            finishWithResult(-1);
                        } else {
                            boolean screenOn = true;
                            try {
                                if (admin.displayManager.getDisplay(Display.DEFAULT_DISPLAY).getState() != Display.STATE_ON) {
                                    screenOn = false;
                                }
                            } catch (Exception e) {
                                screenOn = admin.powerManager.isScreenOn();
                            }
                            if (screenOn) {
                                delay = 100L;
                            } else {
                                finishWithResult(0);
                            }
                        }
                    }
                    break;
                }
            }

            if (delay <= 0L) {
                return;
            }

            // postDelayed on the decor view keeps the check on the UI thread; rescheduling stops
            // once finished is set.
            getWindow().getDecorView().postDelayed(this::scheduleScreenCheck, delay);
        }
    }

    /**
     * Answers platform provisioning requests and finishes within onCreate.
     */
    public static class ActivityHandler extends ActivityCompat {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            Intent intent = getIntent();
            switch (intent.getAction()) {
                case DevicePolicyManager.ACTION_GET_PROVISIONING_MODE: {
                    PersistableBundle extras = intent.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
                    String imei = intent.getStringExtra(DevicePolicyManager.EXTRA_PROVISIONING_IMEI);
                    String serial = intent.getStringExtra(DevicePolicyManager.EXTRA_PROVISIONING_SERIAL_NUMBER);

                    Intent result = new Intent();
                    // Requests fully managed device mode, with system apps kept enabled and
                    // education screens skipped.
                    result.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE, DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE);
                    result.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_LEAVE_ALL_SYSTEM_APPS_ENABLED, true);
                    result.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_SKIP_EDUCATION_SCREENS, true);

                    setResult(RESULT_OK, result);
                    break;
                }
                case DevicePolicyManager.ACTION_ADMIN_POLICY_COMPLIANCE: {
                    // Reports policy compliance as OK immediately.
                    setResult(RESULT_OK);
                    break;
                }
            }

            // Any other action finishes with no result set.
            finish();
        }
    }

    /**
     * Admins that currently have at least one callback; guarded by its own monitor and always
     * locked before an individual admin.
     */
    public static final HashSet<DeviceAdmin> activeAdmins = new HashSet<>();

    /**
     * Per-admin listeners, guarded by the admin's own monitor.
     */
    public final HashSet<Callbacks> callbacks = new HashSet<>();

    /**
     * Guards screenOffTimeout, blankRequestCount, screenBlanked and lastDismissTime, which are
     * static and so shared by every admin in the process.
     */
    public static final Object stateLock = new Object();

    /**
     * Screen-off timeout in ms restored when no blank is active; Integer.MAX_VALUE until the first
     * store by setMaximumTimeToLock.
     */
    public static int screenOffTimeout = Integer.MAX_VALUE;

    /**
     * Outstanding blank requests; screenBlanked is true exactly while this count is above zero.
     */
    public static int blankRequestCount = 0;
    public static boolean screenBlanked = false;
    /**
     * Uptime of the last confirmed screen wake, 0 before any.
     */
    public static long lastDismissTime = 0L;

    /**
     * Digest computed by the first constructor call; null if that failed.
     */
    public static byte[] resetPasswordToken = null;

    /**
     * Platform delegation scope strings, used to map scopes onto the setters available before API
     * 26.
     */
    private static final String DELEGATION_CERT_INSTALL = "delegation-cert-install";
    private static final String DELEGATION_APP_RESTRICTIONS = "delegation-app-restrictions";

    /**
     * Broadcast by Receiver when the admin is enabled or disabled.
     */
    private static final String ACTION_DEVICE_ADMIN_ENABLED = "com.norrelio.admin.action.DEVICE_ADMIN_ENABLED";
    private static final String ACTION_DEVICE_ADMIN_DISABLED = "com.norrelio.admin.action.DEVICE_ADMIN_DISABLED";
}
