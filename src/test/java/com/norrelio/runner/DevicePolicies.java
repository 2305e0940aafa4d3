package com.norrelio.runner;

import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ProxyInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.concurrent.Executor;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDevicePolicyManager;

/**
 * The device policy calls that end in a device action, which Robolectric only records or drops:
 * the runner prints the lock, reboot, system update, key pair or global proxy the device was asked
 * for; a lock shows the keyguard and turns the screen off. The device owner's CA certificates are
 * trusted (DeviceKeyStores), and its bug report is shared back to it.
 */
@Implements(value = DevicePolicyManager.class, isInAndroidSdk = false)
public class DevicePolicies extends ShadowDevicePolicyManager {
    @Implementation
    @Override
    protected void lockNow() {
        super.lockNow();
        shadowOf(Device.app().getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        Device.print("> lock screen");
        Device.screen(false);
    }

    /** The device owner's bug report: the device shares it back to the admin's receiver as a zip file. */
    @Implementation
    protected boolean requestBugreport(ComponentName admin) {
        enforceOwner(admin);
        File report = new File(Device.app().getCacheDir(), "bugreport-" + Device.now() + ".zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(report))) {
            zip.putNextEntry(new ZipEntry("bugreport.txt"));
            zip.write(("bug report of " + Build.MODEL + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            return false;
        }
        Device.print("> bug report " + report.getName());
        new Handler(Looper.getMainLooper()).post(() -> Device.app().sendBroadcast(
                new Intent("android.app.action.BUGREPORT_SHARE").setComponent(admin)
                        .setDataAndType(Uri.fromFile(report), "application/vnd.android.bugreport")));
        return true;
    }

    @Implementation
    protected void reboot(ComponentName admin) {
        Device.print("> reboot");
    }

    /**
     * The device checks the update package (a zip file) and reboots into it; a package it can't
     * open or read is reported to the callback.
     */
    @Implementation
    protected void installSystemUpdate(ComponentName admin, Uri updateFilePath, Executor executor,
            DevicePolicyManager.InstallSystemUpdateCallback callback) {
        int error;
        try (InputStream in = Device.app().getContentResolver().openInputStream(updateFilePath);
             ZipInputStream zip = new ZipInputStream(in)) {
            error = zip.getNextEntry() != null ? 0 : DevicePolicyManager.InstallSystemUpdateCallback.UPDATE_ERROR_UPDATE_FILE_INVALID;
        } catch (FileNotFoundException e) {
            error = DevicePolicyManager.InstallSystemUpdateCallback.UPDATE_ERROR_FILE_NOT_FOUND;
        } catch (Exception e) {
            error = DevicePolicyManager.InstallSystemUpdateCallback.UPDATE_ERROR_UPDATE_FILE_INVALID;
        }
        if (error != 0) {
            int code = error;
            executor.execute(() -> callback.onInstallUpdateError(code, "update file " + updateFilePath));
            return;
        }
        Device.print("> install system update " + updateFilePath);
        Device.print("> reboot");
    }

    /** The device owner's key pair joins the device's key chain under its alias. */
    @Implementation
    protected boolean installKeyPair(ComponentName admin, PrivateKey privKey, Certificate[] certs, String alias, int flags) {
        enforceOwner(admin);
        Device.print("> install key pair " + alias);
        return true;
    }

    @Implementation
    protected void setRecommendedGlobalProxy(ComponentName admin, ProxyInfo proxy) {
        DeviceConnectivityManager.printProxy(proxy);
    }

    /** The device owner's or profile owner's CA certificates join the device's trusted CAs. */
    @Implementation
    protected boolean installCaCert(ComponentName admin, byte[] certBuffer) {
        enforceOwner(admin);
        try {
            X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(certBuffer));
            DeviceKeyStores.userCaCerts.put(DeviceKeyStores.userAlias(certificate), certificate);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Implementation
    protected void uninstallCaCert(ComponentName admin, byte[] certBuffer) {
        enforceOwner(admin);
        synchronized (DeviceKeyStores.userCaCerts) {
            DeviceKeyStores.userCaCerts.values().removeIf(certificate -> encodes(certificate, certBuffer));
        }
    }

    @Implementation
    protected boolean hasCaCertInstalled(ComponentName admin, byte[] certBuffer) {
        enforceOwner(admin);
        synchronized (DeviceKeyStores.userCaCerts) {
            return DeviceKeyStores.userCaCerts.values().stream().anyMatch(certificate -> encodes(certificate, certBuffer));
        }
    }

    private static boolean encodes(X509Certificate certificate, byte[] encoded) {
        try {
            return Arrays.equals(certificate.getEncoded(), encoded);
        } catch (Exception e) {
            return false;
        }
    }

    private void enforceOwner(ComponentName admin) {
        if (admin == null || !admin.equals(getDeviceOwnerComponentOnAnyUser()) && !admin.equals(getProfileOwner())) {
            throw new SecurityException("Admin " + admin + " does not own the device or profile");
        }
    }
}
