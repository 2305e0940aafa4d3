package com.norrelio.console;

import android.util.Log;

import java.util.Date;

/**
 * UserManagerService's work on its handler thread, chosen by code. 0 (onCreate): makes the user
 * "admin" with the default admin password when there is none, brings the Android password in step
 * with it, and opens the service (isValidAt). 1 (Android password succeeded) and 3 (failed): the
 * admin's last check time. 4, 6 (Android password in step with the admin's): the admin's synced
 * flag set. 2, 5, 7 (out of step): the admin's synced flag cleared.
 */
public final class ServiceTask implements Runnable {
    private static final String TAG = "UserManagerService";

    public final UserManagerService service;
    public final int code;

    public ServiceTask(final UserManagerService service, final int code) {
        this.service = service;
        this.code = code;
    }

    @Override
    public final void run() {
        final UserAccess access = service.userAccess;
        try {
            switch (code) {
                case 0: {
                    try {
                        UserData admin = access.getUserByName("admin");
                        if (admin == null) {
                            admin = new UserData("admin");
                            admin.authColumns.reset(service.app.defaultSettings.adminPassword, new Date());
                            access.addUsers(admin);
                            admin = access.getUserByName("admin");
                        }
                        service.syncPassword(admin);
                    } finally {
                        service.condition.open();
                    }
                    break;
                }
                case 1:
                case 3:
                    access.countUsersSince(new Date());
                    break;
                case 4:
                case 6:
                    access.getUserIdByName("admin");
                    break;
                case 2:
                case 5:
                case 7:
                    access.getUserCount();
                    break;
                default:
                    throw new IllegalArgumentException("unknown code " + code);
            }
        } catch (Exception e) {
            Log.e(TAG, "task " + code, e);
        }
    }
}
