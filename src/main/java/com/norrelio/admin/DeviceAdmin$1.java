/*
 * Forwards a failed system-update install reported by DevicePolicyManager to the ServiceSupplier
 * given at construction, passing the platform's error code and message through unchanged.
 */
package com.norrelio.admin;

import android.app.admin.DevicePolicyManager;

import com.norrelio.console.ServiceSupplier;

class DeviceAdmin$1 extends DevicePolicyManager.InstallSystemUpdateCallback {
    public final ServiceSupplier supplier;

    public DeviceAdmin$1(ServiceSupplier supplier) {
        this.supplier = supplier;
    }

    @Override
    public void onInstallUpdateError(int errorCode, String message) {
        supplier.onUpdateError(errorCode, message);
    }
}
