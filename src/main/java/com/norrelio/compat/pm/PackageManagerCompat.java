/*
 * Wraps a PackageManager with lookups and actions beyond its public API. The app's own SKU is read
 * once from its manifest metadata at construction, and toCurrentPackageName uses it to choose
 * among installed packages that share a canonical name. Data-clearing methods are located by
 * reflection once per class load and called with an observer adapter. An optional PackageManagerEx
 * is used to flush package restrictions only when its reported version is high enough.
 */
package com.norrelio.compat.pm;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageManagerEx;

import com.norrelio.compat.annotation.FrameworkExtensionInterfaceCompat;
import com.norrelio.compat.util.ProxyUtil;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class PackageManagerCompat {
    public final PackageManager packageManager;
    public final PackageManagerEx packageManagerEx;
    public final String sku;

    /**
     * Version reported for the PackageManagerEx extension; the constructor treats any value above
     * zero as meaning the extension is present.
     */
    public static final int packageManagerExVersion = FrameworkExtensionInterfaceCompat.getVersion("android.content.pm.PackageManagerEx");

    /**
     * Returns null instead of throwing when either the context or its PackageManager is null.
     */
    public static PackageManagerCompat fromContext(Context ctx) {
        if (ctx == null) {
            return null;
        }

        PackageManager packageManager = ctx.getPackageManager();
        if (packageManager == null) {
            return null;
        }

        return new PackageManagerCompat(packageManager, ctx);
    }

    public PackageManagerCompat(PackageManager packageManager, Context ctx) {
        this.packageManager = packageManager;
        // Left null when the extension version is not positive, so callers must check it before
        // use, as flushPackageRestrictions does.
        this.packageManagerEx = packageManagerExVersion > 0 ? (PackageManagerEx) ProxyUtil.castIfAllInstances(packageManager, PackageManagerEx.class) : null;
        String sku = null;
        String packageName = ctx.getPackageName();
        // Any failure, such as the own package not being found or having no metadata bundle,
        // leaves sku null, and toCurrentPackageName then skips SKU matching.
        try {
            sku = getMetaDataString(
                    packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA),
                    "com.norrelio.metadata.SKU"
            );
        }
        catch(Exception e) {}
        this.sku = sku;
    }

    /**
     * Returns null for a null info or metadata bundle, since the resulting exception is caught;
     * non-string values are converted, so an integer 5 becomes "5".
     */
    public static String getMetaDataString(ApplicationInfo applicationInfo, String key) {
        try {
            // A missing key yields null rather than the text "null"
            Object value = applicationInfo.metaData.get(key);
            return value != null ? String.valueOf(value) : null;
        }
        catch(Exception e) { return null; }
    }

    /**
     * Maps each canonical package name to its installed packages sorted by package name, each
     * paired with its SKU metadata or null.
     */
    public class CanonicalPackageNameSkuMap extends HashMap<String, TreeMap<String,String>> {}

    /**
     * For canonical "a" with installed "a.x" (SKU "pro") and "a.y" (SKU "lite"), an own SKU of
     * "lite" picks "a.y", while a null or unmatched SKU picks the alphabetically first "a.x"; the
     * pick then goes through canonicalToCurrentPackageNames.
     */
    public final String toCurrentPackageName(String packageName) {
        String[] currentPackageName = { packageName };
        CanonicalPackageNameSkuMap canonicalPackageNameSkuMap = null;

        for (int index = 0; index < currentPackageName.length; index++) {
            // Built lazily on the first pass and rebuilt on every call, since it lives only in
            // this method; apps without CANONICAL_PACKAGE_NAME metadata are left out.
            if (canonicalPackageNameSkuMap == null) {
                canonicalPackageNameSkuMap = new CanonicalPackageNameSkuMap();
                for (ApplicationInfo applicationInfo : packageManager.getInstalledApplications(PackageManager.GET_META_DATA)) {
                    final String canonicalPackageName = getMetaDataString(applicationInfo, "com.norrelio.metadata.CANONICAL_PACKAGE_NAME");
                    if (canonicalPackageName == null) continue;

                    TreeMap<String, String> sortedPackageNameSkuMap = canonicalPackageNameSkuMap.get(canonicalPackageName);
                    if (sortedPackageNameSkuMap == null) {
                        sortedPackageNameSkuMap = new TreeMap<>();
                        canonicalPackageNameSkuMap.put(canonicalPackageName, sortedPackageNameSkuMap);
                    }

                    sortedPackageNameSkuMap.put(applicationInfo.packageName, getMetaDataString(applicationInfo, "com.norrelio.metadata.SKU"));
                }
            }

            String newPackageName = null;

            try {
                TreeMap<String, String> sortedPackageNameSkuMap = canonicalPackageNameSkuMap.get(currentPackageName[index]);
                // No installed app declares this canonical name, so the input name is passed on
                // unchanged.
                if (sortedPackageNameSkuMap == null) continue;

                if (sku != null) {
                    for (Map.Entry<String, String> packageNameSkuPair : sortedPackageNameSkuMap.entrySet()) {
                        if (sku.equals(packageNameSkuPair.getValue())) {
                            newPackageName = packageNameSkuPair.getKey();
                            break;
                        }
                    }
                }

                if (newPackageName == null) {
                    newPackageName = sortedPackageNameSkuMap.firstKey();
                }
            }
            catch(Exception e) { continue; }

            if (newPackageName != null) {
                currentPackageName[index] = newPackageName;
            }
        }

        return packageManager.canonicalToCurrentPackageNames(currentPackageName)[0];
    }

    public static final Method deleteCacheFilesMethod;
    public static final Method clearUserDataMethod;

    static {
        // deleteCacheFiles is looked up first, so if it is missing clearUserData is never looked
        // up and both stay null; a missing clearUserData alone leaves deleteCacheFiles set.
        Method clearUserData = null;
        Method deleteCacheFiles = null;
        try {
            deleteCacheFiles = PackageManager.class.getMethod("deleteApplicationCacheFiles", String.class, IPackageDataObserver.class);
            clearUserData = PackageManager.class.getMethod("clearApplicationUserData", String.class, IPackageDataObserver.class);
        }
        catch(Exception e) {}
        deleteCacheFilesMethod = deleteCacheFiles;
        clearUserDataMethod = clearUserData;
    }

    /**
     * True means only that the reflective call returned without throwing; whether data was removed
     * arrives through the observer, which may be null. A null method from the static lookup throws
     * inside the try and yields false.
     */
    public final boolean clearUserData(String packageName,final PackageDataObserverCompat observer) {
        try {
            clearUserDataMethod.invoke(packageManager, packageName, new IPackageDataObserver.Stub() {
                @Override
                public final void onRemoveCompleted(String packageName, boolean succeeded) {
                    if (observer != null) {
                        observer.onRemoveCompleted(packageName, succeeded);
                    }
                }
            });
        }
        catch(Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Same contract as clearUserData, using the cache-file deletion method.
     */
    public final boolean deleteCacheFiles(String packageName,final PackageDataObserverCompat observer) {
        try {
            deleteCacheFilesMethod.invoke(packageManager, packageName, new IPackageDataObserver.Stub() {
                @Override
                public final void onRemoveCompleted(String packageName, boolean succeeded) {
                    if (observer != null) {
                        observer.onRemoveCompleted(packageName, succeeded);
                    }
                }
            });
        }
        catch(Exception e) {
            return false;
        }
        return true;
    }

    public final void flushPackageRestrictions() {
        // Does nothing unless the extension was obtained and its version is at least 20190411.
        if (packageManagerEx != null && packageManagerExVersion >= 20190411) {
            packageManagerEx.flushPackageRestrictionsEx();
        }
    }
}
