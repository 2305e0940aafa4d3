/*
 * Runs the console's long-lived foreground service. On creation it seeds or migrates stored
 * settings. On a start request it binds a set of helper services on a background thread, registers
 * preference listeners and settings observers, and keeps Android's time, device-name, screensaver
 * and accessibility settings in line with the stored preferences. Other apps reach the helpers
 * through the ISignageService binder from onBind, whose isReady turns true only once every
 * required helper has connected. A SystemWatchdog is fed while binding runs, then disarmed and
 * re-fed by a repeating keep-alive alarm. onDestroy unbinds and unregisters everything, but only
 * when startup finished and set initialized.
 */
package com.norrelio.console;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.hardware.input.InputManager;
import android.media.AudioManager;
import android.net.ProxyInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.UserHandle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.norrelio.adapi.ICalendarManager;
import com.norrelio.adapi.ICertificateManager;
import com.norrelio.adapi.IFileManager;
import com.norrelio.adapi.ILicenseManager;
import com.norrelio.adapi.ILocalService;
import com.norrelio.adapi.ILogManager;
import com.norrelio.adapi.INotificationManager;
import com.norrelio.adapi.IPreferenceManager;
import com.norrelio.adapi.IProxyManager;
import com.norrelio.adapi.ISessionManager;
import com.norrelio.adapi.ISignageService;
import com.norrelio.adapi.ISolutionManager;
import com.norrelio.adapi.ISystemUpdateManager;
import com.norrelio.adapi.ITaskManager;
import com.norrelio.adapi.IUsbDockManager;
import com.norrelio.adapi.IUserManager;
import com.norrelio.adapi.android.IntentUtil;
import com.norrelio.adapi.manager.ManagerFactory;
import com.norrelio.admin.AlarmHelper;
import com.norrelio.admin.DeviceAdmin;
import com.norrelio.admin.DeviceAdminFactory;
import com.norrelio.compat.app.ApplicationCompat;
import com.norrelio.compat.app.LocalePickerCompat;
import com.norrelio.compat.net.ProxyAuthenticatorOptionsCompat;
import com.norrelio.compat.net.ProxyBypasser;
import com.norrelio.compat.net.ProxyInfoCompat;
import com.norrelio.compat.net.WifiConfigurationCompat;
import com.norrelio.compat.net.WifiManagerCompat;
import com.norrelio.compat.os.BuildCompat;
import com.norrelio.compat.os.SystemPropertiesCompat;
import com.norrelio.compat.provider.SettingsCompat;
import com.norrelio.proxy.ProxyManagerService;
import com.norrelio.time.HttpTrustedTime;
import com.norrelio.time.NetworkTimeUpdateService;
import com.norrelio.time.NtpTrustedTime;
import com.norrelio.util.SystemWatchdog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most helper fields start null, are set by their ServiceConnection callbacks or by an
 * INTERNAL_SERVICE_CONNECTED start command, and are cleared on disconnect or in onDestroy, so
 * every reader has to allow for null.
 */
public class SignageService extends Service {
	/**
	 * Runtime permission names grouped by the inline labels; despite the field name the list also
	 * covers location, Bluetooth and phone-state permissions.
	 */
	public static final String[] storagePermissions = new String[] {
		// STORAGE
		Manifest.permission.READ_EXTERNAL_STORAGE,
		Manifest.permission.WRITE_EXTERNAL_STORAGE,

		// LOCATION
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION,

		// BLE
		Manifest.permission.BLUETOOTH_ADVERTISE,
		Manifest.permission.BLUETOOTH_CONNECT,
		Manifest.permission.BLUETOOTH_SCAN,

		// PHONE
		Manifest.permission.READ_PHONE_STATE
	};
	/**
	 * A smaller permission group: storage read, camera and microphone.
	 */
	public static final String[] cameraPermissions = new String[] {
		// STORAGE
		Manifest.permission.READ_EXTERNAL_STORAGE,

		// CAMERA
		Manifest.permission.CAMERA,

		// MIC
		Manifest.permission.RECORD_AUDIO
	};
	/**
	 * Variant flags from the build; applyLegacyVariants walks this set, and migrateSettings checks
	 * whether it is empty to pick the demo-mode default.
	 */
	public static final Set<String> careFlags   = BuildCompat.ADAPI.factoryDefaultKeys;
	/**
	 * Second flag set, checked alongside careFlags for the care-on broadcast and on its own for
	 * one variant's serial-port entry.
	 */
	public static final Set<String> careFlagsAlt = BuildCompat.ADAPI.options;
	/**
	 * Custom permission names gathered into a set for membership tests.
	 */
	public static final HashSet cloudPermissions = new HashSet<>(Arrays.asList(new String[]{
		"norrelio.permission.CLOUD_SERVICE",
		"norrelio.permission.SIGNAGE_SERVICE",
		"norrelio.permission.SIGNAGE_LAUNCHER"
	}));

	/**
	 * Keys watched by bindServices, one array per ContentObserver; the settings table each key is
	 * read from (Global, Secure or System) is fixed by the registration loop, not by the array.
	 */
	public static final String[] timeSettingKeys = new String[] {
		Settings.Global.AUTO_TIME,
		"ntp_server"
	};
	public static final String[] deviceNameKeys = new String[] {
		Settings.Global.DEVICE_NAME
	};
	public static final String[] accessibilityKeys = new String[] {
		Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
	};
	/**
	 * Watched so that updateScreensaverSettings runs again and restores the values it enforces
	 * whenever something else changes them.
	 */
	public static final String[] screensaverKeys = new String[] {
		"screensaver_enabled",
		"screensaver_activate_on_sleep",
		"screensaver_activate_on_dock",
		"screensaver_components"
	};
	/**
	 * A change to the screen-off timeout triggers reapplyDeviceAdmin.
	 */
	public static final String[] screenTimeoutKeys = new String[] {
		Settings.System.SCREEN_OFF_TIMEOUT
	};
	public static final int[] defaultInts = new int[] {
		4
	};

	private static final String TAG = "SignageService";

	/**
	 * Created in onCreate on the thread running the service lifecycle; the content observers and
	 * the keep-alive fallback post to it.
	 */
	public Handler handler;

	public SignageServiceApp app = null;
	/**
	 * Copied from the application in onCreate; every policy check in this class goes through it,
	 * so it must be set before onStartCommand runs.
	 */
	public ServicePolicy policy = null;
	public DefaultSettings defaults = null;

	/**
	 * Obtained on the start thread, so it stays null until startup begins; binder methods wrap its
	 * use in try blocks and turn a failure into false or nothing.
	 */
	public DeviceAdmin deviceAdmin = null;
	public final HashMap stateCache = new HashMap<>();

	/**
	 * Device-admin callbacks added on the start thread and removed in onDestroy; only the
	 * password-changed callback does any work.
	 */
	public final DeviceAdmin.Callbacks adminCallbacks = new DeviceAdmin.Callbacks() {
		@Override
		public final void onPasswordFailed(UserHandle user) {
		}
		@Override
		public final void onBugreportFailed() {
		}

		@Override
		public final void onPasswordChanged(UserHandle user) {
			// Runs only while app lock is on and the device is secure but currently unlocked; it
			// then brings the console's PLAY activity back to the front.
			if (appLocked &&
			    deviceAdmin.isDeviceSecure() &&
			    ! deviceAdmin.isDeviceLocked()) {
				try {
					startActivity(new Intent(app.consoleIntent)
					                      .setAction("com.norrelio.console.action.PLAY"));
				} catch (Exception e) {
					// If the activity cannot be started, the screen is locked instead.
					deviceAdmin.lockScreen(null);
				}
			}
		}
		@Override
		public final void onBugreportSharingDeclined() {
		}
		@Override
		public final void onPasswordSucceeded(UserHandle user) {
		}

		@Override
		public final void onLockTaskStateChanged() {
		}
		@Override
		public final void onBugreportShared(Uri bugreportUri) {
		}
	};

	/**
	 * Guards networkTimeService, timeServers and timeUpdating; startNetworkTimeUpdate,
	 * updateTimeSettings and onDestroy all take it.
	 */
	public final Object timeLock = new Object();
	public boolean timeUpdating = false;
	public NetworkTimeUpdateService networkTimeService = null;
	/**
	 * Last server list sent to the time service. applyTimeSettings compares against it and skips
	 * resending when equal, and it is reset to null whenever a new time service starts so the
	 * first list is always sent.
	 */
	public ArrayList timeServers = null;

	public InputDeviceMonitor inputMonitor = null;

	public BroadcastReceiver userChangeReceiver = null;

	/**
	 * The preference objects and their listeners are kept in fields so onDestroy can unregister
	 * them; SharedPreferences holds listeners only weakly, so these fields also keep the listeners
	 * alive.
	 */
	public SharedPreferences servletPrefs;
	public SharedPreferences consolePrefs;
	public SharedPreferences publicPrefs;
	public SharedPreferences.OnSharedPreferenceChangeListener servletPrefsListener;
	public SharedPreferences.OnSharedPreferenceChangeListener consolePrefsListener;
	public SharedPreferences.OnSharedPreferenceChangeListener publicPrefsListener;

	public ContentResolver resolver;
	public ContentObserver globalTimeObserver;
	public ContentObserver globalDeviceNameObserver;
	public ContentObserver secureAccessibilityObserver;
	public ContentObserver secureScreensaverObserver;
	public ContentObserver systemScreenTimeObserver;

	public SystemWatchdog watchdog = null;
	/**
	 * Created once in scheduleKeepAlive and cancelled in stopWatchdog.
	 */
	public PendingIntent keepAliveIntent = null;
	public BroadcastReceiver watchdogReceiver = null;
	/**
	 * True while automatic reboots are armed. It is set in bindServices when the reboot policy is
	 * on, and cleared by the STOP_REBOOT receiver and by onDestroy. scheduleReboot checks it
	 * first.
	 */
	public boolean rebootScheduled = false;
	public BroadcastReceiver rebootReceiver = null;
	public PendingIntent rebootIntent = null;
	public BroadcastReceiver logReceiver = null;

	/**
	 * Each helper has a manager field and the ServiceConnection used to bind it; a non-null
	 * connection means bindService was called without throwing, and onDestroy must unbind it.
	 */
	public IDiscoveryServiceInternal discoveryService = null;
	public ServiceConnection discoveryConnection = null;
	public USBService.UsbServiceInternal usbService = null;
	public ServiceConnection usbConnection = null;
	public IHttpServiceInternal httpService = null;
	public ServiceConnection httpConnection = null;
	public IUsbDockManager usbDockManager = null;
	public ServiceConnection usbDockConnection = null;

	public IPreferenceManager preferenceManager = null;
	public ServiceConnection preferenceConnection = null;
	public ILogManager logManager = null;
	public ServiceConnection logConnection = null;
	public INotificationManager notificationManager = null;
	public ServiceConnection notificationConnection = null;
	public IUserManager userManager = null;
	public ServiceConnection userConnection = null;
	public ILicenseManager licenseManager = null;
	public ServiceConnection licenseConnection = null;
	public ICertificateManager certificateManager = null;
	public ServiceConnection certificateConnection = null;
	public ICalendarManager calendarManager = null;
	public ServiceConnection calendarConnection = null;
	public ISessionManager sessionManager = null;
	public ServiceConnection sessionConnection = null;
	public ISolutionManager solutionManager = null;
	public ServiceConnection solutionConnection = null;
	public ITaskManager taskManager = null;
	public ServiceConnection taskConnection = null;
	public IFileManager fileManager = null;
	public ServiceConnection fileConnection = null;
	public IProxyManager proxyManager = null;
	public ServiceConnection proxyConnection = null;
	public ISystemUpdateManager systemUpdateManager = null;
	public ServiceConnection systemUpdateConnection = null;

	/**
	 * overlayManager, inputManager and nfcTagManager are not set by their own connection
	 * callbacks; they arrive as binders in the INTERNAL_SERVICE_CONNECTED start command.
	 */
	public IOverlayManagerInternal overlayManager = null;
	public IInputManagerInternal inputManager = null;
	public ServiceConnection overlayConnection = null;
	public IBleManagerInternal bleManager = null;
	public ServiceConnection bleConnection = null;
	public INfcTagManagerInternal nfcTagManager = null;
	public ServiceConnection nfcConnection = null;
	public IScreensaverManagerInternal screensaverManager = null;
	public ServiceConnection screensaverConnection = null;

	/**
	 * Set at the end of the start thread once bindServices returns; onDestroy does its teardown
	 * only when this is true.
	 */
	public boolean initialized = false;

	/**
	 * Makes startForeground run once per start and tells STOP_SERVICE whether stopForeground is
	 * needed.
	 */
	public boolean foregroundStarted = false;
	/**
	 * While this is non-null no second start thread is created, even if the first one failed;
	 * onDestroy interrupts and joins it before teardown.
	 */
	public Thread startThread = null;
	public PowerManager.WakeLock wakeLock = null;
	public NotificationManager notificationService = null;
	public PendingIntent settingsIntent = null;
	public NotificationChannel notificationChannel = null;
	public Notification serviceNotification = null;

	/**
	 * Set by START_APP_LOCK, cleared by STOP_APP_LOCK, read by the password-changed callback.
	 */
	public boolean appLocked = false;

	/**
	 * Binder returned from onBind. The getters hand out the current helper fields, which can still
	 * be null while helpers connect. Most other methods wrap one device-admin call and turn any
	 * exception into false or null.
	 */
	public final ISignageService.Stub binder = new ISignageService.Stub() {
		@Override
		public final String processString(String data) {
			// Only the key "token" is answered, from the session manager; any other key, a null
			// key (the switch throws inside the try), a null manager or a failing call all yield
			// null.
			try {
				switch (data) {
				case "token":
					return sessionManager.getToken();
				}
			} catch (Exception e) { }
			return null;
		}

		@Override
		public final IProxyManager getProxyManager() {
			return proxyManager;
		}

		@Override
		public final IUserManager getUserManager() {
			return userManager;
		}

		@Override
		public final boolean installCaCert(byte[] certificate) {
			boolean result = false;
			try {
				DeviceAdmin admin = deviceAdmin;
				// Reports what the device policy manager returns, unlike uninstallCaCert, which
				// reports true whenever no exception is thrown.
				result = admin.devicePolicyManager.installCaCert(admin.adminComponent, certificate);
			} catch (Exception e) { }
			return result;
		}

		@Override
		public final ILogManager getLogManager() {
			return logManager;
		}

		@Override
		public final ILocalService getLocalService() {
			// Returns the input manager received through INTERNAL_SERVICE_CONNECTED rather than a
			// separately bound service.
			return inputManager;
		}

		@Override
		public final boolean populateBundle(Bundle out) {
			DeviceAdmin admin = deviceAdmin;
			boolean result = false;
			try {
				// Passes the caller's bundle and the admin component to the policy helper; a null
				// deviceAdmin or any failure reports false.
				result = admin.policyCompat.isPersistLoggingEnabled(admin.adminComponent, out);
			} catch (Exception e) { }
			return result;
		}

		@Override
		public final IPreferenceManager getPreferenceManager() {
			return preferenceManager;
		}

		@Override
		public final void setEnabled(boolean enabled) {
			// Acts only when the screensaver helper is bound and its mode is 3. Under the helper's
			// lock it then sets the lock timeout to 15000 ms when enabled, or back to the helper's
			// own timeoutMillis when disabled, and broadcasts the new state.
			IScreensaverManagerInternal manager = screensaverManager;
			if (manager != null) {
				ScreensaverManagerService service = ((ScreensaverManagerService.ScreensaverManagerInternal) manager).getService();
				synchronized (service.lock) {
					if (service.mode == 3) {
						service.deviceAdmin.setMaximumTimeToLock(enabled ? 15000L : service.timeoutMillis);
						service.broadcastState();
					}
				}
			}
		}

		@Override
		public final ILocalService getUsbService() {
			return usbService;
		}
		@Override
		public final IUsbDockManager getUsbDockManager() {
			return usbDockManager;
		}

		@Override
		public final void applyConfig(boolean wifi, Bundle config) {
			DeviceAdmin admin = deviceAdmin;
			try {
				// Forwards the flag and bundle to the policy helper; failures are swallowed, so
				// the caller gets no signal.
				admin.policyCompat.setPersistLoggingEnabled(admin.adminComponent, wifi, config);
			} catch (Exception e) { }
		}

		@Override
		public final void updateSetting(int typeId, String packageName) {
			try {
				// The grant is made for the first package registered to the calling uid, so a uid
				// shared by several packages uses whichever one the package manager lists first. A
				// null package list throws into the catch, which only prints the trace.
				int callingUid = Binder.getCallingUid();
				String[] packages = getPackageManager().getPackagesForUid(callingUid);

				if (packages.length > 0) {
					deviceAdmin.grantPermission(typeId, packages[0], packageName);
					Log.i(TAG, packages[0] + ": " + packageName + ": " + typeId);
				} else {
					Log.e(TAG, "package not found for uid: " + callingUid);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public final ITaskManager getTaskManager() {
			return taskManager;
		}

		@Override
		public final boolean isReady() {
			try {
				// True only when every helper is bound, with two conditional ones: the proxy
				// manager is needed only if globalProxy is on, and the screensaver manager only if
				// screensaver is on. The last two calls query the user and file managers with a
				// zero argument. A remote failure, or policy still being null, lands in the catch
				// and reports false.
				return deviceAdmin != null &&
				       discoveryService != null &&
				       usbService != null &&
				       httpService != null &&
				       usbDockManager != null &&
				       preferenceManager != null &&
				       logManager != null &&
				       notificationManager != null &&
				       userManager != null &&
				       licenseManager != null &&
				       certificateManager != null &&
				       calendarManager != null &&
				       sessionManager != null &&
				       solutionManager != null &&
				       taskManager != null &&
				       fileManager != null &&
				      (!policy.isPolicyEnabled("globalProxy") ||
				        proxyManager != null) &&
				       systemUpdateManager != null &&
				       overlayManager != null &&
				       inputManager != null &&
				       bleManager != null &&
				       nfcTagManager != null &&
				      (!policy.isPolicyEnabled("screensaver") ||
				        screensaverManager != null) &&
				       userManager.isValidAt(0L) &&
				       fileManager.waitForReady(0L);
			} catch (Exception e) {
				return false;
			}
		}

		@Override
		public final ILicenseManager getLicenseManager() {
			return licenseManager;
		}

		@Override
		public final boolean verifyEntries(String certPassword, ArrayList entries) {
			try {
				// Delegates to the device admin's setDelegatedScopes; any exception reports false.
				return deviceAdmin.setDelegatedScopes(certPassword, entries);
			} catch (Exception e) {
				return false;
			}
		}

		@Override
		public final ICertificateManager getCertificateManager() {
			return certificateManager;
		}

		@Override
		public final String getPolicyStates() {
			// Each policyStates value is a Supplier evaluated at call time, so the JSON shows
			// current states. A key that fails to serialize is logged and skipped, and an empty
			// map gives "{}".
			ServicePolicy servicePolicy = policy;
			JSONObject object = new JSONObject();
			for (Object item : servicePolicy.policyStates.entrySet()) {
				Map.Entry entry = (Map.Entry) item;
				try {
					object.put((String) entry.getKey(),
						((ServicePolicy.PolicyState) ((Supplier) entry.getValue()).get()).toString());
				} catch (JSONException e) {
					Log.e("ServicePolicy", "", e);
				}
			}
			return object.toString();
		}

		@Override
		public final boolean uninstallCaCert(byte[] certificate) {
			boolean result = false;
			try {
				DeviceAdmin admin = deviceAdmin;
				admin.devicePolicyManager.uninstallCaCert(admin.adminComponent, certificate);
				result = true;
			} catch (Exception e) { }
			return result;
		}

		@Override
		public final ISolutionManager getSolutionManager() {
			return solutionManager;
		}

		@Override
		public final String lookupValue(String intent) {
			// Token creation goes through the AuthenticationService that bindServices registers in
			// ManagerFactory; when no manager is registered the result is null.
			AuthenticationService auth = (AuthenticationService) ManagerFactory.getManager();

			return auth == null ? null : auth.createToken(intent);
		}

		@Override
		public final ICalendarManager getCalendarManager() {
			return calendarManager;
		}

		@Override
		public final ISystemUpdateManager getSystemUpdateManager() {
			return systemUpdateManager;
		}

		@Override
		public final INotificationManager getNotificationManager() {
			return notificationManager;
		}

		@Override
		public final void removeEntry(String path) {
			// Treats the path as a directory and fills it in order with a text report, player,
			// service and persisted-URI logs, and finally a bugreport zip.
			File bugreportDir = new File(path);
			DebugUtil.writeBugreport(new File(bugreportDir, "ADAPI.txt"));
			DebugUtil.collectPlayerLogs(SignageService.this, bugreportDir);
			DebugUtil.collectServiceLogs(SignageService.this, bugreportDir);
			DebugUtil.collectPersistedUriLogs(SignageService.this, bugreportDir);
			DebugUtil.captureBugreport(SignageService.this, new File(bugreportDir, "bugreport.zip"));
		}

		@Override
		public final ISessionManager getSessionManager() {
			return sessionManager;
		}

		@Override
		public final IFileManager getFileManager() {
			return fileManager;
		}

		@Override
		public final boolean uninstallAllUserCaCerts() {
			boolean result = false;
			try {
				DeviceAdmin admin = deviceAdmin;
				admin.devicePolicyManager.uninstallAllUserCaCerts(admin.adminComponent);
				result = true;
			} catch (Exception e) { }
			return result;
		}
	};

	/**
	 * Called from both the HTTP and the discovery connection callbacks. Each call starts whichever
	 * of the two is bound, so the one that connected first is asked to start again when the other
	 * connects. A failure in one is logged and does not stop the other.
	 */
	public static void startNetworkServices(SignageService service) {
		IDiscoveryServiceInternal discovery = service.discoveryService;
		if (discovery != null) {
			try {
				UPnPService.startDiscovery(((UPnPService.DiscoveryServiceInternal) discovery).getService());
			} catch (Exception e) {
				Log.e(TAG, "", e);
			}
		}
		// The HTTP server receives this service's binder.
		IHttpServiceInternal http = service.httpService;
		if (http != null) {
			try {
				((HttpService.HttpServiceInternal) http).startServer(service.binder);
			} catch (Exception e) {
				Log.e(TAG, "", e);
			}
		}
	}

	/**
	 * Keeps the AuthenticationService's user manager in step with policy. It is cleared under the
	 * service's lock when passwordAuthentication is disabled. Otherwise it is set to the current
	 * userManager, which may be null after a disconnect.
	 */
	public static void updateAuthentication(SignageService service) {
		AuthenticationService auth = (AuthenticationService) ManagerFactory.getManager();
		if (auth != null) {
			if (service.policy.isPolicyDisabled("passwordAuthentication")) {
				synchronized (auth) {
					auth.userManager = null;
				}
			} else {
				auth.setUserManager(service.userManager);
			}
		}
	}

	/**
	 * Rebuilds the device-wide proxy from the recommendedGlobalProxy JSON in the console
	 * preferences; nothing happens unless globalProxy is enabled.
	 */
	public static void updateGlobalProxy(SignageService service) {
		if (service.policy.isPolicyEnabled("globalProxy")) {
			boolean authenticatorEnabled = false;
			SharedPreferences prefs = service.getSharedPreferences("adapi_app_settings_key_com.norrelio.console", MODE_PRIVATE);
			ProxyInfoCompat proxy = null;
			String json = prefs.getString("recommendedGlobalProxy", null);

			try {
				// An empty or missing value leaves proxy null, so setGlobalProxy below is called
				// with null.
				if (!TextUtils.isEmpty(json)) {
					ProxyAuthenticatorOptionsCompat options = ProxyAuthenticatorOptionsCompat.fromJson(new JSONObject(json));
					Bundle optionBundle = options.extras;
					Bundle bundle = new Bundle(optionBundle);

					proxy = options.getProxyInfo();
					// A valid host plus both credential extras turns on the local authenticator.
					// When it reports enabled, the proxy becomes localhost on LOCAL_PORT (3128
					// when that extra is absent), keeping the original exclusion list.
					if (!TextUtils.isEmpty(proxy.getHost()) && proxy.isValid()) {
						if (bundle.containsKey("com.norrelio.proxy.extra.USER_NAME") &&
						    bundle.containsKey("com.norrelio.proxy.extra.PASSWORD")) {
							try {
								authenticatorEnabled = service.proxyManager.getDefaultAuthenticator().enable(bundle);
								if (authenticatorEnabled) {
									// Route traffic through the local authenticating proxy.
									proxy = new ProxyInfoCompat("localhost",
										optionBundle.getInt("com.norrelio.proxy.extra.LOCAL_PORT", 3128),
										Arrays.asList(((ProxyInfo) proxy.info).getExclusionList()));
								} else {
									Log.e(TAG, "unable to enable proxy authenticator");
								}
							} catch (Exception e) {
								Log.e(TAG, "unable to enable proxy authenticator", e);
							}
						}
						// Every valid proxy, whether local or direct, passes through ProxyBypasser
						// before it is applied.
						proxy = new ProxyBypasser(ApplicationCompat.context).apply(proxy);
					}
				}
			} catch (Exception e) {
				// A parse failure is logged with the raw JSON; proxy keeps whatever value it had
				// been given before the failure.
				Log.e(TAG, "invalid global proxy: " + json);
			}
			// Whenever this call did not enable the authenticator, including every error path, it
			// is switched off, so it never stays on from an earlier call.
			if (!authenticatorEnabled) {
				try {
					service.proxyManager.getDefaultAuthenticator().disable();
				} catch (Exception e) { }
			}
			try {
				service.deviceAdmin.setGlobalProxy(proxy);
			} catch (Exception e) {
				Log.e(TAG, "updateRecommendeddGlobalProxy: " + e.toString());
			}
		}
	}

	/**
	 * Clears the user session when the secureKeyguard state is the first constant of its enum;
	 * called after the user manager connects.
	 */
	public static void updateSecureKeyguard(SignageService service) {
		if (service.policy.getPolicyState("secureKeyguard").ordinal() == 0) {
			try {
				service.userManager.clearSession();
			} catch (Exception e) { }
		}
	}

	/**
	 * Treats the Secure setting as a colon-separated list and adds any missing values. Example:
	 * current "a:b" with values "b" and "c" gives the set {a, b, c}, changed becomes true, and the
	 * set is written back joined with colons in HashSet order, not the original order. If every
	 * value is already present, nothing is written.
	 */
	public static final void addSecureSettingValues(ContentResolver resolver, String key, String... values) {
		String current = Settings.Secure.getString(resolver, key);
		// An empty or null setting starts from an empty set, because splitting "" would give one
		// empty entry.
		HashSet set = new HashSet<>(Arrays.asList(TextUtils.isEmpty(current) ? new String[0] : current.split(":")));
		boolean changed = false;

		for (String value : values) {
			changed |= set.add(value);
		}
		if (changed) {
			Settings.Secure.putString(resolver, key, TextUtils.join(":", set));
		}
	}

	/**
	 * Lets another service hand a Binder to this one by starting it with
	 * INTERNAL_SERVICE_CONNECTED. The key must match an extra that onStartCommand reads:
	 * OVERLAY_MANAGER, INPUT_MANAGER or NFC_TAG_MANAGER.
	 */
	public static void sendServiceConnected(Service service, String key, Binder binder) {
		Bundle bundle = new Bundle();
		bundle.putBinder(key, binder);
		service.startService(new Intent(service, SignageService.class)
			.setAction("com.norrelio.console.action.INTERNAL_SERVICE_CONNECTED").putExtras(bundle));
	}

	/**
	 * Adds a hidden network secured by a pre-shared key. Wi-Fi is switched on and waited for
	 * before the configuration is built, so a variant calling this blocks until the radio is up.
	 */
	public final void addDefaultWifiNetwork(String ssid, String password) {
		WifiManagerCompat manager = WifiManagerCompat.from(this);
		WifiConfigurationCompat config = new WifiConfigurationCompat();

		manager.enableWifiAndWait();
		config.setSsid(ssid);
		WifiConfiguration configuration = config.wifiConfiguration;
		configuration.hiddenSSID = true;
		config.setSecurityType(2);
		config.setPreSharedKey(password);
		// -1 marks the configuration as a new network rather than an update of a saved one.
		configuration.networkId = -1;

		// A failed connect short-circuits, so saveConfig is skipped and one error line covers
		// either failure.
		if (!manager.tryConnectNetwork(config) || !manager.saveConfig()) {
			Log.e(TAG, "unable to add default wifi network");
		}
	}

	/**
	 * Re-arms the keep-alive cycle. It feeds the watchdog with 1,200,000 ms (20 minutes) and sets
	 * a KEEPALIVE start 900,000 ms (15 minutes) ahead, which calls this method again from
	 * onStartCommand. The fed value is 5 minutes longer than the alarm interval. Without a
	 * watchdog nothing is scheduled, so the cycle ends once stopWatchdog clears the field.
	 */
	public final void scheduleKeepAlive() {
		SystemWatchdog watchdog = this.watchdog;
		if (watchdog != null) {
			watchdog.feed(1200000L);
			if (keepAliveIntent == null) {
				keepAliveIntent = PendingIntent.getService(this, 5003,
					new Intent("com.norrelio.console.action.KEEPALIVE", null, this, SignageService.class),
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			}
			AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
			long triggerAt = SystemClock.elapsedRealtime() + 900000L;

			// The handler fallback uses the same 15-minute delay but lives only as long as this
			// process.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarm.canScheduleExactAlarms()) {
				// Exact alarms are not permitted; fall back to the handler.
				handler.postDelayed(new KeepAliveTask(13, keepAliveIntent), 900000L);
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// ELAPSED_REALTIME_WAKEUP counts from boot including sleep, so the alarm fires 15
				// minutes after triggerAt was computed even if the device slept.
				AlarmHelper.setExactAlarm(alarm, AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, keepAliveIntent);
			} else {
				alarm.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, keepAliveIntent);
			}
		}
	}

	/**
	 * Seeds preferences and device settings for each build variant flag; called only on a fresh
	 * install when the support_legacy_variants resource is true. Preference writes go through five
	 * editors and are committed together at the end, while Settings, audio, Wi-Fi and alarm calls
	 * take effect at once. Unmatched flags are ignored, and a later flag in the set overwrites
	 * keys such as app_start written by an earlier one.
	 */
	public final void applyLegacyVariants() {
		SharedPreferences.Editor servletEditor = getSharedPreferences("adapi_servlet", MODE_PRIVATE).edit();
		SharedPreferences.Editor hardwareEditor = getSharedPreferences("adapi_hardware_settings", MODE_PRIVATE).edit();
		SharedPreferences.Editor consoleEditor = getSharedPreferences("adapi_app_settings_key_com.norrelio.console", MODE_PRIVATE).edit();
		SharedPreferences.Editor publicEditor = getSharedPreferences("adapi_app_settings_key_public", MODE_PRIVATE).edit();
		SharedPreferences.Editor playerEditor = getSharedPreferences("adapi_app_settings_key_com.norrelio.player", MODE_PRIVATE).edit();

		// Sent once if either flag set holds the care-on flag; FLAG_INCLUDE_STOPPED_PACKAGES lets
		// the broadcast reach apps that have never been launched.
		if (careFlags.contains("NorreLioCare-on") || careFlagsAlt.contains("NorreLioCare-on")) {
			try {
				sendBroadcast(new Intent("norrelio.cloud.intent.action.ENABLE_SERVICE").addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES));
			} catch (Exception e) { }
		}
		for (String variant : careFlags) {
			// Flags are trimmed before matching, so surrounding spaces do not block a match;
			// matching is case-sensitive.
			switch (variant.trim()) {
			case "SignageLive":
				// app_start holds an intent as JSON. applyTimeSettings parses it with
				// IntentUtil.buildIntent when autoTimeServer is "content", and uses its URI as the
				// time source.
				servletEditor.putString("app_start",
					"{\"action\":\"android.intent.action.VIEW\",\"className\":\"com.iadea.player.SmilActivity\",\"packageName\":\"com.iadea.player\",\"uri\":\"http://start.cms-one.example\"}");
				consoleEditor.putBoolean("demoModeEnabled", false);
				break;
			case "WDBGateway":
				consoleEditor.putString("defaultPlayer", "com.norrelio.wdb.gateway");
				break;
			case "Planar":
				consoleEditor.putBoolean("demoModeEnabled", false);
				break;
			case "UCView":
				servletEditor.putString("app_start",
					"{\"action\":\"android.intent.action.ACTION_MAIN\",\"className\":\"md50b0502f0ceac08e04868521ee92cf454.SplashScreen\",\"packageName\":\"com.ucview.adclient\"}");
				consoleEditor.putBoolean("demoModeEnabled", false);
				break;
			case "EMS-GSK-3288": {
				servletEditor.putString("app_start",
					"{\"action\":\"android.intent.action.VIEW\",\"className\":\"com.iadea.player.SmilActivity\",\"packageName\":\"com.iadea.player\",\"uri\":\"http://rooms.corp-two.example/EMSGlance\"}");
				// "content" makes applyTimeSettings take the time server from the app_start URI
				// written just above.
				consoleEditor.putString("autoTimeServer", "content");
				consoleEditor.putBoolean("demoModeEnabled", false);
				Settings.System.putString(getContentResolver(), "time_12_24", "24");
				Settings.Secure.putInt(getContentResolver(), "spell_checker_enabled", 0);
				AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
				// Stream volumes are set with no flags, so no volume UI is shown.
				audio.setStreamVolume(3, 0, 0);
				audio.setStreamVolume(4, 0, 0);
				audio.setStreamVolume(5, 0, 0);
				Settings.Secure.putInt(getContentResolver(), "nfc_keyboard_enabled", 1);
				Settings.Secure.putString(getContentResolver(), "nfc_keyboard_options",
					"{\"onTagDiscovered\":[{\"data\":\"HidGlobal.pacs\",\"strictBitLength\":35,\"customBitOffset\":14,\"customBitLength\":20,\"format\":\"DEC\"},{\"keyCode\":\"KEYCODE_ENTER\"}]}");
				break;
			}
			case "Visix7":
				servletEditor.putString("app_start",
					"{\"action\":\"android.intent.action.MAIN\",\"className\":\"connect.roomsign.activities.ScheduleActivity\",\"packageName\":\"connect.roomsign\"}");
				consoleEditor.putBoolean("demoModeEnabled", false);
				Settings.Global.putInt(getContentResolver(), "install_non_market_apps", 1);
				break;
			case "Visix9":
				servletEditor.putString("app_start",
					"{\"action\":\"android.intent.action.MAIN\",\"className\":\"connect.roomsign.activities.ScheduleActivity\",\"packageName\":\"connect.roomsign\"}");
				consoleEditor.putBoolean("demoModeEnabled", false);
				Settings.Global.putInt(getContentResolver(), "install_non_market_apps", 1);
				break;
			case "Hitachi": {
				// "system" hands timekeeping to Android's own automatic time, which
				// applyTimeSettings switches on by setting AUTO_TIME to 1.
				consoleEditor.putString("autoTimeServer", "system");
				consoleEditor.putBoolean("demoModeEnabled", false);
				// Adds and saves the network during onCreate; this waits until Wi-Fi is enabled.
				addDefaultWifiNetwork("MediaSpace_AP1", "WIFI_PASSWORD_1");
				AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
				audio.setStreamVolume(3, 15, 0);
				audio.setStreamVolume(4, 0, 0);
				audio.setStreamVolume(5, 0, 0);
				Settings.Global.putInt(getContentResolver(), "charging_sounds_enabled", 0);
				Settings.Global.putInt(getContentResolver(), "install_non_market_apps", 1);
				Settings.System.putInt(getContentResolver(), "sound_effects_enabled", 0);
				Settings.System.putInt(getContentResolver(), "lockscreen_sounds_enabled", 0);
				Settings.System.putInt(getContentResolver(), "screen_brightness", 255);
				Settings.System.putInt(getContentResolver(), "accelerometer_rotation", 0);
				Settings.System.putInt(getContentResolver(), "user_rotation", 0);
				break;
			}
			case "SharingCloud":
				servletEditor.putString("app_start",
					"{\"packageName\":\"com.sharingcloud.mainapp\",\"extras\":{\"adapi:additionalPackages\":\"com.sharingcloud.devicemanager\",\"adapi:trust\":true,\"adapi:forceImmersiveMode\":true,\"adapi:ignoreCertificateErrors\":true,\"adapi:ignoreWebAppErrors\":true}}");
				consoleEditor.putBoolean("demoModeEnabled", false);
				break;
			case "22Miles":
				servletEditor.putString("app_start", "{\"packageName\":\"com.miles22.adsign\"}");
				consoleEditor.putBoolean("demoModeEnabled", false);
				break;
			case "cedemo-signagelive-italy":
				consoleEditor.putBoolean("demoModeEnabled", false);
				addDefaultWifiNetwork("GS-VIDEO", "WIFI_PASSWORD_2");
				break;
			case "EMS-Accenture":
				servletEditor.putString("app_start",
					"{\"data\":\"https://places.corp-five.example\",\"extras\":{\"adapi:webAppResponseTimeout\":600,\"adapi:trust\":true,\"adapi:forceWebAppMode\":true,\"adapi:desktopMode\":true,\"adapi:clearWebCacheOnSessionStart\":true,\"adapi:clearWebStorageOnSessionStart\":true,\"adapi:ignoreCertificateErrors\":true,\"adapi:ignoreWebAppErrors\":true,\"adapi:reloadOnNetworkConnect\":true}}");
				consoleEditor.putString("autoTimeServer", "content");
				consoleEditor.putBoolean("demoModeEnabled", false);
				Settings.Secure.putInt(getContentResolver(), "location_mode", 0);
				break;
			case "YARooms":
				servletEditor.putString("app_start", "{\"packageName\":\"com.yaroomsmeetingroomdisplay\"}");
				consoleEditor.putBoolean("demoModeEnabled", false);
				break;
			case "SignageDrive":
				servletEditor.putString("app_start",
					"{\"action\":\"android.intent.action.MAIN\",\"className\":\"com.signagedrive.cloud.SignageDriveActivity\",\"packageName\":\"com.signagedrive.cloud\"}");
				consoleEditor.putBoolean("demoModeEnabled", false);
				break;
			case "RevelDigital":
				servletEditor.putString("app_start",
					"{\"action\":\"android.intent.action.MAIN\",\"className\":\"com.reveldigital.player.SplashActivity\",\"packageName\":\"com.reveldigital.player\"}");
				consoleEditor.putBoolean("demoModeEnabled", false);
				break;
			case "Hitachi-Tsutaya":
				consoleEditor.putBoolean("demoModeEnabled", false);
				addDefaultWifiNetwork("MediaSpace01", "WIFI_PASSWORD_3");
				Settings.System.putString(getContentResolver(), "date_format", "yyyy/mm/dd");
				Settings.System.putString(getContentResolver(), "time_12_24", "24");
				break;
			case "MagicInfo":
				servletEditor.putString("app_start", "{\"packageName\":\"com.samsung.lfd.magicinfo.mobile.player\"}");
				consoleEditor.putBoolean("disableAutoRecovery", true);
				consoleEditor.putString("unlockRegion", "topRight");
				break;
			case "NEO":
				consoleEditor.putBoolean("demoModeEnabled", false);
				// Only switches the radio on; no network is added.
				WifiManagerCompat.from(this).wifiManager.setWifiEnabled(true);
				servletEditor.putString("app_start",
					"{\"action\":\"android.intent.action.VIEW\",\"className\":\"com.norrelio.player.SmilActivity\",\"packageName\":\"com.norrelio.player\",\"uri\":\"http://203.0.113.10/storage/resources/playlists/factory_default/playlist.smil\"}");
				break;
			case "QED":
				servletEditor.putString("app_start",
					"{\"packageName\":\"com.norrelio.player\",\"className\":\"com.norrelio.player.SmilActivity\",\"action\":\"android.intent.action.VIEW\",\"uri\":\"http://meetings.corp-three.example/meetingmonitor/gen/imeetingroom.html?Id=1\",\"extras\":{\"adapi:webAppResponseTimeout\":120,\"adapi:minRepeatInterval\":300,\"adapi:trust\":true,\"adapi:forceWebAppMode\":true,\"adapi:desktopMode\":true,\"adapi:ignoreWebAppErrors\":true}}");
				Settings.System.putInt(getContentResolver(), "sound_effects_enabled", 0);
				if (getPackageManager().hasSystemFeature("android.hardware.nfc.keyboard")) {
					Settings.Secure.putInt(getContentResolver(), "nfc_keyboard_enabled", 1);
					Settings.Secure.putString(getContentResolver(), "nfc_keyboard_options",
						"{\"onTagDiscovered\": [{\"data\": \"Tag.id\", \"format\": \"HEX\"}, {\"keyCode\": \"KEYCODE_ENTER\"}]}");
				}
				try {
					((AudioManager) getSystemService(AUDIO_SERVICE)).setStreamVolume(5, 0, 0);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case "X2O":
				servletEditor.putString("app_start",
					"{\"action\":\"android.intent.action.VIEW\",\"className\":\"com.x2omedia.adsp.MainActivity\",\"packageName\":\"com.x2omedia.adsp\"}");
				// A reboot schedule with an empty days list and a 04:00 time; scheduleReboot reads
				// this key when the reboot policy is on.
				servletEditor.putString("REBOOT_SCHEDULE", "{\"days\":[],\"time\":\"04:00\"}");
				consoleEditor.putString("autoTimeServer", "system");
				consoleEditor.putBoolean("demoModeEnabled", false);
				Settings.System.putString(getContentResolver(), "time_12_24", "24");
				break;
			case "GDIT":
				servletEditor.putString("app_start",
					"{\"action\":\"android.intent.action.VIEW\",\"className\":\"com.iadea.player.SmilActivity\",\"packageName\":\"com.iadea.player\",\"uri\":\"https://rooms.corp-four.example/emsroomsignapp\",\"extras\":[{\"name\":\"adapi:ignoreCertificateErrors\",\"value\":true}]}");
				// An ntp URL makes its host both the ntp_server setting and an NTP time source in
				// applyTimeSettings.
				consoleEditor.putString("autoTimeServer", "ntp://ntp.corp-four.example");
				consoleEditor.putBoolean("demoModeEnabled", false);
				Settings.Secure.putInt(getContentResolver(), "spell_checker_enabled", 0);
				break;
			case "UX2D":
				servletEditor.putString("app_start",
					"{\"action\":\"android.intent.action.VIEW\",\"className\":\"com.ctikc.ux2d.iadeainstaller.MainActivity\",\"packageName\":\"com.ctikc.ux2d.iadeainstaller\",\"extras\":[{\"name\":\"adapi:trust\",\"value\":true},{\"name\":\"adapi:autoGrantRuntimePermission\",\"value\":true},{\"name\":\"adapi:autoGrantUsbPermission\",\"value\":true},{\"name\":\"adapi:additionalPackages\",\"value\":\"com.android.settings\"}]}");
				((AlarmManager) getSystemService(ALARM_SERVICE)).setTimeZone("America/Chicago");
				((AudioManager) getSystemService(AUDIO_SERVICE)).setStreamVolume(3, 15, 0);
				WifiManagerCompat.from(this).wifiManager.setWifiEnabled(true);
				Settings.Global.putInt(getContentResolver(), "auto_time_zone", 0);
				Settings.Global.putInt(getContentResolver(), "adb_enabled", 1);
				Settings.Global.putInt(getContentResolver(), "install_non_market_apps", 1);
				Settings.Global.putInt(getContentResolver(), "development_settings_enabled", 1);
				break;
			case "Bosch":
				// This app_start carries only extras, with no package, class or URI.
				servletEditor.putString("app_start",
					"{\"extras\":{\"adapi:clearWebCacheOnSessionStart\":true,\"adapi:clearWebStorageOnSessionStart\":true,\"adapi:ignoreCertificateErrors\":true,\"adapi:ignoreWebAppErrors\":true,\"adapi:reloadOnNetworkConnect\":true}}");
				consoleEditor.putString("autoTimeServer", "ntp://time.corp-six.example");
				break;
			case "PADS4":
				servletEditor.putString("app_start", "{\"packageName\":\"com.pads4.viewer.iadea\"}");
				consoleEditor.putBoolean("demoModeEnabled", false);
				break;
			case "Ryarc":
				servletEditor.putString("app_start",
					"{\"action\":\"android.intent.action.MAIN\",\"className\":\"com.ryarc.cmplayer.views.player.ScreenPlayer\",\"packageName\":\"com.ryarc.cmplayer\"}");
				consoleEditor.putBoolean("demoModeEnabled", false);
				break;
			case "Visix":
				servletEditor.putString("app_start",
					"{\"action\":\"android.intent.action.VIEW\",\"className\":\"air.Connect10.AppEntry\",\"packageName\":\"air.Connect10\"}");
				consoleEditor.putBoolean("demoModeEnabled", false);
				break;
			case "directAd":
				servletEditor.putString("app_start",
					"{\"action\":\"android.intent.action.VIEW\",\"className\":\"com.directadnetwork.app.PlayActivity\",\"packageName\":\"com.directadnetwork.app\"}");
				consoleEditor.putBoolean("demoModeEnabled", false);
				break;
			case "SignComm":
				servletEditor.putString("app_start",
					"{\"action\":\"android.intent.action.VIEW\",\"className\":\"net.signcomm.mediaplayer.MainActivity\",\"packageName\":\"net.signcomm.mediaplayer\"}");
				consoleEditor.putBoolean("demoModeEnabled", false);
				WifiManagerCompat.from(this).wifiManager.setWifiEnabled(true);
				break;
			case "ViewSonic":
				consoleEditor.putBoolean("demoModeEnabled", false);
				break;
			case "EmergingSoft":
				consoleEditor.putBoolean("demoModeEnabled", false);
				playerEditor.putBoolean("htmlBodyBackgroundAttachmentFix", true);
				break;
			case "SpaceConnect":
				servletEditor.putString("app_start",
					"{\"packageName\":\"co.spaceconnect.apppanel\",\"extras\":{\"adapi:additionalPackages\":\"com.android.chrome,com.android.setting,com.android.packageinstaller\"}}");
				consoleEditor.putBoolean("disableAutoRecovery", true);
				consoleEditor.putBoolean("demoModeEnabled", false);
				break;
			case "Factory":
				servletEditor.putString("REBOOT_SCHEDULE", "{\"days\":[],\"time\":\"04:00\"}");
				consoleEditor.putBoolean("disablePowerSaveTimer", true);
				// Writes a system property directly, outside the editors, so it takes effect
				// whatever happens to the commits below.
				SystemPropertiesCompat.setProperty("persist.vendor.factory", "1");
				// Written to the public preferences, unlike the other keys of this variant.
				publicEditor.putString("powerSave", "off");
				break;
			case "WifiMonitor":
				servletEditor.putString("app_start",
					"{\"action\":\"android.intent.action.VIEW\",\"className\":\"com.iadea.player.SmilActivity\",\"packageName\":\"com.iadea.player\",\"uri\":\"http://monitor.maker.example/monitor_smil\"}");
				break;
			case "Fairview":
				servletEditor.putString("app_start",
					"{\"action\":\"android.intent.action.VIEW\",\"className\":\"com.iadea.player.SmilActivity\",\"packageName\":\"com.iadea.player\",\"uri\":\"http://connect.cms-seven.example\"}");
				consoleEditor.putString("autoTimeServer", "content");
				consoleEditor.putBoolean("demoModeEnabled", false);
				break;
			case "Deloitte":
				servletEditor.putString("app_start",
					"{\"action\":\"android.intent.action.VIEW\",\"className\":\"com.iadea.player.SmilActivity\",\"packageName\":\"com.iadea.player\",\"uri\":\"https://rooms.corp-eight.example/glance\"}");
				Settings.System.putString(getContentResolver(), "time_12_24", "24");
				((AlarmManager) getSystemService(ALARM_SERVICE)).setTimeZone("Europe/London");
				try {
					Locale locale = new Locale("en", "GB");
					// The inner catch swallows a failed reflective call, so the outer log line
					// only covers failures in building the Locale.
					try {
						LocalePickerCompat.updateLocaleMethod.invoke(null, locale);
					} catch (Exception e) { }
				} catch (Exception e) {
					Log.d(TAG, "failed to update locale: " + e);
				}
				break;
			case "GoBright":
				servletEditor.putString("app_start",
					"{\"packageName\":\"com.gobright.brightbooking.display\",\"extras\":[{\"name\":\"adapi:autoGrantRuntimePermission\",\"value\":true},{\"name\":\"adapi:additionalPackages\",\"value\":\"com.android.settings\"}]}");
				consoleEditor.putBoolean("demoModeEnabled", false);
				consoleEditor.putBoolean("disableNetworkAccess", true);
				// Adds the package to the notification-policy access list and keeps the existing
				// entries.
				addSecureSettingValues(getContentResolver(), "enabled_notification_policy_access_packages",
					"com.gobright.brightbooking.display");
				break;
			case "Pronestor":
				servletEditor.putString("app_start",
					"{\"action\":\"android.intent.action.VIEW\",\"className\":\"kioskandroid.kioskactivity\",\"packageName\":\"com.bitlayer.kiosk\"}");
				consoleEditor.putBoolean("demoModeEnabled", false);
				break;
			case "Wondersign":
				servletEditor.putString("app_start",
					"{\"action\":\"android.intent.action.VIEW\",\"className\":\"com.norrelio.player.SmilActivity\",\"packageName\":\"com.norrelio.player\",\"uri\":\"http://connect.cms-nine.example/playlist.smil\"}");
				consoleEditor.putBoolean("demoModeEnabled", false);
				break;
			case "SignChannel":
				servletEditor.putString("app_start", "{\"packageName\":\"com.scala.signchannel\"}");
				consoleEditor.putBoolean("demoModeEnabled", false);
				break;
			case "Bechtle":
				servletEditor.putString("app_start", "{\"packageName\":\"com.bechtle.belossmartdisplay\"}");
				consoleEditor.putBoolean("demoModeEnabled", false);
				break;
			case "MITSUBISHI-Sirius":
				// Writes app_fallback rather than app_start, so the start app is left as it is.
				servletEditor.putString("app_fallback",
					"{\"action\":\"android.intent.action.VIEW\",\"className\":\"com.norrelio.player.SmilActivity\",\"packageName\":\"com.norrelio.player\",\"uri\":\"http://localhost:8080/v2/user-data/usbdata/index.smil\"}");
				servletEditor.putString("REBOOT_SCHEDULE",
					"{\"days\":[\"Sun\",\"Mon\",\"Tue\",\"Wed\",\"Thu\",\"Fri\",\"Sat\"],\"time\":\"02:00\"}");
				// The serial-port entry is added only when the second flag set also holds OPS.
				if (careFlagsAlt.contains("OPS")) {
					hardwareEditor.putString("serial0", "{\"id\":0,\"driver\":\"MIT\"}");
				}
				consoleEditor.putString("autoTimeServer", "content");
				consoleEditor.putBoolean("demoModeEnabled", false);
				break;
			case "NexBoard":
				servletEditor.putString("app_start", "{\"packageName\":\"com.nexudusspacescheckin\"}");
				consoleEditor.putBoolean("demoModeEnabled", false);
				break;
			case "4YouSee":
				servletEditor.putString("app_start",
					"{\"action\":\"android.intent.action.MAIN\",\"className\":\"com.yousee.player.SplashActivity\",\"packageName\":\"com.yousee.player\"}");
				consoleEditor.putBoolean("demoModeEnabled", false);
				break;
			case "OnSignTV":
				servletEditor.putString("app_start",
					"{\"action\":\"android.intent.action.VIEW\",\"className\":\"tv.onsign.PlayActivity\",\"packageName\":\"tv.onsign\"}");
				consoleEditor.putBoolean("demoModeEnabled", false);
				break;
			case "Lexmark":
				servletEditor.putString("app_start",
					"{\"action\":\"android.intent.action.MAIN\",\"className\":\"com.lexmark.digitalendcap.activity.MainActivity\",\"packageName\":\"com.lexmark.digitalendcap\"}");
				consoleEditor.putBoolean("demoModeEnabled", false);
				break;
			case "AirVision":
				servletEditor.putString("app_start",
					"{\"action\":\"android.intent.action.VIEW\",\"className\":\"asia.air_vision.PlayActivity\",\"packageName\":\"asia.air_vision\"}");
				consoleEditor.putBoolean("demoModeEnabled", false);
				break;
			case "Atrium":
				servletEditor.putString("app_start",
					"{\"packageName\":\"com.zreyastechnology.atriumactivity\",\"className\":\"com.zreyastechnology.atriumactivity.ConfigActivity\",\"action\":\"android.intent.action.VIEW\"}");
				if (getPackageManager().hasSystemFeature("android.hardware.nfc.keyboard")) {
					Settings.Secure.putInt(getContentResolver(), "nfc_keyboard_enabled", 1);
					Settings.Secure.putString(getContentResolver(), "nfc_keyboard_options",
						"{\"onTagDiscovered\":[{\"data\": \"HidGlobal.pacs\",\"customBitOffset\": 34,\"customBitLength\": 13,\"format\": \"DEC\"},{\"keyCode\":\"KEYCODE_ENTER\"}]}");
				}
				break;
			case "EMS-TIAA":
				servletEditor.putString("app_start",
					"{\"action\":\"android.intent.action.VIEW\",\"className\":\"com.norrelio.player.SmilActivity\",\"packageName\":\"com.norrelio.player\",\"uri\":\"https://rooms.corp-ten.example/emsroomsignapp/\"}");
				// Stored under the key that updateGlobalProxy reads, so once the proxy helper
				// binds with globalProxy enabled, this becomes the device proxy.
				consoleEditor.putString("recommendedGlobalProxy",
					"{\"host\":\"proxy.corp-ten.example\",\"port\":8080,\"exclusionList\":[\"*.corp-ten.example\",\"localhost\"]}");
				// sntp is handled exactly like ntp in applyTimeSettings.
				consoleEditor.putString("autoTimeServer", "sntp://ntp.corp-ten.example");
				consoleEditor.putBoolean("demoModeEnabled", false);
				break;
			case "Hitachi-Dual":
				consoleEditor.putBoolean("demoModeEnabled", false);
				addDefaultWifiNetwork("MediaSpace_AP1", "WIFI_PASSWORD_1");
				break;
			case "SignChannelmrss":
				servletEditor.putString("app_start",
					"{\"action\":\"android.intent.action.VIEW\",\"className\":\"com.norrelio.player.SmilActivity\",\"packageName\":\"com.norrelio.player\",\"uri\":\"http://rss.cms-eleven.example/productId=IAMP003HD/frameId={$player-id}/firmware={$fw-version}\"}");
				consoleEditor.putBoolean("demoModeEnabled", false);
				break;
			case "Gingco":
				servletEditor.putString("app_start", "{\"packageName\":\"net.gingco.display\"}");
				break;
			default:
				break;
			}
		}
		// commit writes synchronously; all five editors are committed even when no flag matched.
		servletEditor.commit();
		hardwareEditor.commit();
		consoleEditor.commit();
		publicEditor.commit();
		playerEditor.commit();
	}

	/**
	 * Hands a mode and optional content to the bound screensaver helper in a Bundle. Without a
	 * bound helper it does nothing, and errors are logged rather than thrown.
	 */
	public final void setScreensaverMode(int mode, String content) {
		try {
			if (screensaverManager != null) {
				Bundle bundle = new Bundle();
				bundle.putInt("adapi:screensaver.mode", mode);
				bundle.putString("adapi:screensaver.content", content);
				((ScreensaverManagerService.ScreensaverManagerInternal) screensaverManager).getService().setScreensaverState(bundle);
			}
		} catch (Exception e) {
			Log.e(TAG, "", e);
		}
	}

	/**
	 * Runs once per service instance before any start command. It loads policy and defaults,
	 * brings stored settings up to version 5, and prepares the wake lock, notification channel and
	 * foreground notification that onStartCommand uses.
	 */
	@Override
	public final void onCreate() {
		super.onCreate();

		handler = new Handler();

		app = (SignageServiceApp) getApplication();
		policy = app.servicePolicy;
		defaults = app.defaultSettings;

		try {
			SharedPreferences servletPrefs = getSharedPreferences("adapi_servlet", MODE_PRIVATE);
			// Settings schema version. 0 (key absent) means a fresh install, 1 to 4 go through
			// migrateSettings, and 5 or more skips both. Example: a stored 3 runs
			// migrateSettings(3), which applies the steps for 4 and 5, and then 5 is written.
			final long SETTINGS_VERSION = 5L;
			long version = servletPrefs.getLong("version", 0L);

			if (version < SETTINGS_VERSION) {
				// Fresh-install defaults run in a fixed order: app settings, notification-policy
				// access for this package, audio, Global, Secure and System settings, Wi-Fi
				// networks, and last the legacy variants. Variant values therefore overwrite
				// defaults where they overlap.
				if (version <= 0L) {

					// New Installation

					PreferenceManagerService.trackerTypes.forEach(new AppSettingsApplier(app, defaults));

					defaults.appConfigs.forEach(new SettingsApplier(1, app));

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						try {
							addSecureSettingValues(getContentResolver(), "enabled_notification_policy_access_packages", getPackageName());
						} catch (Exception e) { }
					}

					// AudioManager

					try {
						AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);

						defaults.audioSettings.forEach(new SettingsApplier(2, audio));
					} catch (Exception e) {
						Log.e(TAG, "unable to set default Audio Settings");
					}

					// Settings.Global

					try {
						// Each settings group has its own try, so a failure in one group does not
						// stop the others.
						defaults.globalSettings.forEach(new SecureSettingsApplier(getContentResolver(), 1));
					} catch (Exception e) {
						Log.e(TAG, "unable to set default Android Global Settings");
					}

					// Settings.Secure

					try {
						defaults.secureSettings.forEach(new SecureSettingsApplier(getContentResolver(), 2));
					} catch (Exception e) {
						Log.e(TAG, "unable to set default Android Secure Settings");
					}

					// Settings.System

					try {
						defaults.systemSettings.forEach(new SecureSettingsApplier(getContentResolver(), 0));
					} catch (Exception e) {
						Log.e(TAG, "unable to set default Android System Settings");
					}

					// WifiConfiguration

					try {
						defaults.wifiNetworks.stream().forEach(new DeleteCallback(2, SignageService.this));
					} catch (Exception e) {
						Log.e(TAG, "unable to set default Android WiFi Networks");
					}

					final boolean enableLegacyVariants = getResources().getBoolean(R.bool.support_legacy_variants);

					if (enableLegacyVariants) {
						applyLegacyVariants();
					}
				} else {
					migrateSettings(version);
				}

				// Update version

				SharedPreferences.Editor servletEditor = servletPrefs.edit();

				// The version is written only if nothing above threw to the outer catch; otherwise
				// the next onCreate repeats the same upgrade.
				servletEditor.putLong("version", SETTINGS_VERSION);
				servletEditor.commit();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			getSharedPreferences("adapi_media_list", MODE_PRIVATE).edit();
		} catch (Exception e) {
			e.printStackTrace();
		}

		PowerManager manager = (PowerManager) getSystemService(POWER_SERVICE);
		// Partial wake lock, acquired on the first accepted start command and released in
		// onDestroy.
		wakeLock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);

		notificationService = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Request codes 5000 to 5003 keep this class's PendingIntents distinct; FLAG_IMMUTABLE is
		// required from API level S on.
		settingsIntent = PendingIntent.getActivity(this, 5000,
			new Intent(app.consoleIntent).setAction("com.norrelio.console.action.SETTINGS"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		Intent stopAction = new Intent(this, SignageService.class);
		stopAction.setAction("com.norrelio.console.action.STOP_SERVICE");
		PendingIntent.getService(this, 5001, stopAction, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		// Create a notification to keep the service running in the foreground

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// From API level O the channel must exist before the foreground notification is
			// posted; badges are turned off on it.
			NotificationHelper.prepare();
			(notificationChannel = NotificationHelper.createChannel(getString(R.string.app_name))).setShowBadge(false);

			try {
				notificationService.createNotificationChannel(notificationChannel);
			} catch (Exception e) {
				Log.e(TAG, "", e);
			}
		}

		Notification.Builder builder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			? NotificationHelper.createBuilder(this)
			: new Notification.Builder(this);

		// Tapping the notification opens the console settings activity through settingsIntent.
		serviceNotification = builder
			.setSmallIcon(R.drawable.ic_service)
			.setContentTitle(getString(R.string.app_name))
			.setContentText(getString(R.string.tap_to_settings))
			.setContentIntent(settingsIntent)
			.build();
	}

	/**
	 * Stops the start thread first so bindServices cannot keep binding. Then, only if startup
	 * finished, it quiets and unbinds the screensaver, NFC, BLE, overlay, discovery, HTTP and USB
	 * helpers, then the managers. Authentication is stopped before the user manager is unbound,
	 * and the watchdog and admin callbacks go last. Notifications and the wake lock are released
	 * even when startup never finished.
	 */
	@Override
	public final void onDestroy() {
		super.onDestroy();

		// Initialization canceled. Interrupt the start thread.

		if (startThread != null) {
			try {
				// join waits for the start thread; if bindServices ignores the interrupt, this
				// blocks until it returns.
				startThread.interrupt();
				startThread.join();
			} catch (Exception e) {

				// Do nothing.
			}
			startThread = null;
		}
		// Unbind the services.

		if (initialized) {
			if (screensaverConnection != null) {
				// The mode is set while the helper is still bound, because setScreensaverMode does
				// nothing once screensaverManager is null.
				setScreensaverMode(2, null);
				try {
					unbindService(screensaverConnection);
				} catch (Exception e) {

					// Do nothing.
				}
				screensaverManager = null;
				screensaverConnection = null;
			}

			if (logReceiver != null) {
				unregisterReceiver(logReceiver);
				logReceiver = null;
			}

			if (systemUpdateConnection != null) {
				try {
					unbindService(systemUpdateConnection);
				} catch (Exception e) {

					// Do nothing.
				}
				systemUpdateManager = null;
				systemUpdateConnection = null;
			}

			if (nfcConnection != null) {
				try {
					NfcTagApduService service = ((NfcTagApduService.NfcTagManagerInternal) nfcTagManager).getService();
					// Posts a task with a null tag to the NFC helper's own handler before
					// unbinding, the same call STOP_APP_LOCK makes.
					service.handler.post(new NfcTagTask(service, 6, null));
				} catch (Exception e) {

					// Do nothing.
				}
				try {
					unbindService(nfcConnection);
				} catch (Exception e) {

					// Do nothing.
				}
				nfcTagManager = null;
				nfcConnection = null;
			}

			if (bleConnection != null) {
				try {
					((BleManagerService.BleManagerInternal) bleManager).onNotifyBle(null);
				} catch (Exception e) {

					// Do nothing.
				}
				try {
					unbindService(bleConnection);
				} catch (Exception e) {

					// Do nothing.
				}
				bleManager = null;
				bleConnection = null;
			}

			if (overlayConnection != null) {
				// Overlay state is reset as STOP_APP_LOCK does, plus the status indicator, before
				// unbinding.
				try {
					((SignageAccessibilityService.OverlayManagerInternal) overlayManager).setUnlockRegionEnabled(false);
					((SignageAccessibilityService.OverlayManagerInternal) overlayManager).setOverlayConfig(null);
					((SignageAccessibilityService.OverlayManagerInternal) overlayManager).setStatusEnabled(false);
				} catch (Exception e) {

					// Do nothing.
				}
				try {
					unbindService(overlayConnection);
				} catch (Exception e) {

					// Do nothing.
				}
				overlayManager = null;
				inputManager = null;
				overlayConnection = null;
			}

			if (discoveryConnection != null) {
				try {
					unbindService(discoveryConnection);
				} catch (Exception e) {

					// Do nothing.
				}
				discoveryService = null;
				discoveryConnection = null;
			}

			// The HTTP server is stopped before its service is unbound.
			if (httpConnection != null) {
				try {
					((HttpService.HttpServiceInternal) httpService).getService().stopServer();
				} catch (Exception e) {

					// Do nothing.
				}
				try {
					unbindService(httpConnection);
				} catch (Exception e) {

					// Do nothing.
				}
				httpService = null;
				httpConnection = null;
			}

			if (usbConnection != null) {
				try {
					usbService.getService().stopMonitoring();
				} catch (Exception e) {

					// Do nothing.
				}
				try {
					unbindService(usbConnection);
				} catch (Exception e) {

					// Do nothing.
				}
				usbService = null;
				usbConnection = null;
			}

			if (usbDockConnection != null) {
				try {
					usbDockManager.stop();
				} catch (Exception e) {

					// Do nothing.
				}
				try {
					unbindService(usbDockConnection);
				} catch (Exception e) {

					// Do nothing.
				}
				usbDockManager = null;
				usbDockConnection = null;
			}

			if (fileConnection != null) {
				try {
					unbindService(fileConnection);
				} catch (Exception e) {

					// Do nothing.
				}
				fileManager = null;
				fileConnection = null;
			}

			if (taskConnection != null) {
				try {
					unbindService(taskConnection);
				} catch (Exception e) {

					// Do nothing.
				}
				taskManager = null;
				taskConnection = null;
			}

			if (solutionConnection != null) {
				try {
					unbindService(solutionConnection);
				} catch (Exception e) {

					// Do nothing.
				}
				solutionManager = null;
				solutionConnection = null;
			}

			if (sessionConnection != null) {
				try {
					unbindService(sessionConnection);
				} catch (Exception e) {

					// Do nothing.
				}
				sessionManager = null;
				sessionConnection = null;
			}

			if (calendarConnection != null) {
				try {
					unbindService(calendarConnection);
				} catch (Exception e) {

					// Do nothing.
				}
				calendarManager = null;
				calendarConnection = null;
			}

			if (certificateConnection != null) {
				try {
					unbindService(certificateConnection);
				} catch (Exception e) {

					// Do nothing.
				}
				certificateManager = null;
				certificateConnection = null;
			}

			if (proxyConnection != null) {
				try {
					unbindService(proxyConnection);
				} catch (Exception e) {

					// Do nothing.
				}
				proxyManager = null;
				proxyConnection = null;
			}

			// The pending reboot alarm is cancelled, and rebootScheduled is cleared below so
			// scheduleReboot returns early if it is called again.
			if (rebootIntent != null) {
				((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(rebootIntent);
				rebootIntent = null;
			}

			if (rebootReceiver != null) {
				unregisterReceiver(rebootReceiver);
			}

			rebootScheduled = false;

			// Stopping the time service under timeLock keeps a concurrent updateTimeSettings from
			// using it mid-shutdown.
			synchronized (timeLock) {
				if (networkTimeService != null) {
					networkTimeService.stop();
					networkTimeService = null;
					timeServers = null;
				}
			}

			// With the signageService policy off, Android's automatic time is handed back: if the
			// console had auto time on but the system setting is off, the preference is removed
			// and AUTO_TIME is set to 1.
			if (policy.isPolicyDisabled("signageService")) {
				SharedPreferences consolePrefs = getSharedPreferences("adapi_app_settings_key_com.norrelio.console", MODE_PRIVATE);
				boolean consoleAutoTime = consolePrefs.getBoolean("autoTimeEnabled", false);
				boolean systemAutoTime = Settings.Global.getInt(getContentResolver(), Settings.Global.AUTO_TIME, 0) != 0;

				if (consoleAutoTime && ! systemAutoTime) {
					consolePrefs.edit().remove("autoTimeEnabled").commit();
					Settings.Global.putInt(getContentResolver(), Settings.Global.AUTO_TIME, 1);
				}
			}
			// Unregisters the input listener and lets the monitor's thread finish queued messages
			// before it quits.
			InputDeviceMonitor monitor = inputMonitor;
			if (monitor != null) {
				InputManager.InputDeviceListener listener = monitor.listener;
				monitor.inputManager.unregisterInputDeviceListener(listener);
				monitor.thread.quitSafely();
				inputMonitor = null;
			}

			// These calls rely on bindServices having reached the listener step, which holds
			// whenever initialized is true.
			servletPrefs.unregisterOnSharedPreferenceChangeListener(servletPrefsListener);
			consolePrefs.unregisterOnSharedPreferenceChangeListener(consolePrefsListener);
			publicPrefs.unregisterOnSharedPreferenceChangeListener(publicPrefsListener);
			servletPrefs = null;
			consolePrefs = null;
			publicPrefs = null;
			servletPrefsListener = null;
			consolePrefsListener = null;
			publicPrefsListener = null;

			getContentResolver().unregisterContentObserver(globalTimeObserver);
			getContentResolver().unregisterContentObserver(globalDeviceNameObserver);
			getContentResolver().unregisterContentObserver(secureAccessibilityObserver);
			getContentResolver().unregisterContentObserver(secureScreensaverObserver);
			getContentResolver().unregisterContentObserver(systemScreenTimeObserver);

			try {
				// Lets the device admin reapply its timeout once the observers are gone.
				reapplyDeviceAdmin();
			} catch (Exception e) {

				// Do nothing.
			}
			try {
				// Undoes the 15000 ms keyguard_off_timeout that bindServices set by writing -1,
				// under the same settings-version check.
				if (SettingsCompat.settingsExVersion >= 20220104) {
					int timeout = Settings.Secure.getInt(resolver, "keyguard_off_timeout", -1);

					if (timeout != -1) {
						Settings.Secure.putInt(resolver, "keyguard_off_timeout", -1);
					}
				}
			} catch (Exception e) {

				// Do nothing.
			}

			// Authentication is stopped before the user manager is unbound, so the
			// AuthenticationService no longer holds it.
			stopAuthentication();

			if (licenseConnection != null) {
				try {
					unbindService(licenseConnection);
				} catch (Exception e) {

					// Do nothing.
				}
				licenseManager = null;
				licenseConnection = null;
			}

			if (userConnection != null) {
				try {
					unbindService(userConnection);
				} catch (Exception e) {

					// Do nothing.
				}
				userManager = null;
				userConnection = null;
			}

			if (notificationConnection != null) {
				try {
					unbindService(notificationConnection);
				} catch (Exception e) {

					// Do nothing.
				}
				notificationManager = null;
				notificationConnection = null;
			}

			if (logConnection != null) {
				try {
					unbindService(logConnection);
				} catch (Exception e) {

					// Do nothing.
				}
				logManager = null;
				logConnection = null;
			}

			if (preferenceConnection != null) {
				try {
					unbindService(preferenceConnection);
				} catch (Exception e) {

					// Do nothing.
				}
				preferenceManager = null;
				preferenceConnection = null;
			}

			// stopWatchdog also cancels the keep-alive alarm and unregisters the watchdog
			// receiver.
			stopWatchdog();

			deviceAdmin.removeCallbacks(adminCallbacks);

			initialized = false;
		}

		// Runs even when initialized is false, so an aborted start still drops its notification
		// and wake lock.
		notificationService.cancelAll();

		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
	}
	/**
	 * Binding also starts the service, so a client that only binds still triggers startup in
	 * onStartCommand. The binder is returned at once, before the helpers connect, so callers
	 * should check isReady.
	 */
	@Override
	public final IBinder onBind(Intent intent) {
		startService(new Intent(this, SignageService.class).setAction("com.norrelio.console.action.START_SERVICE"));

		return binder;
	}

	/**
	 * Dispatches on the intent action, and a null intent, as after a sticky restart, counts as
	 * START_SERVICE. Returns START_STICKY while the signageService policy is on, so the system
	 * restarts the service after it is killed, and START_NOT_STICKY otherwise.
	 */
	@Override
	public final int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		boolean startService = policy.isPolicyEnabled("signageService");

		String action = (intent == null)
			? "com.norrelio.console.action.START_SERVICE"
			: intent.getAction();

		switch (action) {
		case "com.norrelio.console.action.BOOT_COMPLETED":
		case "com.norrelio.console.action.START_SERVICE":
			// With the policy off, start requests are ignored and the service never enters the
			// foreground.
			if (startService) {
				if (startThread == null) {
					// Startup runs on its own thread. A failure is logged and leaves initialized
					// false, so onDestroy skips teardown, and because startThread stays set, a
					// later START_SERVICE does not retry.
					startThread = new Thread(new Runnable() {
						@Override
						public final void run() {
							try {
								deviceAdmin = DeviceAdminFactory.DEFAULT_INSTANCE.getDeviceAdmin(SignageService.this);
								deviceAdmin.addCallbacks(adminCallbacks);
								bindServices();
								initialized = true;
							} catch (Exception e) {
								Log.e(TAG, "unable to start service", e);
							}
						}
					}, "StartThread");
					startThread.start();
				}
				if (! wakeLock.isHeld()) {
					wakeLock.acquire();
				}
				if (! foregroundStarted) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
						// From API level Q the service types declared in the manifest are used.
						startForeground(4000, serviceNotification, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST);
					} else {
						startForeground(4000, serviceNotification);
					}
					foregroundStarted = true;
				}
			}
			break;
		case "com.norrelio.console.action.STOP_SERVICE":
			// stopForeground(false) keeps the notification; onDestroy then cancels all
			// notifications.
			if (foregroundStarted) {
				stopForeground(false);
				foregroundStarted = false;
			}
			stopSelf();
			break;
		case "com.norrelio.console.action.REBOOT":
			// Reboots only after 600,000 ms (10 minutes) of uptime. An alarm that arrives sooner
			// only reschedules, so a schedule firing just after boot does not reboot again
			// straight away.
			if (SystemClock.elapsedRealtime() >= 600000L) {
				long delay = 0L;

				// When the scheduler's flag set holds the listed entry, a database-close task runs
				// first and the reboot waits 15,000 ms for it.
				if (RebootScheduler.adapiSet.contains("Scala")) {
					// Close the Scala database before rebooting.

					new RebootScheduler.ScalaCloseDBTask().execute();
					delay = 15000L;
				}

				// A DeviceAdmin is fetched here rather than read from the field, which stays null
				// until the start thread runs.
				DeviceAdmin deviceAdmin = DeviceAdminFactory.DEFAULT_INSTANCE.getDeviceAdmin(this);

				new Handler().postDelayed(new RebootScheduler.RebootRunnable(deviceAdmin), delay);
			}
			// Arms the next alarm from the current schedule.
			scheduleReboot();
			break;
		case "com.norrelio.console.action.START_APP_LOCK":
			appLocked = true;

			// Each helper call has its own try, so an unbound helper (its null field throws on
			// use) is skipped without stopping the rest.
			try {
				((SignageAccessibilityService.OverlayManagerInternal) overlayManager).setUnlockRegionEnabled(true);
				((SignageAccessibilityService.OverlayManagerInternal) overlayManager).setOverlayConfig(intent.getStringExtra("OVERLAY_CONTENT"));
			} catch (Exception e) {

				// Do nothing.
			}
			try {
				((BleManagerService.BleManagerInternal) bleManager).onNotifyBle(intent.getStringExtra("BLE_ADVERTISING"));
			} catch (Exception e) {

				// Do nothing.
			}
			try {
				String nfcTag = intent.getStringExtra("NFC_TAG");
				NfcTagApduService service = ((NfcTagApduService.NfcTagManagerInternal) nfcTagManager).getService();
				service.handler.post(new NfcTagTask(service, 6, nfcTag));
			} catch (Exception e) {

				// Do nothing.
			}
			// Screensaver mode defaults to 3 when the extra is missing.
			setScreensaverMode(intent.getIntExtra("SCREENSAVER_MODE", 3), intent.getStringExtra("SCREENSAVER_CONTENT"));

			try {
				// A given policy_control string is written to Global settings; without one, the
				// row is deleted so no earlier value lingers.
				String policyControl = intent.getStringExtra("GLOBAL_SETTINGS_POLICY_CONTROL");

				if (policyControl != null) {
					Settings.Global.putString(getContentResolver(), "policy_control", policyControl);
				} else {
					getContentResolver().delete(Settings.Global.getUriFor("policy_control"), null, null);
				}
			} catch (Exception e) {

				// Do nothing.
			}
			break;
		case "com.norrelio.console.action.STOP_APP_LOCK":
			appLocked = false;

			try {
				((SignageAccessibilityService.OverlayManagerInternal) overlayManager).setUnlockRegionEnabled(false);
				((SignageAccessibilityService.OverlayManagerInternal) overlayManager).setOverlayConfig(null);
			} catch (Exception e) {

				// Do nothing.
			}
			try {
				((BleManagerService.BleManagerInternal) bleManager).onNotifyBle(null);
			} catch (Exception e) {

				// Do nothing.
			}
			try {
				NfcTagApduService service = ((NfcTagApduService.NfcTagManagerInternal) nfcTagManager).getService();
				service.handler.post(new NfcTagTask(service, 6, null));
			} catch (Exception e) {

				// Do nothing.
			}
			setScreensaverMode(intent.getIntExtra("SCREENSAVER_MODE", 3), intent.getStringExtra("SCREENSAVER_CONTENT"));

			try {
				getContentResolver().delete(Settings.Global.getUriFor("policy_control"), null, null);
			} catch (Exception e) {

				// Do nothing.
			}
			break;
		case "com.norrelio.console.action.INTERNAL_SERVICE_CONNECTED":
			// These binders come from in-process services, so they are cast directly to the
			// internal interfaces rather than wrapped with asInterface.
			if (intent.hasExtra("OVERLAY_MANAGER")) {
				overlayManager = (IOverlayManagerInternal) intent.getExtras().getBinder("OVERLAY_MANAGER");
			}
			if (intent.hasExtra("INPUT_MANAGER")) {
				inputManager = (IInputManagerInternal) intent.getExtras().getBinder("INPUT_MANAGER");
			}
			if (intent.hasExtra("NFC_TAG_MANAGER")) {
				nfcTagManager = (INfcTagManagerInternal) intent.getExtras().getBinder("NFC_TAG_MANAGER");
			}
			break;
		case "com.norrelio.console.action.SHOW_STATUS_INDICATOR":
			try {
				((SignageAccessibilityService.OverlayManagerInternal) overlayManager).setStatusEnabled(true);
			} catch (Exception e) {

				// Do nothing.
			}
			break;
		case "com.norrelio.console.action.HIDE_STATUS_INDICATOR":
			try {
				((SignageAccessibilityService.OverlayManagerInternal) overlayManager).setStatusEnabled(false);
			} catch (Exception e) {

				// Do nothing.
			}
			break;
		case "com.norrelio.console.action.KEEPALIVE":
			scheduleKeepAlive();
			break;
		default:
			// Unknown actions are logged; the return value below still follows the policy.
			Log.w(TAG, "action '" + action + "' is not supported");
		}
		return startService ? START_STICKY : START_NOT_STICKY;
	}

	/**
	 * Runs once on the start thread. A watchdog is fed 5 minutes while binding, and each helper is
	 * bound only if its connection field is null, which is stored only when bindService does not
	 * throw. Preference listeners and settings observers are registered among the bindings, then
	 * the policy-driven features start: input monitor, network time, reboot, proxy and
	 * screensaver. Finally the watchdog is disarmed and the keep-alive cycle begins.
	 */
	public final void bindServices() {
		// Setup watchdog.
		watchdog = new SystemWatchdog(this);

		watchdogReceiver = new BroadcastReceiver() {
			@Override
			public final void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// Stops the watchdog on an explicit request or when the device shuts down.
				if ("com.norrelio.console.action.STOP_WATCHDOG".equals(action) ||
				    Intent.ACTION_SHUTDOWN.equals(action)) {
					stopWatchdog();
				}
			}
		};

		IntentFilter reboot = new IntentFilter();
		reboot.addAction("com.norrelio.console.action.STOP_WATCHDOG");
		reboot.addAction(Intent.ACTION_SHUTDOWN);
		registerReceiver(watchdogReceiver, reboot);

		// 5 × 60 × 1000 = 300,000 ms, the value fed before the binding steps below.
		if (watchdog != null) watchdog.feed(5L * (60L * 1000L));

		// Bind Preference Service

		if (preferenceConnection == null) {
			final ServiceConnection connection = new ServiceConnection() {
				@Override
				public final void onServiceConnected(ComponentName name, IBinder service) {
					preferenceManager = IPreferenceManager.Stub.asInterface(service);
				}
				@Override
				public final void onServiceDisconnected(ComponentName name) {
					preferenceManager = null;
				}
			};
			try {
				// BIND_AUTO_CREATE creates the helper if it is not running; BIND_IMPORTANT raises
				// its priority to this service's level.
				bindService(new Intent(this, PreferenceManagerService.class), connection, BIND_IMPORTANT | BIND_AUTO_CREATE);
				preferenceConnection = connection;
			} catch (Exception e) {
				Log.e(TAG, "unable to bind PreferenceManagerService", e);
			}
		}

		// Bind Log Service

		if (logConnection == null) {
			final ServiceConnection connection = new ServiceConnection() {
				@Override
				public final void onServiceConnected(ComponentName name, IBinder service) {
					logManager = ILogManager.Stub.asInterface(service);
				}
				@Override
				public final void onServiceDisconnected(ComponentName name) {
					logManager = null;
				}
			};
			try {
				bindService(new Intent(this, LogManagerService.class), connection, BIND_IMPORTANT | BIND_AUTO_CREATE);
				logConnection = connection;
			} catch (Exception e) {
				Log.e(TAG, "unable to bind LogManagerService", e);
			}
		}

		// Bind Notification Service

		if (notificationConnection == null) {
			final ServiceConnection connection = new ServiceConnection() {
				@Override
				public final void onServiceConnected(ComponentName name, IBinder service) {
					notificationManager = INotificationManager.Stub.asInterface(service);
				}
				@Override
				public final void onServiceDisconnected(ComponentName name) {
					notificationManager = null;
				}
			};
			try {
				bindService(new Intent(this, NotificationManagerService.class), connection, BIND_IMPORTANT | BIND_AUTO_CREATE);
				notificationConnection = connection;
			} catch (Exception e) {
				Log.e(TAG, "unable to bind NotificationManagerService", e);
			}
		}

		// Start Authentication Service

		AuthenticationService authService = new AuthenticationService();

		// Registered in ManagerFactory under the service's own lock, the lock that
		// updateAuthentication and stopAuthentication also take.
		synchronized (authService) {
			ManagerFactory.setManager(authService);
		}
		authService.start();

		// REQUEST_TOKEN and EXPIRE_TOKEN broadcasts re-run updateAuthentication, so policy changes
		// are picked up.
		userChangeReceiver = new BroadcastReceiver() {
			@Override
			public final void onReceive(Context context, Intent intent) {
				updateAuthentication(SignageService.this);
			}
		};

		IntentFilter userChange = new IntentFilter();
		userChange.addAction("norrelio.intent.action.REQUEST_TOKEN");
		userChange.addAction("norrelio.intent.action.EXPIRE_TOKEN");
		registerReceiver(userChangeReceiver, userChange);

		// Bind User Service

		if (userConnection == null) {
			final ServiceConnection connection = new ServiceConnection() {
				@Override
				public final void onServiceConnected(ComponentName name, IBinder service) {
					// On connect the auth service gets the new user manager and the secureKeyguard
					// policy may clear the session; on disconnect the auth service is updated with
					// null.
					userManager = IUserManager.Stub.asInterface(service);
					updateAuthentication(SignageService.this);
					updateSecureKeyguard(SignageService.this);
				}
				@Override
				public final void onServiceDisconnected(ComponentName name) {
					userManager = null;
					updateAuthentication(SignageService.this);
				}
			};
			try {
				bindService(new Intent(this, UserManagerService.class), connection, BIND_IMPORTANT | BIND_AUTO_CREATE);
				userConnection = connection;
			} catch (Exception e) {
				Log.e(TAG, "unable to bind UserManagerService", e);
			}
		}

		// Bind License Service

		if (licenseConnection == null) {
			final ServiceConnection connection = new ServiceConnection() {
				@Override
				public final void onServiceConnected(ComponentName name, IBinder service) {
					licenseManager = ILicenseManager.Stub.asInterface(service);
				}
				@Override
				public final void onServiceDisconnected(ComponentName name) {
					licenseManager = null;
				}
			};
			try {
				bindService(new Intent(this, LicenseManagerService.class), connection, BIND_IMPORTANT | BIND_AUTO_CREATE);
				licenseConnection = connection;
			} catch (Exception e) {
				Log.e(TAG, "unable to bind LicenseManagerService", e);
			}
		}

		// Register Preference Change Listener

		servletPrefs = getSharedPreferences("adapi_servlet", MODE_PRIVATE);
		servletPrefs.registerOnSharedPreferenceChangeListener(servletPrefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public final void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
				// Reschedules only while reboots are armed, so editing the schedule after
				// STOP_REBOOT has no effect.
				if ("REBOOT_SCHEDULE".equals(key)) {
					if (rebootScheduled) {
						scheduleReboot();
					}
				}
			}
		});
		consolePrefs = getSharedPreferences("adapi_app_settings_key_com.norrelio.console", MODE_PRIVATE);
		consolePrefs.registerOnSharedPreferenceChangeListener(consolePrefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public final void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
				// Time keys call updateTimeSettings(true), so preferences win and are pushed to
				// Android. The settings observer calls it with false instead, so a change made in
				// the system settings wins.
				if ("autoTimeEnabled".equals(key) || "autoTimeServer".equals(key)) {
					updateTimeSettings(true);
				} else if ("disableTouchScreen".equals(key)) {
					updateTouchScreen();
				} else if ("recommendedGlobalProxy".equals(key)) {
					updateGlobalProxy(SignageService.this);
				}
			}
		});
		publicPrefs = getSharedPreferences("adapi_app_settings_key_public", MODE_PRIVATE);
		publicPrefs.registerOnSharedPreferenceChangeListener(publicPrefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public final void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
				if ("playerName".equals(key)) {
					updateDeviceName();
				}
			}
		});
		// Register Content Observer

		resolver = getContentResolver();
		// Observers run on the handler made in onCreate; each swallows exceptions, so one failed
		// update does not crash the service.
		globalTimeObserver = new ContentObserver(handler) {
			@Override
			public final void onChange(boolean selfChange) {
				try {
					updateTimeSettings(false);
				} catch (Exception e) { }
			}
		};
		globalDeviceNameObserver = new ContentObserver(handler) {
			@Override
			public final void onChange(boolean selfChange) {
				try {
					updateDeviceName();
				} catch (Exception e) { }
			}
		};
		secureAccessibilityObserver = new ContentObserver(handler) {
			@Override
			public final void onChange(boolean selfChange) {
				try {
					updateAccessibilityService();
				} catch (Exception e) { }
			}
		};
		secureScreensaverObserver = new ContentObserver(handler) {
			@Override
			public final void onChange(boolean selfChange) {
				try {
					updateScreensaverSettings();
				} catch (Exception e) { }
			}
		};
		systemScreenTimeObserver = new ContentObserver(handler) {
			@Override
			public final void onChange(boolean selfChange) {
				try {
					reapplyDeviceAdmin();
				} catch (Exception e) { }
			}
		};

		// notifyForDescendants is false, so each observer fires only for its exact setting URI.
		for (String key : timeSettingKeys) {
			resolver.registerContentObserver(
				Settings.Global.getUriFor(key),
				false, globalTimeObserver);
		}
		for (String key : deviceNameKeys) {
			resolver.registerContentObserver(
				Settings.Global.getUriFor(key),
				false, globalDeviceNameObserver);
		}
		for (String key : accessibilityKeys) {
			resolver.registerContentObserver(
				Settings.Secure.getUriFor(key),
				false, secureAccessibilityObserver);
		}
		for (String key : screensaverKeys) {
			resolver.registerContentObserver(
				Settings.Secure.getUriFor(key),
				false, secureScreensaverObserver);
		}
		for (String key : screenTimeoutKeys) {
			resolver.registerContentObserver(
				Settings.System.getUriFor(key),
				false, systemScreenTimeObserver);
		}
		try {
			reapplyDeviceAdmin();
		} catch (Exception e) {
			Log.e(TAG, "unable to initialize system settings", e);
		}
		try {
			// When the settings extension is at least the checked version, keyguard_off_timeout is
			// held at 15000 ms; onDestroy sets it back to -1.
			if (SettingsCompat.settingsExVersion >= 20220104) {
				int timeout = Settings.Secure.getInt(resolver, "keyguard_off_timeout", -1);

				if (timeout != 15000) {
					Settings.Secure.putInt(resolver, "keyguard_off_timeout", 15000);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "unable to initialize secure settings", e);
		}

		// Applies accessibility, screensaver and device-name settings once now; the observers
		// above handle later changes.
		updateAccessibilityService();
		updateScreensaverSettings();
		updateDeviceName();

		policy.isPolicyEnabled("deviceManagement");

		if (policy.isPolicyEnabled("inputMonitor")) {
			// The monitor must exist before updateTouchScreen, which returns early while
			// inputMonitor is null.
			if (inputMonitor == null) {
				InputDeviceMonitor monitor = new InputDeviceMonitor();
				monitor.onCreate(this);
				inputMonitor = monitor;

				updateTouchScreen();
			}
		}

		if (policy.isPolicyEnabled("autoTime")) {
			startNetworkTimeUpdate();
		}
		if (policy.isPolicyEnabled("reboot")) {
			// rebootScheduled must be true before scheduleReboot, which returns at once otherwise.
			rebootScheduled = true;
			scheduleReboot();
		}

		// Bind LocalProxy Service

		if (policy.isPolicyEnabled("globalProxy")) {
			if (proxyConnection == null) {
				final ServiceConnection connection = new ServiceConnection() {
					@Override
					public final void onServiceConnected(ComponentName name, IBinder service) {
						// updateGlobalProxy needs proxyManager, so the proxy is applied from this
						// callback rather than during binding.
						proxyManager = IProxyManager.Stub.asInterface(service);
						updateGlobalProxy(SignageService.this);
					}
					@Override
					public final void onServiceDisconnected(ComponentName name) {
						proxyManager = null;
					}
				};
				try {
					bindService(new Intent(this, ProxyManagerService.class), connection, BIND_IMPORTANT | BIND_AUTO_CREATE);
					proxyConnection = connection;
				} catch (Exception e) {
					Log.e(TAG, "unable to bind ProxyManagerService", e);
				}
			}
		}

		// Bind Certificate Service

		if (certificateConnection == null) {
			final ServiceConnection connection = new ServiceConnection() {
				@Override
				public final void onServiceConnected(ComponentName name, IBinder service) {
					certificateManager = ICertificateManager.Stub.asInterface(service);
				}
				@Override
				public final void onServiceDisconnected(ComponentName name) {
					certificateManager = null;
				}
			};
			try {
				bindService(new Intent(this, CertificateManagerService.class), connection, BIND_IMPORTANT | BIND_AUTO_CREATE);
				certificateConnection = connection;
			} catch (Exception e) {
				Log.e(TAG, "unable to bind CertificateManagerService", e);
			}
		}

		// Bind Calendar Service

		if (calendarConnection == null) {
			final ServiceConnection connection = new ServiceConnection() {
				@Override
				public final void onServiceConnected(ComponentName name, IBinder service) {
					calendarManager = ICalendarManager.Stub.asInterface(service);
				}
				@Override
				public final void onServiceDisconnected(ComponentName name) {
					calendarManager = null;
				}
			};
			try {
				bindService(new Intent(this, CalendarManagerService.class), connection, BIND_IMPORTANT | BIND_AUTO_CREATE);
				calendarConnection = connection;
			} catch (Exception e) {
				Log.e(TAG, "unable to bind CalendarManagerService", e);
			}
		}

		// Bind Session Service

		if (sessionConnection == null) {
			final ServiceConnection connection = new ServiceConnection() {
				@Override
				public final void onServiceConnected(ComponentName name, IBinder service) {
					sessionManager = ISessionManager.Stub.asInterface(service);
				}
				@Override
				public final void onServiceDisconnected(ComponentName name) {
					sessionManager = null;
				}
			};
			try {
				bindService(new Intent(this, SessionManagerService.class), connection, BIND_IMPORTANT | BIND_AUTO_CREATE);
				sessionConnection = connection;
			} catch (Exception e) {
				Log.e(TAG, "unable to bind SessionManagerService", e);
			}
		}

		// Bind Solution Service

		if (solutionConnection == null) {
			final ServiceConnection connection = new ServiceConnection() {
				@Override
				public final void onServiceConnected(ComponentName name, IBinder service) {
					solutionManager = ISolutionManager.Stub.asInterface(service);
				}
				@Override
				public final void onServiceDisconnected(ComponentName name) {
					solutionManager = null;
				}
			};
			try {
				bindService(new Intent(this, SolutionManagerService.class), connection, BIND_IMPORTANT | BIND_AUTO_CREATE);
				solutionConnection = connection;
			} catch (Exception e) {
				Log.e(TAG, "unable to bind SolutionManagerService", e);
			}
		}

		// Bind Task Service

		if (taskConnection == null) {
			final ServiceConnection connection = new ServiceConnection() {
				@Override
				public final void onServiceConnected(ComponentName name, IBinder service) {
					taskManager = ITaskManager.Stub.asInterface(service);
				}
				@Override
				public final void onServiceDisconnected(ComponentName name) {
					taskManager = null;
				}
			};
			try {
				bindService(new Intent(this, TaskManagerService.class), connection, BIND_IMPORTANT | BIND_AUTO_CREATE);
				taskConnection = connection;
			} catch (Exception e) {
				Log.e(TAG, "unable to bind TaskManagerService", e);
			}
		}

		// Bind File Service

		if (fileConnection == null) {
			final ServiceConnection connection = new ServiceConnection() {
				@Override
				public final void onServiceConnected(ComponentName name, IBinder service) {
					fileManager = IFileManager.Stub.asInterface(service);
				}
				@Override
				public final void onServiceDisconnected(ComponentName name) {
					fileManager = null;
				}
			};
			try {
				bindService(new Intent(this, FileManagerService.class), connection, BIND_IMPORTANT | BIND_AUTO_CREATE);
				fileConnection = connection;
			} catch (Exception e) {
				Log.e(TAG, "unable to bind FileManagerService", e);
			}
		}

		// Bind UsbDock Service

		if (usbDockConnection == null) {
			final ServiceConnection connection = new ServiceConnection() {
				@Override
				public final void onServiceConnected(ComponentName name, IBinder service) {
					usbDockManager = IUsbDockManager.Stub.asInterface(service);
				}
				@Override
				public final void onServiceDisconnected(ComponentName name) {
					usbDockManager = null;
				}
			};
			try {
				bindService(new Intent(this, UsbDockManagerService.class), connection, BIND_IMPORTANT | BIND_AUTO_CREATE);
				usbDockConnection = connection;
			} catch (Exception e) {
				Log.e(TAG, "unable to bind UsbDockManagerService", e);
			}
		}

		// Bind Usb Service

		if (usbConnection == null) {
			final ServiceConnection connection = new ServiceConnection() {
				@Override
				public final void onServiceConnected(ComponentName name, IBinder service) {
					// The binder is cast to the in-process type, which works only because
					// USBService runs in this process.
					usbService = (USBService.UsbServiceInternal) service;
					// Starts the USB stick monitoring; USBService reaches the managers through this binder.
					usbService.initialize(binder);
				}
				@Override
				public final void onServiceDisconnected(ComponentName name) {
					usbService = null;
				}
			};
			try {
				bindService(new Intent(this, USBService.class), connection, BIND_IMPORTANT | BIND_AUTO_CREATE);
				usbConnection = connection;
			} catch (Exception e) {
				Log.e(TAG, "unable to bind UsbService", e);
			}
		}

		// Bind Http Service

		if (httpConnection == null) {
			final ServiceConnection connection = new ServiceConnection() {
				@Override
				public final void onServiceConnected(ComponentName name, IBinder service) {
					httpService = (IHttpServiceInternal) service;
					// Same call as the discovery callback; whichever connects second finds both
					// services bound.
					startNetworkServices(SignageService.this);
				}
				@Override
				public final void onServiceDisconnected(ComponentName name) {
					httpService = null;
				}
			};
			try {
				bindService(new Intent(this, HttpService.class), connection, BIND_IMPORTANT | BIND_AUTO_CREATE);
				httpConnection = connection;
			} catch (Exception e) {
				Log.e(TAG, "unable to bind HttpService", e);
			}
		}

		// Bind Discovery Service

		if (discoveryConnection == null) {
			final ServiceConnection connection = new ServiceConnection() {
				@Override
				public final void onServiceConnected(ComponentName name, IBinder service) {
					discoveryService = (IDiscoveryServiceInternal) service;
					startNetworkServices(SignageService.this);
				}
				@Override
				public final void onServiceDisconnected(ComponentName name) {
					discoveryService = null;
				}
			};
			try {
				bindService(new Intent(this, UPnPService.class), connection, BIND_IMPORTANT | BIND_AUTO_CREATE);
				discoveryConnection = connection;
			} catch (Exception e) {
				Log.e(TAG, "unable to bind DiscoveryService", e);
			}
		}

		// Bind Accessibility Service

		if (overlayConnection == null) {
			final ServiceConnection connection = new ServiceConnection() {
				@Override
				public final void onServiceConnected(ComponentName name, IBinder service) {
					// The accessibility framework's binder: the service sends its own back through INTERNAL_SERVICE_CONNECTED.
					startService(new Intent(SignageService.this, SignageAccessibilityService.class).setAction("com.norrelio.console.action.INTERNAL_SERVICE_CONNECTED"));
				}
				@Override
				public final void onServiceDisconnected(ComponentName name) {
					overlayManager = null;
					inputManager = null;
				}
			};
			try {
				bindService(new Intent(this, SignageAccessibilityService.class), connection, BIND_IMPORTANT | BIND_AUTO_CREATE);
				overlayConnection = connection;
			} catch (Exception e) {
				Log.e(TAG, "unable to bind SignageAccessibilityService", e);
			}
		}

		// Bind Ble Service

		if (bleConnection == null) {
			final ServiceConnection connection = new ServiceConnection() {
				@Override
				public final void onServiceConnected(ComponentName name, IBinder service) {
					bleManager = (IBleManagerInternal) service;
				}
				@Override
				public final void onServiceDisconnected(ComponentName name) {
					bleManager = null;
				}
			};
			try {
				bindService(new Intent(this, BleManagerService.class), connection, BIND_IMPORTANT | BIND_AUTO_CREATE);
				bleConnection = connection;
			} catch (Exception e) {
				Log.e(TAG, "unable to bind BleManagerService", e);
			}
		}

		// Bind Nfc Tag  Service

		if (nfcConnection == null) {
			final ServiceConnection connection = new ServiceConnection() {
				@Override
				public final void onServiceConnected(ComponentName name, IBinder service) {
					// The NFC framework's binder: the service sends its own back through INTERNAL_SERVICE_CONNECTED.
					startService(new Intent(SignageService.this, NfcTagApduService.class).setAction("com.norrelio.console.action.INTERNAL_SERVICE_CONNECTED"));
				}
				@Override
				public final void onServiceDisconnected(ComponentName name) {
					nfcTagManager = null;
				}
			};
			try {
				bindService(new Intent(this, NfcTagApduService.class), connection, BIND_IMPORTANT | BIND_AUTO_CREATE);
				nfcConnection = connection;
			} catch (Exception e) {
				Log.e(TAG, "unable to bind NfcTagManagerService", e);
			}
		}

		// Bind System Update Service

		if (systemUpdateConnection == null) {
			final ServiceConnection connection = new ServiceConnection() {
				@Override
				public final void onServiceConnected(ComponentName name, IBinder service) {
					systemUpdateManager = ISystemUpdateManager.Stub.asInterface(service);
				}
				@Override
				public final void onServiceDisconnected(ComponentName name) {
					systemUpdateManager = null;
				}
			};
			try {
				bindService(new Intent(this, SystemUpdateManagerService.class), connection, BIND_IMPORTANT | BIND_AUTO_CREATE);
				systemUpdateConnection = connection;
			} catch (Exception e) {
				Log.e(TAG, "unable to bind SystemUpdateManagerService", e);
			}
		}

		// Create Log Receiver

		logReceiver = new BroadcastReceiver () {
			@Override
			public final void onReceive(Context context, Intent intent) {
			}
		};

		try {
			IntentFilter logUpdate = new IntentFilter();

			logUpdate.addAction("norrelio.intent.action.LOG_CHANGED");
			logUpdate.addDataType("text/plain");

			// The filter carries a text/plain data type, so only LOG_CHANGED intents with that
			// type match.
			registerReceiver(logReceiver, logUpdate);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Bind Screensaver Service

		if (policy.isPolicyEnabled("screensaver")) {
			if (screensaverConnection == null) {
				final ServiceConnection connection = new ServiceConnection() {
					@Override
					public final void onServiceConnected(ComponentName name, IBinder service) {
						screensaverManager = (IScreensaverManagerInternal) service;
					}
					@Override
					public final void onServiceDisconnected(ComponentName name) {
						screensaverManager = null;
					}
				};
				try {
					bindService(new Intent(this, ScreensaverManagerService.class), connection, BIND_IMPORTANT | BIND_AUTO_CREATE);
					screensaverConnection = connection;
				} catch (Exception e) {
					Log.e(TAG, "unable to bind ScreensaverManagerService", e);
				}
			}
		}

		// Disarm watchdog.

		SystemWatchdog watchdog = this.watchdog;
		if (watchdog != null) {
			// After binding, the watchdog is fed Long.MAX_VALUE and disarmed; from here
			// scheduleKeepAlive re-feeds it with 20 minutes.
			watchdog.feed(Long.MAX_VALUE);
			this.watchdog.disarm();
		}

		// Schedule keep alive alarm.

		scheduleKeepAlive();
	}

	/**
	 * Creates and starts the time service once, then applies the time settings. timeServers is
	 * reset first, so the first list is sent even if it equals the last one. updateTimeSettings
	 * takes timeLock again, which works because Java monitors are reentrant.
	 */
	public final void startNetworkTimeUpdate() {
		synchronized (timeLock) {
			if (networkTimeService == null) {
				NetworkTimeUpdateService service = networkTimeService = new NetworkTimeUpdateService(this);
				timeServers = null;
				service.start();

				updateTimeSettings(false);
			}
		}
	}

	/**
	 * Removes the AuthenticationService from ManagerFactory under its lock, interrupts its thread,
	 * and unregisters the token broadcast receiver.
	 */
	public final void stopAuthentication() {
		AuthenticationService authService = (AuthenticationService) ManagerFactory.getManager();
		if (authService != null) {
			synchronized (authService) {
				ManagerFactory.removeManager(authService);
			}
			authService.interrupt();
		}
		BroadcastReceiver receiver = userChangeReceiver;
		if (receiver != null) {
			unregisterReceiver(receiver);
			userChangeReceiver = null;
		}
	}

	/**
	 * Closes the watchdog once. The fired flag, checked and set under the watchdog's lock, makes a
	 * second call skip the write and close, and notify wakes one thread waiting on the watchdog.
	 * It then cancels the keep-alive alarm and its PendingIntent so no further KEEPALIVE arrives,
	 * and unregisters the receiver.
	 */
	public final void stopWatchdog() {
		SystemWatchdog watchdog = this.watchdog;
		if (watchdog != null) {
			synchronized (watchdog) {
				if (!watchdog.fired) {
					FileOutputStream stream = watchdog.watchdogStream;
					if (stream != null) {
						// Write 'V' before closing the watchdog.
						try {
							stream.write('V');
						} catch (Exception e) { }
						try {
							watchdog.watchdogStream.close();
						} catch (Exception e) { }
					}
					watchdog.fired = true;
					watchdog.notify();
				}
			}
			this.watchdog = null;
		}
		if (keepAliveIntent != null) {
			((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(keepAliveIntent);
			keepAliveIntent.cancel();
			keepAliveIntent = null;
		}
		BroadcastReceiver receiver = watchdogReceiver;
		if (receiver != null) {
			unregisterReceiver(receiver);
			watchdogReceiver = null;
		}
	}

	/**
	 * Adds this app's accessibility service to the enabled list and keeps the other entries;
	 * skipped when the policy does not use the overlay. The observer on the same key runs this
	 * again after any change, so a removed entry is put back.
	 */
	public final void updateAccessibilityService() {
		if (!policy.useAccessibilityOverlay()) {
			return;
		}
		try {
			addSecureSettingValues(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
				new ComponentName(this, SignageAccessibilityService.class).flattenToString());
		} catch (Exception e) {
			Log.e(TAG, "unable to update screensaver system settings", e);
		}
	}

	/**
	 * Uses playerName, or the device UUID when the name is empty or unreadable. device_name is
	 * written only when it differs, so the observer call that the write triggers finds nothing to
	 * change.
	 */
	public final void updateDeviceName() {
		if (!policy.isPolicyEnabled("deviceName")) {
			return;
		}
		String name;
		try {
			name = publicPrefs.getString("playerName", null);
		} catch (Throwable e) {
			name = null;
		}
		try {
			if (TextUtils.isEmpty(name)) {
				name = BuildCompat.ADAPI.getUuid(this);
			}
			if (!name.equals(Settings.Global.getString(resolver, "device_name"))) {
				Settings.Global.putString(resolver, "device_name", name);
			}
		} catch (Throwable e) {
			Log.w(TAG, "unable to set device name");
		}
	}

	/**
	 * Sends the stored disableTouchScreen value to the monitor's handler as message 1, or null
	 * when the key is missing or not a boolean.
	 */
	public final void updateTouchScreen() {
		if (inputMonitor == null) {
			return;
		}
		SharedPreferences prefs = getSharedPreferences("adapi_app_settings_key_com.norrelio.console", MODE_PRIVATE);
		Boolean disabled = null;

		if (prefs.contains("disableTouchScreen")) {
			try {
				disabled = prefs.getBoolean("disableTouchScreen", false);
			} catch (Exception e) {
				disabled = null;
			}
		}
		inputMonitor.handler.obtainMessage(1, disabled).sendToTarget();
	}

	/**
	 * Arms the next reboot alarm from REBOOT_SCHEDULE in the servlet preferences; does nothing
	 * unless reboots are armed. The PendingIntent is built once with request code 5002 and
	 * delivers a REBOOT start command to this service.
	 */
	public final void scheduleReboot() {
		if (!rebootScheduled) {
			return;
		}
		if (rebootIntent == null) {
			rebootIntent = PendingIntent.getService(this, 5002,
				new Intent("com.norrelio.console.action.REBOOT", null, this, SignageService.class),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		}
		PendingIntent intent = rebootIntent;
		// Any earlier alarm is cancelled before the new one is set, so a schedule change replaces
		// it rather than adding one. A missing key parses as an empty JSON object; invalid JSON is
		// logged and leaves no alarm set.
		if (intent != null) {
			((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(intent);
			try {
				RebootScheduler.scheduleReboot(this,
					new JSONObject(getSharedPreferences("adapi_servlet", MODE_PRIVATE).getString("REBOOT_SCHEDULE", "{}")),
					intent);
			} catch (JSONException e) {
				Log.e("RebootScheduler", "scheduleReboot error", e);
			}
		}
		// The STOP_REBOOT receiver is registered once and disarms reboots until bindServices runs
		// again.
		if (rebootReceiver == null) {
			rebootReceiver = new BroadcastReceiver() {
				@Override
				public final void onReceive(Context context, Intent intent) {
					rebootScheduled = false;
					if (rebootIntent != null) {
						((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(rebootIntent);
					}
				}
			};
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.norrelio.console.action.STOP_REBOOT");
			registerReceiver(rebootReceiver, filter);
		}
	}

	/**
	 * Lets the device admin reapply the screen-off timeout under the class-wide
	 * DeviceAdmin.stateLock; nothing happens before the start thread sets deviceAdmin.
	 */
	public final void reapplyDeviceAdmin() {
		DeviceAdmin admin = deviceAdmin;
		if (admin != null) {
			synchronized (DeviceAdmin.stateLock) {
				admin.applyScreenOffTimeout();
			}
		}
	}

	/**
	 * Forces the three screensaver switches to 1 and points screensaver_components at this app's
	 * dream service, writing each only when it differs. The -1 default means a missing value also
	 * counts as different.
	 */
	public final void updateScreensaverSettings() {
		if (!policy.isPolicyEnabled("screensaver")) {
			return;
		}
		try {
			if (Settings.Secure.getInt(resolver, "screensaver_enabled", -1) != 1) {
				Settings.Secure.putInt(resolver, "screensaver_enabled", 1);
			}
			if (Settings.Secure.getInt(resolver, "screensaver_activate_on_sleep", -1) != 1) {
				Settings.Secure.putInt(resolver, "screensaver_activate_on_sleep", 1);
			}
			if (Settings.Secure.getInt(resolver, "screensaver_activate_on_dock", -1) != 1) {
				Settings.Secure.putInt(resolver, "screensaver_activate_on_dock", 1);
			}
			String component = new ComponentName(this, ScreensaverDreamService.class).flattenToString();
			if (!component.equals(Settings.Secure.getString(resolver, "screensaver_components"))) {
				Settings.Secure.putString(resolver, "screensaver_components", component);
			}
		} catch (Exception e) {
			Log.e(TAG, "unable to update screensaver system settings", e);
		}
	}

	/**
	 * Only acts once the time service exists. Editor.apply inside applyTimeSettings can notify the
	 * console preference listener on this same thread, which calls back here; timeUpdating makes
	 * that nested call return at once.
	 */
	public final void updateTimeSettings(boolean force) {
		synchronized (timeLock) {
			if (networkTimeService != null) {
				// Guard against re-entrant updates caused by our own settings changes.
				if (!timeUpdating) {
					timeUpdating = true;
					applyTimeSettings(force);
					timeUpdating = false;
				}
			}
		}
	}

	/**
	 * Reconciles the console's autoTimeEnabled and autoTimeServer preferences, Android's AUTO_TIME
	 * and ntp_server settings, and the server list given to the time service. With force the
	 * preferences win and AUTO_TIME follows them. Without force a system change wins and the
	 * preferences are updated to match.
	 */
	public final void applyTimeSettings(boolean force) {
		ContentResolver contentResolver = getContentResolver();
		SharedPreferences prefs = getSharedPreferences("adapi_app_settings_key_com.norrelio.console", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		int systemAutoTime = Settings.Global.getInt(contentResolver, Settings.Global.AUTO_TIME, 0) != 0 ? 1 : 0;
		String currentNtpServer = Settings.Global.getString(contentResolver, "ntp_server");
		boolean autoTimeEnabled = prefs.getBoolean("autoTimeEnabled", systemAutoTime != 0);
		String autoTimeServer = prefs.getString("autoTimeServer", "default");

		// First run: a missing server key means the default server with auto time on, and the
		// preferences are then pushed to the system.
		if (!prefs.contains("autoTimeServer")) {
			editor.putBoolean("autoTimeEnabled", true);
			editor.putString("autoTimeServer", autoTimeServer);
			editor.apply();
			force = true;
			autoTimeEnabled = true;
		}
		// A missing enabled flag is stored from the current system value and also forces a push.
		if (!prefs.contains("autoTimeEnabled")) {
			editor.putBoolean("autoTimeEnabled", autoTimeEnabled);
			editor.apply();
			force = true;
		}
		if (force) {
			// Android's own automatic time is wanted only for enabled plus "system". Example:
			// enabled with "default" gives 0, so AUTO_TIME is switched off and this class syncs
			// time itself.
			int wanted = (autoTimeEnabled && autoTimeServer.equals("system")) ? 1 : 0;

			if (systemAutoTime != wanted) {
				try {
					Settings.Global.putInt(contentResolver, Settings.Global.AUTO_TIME, wanted);
					systemAutoTime = wanted;
				} catch (Exception e) { }
			}
		} else {
			// System auto time on makes the preferences enabled and "system". System auto time off
			// while the preferences still say enabled and "system" means it was switched off
			// elsewhere, so enabled becomes false.
			if (systemAutoTime != 0) {
				if (!autoTimeEnabled) {
					editor.putBoolean("autoTimeEnabled", true);
					autoTimeEnabled = true;
				}
				if (!autoTimeServer.equals("system")) {
					editor.putString("autoTimeServer", "system");
					autoTimeServer = "system";
				}
			} else if (autoTimeEnabled && autoTimeServer.equals("system")) {
				editor.putBoolean("autoTimeEnabled", false);
				autoTimeEnabled = false;
			}
			editor.apply();
		}

		ArrayList<URI> servers = new ArrayList<>();
		boolean ignoreCertificateErrors = false;
		String ntpHost = null;

		// Servers are gathered only while Android's automatic time is off. Otherwise the list
		// stays empty and ntpHost null, which removes any ntp_server setting below.
		if (systemAutoTime == 0) {
			try {
				String[] urls;

				// Takes the single URL from the app_start intent data and uses its
				// ignoreCertificateErrors extra. A missing app_start throws, the outer catch
				// swallows it, and the fallbacks below fill in.
				if (autoTimeServer.equals("content")) {
					String appStart = getSharedPreferences("adapi_servlet", MODE_PRIVATE).getString("app_start", null);
					Intent intent = IntentUtil.buildIntent(new JSONObject(appStart), null);

					urls = new String[]{intent.getDataString()};
					ignoreCertificateErrors = intent.getBooleanExtra("adapi:ignoreCertificateErrors", false);
				} else if (autoTimeServer.equals("default")) {
					urls = new String[]{"ntp://pool.ntp.org"};
				} else {
					urls = autoTimeServer.split(",");
				}

				for (String url : urls) {
					try {
						URI uri = URI.create(url.trim());
						String scheme = uri.getScheme().toLowerCase();
						String host = uri.getHost();
						// A URL without a scheme or host throws on the toLowerCase calls and is
						// logged as invalid; loopback and unspecified hosts are skipped silently.
						int port = uri.getPort();

						// Loopback and unspecified addresses are not usable time servers.
						switch (host.toLowerCase()) {
						case "localhost":
						case "127.0.0.1":
						case "[::1]":
						case "0.0.0.0":
						case "[::0]":
							continue;
						default:
							break;
						}

						String path;
						String query;

						switch (scheme) {
						case "ntp":
						case "sntp":
							// Only the first NTP host becomes ntp_server; later NTP entries still
							// become servers.
							if (ntpHost == null) {
								ntpHost = host;
							}
							path = null;
							query = null;
							break;
						case "http":
						case "https":
							path = "/";
							query = ignoreCertificateErrors ? "ignoreCertificateErrors" : null;
							break;
						default:
							continue;
						}
						// Servers are kept only when auto time is enabled, but ntpHost is recorded
						// either way.
						if (autoTimeEnabled) {
							servers.add(new URI(scheme, null, host, port, path, null, query));
						}
					} catch (Exception e) {
						Log.e(TAG, "invalid time server: " + url);
					}
				}
			} catch (Exception e) { }

			// Fallbacks: the default NTP host for ntp_server, and one default NTP server when auto
			// time is on but no usable entry was found.
			if (ntpHost == null) {
				ntpHost = "pool.ntp.org";
			}
			if (autoTimeEnabled && servers.isEmpty()) {
				servers.add(URI.create("ntp://pool.ntp.org"));
			}
		}

		// With no NTP host, as when system auto time is on, any ntp_server row is deleted;
		// otherwise it is written only when it differs.
		if (ntpHost == null) {
			if (currentNtpServer != null) {
				try {
					contentResolver.delete(Settings.Global.getUriFor("ntp_server"), null, null);
				} catch (Exception e) { }
			}
		} else if (!ntpHost.equals(currentNtpServer)) {
			try {
				Settings.Global.putString(contentResolver, "ntp_server", ntpHost);
			} catch (Exception e) { }
		}

		// ArrayList equality compares element by element, so an unchanged list skips the rebuild;
		// the null set when the service starts never matches.
		if (servers.equals(timeServers)) {
			return;
		}
		timeServers = servers;

		// Each URI becomes an NTP or HTTP time source, and the list goes to the time service's
		// handler as message 1. ignoreCertificateErrors, true only in content mode, applies to
		// every HTTP source.
		if (networkTimeService != null) {
			ArrayList trustedTimes = new ArrayList<>();

			for (URI uri : servers) {
				switch (uri.getScheme()) {
				case "ntp":
				case "sntp":
					trustedTimes.add(new NtpTrustedTime(this, uri.getHost(), uri.getPort()));
					break;
				case "http":
				case "https":
					trustedTimes.add(new HttpTrustedTime(this, uri.toString(), ignoreCertificateErrors));
					break;
				default:
					break;
				}
			}
			networkTimeService.handler.obtainMessage(1, trustedTimes).sendToTarget();
		}
	}

	/**
	 * Runs the upgrade steps in order from the stored version; each step raises version so the
	 * next one runs too. Example: from 1, the steps for 2, 3, 4 and 5 all run; from 4, only the
	 * step for 5. Changes are committed once at the end, and onCreate then records version 5.
	 */
	public final void migrateSettings(long version) {
		SharedPreferences consolePrefs = getSharedPreferences("adapi_app_settings_key_com.norrelio.console", MODE_PRIVATE);
		SharedPreferences publicPrefs = getSharedPreferences("adapi_app_settings_key_public", MODE_PRIVATE);
		SharedPreferences servletPrefs = getSharedPreferences("adapi_servlet", MODE_PRIVATE);
		SharedPreferences.Editor consoleEditor = consolePrefs.edit();
		SharedPreferences.Editor publicEditor = publicPrefs.edit();
		SharedPreferences.Editor servletEditor = servletPrefs.edit();

		if (version < 2L) {
			// Demo mode defaults to on only for builds without variant flags.
			if (careFlags.isEmpty()) {
				consoleEditor.putBoolean("demoModeEnabled", true);
			} else {
				consoleEditor.putBoolean("demoModeEnabled", false);
			}
			version = 2L;
		}
		if (version < 3L) {
			// The old positive flag becomes the new negative one: a stored false sets
			// disableUsbSmilUpdate to true, and a stored true just drops the old key.
			if (consolePrefs.contains("enableUsbSmilUpdate")) {
				if (!consolePrefs.getBoolean("enableUsbSmilUpdate", true)) {
					consoleEditor.putBoolean("disableUsbSmilUpdate", true);
				}
				consoleEditor.remove("enableUsbSmilUpdate");
			}
			version = 3L;
		}
		if (version < 4L) {
			boolean disablePowerSave;

			// powerSave "on" keeps the timer enabled; any other value, or no key, disables it. The
			// timeout action is then set to "shutdown" with a 10-minute timeout.
			if (publicPrefs.contains("powerSave")) {
				disablePowerSave = !publicPrefs.getString("powerSave", "off").equals("on");
				publicEditor.remove("powerSave");
			} else {
				disablePowerSave = true;
			}
			consoleEditor.putBoolean("disablePowerSaveTimer", disablePowerSave);
			consoleEditor.putString("powerSaveTimerTimeoutAction", "shutdown");
			consoleEditor.putLong("powerSaveTimerTimeoutMinutes", 10L);
			version = 4L;
		}
		if (version < 5L) {
			if (consolePrefs.contains("powerSaveTimerTimeoutMinutes")) {
				// A non-Long number is rewritten as Long, so an Integer 10 becomes 10L, and a
				// non-number is removed. Reading through getAll avoids the ClassCastException that
				// getLong throws on an Integer.
				Object value = consolePrefs.getAll().get("powerSaveTimerTimeoutMinutes");

				if (!(value instanceof Long)) {
					if (value instanceof Number) {
						consoleEditor.putLong("powerSaveTimerTimeoutMinutes", ((Number) value).longValue());
					} else {
						consoleEditor.remove("powerSaveTimerTimeoutMinutes");
					}
				}
			}
			if (consolePrefs.contains("temporalDisableUsbSmilUpdate")) {
				consoleEditor.remove("temporalDisableUsbSmilUpdate");
			}
			if (consolePrefs.contains("solutionStoreEnabled")) {
				consoleEditor.remove("solutionStoreEnabled");
			}
			// A true oemCertsReady moves to addonCertsInstall in the servlet preferences.
			if (consolePrefs.contains("oemCertsReady")) {
				if (consolePrefs.getBoolean("oemCertsReady", false)) {
					servletEditor.putBoolean("addonCertsInstall", true);
				}
				consoleEditor.remove("oemCertsReady");
			}
			if (consolePrefs.contains("autorecoveryenabled")) {
				if (!consolePrefs.getBoolean("autorecoveryenabled", true)) {
					consoleEditor.putBoolean("disableAutoRecovery", true);
				}
				consoleEditor.remove("autorecoveryenabled");
			}
			// The info.* keys are renamed to plain keys, and empty values are dropped rather than
			// copied.
			if (publicPrefs.contains("info.playerName")) {
				String value = publicPrefs.getString("info.playerName", null);

				if (!TextUtils.isEmpty(value)) {
					publicEditor.putString("playerName", value);
				}
				publicEditor.remove("info.playerName");
			}
			if (publicPrefs.contains("info.playGroup")) {
				String value = publicPrefs.getString("info.playGroup", null);

				if (!TextUtils.isEmpty(value)) {
					publicEditor.putString("playGroup", value);
				}
				publicEditor.remove("info.playGroup");
			}
			if (publicPrefs.contains("info.playGroupMaster")) {
				String value = publicPrefs.getString("info.playGroupMaster", null);

				if (!TextUtils.isEmpty(value)) {
					publicEditor.putString("playGroupMaster", value);
				}
				publicEditor.remove("info.playGroupMaster");
			}
		}
		servletEditor.commit();
		consoleEditor.commit();
		publicEditor.commit();
	}
}
