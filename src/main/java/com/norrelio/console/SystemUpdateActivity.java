/*
 * Screen for viewing and starting system updates. onCreate binds SystemUpdateManagerService; once
 * connected, UpdateServiceConnection installs any package named in the launch intent, registers
 * callback for status pushes and shows the status read from getBackupData through showUpdateInfo,
 * which fills the message view and sets the three buttons. A package can also be picked in
 * PackagePickerDialog, which opens only after storage access is granted and installs the pick when
 * dismissed. With the systemUpdate policy disabled the screen hands off to platform settings
 * instead.
 */
package com.norrelio.console;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Timestamp;
import com.google.protobuf.util.Timestamps;
import com.norrelio.adapi.IGeneralCallbackProto;
import com.norrelio.adapi.ISystemUpdateManager;
import com.norrelio.adapi.update.FirmwareInfoProto;
import com.norrelio.adapi.update.SystemUpdateInfoProto;
import com.norrelio.adapi.update.SystemUpdateOptionsProto;
import com.norrelio.admin.AlarmHelper;

import java.util.ArrayList;
import java.util.LinkedList;

public class SystemUpdateActivity extends Activity {
	public static final ComponentName SETTINGS_DASHBOARD = new ComponentName(
		"com.android.settings",
			"com.android.settings.Settings$SystemDashboardActivity");
	public static final String[] STORAGE_PERMISSIONS = new String[]{
		Manifest.permission.READ_EXTERNAL_STORAGE,
		Manifest.permission.WRITE_EXTERNAL_STORAGE
	};
	public SignageServiceApp signageApp;
	public ServicePolicy servicePolicy;
	/**
	 * True once the launch intent's package extra has been handled; kept in the saved instance
	 * state so recreation doesn't install it again.
	 */
	public boolean intentChecked;
	public Handler handler;
	public ISystemUpdateManager updateManager;
	public ServiceConnection serviceConnection;
	public Button usbCheckButton;
	public Button otaCheckButton;
	public Button otaUpdateButton;
	public TextView messageView;
	/**
	 * Receives status pushes from the update service on a binder thread; each payload is parsed as
	 * SystemUpdateInfoProto, and unreadable bytes leave info null.
	 */
	public final IGeneralCallbackProto.Stub callback =
		new IGeneralCallbackProto.Stub() {
			@Override
			public final void onCallback(byte[] bytes) {
				SystemUpdateInfoProto info = null;

				try {
					info = SystemUpdateInfoProto.newBuilder()
						.mergeFrom(bytes).build();
				} catch(InvalidProtocolBufferException ignored) {
				}

				// Views may only be touched on the main thread, where handler was created, so the
				// status is posted wrapped in NfcTagRunnable with code 5.
				handler.post(new NfcTagRunnable(SystemUpdateActivity.this, 5, info));
			}
		};

	public final boolean hasStoragePermission() {
		// From Android 11 (R) on, storage access means the all-files-access grant; earlier
		// releases need both permissions in STORAGE_PERMISSIONS, and one missing is enough to
		// return false.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
			return Environment.isExternalStorageManager();
		else {
			for(String permission : STORAGE_PERMISSIONS) {
				if(!signageApp.hasPermission(permission))
					return false;
			}

			return true;
		}
	}

	/**
	 * Asks the update service to apply a package through an options proto, leaving the package
	 * unset when the path is null or empty; any exception, including a RemoteException or a null
	 * updateManager, is logged and gives false.
	 */
	public final boolean installUpdate(String packageFile) {
		try {
			SystemUpdateOptionsProto.Builder builder =
				SystemUpdateOptionsProto.newBuilder();
			if(!TextUtils.isEmpty(packageFile))
				builder.setUpdatePackage(packageFile);
			updateManager.applyPatchChunk(builder.build().toByteArray());
			return true;
		} catch(Exception e) {
			Log.e("SystemUpdateActivity", "unable to install "+packageFile, e);
			return false;
		}
	}

	public final void showPackagePicker() {
		// Without storage access it only requests it and returns; the all-files settings screen
		// reports back to onActivityResult with request code 1000, which calls this method again
		// once access is granted.
		if(!hasStoragePermission()) {
			try {
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
					startActivityForResult(new Intent(
						Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
						Uri.parse("package:"+getPackageName())), 1000);
				} else
					AlarmHelper.requestPermissions(this, STORAGE_PERMISSIONS);
			} catch(Exception ignored) {
			}

			return;
		}

		// The dialog's fields are set by hand before show; its queue also serves as the lock under
		// which PickerDismissListener reads selection.
		final PackagePickerDialog dialog = new PackagePickerDialog(this);
		dialog.handler = new Handler();
		dialog.scanTask = null;
		dialog.queue = new LinkedList<>();
		dialog.scanning = false;
		dialog.cancelled = false;
		dialog.selection = null;
		dialog.listener = new PackagePickerListener(dialog);
		dialog.setTitle(getString(R.string.activity_system_update));
		dialog.setCancelable(true);
		// Touches outside don't close the dialog, while Back and the Cancel button still cancel
		// it.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
			getString(android.R.string.cancel),
			new CancelClickListener());
		// Dismissal is where a chosen package gets installed.
		dialog.setOnDismissListener(new PickerDismissListener(this, dialog));
		dialog.show();
	}

	/**
	 * Tries three settings screens in order: the system-update settings action, the settings app's
	 * system dashboard, then device info. The do/while(false) lets the first launch that succeeds
	 * break out to return true; only when all three throw ActivityNotFoundException does it return
	 * false.
	 */
	public final boolean openSystemUpdateSettings(int additionalFlags) {
		do {
			try {
				startActivity(new Intent(
					"android.settings.SYSTEM_UPDATE_SETTINGS")
					.addFlags(additionalFlags));
				break;
			}catch(ActivityNotFoundException ignored) {
			}

			try {
				startActivity(new Intent().setComponent(SETTINGS_DASHBOARD)
					.addFlags(additionalFlags));

				break;
			}catch(ActivityNotFoundException ignored) {
			}

			try {
				startActivity(new Intent(Settings.ACTION_DEVICE_INFO_SETTINGS)
					.addFlags(additionalFlags));
				break;
			}catch(ActivityNotFoundException ignored) {
			}

			return false;
		}while(false);

		return true;
	}

	public final void showUpdateInfo(SystemUpdateInfoProto info) {
		// Every flag starts false, so null info (before connecting or after disconnecting)
		// disables both check buttons, hides the update button and empties the message.
		boolean checkTimeEnabled = false;
		boolean checkEnabled = false;
		boolean updateEnabled = false;
		boolean firmwareInfoEnabled = false;
		boolean updateVisible = false;
		int statusId = -1;

		if(info != null) {
			// the check buttons stay disabled while a check or an update is in progress
			switch(info.getUpdateStatus()) {
				case DOWNLOADING: {
					checkTimeEnabled = true;
					firmwareInfoEnabled = true;
					statusId = R.string.system_update_status_downloading;
					break;
				}
				case INSTALLING:
				case WAITING_REBOOT: {
					checkTimeEnabled = true;
					firmwareInfoEnabled = true;
					statusId = R.string.system_update_status_installing;
					break;
				}
				case CHECKING: {
					statusId = R.string.system_update_status_checking;
					break;
				}
				case DOWNLOAD_FAILED: {
					checkTimeEnabled = true;
					firmwareInfoEnabled = true;
					checkEnabled = true;
					updateEnabled = true;
					statusId = R.string.system_update_status_download_failed;
					break;
				}
				case INSTALL_FAILED: {
					checkTimeEnabled = true;
					firmwareInfoEnabled = true;
					checkEnabled = true;
					updateEnabled = true;
					statusId = R.string.system_update_status_install_failed;
					break;
				}
				case WAITING_CHECK: {
					checkTimeEnabled = true;
					checkEnabled = true;
					updateEnabled = true;
					statusId = R.string.system_update_status_waiting_check;
					break;
				}
				case CHECK_FAILED: {
					checkTimeEnabled = true;
					checkEnabled = true;
					updateEnabled = true;
					statusId = R.string.system_update_status_check_failed;
					break;
				}
				// WAITING_INSTALL is the only status that shows otaUpdateButton; it yields check
				// time, status and firmware lines with both check buttons enabled.
				case WAITING_INSTALL: {
					checkTimeEnabled = true;
					checkEnabled = true;
					updateEnabled = true;
					updateVisible = true;
					statusId = R.string.system_update_status_waiting_install;
					firmwareInfoEnabled = true;
					break;
				}
				// Any other status shows no status text yet enables both check buttons, keeping
				// firmware and check time hidden.
				default: {
					checkEnabled = true;
					updateEnabled = true;
					break;
				}
			}
		}

		final ArrayList<CharSequence> messageList = new ArrayList<>();

		// checkTimeEnabled is only set when info is non-null, so info can be read here; the same
		// holds for firmwareInfoEnabled below.
		if(checkTimeEnabled && info.hasLastCheckTime()) {
			Timestamp lastCheckTime = info.getLastCheckTime();
			// checkValid throws IllegalArgumentException for seconds or nanos outside the protobuf
			// Timestamp range, before conversion to millis.
			Timestamps.checkValid(lastCheckTime);

			messageList.add(getString(R.string.system_update_check_time_format,
				DateUtils.formatDateTime(this,
					Timestamps.toMillis(lastCheckTime),
					DateUtils.FORMAT_SHOW_TIME|DateUtils.FORMAT_SHOW_DATE|
						DateUtils.FORMAT_SHOW_YEAR)));
		}

		if(statusId >= 0)
			messageList.add(getString(statusId));

		if(firmwareInfoEnabled && info.hasFirmware()) {
			FirmwareInfoProto firmwareInfo = info.getFirmware();

			String firmwareVersion = firmwareInfo.getFirmwareVersion();
			if(!TextUtils.isEmpty(firmwareVersion)) {
				messageList.add(getString(
					R.string.system_update_firmware_version_format,
					firmwareVersion));
			}

			if(firmwareInfo.hasReleaseTime()) {
				Timestamp releaseTime = firmwareInfo.getReleaseTime();
				Timestamps.checkValid(releaseTime);
				messageList.add(getString(
					R.string.system_update_firmware_release_date_format,
					DateUtils.formatDateTime(this,
						Timestamps.toMillis(releaseTime),
						DateUtils.FORMAT_SHOW_DATE|
							DateUtils.FORMAT_SHOW_YEAR)));
			}

			String notice = firmwareInfo.getNotice();
			if(!TextUtils.isEmpty(notice)) {
				messageList.add(getString(
					R.string.system_update_firmware_notice_format, notice));
			}
		}

		if(messageList.isEmpty())
			messageView.setVisibility(View.GONE);
		else {
			// Lines are joined in the order built above: check time, status, firmware version,
			// release date, notice.
			String message = TextUtils.join("\n", messageList);
			messageView.setText(message);
			messageView.setVisibility(View.VISIBLE);
			Log.d("SystemUpdateActivity", "message = "+message);
		}

		// Every case sets checkEnabled and updateEnabled to the same value, so the two check
		// buttons turn on and off together.
		usbCheckButton.setEnabled(checkEnabled);
		otaCheckButton.setEnabled(updateEnabled);
		otaUpdateButton.setVisibility(
			updateVisible ? View.VISIBLE : View.GONE);
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode,
		Intent data) {
		// Only the all-files-access request (code 1000) matters; if access still isn't granted
		// nothing happens.
		if(requestCode != 1000) return;

		if(hasStoragePermission())
			showPackagePicker();
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		signageApp = (SignageServiceApp)getApplication();
		servicePolicy = signageApp.servicePolicy;
		handler = new Handler();

		// With the systemUpdate policy disabled, platform settings open instead;
		// FLAG_ACTIVITY_FORWARD_RESULT passes this activity's result target to them, and
		// RESULT_CANCELED is set only when no settings screen could be launched. The activity
		// finishes either way.
		if(servicePolicy.isPolicyDisabled("systemUpdate")) {
			if(!openSystemUpdateSettings(
				Intent.FLAG_ACTIVITY_FORWARD_RESULT))
				setResult(RESULT_CANCELED);
			finish();
			return;
		}

		final ActionBar actionBar = getActionBar();
		if(actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setBackgroundDrawable(new ColorDrawable(
				Color.parseColor("#FFFFFFFF")));
		}

		setContentView(R.layout.system_update);

		messageView = findViewById(R.id.system_update_message);

		usbCheckButton = findViewById(R.id.system_update_button_usb_check);
		otaCheckButton = findViewById(R.id.system_update_button_ota_check);
		otaUpdateButton = findViewById(R.id.system_update_button_ota_update);

		// Each button gets its own listener instance, told apart by the int argument 0, 1 or 2.
		usbCheckButton.setOnClickListener(
			new SystemUpdateButtonListener(this, 0));
		otaCheckButton.setOnClickListener(
			new SystemUpdateButtonListener(this, 1));
		otaUpdateButton.setOnClickListener(
			new SystemUpdateButtonListener(this, 2));

		showUpdateInfo(null);

		intentChecked = savedInstanceState != null &&
			savedInstanceState.getBoolean("mIntentChecked", false);

		updateManager = null;
		serviceConnection = new UpdateServiceConnection(this);

		try {
			// BIND_AUTO_CREATE creates the service if it isn't running; a failed bind is only
			// logged, leaving the screen in its no-status layout.
			bindService(new Intent(this, SystemUpdateManagerService.class),
				serviceConnection,
				Context.BIND_AUTO_CREATE|Context.BIND_IMPORTANT);
		} catch(Exception e) {
			Log.e("SystemUpdateActivity",
				"unable to bind SystemUpdateManagerService", e);
		}
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();

		// The callback is unregistered before unbinding so the service stops calling into this
		// destroyed activity.
		if(updateManager != null) {
			try {
				updateManager.unregisterProtoCallback(callback);
			} catch(RemoteException e) {
				Log.e("SystemUpdateActivity", "", e);
			}
		}

		if(serviceConnection != null) {
			try {
				unbindService(serviceConnection);
			} catch(Exception ignored) {
			}

			serviceConnection = null;
		}
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		} else
			return super.onOptionsItemSelected(item);
	}

	@Override
	public final void onRequestPermissionsResult(int requestCode,
		String[] permissions, int[] grantResults) {
		if(requestCode != 1000) return;

		if(hasStoragePermission())
			showPackagePicker();
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("mIntentChecked", intentChecked);
	}

	static class UpdateServiceConnection implements ServiceConnection {
		public final SystemUpdateActivity activity;

		public UpdateServiceConnection(SystemUpdateActivity activity) {
			this.activity = activity;
		}

		/**
		 * updateManager is stored first because installUpdate, callback registration and the
		 * backup read below all use it.
		 */
		@Override
		public final void onServiceConnected(ComponentName name, IBinder proxy) {
			Log.d("SystemUpdateActivity", "SystemUpdateManagerService connected");

			activity.updateManager = ISystemUpdateManager.Stub.asInterface(proxy);

			// The launch intent's package extra is handled only once per instance, even across
			// reconnects and recreation; a failed install is not retried since intentChecked is
			// set regardless.
			if(!activity.intentChecked) {
				final Intent intent = activity.getIntent();
				final String packageFile = intent.getStringExtra(
					"com.norrelio.console.extra.UPDATE_PACKAGE_URI");
				if(!TextUtils.isEmpty(packageFile))
					activity.installUpdate(packageFile);

				activity.intentChecked = true;
			}

			if(activity.updateManager != null) {
				try {
					activity.updateManager.registerProtoCallback(
						activity.callback);
				} catch(RemoteException e) {
					Log.e("SystemUpdateActivity", "", e);
				}
			}

			SystemUpdateInfoProto info = null;

			// The backup bytes become the initial status; a RemoteException, a null array or a
			// parse error leaves info null.
			try {
				final ISystemUpdateManager updateManager = activity.updateManager;
				if(updateManager != null) {
					byte[] bytes = updateManager.getBackupData();
					try {
						info = SystemUpdateInfoProto.newBuilder()
							.mergeFrom(bytes).build();
					} catch(InvalidProtocolBufferException ignored) {
					}
				}
			} catch(Exception ignored) {
			}

			activity.showUpdateInfo(info);
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			Log.d("SystemUpdateActivity",
				"SystemUpdateManagerService disconnected");

			// With updateManager cleared, installUpdate returns false until reconnect, and
			// showUpdateInfo(null) disables the controls.
			activity.updateManager = null;
			activity.showUpdateInfo(null);
		}
	}

	static class CancelClickListener implements DialogInterface.OnClickListener {
		@Override
		public final void onClick(DialogInterface dialog, int id) {
			// cancel() also dismisses the dialog, so PickerDismissListener still runs and must
			// rely on cancelled.
			dialog.cancel();
		}
	}

	static class PickerDismissListener implements DialogInterface.OnDismissListener {
		public final SystemUpdateActivity activity;
		public final PackagePickerDialog dialog;

		public PickerDismissListener(
			SystemUpdateActivity activity, PackagePickerDialog dialog) {
			this.activity = activity;
			this.dialog = dialog;
		}

		@Override
		public final void onDismiss(DialogInterface dialogInterface) {
			String packageFile = null;

			// Only a dismissal with cancelled false reads selection, under dialog.queue's lock,
			// and installs it.
			if(!dialog.cancelled) {
				synchronized(dialog.queue) {
					packageFile = dialog.selection.toString();
				}
			}

			if(packageFile != null)
				activity.installUpdate(packageFile);
		}
	}
}
