package com.norrelio.console;

import com.norrelio.admin.DeviceAdmin;

/**
 * Runnable that calls rebootDevice on the held DeviceAdmin.
 */
class RebootScheduler$1 implements Runnable {
    public final DeviceAdmin deviceAdmin;

    public RebootScheduler$1(DeviceAdmin deviceAdmin) {
        this.deviceAdmin = deviceAdmin;
    }

    @Override
    public final void run() {
        deviceAdmin.rebootDevice();
    }
}
