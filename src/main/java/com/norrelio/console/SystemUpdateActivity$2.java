package com.norrelio.console;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.google.protobuf.InvalidProtocolBufferException;
import com.norrelio.adapi.ISystemUpdateManager;
import com.norrelio.adapi.update.SystemUpdateInfoProto;

class UpdateServiceConnection implements ServiceConnection {
	public final SystemUpdateActivity activity;

	public UpdateServiceConnection(SystemUpdateActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder proxy) {
		Log.d("SystemUpdateActivity", "SystemUpdateManagerService connected");

		activity.updateManager = ISystemUpdateManager.Stub.asInterface(proxy);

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

		activity.updateManager = null;
		activity.showUpdateInfo(null);
	}
}
