/*
 * Wraps the platform StorageManager to answer storage questions across SDK levels, preferring a
 * vendor StorageManagerEx interface when its reported version is high enough. Otherwise it falls
 * back to public APIs, or to hidden framework methods that the static block looks up once by
 * reflection. Volume lookup feeds isAdoptable, which resolves the volume for a path and walks from
 * VolumeInfo to DiskInfo. Failures are swallowed, so callers see false, null or an empty list
 * instead of exceptions.
 */
package com.norrelio.compat.storage;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.storage.StorageManager;
import android.os.storage.StorageManagerEx;
import android.os.storage.StorageVolume;
import android.provider.Settings;

import com.norrelio.compat.annotation.FrameworkExtensionInterfaceCompat;
import com.norrelio.compat.util.ProxyUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class StorageManagerCompat {
    public final StorageManager storageManager;
    public final StorageManagerEx storageManagerEx;

    public StorageManagerCompat(StorageManager storageManager) {
        StorageManagerEx storageManagerEx = null;

        // A non-positive version means the extension is treated as absent and storageManagerEx
        // stays null; otherwise it holds whatever ProxyUtil.castIfAllInstances returns for this
        // manager.
        if (storageManagerExVersion > 0)
            storageManagerEx = (StorageManagerEx) ProxyUtil.castIfAllInstances(storageManager, StorageManagerEx.class);

        this.storageManager = storageManager;
        this.storageManagerEx = storageManagerEx;
    }

    public static StorageManagerCompat from(Context context) {
        StorageManager storageManager = (StorageManager)context.getSystemService(Context.STORAGE_SERVICE);
        // Callers must check for null, which is returned when the context provides no storage
        // service.
        return storageManager != null ? new StorageManagerCompat(storageManager) : null;
    }

    public final boolean isAdoptable(File path) {
        // The extension path needs both a cast instance and a version at or above this threshold;
        // anything else takes the framework route below.
        if ((storageManagerEx != null) && (storageManagerExVersion >= 20181019))
            return storageManagerEx.isAdoptableEx(path);

        StorageVolumeCompat volume = findStorageVolume(path);
        Boolean result = null;

        if (Build.VERSION.SDK_INT >= 24) {
            // VolumeInfo -> DiskInfo -> isAdoptable() through hidden framework methods
            try {
                // Each step uses a Method from the static block; a null Method, a null
                // intermediate object or a throwing call lands in the catch and leaves result
                // null.
                Object volumeInfo = findVolumeByUuidMethod.invoke(storageManager, volume.getUuid());
                Object diskInfo = getDiskMethod.invoke(volumeInfo);
                result = (Boolean)isAdoptableMethod.invoke(diskInfo);
            } catch (Exception ignore) {
            }
        }

        // A null or false result yields false, as does every device below SDK 24 that lacks the
        // extension.
        return result != null && result;
    }

    public static final int storageManagerExVersion =
        FrameworkExtensionInterfaceCompat.getVersion("android.os.storage.StorageManagerEx");

    public final Intent createAdoptMediaIntent(boolean migrateData, File currentDataPath) {
        // With the extension, the ADOPT_MEDIA intent carries the data path, and its
        // NOT_INTERACTIVE extra is the inverse of migrateData; without it, migrateData true gives
        // the memory card settings screen and false gives null.
        if ((storageManagerEx != null) && (storageManagerExVersion >= 20181019)) {

            return new Intent("android.os.storage.action.ADOPT_MEDIA")
                    .setData(currentDataPath != null ? Uri.fromFile(currentDataPath) : null)
                    .putExtra("android.os.storage.extra.MIGRATE_DATA", true)
                    .putExtra("android.os.storage.extra.NOT_INTERACTIVE", !migrateData);

        }

        return migrateData ? new Intent(Settings.ACTION_MEMORY_CARD_SETTINGS) : null;
    }

    public static final Method findVolumeByUuidMethod;
    public static final Method getDiskMethod;
    public static final Method isAdoptableMethod;
    public static final Method isSdMethod;
    public static final Method isUsbMethod;
    public static final Method getVolumeListMethod;

    static {
        // Locals collect each lookup so that every final field is assigned exactly once even when
        // a lookup throws; a failure midway keeps the earlier methods and leaves the later ones
        // null. One branch sets only the SDK 24+ methods and the other sets only
        // getVolumeListMethod, never both.
        Method _findVolumeByUuidMethod = null;
        Method _getDiskMethod = null;
        Method _isAdoptableMethod = null;
        Method _isSdMethod = null;
        Method _isUsbMethod = null;
        Method _getVolumeListMethod = null;

        try {
            if (Build.VERSION.SDK_INT >= 24) {
                _findVolumeByUuidMethod = StorageManager.class.getMethod("findVolumeByUuid", String.class);

                Class<?> volumeInfo_class = Class.forName("android.os.storage.VolumeInfo");
                _getDiskMethod = volumeInfo_class.getMethod("getDisk");

                Class<?> diskInfo_class = Class.forName("android.os.storage.DiskInfo");
                _isAdoptableMethod = diskInfo_class.getMethod("isAdoptable");
                _isSdMethod = diskInfo_class.getMethod("isSd");
                _isUsbMethod = diskInfo_class.getMethod("isUsb");
            } else {
                _getVolumeListMethod = StorageManager.class.getMethod("getVolumeList");
                StorageManager.class.getMethod("getPrimaryVolume");
            }
        } catch (Exception ignore) {
        }

        findVolumeByUuidMethod = _findVolumeByUuidMethod;
        getDiskMethod = _getDiskMethod;
        isAdoptableMethod = _isAdoptableMethod;
        isSdMethod = _isSdMethod;
        isUsbMethod = _isUsbMethod;
        getVolumeListMethod = _getVolumeListMethod;
    }

    public final ArrayList<StorageVolumeCompat> listVolumes() {
        ArrayList<StorageVolumeCompat> result = new ArrayList<>();

        if (Build.VERSION.SDK_INT >= 24)
            for (StorageVolume volume : storageManager.getStorageVolumes())
                result.add(new StorageVolumeCompat(volume));
        else
            try {
                // Below SDK 24 the hidden getVolumeList is used; a null Method, a null array or
                // any reflective failure is swallowed and an empty list is returned.
                StorageVolume[] volumes = (StorageVolume[]) getVolumeListMethod.invoke(storageManager);
                for (StorageVolume volume : volumes)
                    result.add(new StorageVolumeCompat(volume));
            } catch (Exception ignore) { }

        return result;
    }

    public final StorageVolumeCompat findStorageVolume(File directory) {
        if (Build.VERSION.SDK_INT >= 24) {
            // The framework result is wrapped even when it is null, so this branch never returns
            // null.
            StorageVolume volume = storageManager.getStorageVolume(directory);
            return new StorageVolumeCompat(volume);
        }

        try {
            String canonicalDirectoryPath = directory.getCanonicalFile().getAbsolutePath();

            // Volumes are checked in list order and the first exact or prefix match wins; if none
            // matches, or canonicalization throws an IOException, null is returned.
            for (StorageVolumeCompat volumeInfo : listVolumes()) {
                String canonicalVolumePath = volumeInfo.getDirectory().getCanonicalFile().getAbsolutePath();
                if (canonicalVolumePath.equals(canonicalDirectoryPath))
                    return volumeInfo;

                // The trailing slash stops a sibling with a shared prefix from matching: volume
                // /storage/sd matches /storage/sd/music but not /storage/sdcard/music, because the
                // latter does not start with /storage/sd/.
                if (!canonicalVolumePath.endsWith("/"))
                    canonicalVolumePath += "/";

                if (canonicalDirectoryPath.startsWith(canonicalVolumePath))
                    return volumeInfo;
            }
        } catch (IOException ignore) { }

        return null;
    }
}
