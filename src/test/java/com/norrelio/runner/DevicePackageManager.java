package com.norrelio.runner;

import android.content.Intent;
import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.security.CodeSigner;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * The device's package manager where Robolectric's differs: the device has the device admin
 * feature and the features named in the Java property device.features
 * ("android.hardware.type.television,android.hardware.nfc.hce"), and an intent that names
 * nothing resolves to no activity.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class DevicePackageManager extends ShadowApplicationPackageManager {
    @Implementation
    protected boolean hasSystemFeature(String name) {
        return PackageManager.FEATURE_DEVICE_ADMIN.equals(name) || super.hasSystemFeature(name)
                || Arrays.asList(System.getProperty("device.features", "").split(",")).contains(name);
    }

    @Implementation
    protected ResolveInfo resolveActivity(Intent intent, int flags) {
        if (namesNothing(intent)) {
            return null;
        }
        return super.resolveActivity(intent, flags);
    }

    @Implementation
    protected List<ResolveInfo> queryIntentActivities(Intent intent, int flags) {
        return namesNothing(intent) ? new ArrayList<>() : super.queryIntentActivities(intent, flags);
    }

    private static boolean namesNothing(Intent intent) {
        return intent.getComponent() == null && intent.getAction() == null && intent.getData() == null
                && intent.getType() == null && intent.getPackage() == null && intent.getSelector() == null;
    }

    /**
     * The device clears a package's cache or data, as far as the caller holds the permission
     * for it, and then tells the observer whether the package was there to clear.
     */
    @Implementation
    protected void deleteApplicationCacheFiles(String packageName, IPackageDataObserver observer) {
        clear("cache", android.Manifest.permission.DELETE_CACHE_FILES, packageName, observer);
    }

    @Implementation
    protected void clearApplicationUserData(String packageName, IPackageDataObserver observer) {
        clear("data", android.Manifest.permission.CLEAR_APP_USER_DATA, packageName, observer);
    }

    private void clear(String what, String permission, String packageName, IPackageDataObserver observer) {
        Device.app().enforceCallingOrSelfPermission(permission, "clear " + what);
        boolean installed;
        try {
            Device.app().getPackageManager().getPackageInfo(packageName, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        if (installed) Device.print("> clear " + what + " " + packageName);
        boolean succeeded = installed;
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                if (observer != null) observer.onRemoveCompleted(packageName, succeeded);
            } catch (Exception e) {
                Device.print("! clear " + what + ": " + e);
            }
        });
    }

    /** The device draws a package's icon; a package without one gets the default app icon. */
    @Implementation
    protected Drawable getApplicationIcon(String packageName) throws PackageManager.NameNotFoundException {
        try {
            return super.getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            PackageManager manager = Device.app().getPackageManager();
            return manager.getApplicationInfo(packageName, 0).loadIcon(manager);
        }
    }

    @Implementation
    protected PackageInfo getPackageArchiveInfo(String archiveFilePath, int flags) {
        int signing = flags & (PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES);
        PackageInfo info = super.getPackageArchiveInfo(archiveFilePath, flags & ~signing);
        if (info == null || signing == 0) return info;
        List<Signature> signers = new ArrayList<>();
        try (JarFile jar = new JarFile(archiveFilePath, true)) {
            JarEntry manifest = jar.getJarEntry("AndroidManifest.xml");
            try (InputStream in = jar.getInputStream(manifest)) {
                in.transferTo(java.io.OutputStream.nullOutputStream());
            }
            CodeSigner[] codeSigners = manifest.getCodeSigners();
            for (CodeSigner signer : codeSigners != null ? codeSigners : new CodeSigner[0]) {
                signers.add(new Signature(signer.getSignerCertPath().getCertificates().get(0).getEncoded()));
            }
        } catch (Exception e) {
            return null;
        }
        if (signers.isEmpty()) return null;
        info.signatures = signers.toArray(new Signature[0]);
        info.signingInfo = new SigningInfo(1, signers, null, null);
        return info;
    }
}
