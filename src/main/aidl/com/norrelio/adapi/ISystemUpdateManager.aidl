package com.norrelio.adapi;

/**
 * Binder interface of SystemUpdateManagerService. Callbacks are IGeneralCallbackProto binders,
 * passed as IBinder because that interface is hand-written (adapi/IGeneralCallbackProto.java).
 */
interface ISystemUpdateManager {
    void registerProtoCallback(IBinder callback);
    void unregisterProtoCallback(IBinder callback);
    byte[] getBackupData();
    void applyPatch(in byte[] data);
    void applyPatchChunk(in byte[] data);
    byte[] getUpdateData();
    void clearUpdateCache();
    String getSystemStatus();
    String getFirmwareVersion();
    String queryStatus(String request);
    String getVersionInfo(String request);
    String queryUpdate(String request);
}
