/*
 * Wraps a StorageVolume to expose its directory and UUID on every SDK level, using getDirectory
 * from SDK 30 on and a reflected getPathFile below that. Equality and hashing delegate to the
 * wrapped volume, so wrappers can serve as map keys.
 */
package com.norrelio.compat.storage;

import android.os.Build;
import android.os.storage.StorageVolume;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class StorageVolumeCompat {
    public final StorageVolume storageVolume;

    public StorageVolumeCompat(StorageVolume volume) {
        storageVolume = volume;
    }

    public final File getDirectory() {
        File volumeDirectory = null;

        if (Build.VERSION.SDK_INT >= 30)
            volumeDirectory = storageVolume.getDirectory();
        else
            try {
                // An error thrown inside getPathFile is rethrown unchecked with its original
                // cause; a null Method or any other reflective failure returns null instead.
                volumeDirectory = (File)getPathFileMethod.invoke(storageVolume);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e.getTargetException());
            } catch (Exception ignore) { }

        return volumeDirectory;
    }

    public final String getUuid() {
        // A wrapper around a null volume, which findStorageVolume can build on SDK 24+, gives a
        // null UUID.
        return storageVolume != null ? storageVolume.getUuid() : null;
    }

    public static final Method getPathFileMethod;
    public static final Method getInternalPathMethod;

    static {
        Method _getPathFileMethod = null;
        Method _getInternalPathMethod = null;

        try {
            if (Build.VERSION.SDK_INT < 30) {
                _getPathFileMethod = StorageVolume.class.getMethod("getPathFile");
                _getInternalPathMethod = StorageVolume.class.getMethod("getInternalPath");
            }
        } catch (Exception ignore) { }

        getPathFileMethod = _getPathFileMethod;
        getInternalPathMethod = _getInternalPathMethod;
    }

    @Override
    public final boolean equals(Object other_object) {
        if (!(other_object instanceof StorageVolumeCompat))
            return false;

        StorageVolumeCompat other_volume = (StorageVolumeCompat)other_object;

        // Two wrappers around null volumes are equal, which matches the hash of 0 that hashCode
        // returns for null.
        if (storageVolume != null)
            return storageVolume.equals(other_volume.storageVolume);

        return other_volume.storageVolume == null;
    }

    @Override
    public final int hashCode() {
        return (storageVolume != null) ? storageVolume.hashCode() : 0;
    }

    @Override
    public final String toString() {
        return storageVolume.toString();
    }
}
