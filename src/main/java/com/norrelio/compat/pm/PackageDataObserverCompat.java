package com.norrelio.compat.pm;

/**
 * Receives the result of PackageManagerCompat.clearUserData and deleteCacheFiles, which pass on
 * the platform's IPackageDataObserver callback.
 */
public interface PackageDataObserverCompat {
    void onRemoveCompleted(String packageName, boolean succeeded);
}
