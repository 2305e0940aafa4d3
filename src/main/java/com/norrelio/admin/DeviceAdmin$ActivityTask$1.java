/*
 * Relays the outcome of a keyguard dismissal request back to its ActivityTask. Success finishes
 * the task with -1 (RESULT_OK); cancellation or an error finishes it with 0 (RESULT_CANCELED).
 */
package com.norrelio.admin;

import android.app.KeyguardManager;

class DeviceAdmin$ActivityTask$1 extends KeyguardManager.KeyguardDismissCallback {
    public final DeviceAdmin.ActivityTask task;

    public DeviceAdmin$ActivityTask$1(DeviceAdmin.ActivityTask task) {
        this.task = task;
    }

    @Override
    public void onDismissCancelled() {
        task.finishWithResult(0);
    }

    @Override
    public void onDismissError() {
        task.finishWithResult(0);
    }

    @Override
    public void onDismissSucceeded() {
        task.finishWithResult(-1);
    }
}
