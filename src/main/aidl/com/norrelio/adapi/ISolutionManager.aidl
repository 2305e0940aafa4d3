package com.norrelio.adapi;

/**
 * Binder interface of SolutionManagerService. Callbacks are IGeneralCallback binders, passed as
 * IBinder because that interface is hand-written (adapi/IGeneralCallback.java).
 */
interface ISolutionManager {
    void unregisterCallback(IBinder callback);
    String findEntry(String name);
    String getValue(String name);
    String resolveName(String name);
    String queryValue(String name);
    String fetchItem(String name);
    String fetchWithFlag(String name, boolean forUser);
    String readWithFlag(String name, boolean forUser);
    String loadWithFlag(String name, boolean forUser);
    String queryWithFlag(String name, boolean forUser);
    String applyWithFlag(String name, boolean forUser);
    String lookupKey(String name);
    void registerCallback(IBinder callback);
    String checkWithFlag(String name, boolean forUser);
}
