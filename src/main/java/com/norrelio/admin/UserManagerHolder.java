package com.norrelio.admin;

import android.app.admin.DevicePolicyManager;
import android.net.Uri;
import android.os.RecoverySystem;
import android.util.Log;

import com.norrelio.console.ServiceSupplier;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The background work of DeviceAdmin.installSystemUpdate, chosen by mode. 0: device policy installs
 * the update (API 29); errors come back through DeviceAdmin$1. 1: the package is handed to
 * recovery; a content URI is first copied to an OTA file. On success the device reboots.
 */
public class UserManagerHolder implements Runnable {
    public final DeviceAdmin admin;
    public final Uri updateUri;
    public final ServiceSupplier serviceSupplier;
    public final int mode;

    public UserManagerHolder(DeviceAdmin admin, Uri updateUri, ServiceSupplier serviceSupplier, int mode) {
        this.admin = admin;
        this.updateUri = updateUri;
        this.serviceSupplier = serviceSupplier;
        this.mode = mode;
    }

    @Override
    public final void run() {
        DeviceAdmin admin = this.admin;
        try {
            switch (mode) {
                case 0:
                    admin.devicePolicyManager.installSystemUpdate(admin.adminComponent, updateUri,
                            admin.context.getMainExecutor(), new DeviceAdmin$1(serviceSupplier));
                    break;
                case 1: {
                    File file;
                    if ("file".equals(updateUri.getScheme())) {
                        file = new File(updateUri.getPath());
                    } else {
                        file = admin.createOtaFile();
                        try (InputStream in = admin.contentResolver.openInputStream(updateUri);
                             OutputStream out = new FileOutputStream(file)) {
                            byte[] buffer = new byte[65536];
                            int n;
                            while ((n = in.read(buffer)) > 0) {
                                out.write(buffer, 0, n);
                            }
                        }
                    }
                    RecoverySystem.installPackage(admin.context, file);
                    break;
                }
                default:
                    break;
            }
        } catch (Exception e) {
            Log.e("DeviceAdmin", "unable to install system update " + updateUri, e);
            serviceSupplier.onUpdateError(
                    DevicePolicyManager.InstallSystemUpdateCallback.UPDATE_ERROR_UNKNOWN, e.toString());
        }
    }
}
