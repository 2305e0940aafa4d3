/*
 * Decides whether each console feature is enabled, disabled, enforced or forbidden. Each policy
 * name in policyStates maps to a Supplier that computes its PolicyState afresh on every
 * getPolicyState call, from the lock flags, two preference files, the SDK level and system
 * features. Most policies derive from four base states: device management, signage service,
 * network access and USB config. The signage service itself depends on device management, and
 * network access and USB config depend on the signage service. applyServicePolicy resets the lock
 * flags and sets them for a named profile. The constructor applies the default profile from
 * resources, so the flags are set before any outside query.
 */
package com.norrelio.console;

import android.Manifest;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.norrelio.compat.os.BuildCompat;

import java.util.HashMap;
import java.util.function.Supplier;
import java.util.regex.Pattern;

public class ServicePolicy {

    /**
     * Matches a whole string that contains "eink" in any case with no letter directly before or
     * after it. For example, "panel-EInk-13" matches and "reinking" does not.
     */
    public static final Pattern EINK_PATTERN =
        Pattern.compile("^.*(?<!\\p{Alpha})eink(?!\\p{Alpha}).*$", Pattern.CASE_INSENSITIVE);

    /**
     * The enabled field is what isPolicyEnabled and the derived policies test, so ENFORCED counts
     * as on and FORBIDDEN counts as off, just like DISABLED.
     */
    public enum PolicyState {
        POLICY_STATE_DISABLED(false), POLICY_STATE_ENABLED(true),
        POLICY_STATE_ENFORCED(true), POLICY_STATE_FORBIDDEN(false);

        public final boolean enabled;

        PolicyState(final boolean enabled) {
            this.enabled = enabled;
        }
    }

    public final SignageServiceApp app;

    public final DevicePolicyManager devicePolicyManager;

    public final PackageManager packageManager;

    public final KeyguardManager keyguardManager;

    /**
     * Supplies the disableDeviceManagement, disableSignageService and
     * disablePasswordAuthentication switches.
     */
    public final SharedPreferences servletPreferences;

    /**
     * The same preference file the dream and manager services use; here it supplies
     * disableNetworkAccess and disableUsbConfig.
     */
    public final SharedPreferences settingsPreferences;

    /**
     * Maps each policy name to its Supplier. A name missing from the map makes getPolicyState
     * return null.
     */
    public final HashMap policyStates;

    /**
     * The flags below are reset and set only by applyServicePolicy. Of them, launcherLocked,
     * signageServiceForbidden, signageServiceEnforced, deviceAdminUnavailable,
     * authenticationLocked and usbConfigLocked feed the states computed in this class.
     */
    public boolean launcherLocked;

    public boolean signageServiceForbidden;

    public boolean signageServiceEnforced;

    public boolean deviceAdminUnavailable;

    public boolean oemMode;

    public boolean minimalMode;

    public boolean strictMode;

    public boolean remoteManagementLocked;

    public boolean systemUpdateLocked;

    public boolean rebootLocked;

    public boolean shutdownLocked;

    public boolean wipeDataLocked;

    public boolean globalProxyLocked;

    public boolean authenticationLocked;

    public boolean usbConfigLocked;

    public boolean inputMonitorLocked;

    public boolean enterpriseMode;

    public boolean screensaverLocked;

    public boolean deviceNameLocked;

    public ServicePolicy(final SignageServiceApp app)
    {
        this.app = app;

        devicePolicyManager =
            (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);

        packageManager = app.getPackageManager();

        keyguardManager =
            (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);

        servletPreferences =
            app.getSharedPreferences("adapi_servlet", Context.MODE_PRIVATE);

        settingsPreferences =
            app.getSharedPreferences("adapi_app_settings_key_com.norrelio.console", Context.MODE_PRIVATE);

        policyStates = new HashMap();

        // Never ENFORCED: it is FORBIDDEN when the profile locks the launcher and ENABLED
        // otherwise.
        policyStates.put("signageLauncher", new Supplier() { @Override public PolicyState get() {
            return (launcherLocked ? PolicyState.POLICY_STATE_FORBIDDEN :
                    PolicyState.POLICY_STATE_ENABLED);
        } });

        policyStates.put("signageService", new Supplier() { @Override public PolicyState get() {
            return getSignageServiceState();
        } });

        policyStates.put("deviceManagement", new Supplier() { @Override public PolicyState get() {
            return getDeviceManagementState();
        } });

        policyStates.put("deviceManagementEx", new Supplier() { @Override public PolicyState get() {
            // Below Lollipop this mirrors deviceManagement; from Lollipop on it is always
            // FORBIDDEN.
            return (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? getPolicyState("deviceManagement") :
                PolicyState.POLICY_STATE_FORBIDDEN);
        } });

        // This policy and the similar ones after it keep only the enabled bit of device
        // management. Because FORBIDDEN maps to DISABLED, they never report FORBIDDEN themselves.
        policyStates.put("remoteManagement", new Supplier() { @Override public PolicyState get() {
            return (getDeviceManagementState().enabled ? PolicyState.POLICY_STATE_ENABLED :
                    PolicyState.POLICY_STATE_DISABLED);
        } });

        policyStates.put("autoTime", new Supplier() { @Override public PolicyState get() {
            return (getDeviceManagementState().enabled ? PolicyState.POLICY_STATE_ENABLED :
                    PolicyState.POLICY_STATE_DISABLED);
        } });

        policyStates.put("systemUpdate", new Supplier() { @Override public PolicyState get() {
            return (getDeviceManagementState().enabled ? PolicyState.POLICY_STATE_ENABLED :
                    PolicyState.POLICY_STATE_DISABLED);
        } });

        policyStates.put("reboot", new Supplier() { @Override public PolicyState get() {
            return (getDeviceManagementState().enabled ? PolicyState.POLICY_STATE_ENABLED :
                    PolicyState.POLICY_STATE_DISABLED);
        } });

        policyStates.put("shutdown", new Supplier() { @Override public PolicyState get() {
            return (getDeviceManagementState().enabled ? PolicyState.POLICY_STATE_ENABLED :
                    PolicyState.POLICY_STATE_DISABLED);
        } });

        policyStates.put("wipeData", new Supplier() { @Override public PolicyState get() {
            return (getDeviceManagementState().enabled ? PolicyState.POLICY_STATE_ENABLED :
                    PolicyState.POLICY_STATE_DISABLED);
        } });

        policyStates.put("globalProxy", new Supplier() { @Override public PolicyState get() {
            return (getDeviceManagementState().enabled ? PolicyState.POLICY_STATE_ENABLED :
                    PolicyState.POLICY_STATE_DISABLED);
        } });

        // Below API 25 this is FORBIDDEN whatever the signage service state; otherwise it mirrors
        // that state, including ENFORCED.
        policyStates.put("inputMonitor", new Supplier() { @Override public PolicyState get() {
            return (Build.VERSION.SDK_INT >= 25 ? getSignageServiceState() :
                PolicyState.POLICY_STATE_FORBIDDEN);
        } });

        // Needs API 21 and the television feature, and then mirrors device management. On any
        // other device it is FORBIDDEN.
        policyStates.put("screensaver", new Supplier() { @Override public PolicyState get() {
            return (Build.VERSION.SDK_INT >= 21 && packageManager.hasSystemFeature(
                PackageManager.FEATURE_TELEVISION) ? getDeviceManagementState() :
                PolicyState.POLICY_STATE_FORBIDDEN);
        } });

        policyStates.put("forceImmersiveMode", new Supplier() { @Override public PolicyState get() {
            return (Build.VERSION.SDK_INT >= 19 ? getSignageServiceState() :
                PolicyState.POLICY_STATE_FORBIDDEN);
        } });

        policyStates.put("deviceName", new Supplier() { @Override public PolicyState get() {
            return getDeviceManagementState();
        } });

        policyStates.put("storageEncryption", new Supplier() { @Override public PolicyState get() {
            return (Build.VERSION.SDK_INT >= 18 ? getStorageEncryptionState() :
                PolicyState.POLICY_STATE_FORBIDDEN);
        } });

        policyStates.put("secureKeyguard", new Supplier() { @Override public PolicyState get() {
            return (Build.VERSION.SDK_INT >= 18 ?
                getDeviceManagementState() : PolicyState.POLICY_STATE_FORBIDDEN);
        } });

        policyStates.put("networkAccess", new Supplier() { @Override public PolicyState get() {
            return getNetworkAccessState();
        } });

        policyStates.put("insecureNetworkAccess", new Supplier() { @Override public PolicyState get() {
            return (getNetworkAccessState().enabled ? PolicyState.POLICY_STATE_ENABLED :
                    PolicyState.POLICY_STATE_DISABLED);
        } });

        policyStates.put("usbConfig", new Supplier() { @Override public PolicyState get() {
            return getUsbConfigState();
        } });

        policyStates.put("usbSmilUpdate", new Supplier() { @Override public PolicyState get() {
            return (getUsbConfigState().enabled ? PolicyState.POLICY_STATE_ENABLED :
                    PolicyState.POLICY_STATE_DISABLED);
        } });

        policyStates.put("usbDebug", new Supplier() { @Override public PolicyState get() {
            return (getUsbConfigState().enabled ? PolicyState.POLICY_STATE_ENABLED :
                    PolicyState.POLICY_STATE_DISABLED);
        } });

        // Three outcomes: ENABLED when network access is enabled, FORBIDDEN when only device
        // management is enabled, and DISABLED when neither is.
        policyStates.put("certificateManagement", new Supplier() { @Override public PolicyState get() {
            return (getNetworkAccessState().enabled ? PolicyState.POLICY_STATE_ENABLED :
                    (getDeviceManagementState().enabled ? PolicyState.POLICY_STATE_FORBIDDEN :
                    PolicyState.POLICY_STATE_DISABLED));
        } });

        policyStates.put("scepClient", new Supplier() { @Override public PolicyState get() {
            return (getNetworkAccessState().enabled ? PolicyState.POLICY_STATE_ENABLED :
                    PolicyState.POLICY_STATE_DISABLED);
        } });

        // isDreamServiceAvailable needs device management enabled, either directly or through
        // screensaver. That in turn makes the signage service ENFORCED unless
        // signageServiceForbidden is set. So this is ENABLED only while signageServiceForbidden is
        // true and device management is enabled, on API 22+ with no MDEP version.
        policyStates.put("alwaysOnDisplay", new Supplier() { @Override public PolicyState get() {
            return (isDreamServiceAvailable() && !getSignageServiceState().enabled ?
                PolicyState.POLICY_STATE_ENABLED : PolicyState.POLICY_STATE_DISABLED);
        } });

        policyStates.put("passwordAuthentication", new Supplier() { @Override public PolicyState get() {
            return (getDeviceManagementState().enabled ? PolicyState.POLICY_STATE_ENABLED :
                PolicyState.POLICY_STATE_FORBIDDEN);
        } });

        // Calls back into getPolicyState while the monitor is already held; Java monitors are
        // reentrant, so the nested lookup proceeds in the same thread.
        policyStates.put("clientAuthentication", new Supplier() { @Override public PolicyState get() {
            return (getPolicyState("passwordAuthentication").enabled &&
                app.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) ?
                PolicyState.POLICY_STATE_ENABLED : PolicyState.POLICY_STATE_FORBIDDEN);
        } });

        policyStates.put("strictPassword", new Supplier() { @Override public PolicyState get() {
            return (getDeviceManagementState().enabled ? PolicyState.POLICY_STATE_ENABLED :
                PolicyState.POLICY_STATE_DISABLED);
        } });

        // Every lock flag is false until this call sets them from the default profile in
        // resources.
        applyServicePolicy(app.getString(R.string.default_service_policy));
    }

    /**
     * Synchronized with applyServicePolicy, so a state is never computed from a half-applied
     * profile. Suppliers run inside the lock, and so do the nested lookups made through
     * isPolicyEnabled.
     */
    public final synchronized PolicyState getPolicyState(final String policy) {
        final Object stateOrFactory;
        return (stateOrFactory = policyStates.get(policy)) == null ? null :
            (PolicyState) ((Supplier) stateOrFactory).get();
    }

    /**
     * deviceAdminUnavailable takes precedence over the preference. This base state never returns
     * ENFORCED.
     */
    public final PolicyState getDeviceManagementState() {
        return deviceAdminUnavailable ? PolicyState.POLICY_STATE_FORBIDDEN :
            (servletPreferences.getBoolean("disableDeviceManagement", false) ?
            PolicyState.POLICY_STATE_DISABLED : PolicyState.POLICY_STATE_ENABLED);
    }

    /**
     * Locks and missing prerequisites give FORBIDDEN; only the disableNetworkAccess setting gives
     * DISABLED. For example, a DISABLED signage service makes this FORBIDDEN even when
     * disableNetworkAccess is false.
     */
    public final PolicyState getNetworkAccessState() {
        // network access needs the signage service and password authentication
        return authenticationLocked || !getSignageServiceState().enabled ||
            servletPreferences.getBoolean("disablePasswordAuthentication", false) ?
            PolicyState.POLICY_STATE_FORBIDDEN :
            (settingsPreferences.getBoolean("disableNetworkAccess", false) ?
            PolicyState.POLICY_STATE_DISABLED : PolicyState.POLICY_STATE_ENABLED);
    }

    /**
     * The forbidden flag is checked first. Then the result is ENFORCED if the enforce flag is set
     * or device management is enabled. Only when neither applies does disableSignageService choose
     * DISABLED or ENABLED. For example, with the device admin feature present and no preferences
     * stored, device management is ENABLED, so this returns ENFORCED.
     */
    public final PolicyState getSignageServiceState() {
        return signageServiceForbidden ? PolicyState.POLICY_STATE_FORBIDDEN :
            (signageServiceEnforced || getDeviceManagementState().enabled ?
            PolicyState.POLICY_STATE_ENFORCED : (servletPreferences.getBoolean("disableSignageService",
            false) ? PolicyState.POLICY_STATE_DISABLED : PolicyState.POLICY_STATE_ENABLED));
    }

    public final PolicyState getStorageEncryptionState() {
        // ACTIVATING already counts as enabled. Per-user encryption is the only ENFORCED result,
        // and unlisted status codes are FORBIDDEN.
        switch (devicePolicyManager.getStorageEncryptionStatus()) {
            case DevicePolicyManager.ENCRYPTION_STATUS_UNSUPPORTED:
                return PolicyState.POLICY_STATE_FORBIDDEN;

            case DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE:
                return PolicyState.POLICY_STATE_DISABLED;

            case DevicePolicyManager.ENCRYPTION_STATUS_ACTIVATING:
            case DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE:
            case DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_DEFAULT_KEY:
                return PolicyState.POLICY_STATE_ENABLED;

            case DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_PER_USER:
                return PolicyState.POLICY_STATE_ENFORCED;

            default:
                return PolicyState.POLICY_STATE_FORBIDDEN;
        }
    }

    /**
     * Both READ_EXTERNAL_STORAGE and an enabled signage service are required; if either is
     * missing, the result is FORBIDDEN before disableUsbConfig is read.
     */
    public final PolicyState getUsbConfigState() {
        return usbConfigLocked || !getSignageServiceState().enabled ||
            !app.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE) ?
            PolicyState.POLICY_STATE_FORBIDDEN :
            (settingsPreferences.getBoolean("disableUsbConfig", false) ?
            PolicyState.POLICY_STATE_DISABLED : PolicyState.POLICY_STATE_ENABLED);
    }

    /**
     * Requires deviceManagement or screensaver to be enabled, API 22 or later, and
     * BuildCompat.MDEP_VERSION.version to be null or empty.
     */
    public final boolean isDreamServiceAvailable() {
        return (isPolicyEnabled("deviceManagement") ||
            isPolicyEnabled("screensaver")) &&
            (Build.VERSION.SDK_INT >= 22 && TextUtils.isEmpty(BuildCompat.MDEP_VERSION.version));
    }

    /**
     * From Android O on, an app without INTERNAL_SYSTEM_WINDOW can't add TYPE_SYSTEM_ERROR windows:
     * the overlays then go through the app's accessibility service, which must be enabled.
     */
    public final boolean useAccessibilityOverlay() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !app.hasPermission("android.permission.INTERNAL_SYSTEM_WINDOW");
    }

    public final boolean isPolicyDisabled(final String policy) {
        return !isPolicyEnabled(policy);
    }

    /**
     * An unknown policy name yields false here, so isPolicyDisabled returns true for it.
     */
    public final boolean isPolicyEnabled(final String policy) {
        final PolicyState state = getPolicyState(policy);
        return state == null ? false : state.enabled;
    }

    /**
     * Every flag is reset first, so profiles never accumulate across calls. deviceAdminUnavailable
     * restarts from the FEATURE_DEVICE_ADMIN check, and a null profile keeps these defaults.
     */
    public final synchronized void applyServicePolicy(final String servicePolicy) {
        launcherLocked = false;
        signageServiceForbidden = false;
        signageServiceEnforced = false;
        deviceAdminUnavailable = !packageManager.hasSystemFeature(PackageManager.FEATURE_DEVICE_ADMIN);
        oemMode = false;
        minimalMode = false;
        strictMode = false;
        remoteManagementLocked = false;
        systemUpdateLocked = false;
        rebootLocked = false;
        shutdownLocked = false;
        wipeDataLocked = false;
        globalProxyLocked = false;
        authenticationLocked = false;
        usbConfigLocked = false;
        inputMonitorLocked = false;
        enterpriseMode = false;
        screensaverLocked = false;
        deviceNameLocked = false;

        if (servicePolicy == null) return;

        // An unrecognised name keeps -1, matches no case below, and so ends up with the same flags
        // as STANDARD.
        int policy = -1;

        switch (servicePolicy) {
            case "STANDARD":
                policy = 0x01;
                break;

            case "ENTERPRISE":
                policy = 0x02;
                break;

            case "OEM":
                policy = 0x03;
                break;

            case "CUSTOM_LAUNCHER":
                policy = 0x04;
                break;

            case "MINIMAL_SERVICE":
                policy = 0x05;
                break;

            case "MDEP_KIOSK":
                policy = 0x06;
                break;

            default:
        }

        switch (policy) {
            case 0x02:
                enterpriseMode = true;
                break;

            case 0x03:
                oemMode = true;
                break;

            // CUSTOM_LAUNCHER falls through into the MDEP_KIOSK case, which adds the
            // authentication and USB locks to the launcher lock.
            case 0x04:
                launcherLocked = true;
            case 0x06:
                authenticationLocked = true;
                usbConfigLocked = true;
                break;

            case 0x01:
                break;

            // The SKU comes from the application meta-data; if reading it throws, sku stays null
            // and counts as not platform. A platform SKU enforces the signage service and any
            // other SKU forbids it. Device admin is marked unavailable either way, which makes
            // device management FORBIDDEN.
            case 0x05:
                launcherLocked = true;
                String sku = null;
                try {
                    sku = app.appInfo.metaData.getString("com.norrelio.metadata.SKU");
                } catch (Exception e) {
                    /* Ignore */
                }
                boolean platform = "platform".equals(sku);
                signageServiceForbidden = !platform;
                signageServiceEnforced = platform;
                deviceAdminUnavailable = true;
                oemMode = true;
                minimalMode = true;
                strictMode = true;
                remoteManagementLocked = true;
                systemUpdateLocked = true;
                rebootLocked = true;
                shutdownLocked = true;
                wipeDataLocked = true;
                globalProxyLocked = true;
                authenticationLocked = true;
                usbConfigLocked = true;
                inputMonitorLocked = true;
                enterpriseMode = false;
                screensaverLocked = false;
                deviceNameLocked = false;
                break;
        }

        // Runs after the switch and sets every flag again, so it overrides the locks MDEP_KIOSK
        // picked up in the shared case. The result has the signage service ENFORCED and device
        // management FORBIDDEN.
        if (policy == 0x06) {
            launcherLocked = true;
            signageServiceForbidden = false;
            signageServiceEnforced = true;
            deviceAdminUnavailable = true;
            oemMode = true;
            minimalMode = true;
            strictMode = false;
            remoteManagementLocked = true;
            systemUpdateLocked = false;
            rebootLocked = true;
            shutdownLocked = true;
            wipeDataLocked = false;
            globalProxyLocked = false;
            authenticationLocked = true;
            usbConfigLocked = true;
            inputMonitorLocked = true;
            enterpriseMode = true;
            screensaverLocked = true;
            deviceNameLocked = true;
        }
    }
}
