/*
 * Abstract user store whose subclasses supply lookup, counting and insertion of users, plus one
 * concrete routine that reconciles the "admin" user's auth JSON with Android device policy state.
 * syncAdminAuth reaches the UserManagerService through holder, which must be set first, adds the
 * system's failed-password count to the stored count, and clears the manager's outOfSync flag
 * under its stateLock.
 */
package com.norrelio.console;

import android.util.Log;

import com.norrelio.admin.DeviceAdmin;

import java.util.Date;

import org.json.JSONObject;

public abstract class UserAccess {
    public ActiveEventsOp primaryHolder = null;
    /**
     * When null, syncAdminAuth does nothing; its service must be a UserManagerService or the cast
     * throws.
     */
    public ActiveEventsOp holder = null;


    // Adds the system's failed password attempts to the admin's auth record and marks it synced once the password is cleared
    public final void syncAdminAuth(JSONObject admin) {
        ActiveEventsOp rno = holder;
        if (rno == null) return;
        UserManagerService manager = UserManagerService.class.cast(rno.service);
        DeviceAdmin deviceAdmin = manager.deviceAdmin;
        // Only a device-owner admin may read policy state, so other apps return here.
        if (!deviceAdmin.isDeviceOwner(deviceAdmin.adminComponent)) return;
        JSONObject auth;
        try {
            if (!"admin".equals(admin.optString("name"))) return;
            auth = admin.optJSONObject("auth");
            int systemAttempts = 0;
            try {
                // If the read fails, the count stays zero and the stored count is left unchanged.
                systemAttempts = manager.deviceAdmin.devicePolicyManager.getCurrentFailedPasswordAttempts();
            } catch (Exception ignored) {
            }
            Log.d("UserManagerService", "Android system's currentFailedPasswordAttempts = " + systemAttempts);
            if (systemAttempts != 0) {
                // For example, a stored 2 plus 3 system attempts gives 5.
                auth.put("failedPasswordAttempts", auth.optInt("failedPasswordAttempts") + systemAttempts);
            }
            // passwordEmpty and outOfSync are read and changed together under stateLock.
            synchronized (manager.stateLock) {
                manager.passwordEmpty = auth.optString("type").equals("none");
                if (manager.outOfSync && manager.passwordEmpty && !manager.deviceAdmin.isDeviceSecure()) {
                    Log.d("UserManagerService", "Android password is synchronized");
                    manager.outOfSync = false;
                    // The synced flag is set only when the admin user's id is 1.
                    if (1 == manager.userAccess.getUserIdByName("admin")) {
                        auth.put("synced", true);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("UserManagerService", "", e);
        }
    }


    public abstract int getUserIdByName(String name);

    public abstract int getUserCount();

    public abstract long[] addUsers(UserData... users);

    public abstract UserData getUserByName(String name);

    public abstract int countUsersSince(Date timestamp);

    public abstract int countRecords(long fromId, long toId, Long deviceId, Date scanTimestamp,
                                     int epEventId, Date epFrom, Date epTo);
}
