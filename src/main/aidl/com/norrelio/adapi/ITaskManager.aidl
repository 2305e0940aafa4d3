package com.norrelio.adapi;

/**
 * Binder interface of TaskManagerService. The callback is an IGeneralCallback binder, passed as
 * IBinder because that interface is hand-written (adapi/IGeneralCallback.java).
 */
interface ITaskManager {
    String scheduleTask(String params, IBinder callback);
    String startTask(String params, IBinder callback);
}
