package com.norrelio.runner;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

/**
 * The device's package installer, which Robolectric only records: a committed session's base APK
 * is parsed and its package installed with the app as installer, an uninstall removes the
 * package; each then reports to its status receiver and broadcasts PACKAGE_ADDED, _REPLACED or
 * _REMOVED, as the device does after the call returns.
 */
@Implements(value = PackageInstaller.class, isInAndroidSdk = false)
public class DevicePackageInstaller extends ShadowPackageInstaller {
    static void install(int sessionId, List<File> apks, IntentSender statusReceiver) {
        new Handler(Looper.getMainLooper()).post(() -> {
            PackageManager pm = Device.app().getPackageManager();
            PackageInfo info = apks.isEmpty() ? null : pm.getPackageArchiveInfo(apks.get(0).getPath(),
                    PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_META_DATA);
            Intent status = new Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId);
            if (info == null) {
                send(statusReceiver, status.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_INVALID));
                return;
            }
            boolean replacing;
            try {
                info.firstInstallTime = pm.getPackageInfo(info.packageName, 0).firstInstallTime;
                replacing = true;
            } catch (PackageManager.NameNotFoundException e) {
                info.firstInstallTime = Device.now();
                replacing = false;
            }
            info.lastUpdateTime = Device.now();
            info.applicationInfo.sourceDir = apks.get(0).getPath();
            info.applicationInfo.publicSourceDir = info.applicationInfo.sourceDir;
            // a package installed again after an uninstall is installed, not deleted
            shadowOf(pm).getDeletedPackages().remove(info.packageName);
            shadowOf(pm).installPackage(info);
            pm.setInstallerPackageName(info.packageName, Device.app().getPackageName());
            send(statusReceiver, status.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)
                    .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, info.packageName));
            Uri data = Uri.fromParts("package", info.packageName, null);
            if (replacing) {
                Device.app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, data).putExtra(Intent.EXTRA_REPLACING, true));
                Device.app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, data).putExtra(Intent.EXTRA_REPLACING, true));
            } else {
                Device.app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, data));
            }
        });
    }

    @Implementation
    @Override
    protected void uninstall(String packageName, IntentSender statusReceiver) {
        super.uninstall(packageName, statusReceiver);
        new Handler(Looper.getMainLooper()).post(() -> {
            Intent status = new Intent().putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, packageName);
            try {
                Device.app().getPackageManager().getPackageInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                send(statusReceiver, status.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE));
                return;
            }
            shadowOf(Device.app().getPackageManager()).removePackage(packageName);
            send(statusReceiver, status.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
            Device.app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.fromParts("package", packageName, null)));
        });
    }

    private static void send(IntentSender receiver, Intent status) {
        try {
            receiver.sendIntent(Device.app(), 0, status, null, null);
        } catch (IntentSender.SendIntentException e) {
            Device.print("! install status: " + e);
        }
    }
}
