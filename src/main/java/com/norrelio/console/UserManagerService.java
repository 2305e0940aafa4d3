/*
 * Bound service that keeps the Android screen-lock password in step with the admin user's
 * authenticator and checks user passwords with lockouts that grow as failures accumulate.
 * Device-admin callbacks and binder calls change the lock password through
 * deviceAdmin.resetPassword and update resetCount, passwordEmpty and outOfSync under stateLock.
 * Each reset made here raises resetCount, so the onPasswordChanged callback it triggers is
 * recognised and skipped. A change in outOfSync posts a ServiceTask to a private HandlerThread, so
 * the follow-up work runs off the caller's thread. Password checks go through getRemainingTime,
 * which serializes them on accessLock, and onCreate must run first because it creates the handler
 * and the database that the other methods use.
 */
package com.norrelio.console;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;
import android.os.UserHandle;
import android.util.Base64;
import android.util.Log;

import androidx.room.Room;

import com.norrelio.adapi.IUserManager;
import com.norrelio.admin.DeviceAdmin;
import com.norrelio.admin.DeviceAdminFactory;
import com.norrelio.util.CallableRunner;

import java.security.SecureRandom;
import java.util.Date;

public class UserManagerService extends Service implements DeviceAdmin.Callbacks {

    private static final String TAG = "UserManagerService";
    /**
     * One shared generator for the random placeholder passwords.
     */
    public static final SecureRandom random = new SecureRandom();
    /**
     * accessLock serializes checkPassword calls made through the binder. stateLock guards
     * resetCount, passwordEmpty and outOfSync, so those three change together.
     */
    public final Object accessLock = new Object();
    public final Object stateLock = new Object();
    public SignageServiceApp app;
    public ServicePolicy policy;
    public DeviceAdmin deviceAdmin;
    public UserDatabase database;
    public UserAccess userAccess;
    public HandlerThread handlerThread;
    public Handler handler;
    public ConditionVariable condition;
    /**
     * Counts resetPassword calls made here whose onPasswordChanged callback has not arrived yet;
     * guarded by stateLock.
     */
    public int resetCount;
    /**
     * True when the last password chosen by syncPassword was deliberately empty rather than a
     * placeholder. It is set before the reset is attempted, so it keeps its new value even if the
     * reset fails.
     */
    public boolean passwordEmpty;
    /**
     * True while the Android password is known not to match the admin user's credential. Only a
     * change of its value posts a task, so repeated calls in the same state post nothing.
     */
    public boolean outOfSync;

    public final void clearPassword() {
        // Only a device owner may reset the password, so any other caller returns without touching
        // the state.
        if (!deviceAdmin.isDeviceOwner(deviceAdmin.adminComponent))
            return;
        synchronized (stateLock) {
            // When the device has no secure lock there is nothing to clear, and no state changes.
            if (!deviceAdmin.isDeviceSecure())
                return;
            Log.d(TAG, "clear Android password to disable secure keyguard");
            if (!deviceAdmin.resetPassword("")) {
                Log.e(TAG, "reset password failed");
                return;
            }
            // Counted so that the resulting onPasswordChanged is treated as this service's own
            // change and is not evaluated again.
            resetCount++;
            // After clearing, the lock matches only if the admin password is meant to be empty.
            // Otherwise the lock is now looser than the stored credential, and the state becomes
            // out of sync.
            if (passwordEmpty) {
                if (outOfSync) {
                    Log.d(TAG, "Android password is synchronized");
                    outOfSync = false;
                    handler.post(new ServiceTask(this, 4));
                }
            } else if (!outOfSync) {
                Log.d(TAG, "Android password is out-of-sync");
                outOfSync = true;
                handler.post(new ServiceTask(this, 5));
            }
        }
    }

    @Override
    public final void onPasswordChanged(UserHandle userHandle) {
        Log.d(TAG, "password changed for " + userHandle);
        // Events for other Android users are ignored; only the user this process runs as is
        // tracked.
        if (!Process.myUserHandle().equals(userHandle))
            return;
        synchronized (stateLock) {
            // Example: two resets in a row leave resetCount at 2. The first callback lowers it to
            // 1 and returns, and the second lowers it to 0, wakes any thread waiting on stateLock
            // and returns, so neither callback is judged as an outside change.
            if (resetCount > 0) {
                if (--resetCount == 0)
                    stateLock.notifyAll();
                return;
            }
            // From here on, the change came from outside this service. A secure lock while the
            // secureKeyguard policy is disabled is cleared again, no lock together with an empty
            // admin password counts as in sync, and any other case marks the state out of sync.
            // clearPassword enters stateLock again, which Java allows for the same thread.
            if (deviceAdmin.isDeviceSecure() && policy.isPolicyDisabled("secureKeyguard")) {
                clearPassword();
            } else if (!deviceAdmin.isDeviceSecure() && passwordEmpty) {
                if (outOfSync) {
                    Log.d(TAG, "Android password is synchronized");
                    outOfSync = false;
                    handler.post(new ServiceTask(this, 6));
                }
            } else if (!outOfSync) {
                Log.d(TAG, "Android password is out-of-sync");
                outOfSync = true;
                handler.post(new ServiceTask(this, 7));
            }

        }

    }

    @Override
    public final void onLockTaskStateChanged() {

    }

    @Override
    public final void onPasswordFailed(UserHandle userHandle) {
        Log.d(TAG, "password failed for " + userHandle);
        if (!Process.myUserHandle().equals(userHandle))
            return;
        synchronized (stateLock) {
            // The task is posted while stateLock is held, so it is queued in order with the tasks
            // posted by the other callbacks.
            handler.post(new ServiceTask(this, 3));
        }
    }

    @Override
    public final void onPasswordSucceeded(UserHandle userHandle) {
        Log.d(TAG, "password succeeded for " + userHandle);
        if (!Process.myUserHandle().equals(userHandle))
            return;
        synchronized (stateLock) {
            handler.post(new ServiceTask(this, 1));
        }
    }

    @Override
    public final void onBugreportSharingDeclined() {

    }

    @Override
    public final void onBugreportShared(Uri uri) {

    }

    @Override
    public final void onBugreportFailed() {

    }

    public final void syncPassword(UserData user) {
        if (!deviceAdmin.isDeviceOwner(deviceAdmin.adminComponent))
            return;
        // Only the user named "admin" drives the Android password; calls for any other user return
        // without effect.
        if (!"admin".equals(user.userName))
            return;
        String password;
        boolean randomize;
        UserData.AuthColumns authenticator = user.authColumns;
        // Chooses the password by the authenticator type ordinal. Ordinal 0 sets an empty
        // password, and ordinals 3 and 4 set a placeholder that is random when secureKeyguard is
        // enabled and empty otherwise. Every other type uses the stored password, replaced by an
        // empty placeholder when secureKeyguard is disabled, and randomize marks each result that
        // does not reproduce the user's own credential.
        switch (authenticator.type.ordinal()) {
            case 0:
                password = "";
                randomize = false;
                break;
            case 3:
            case 4:
                if (policy.isPolicyEnabled("secureKeyguard")) {
                    byte[] bytes = new byte[8];
                    random.nextBytes(bytes);
                    // Eight random bytes encode to 11 Base64 characters, with padding and line
                    // breaks turned off.
                    password = Base64.encodeToString(bytes, Base64.NO_PADDING | Base64.NO_WRAP);
                } else {
                    password = "";
                }
                randomize = true;
                break;
            default:
                password = authenticator.password;
                randomize = policy.isPolicyDisabled("secureKeyguard");
                if (randomize)
                    password = "";
                break;
        }
        // An authenticator of the default branch with no stored password leaves the lock
        // untouched.
        if (password == null)
            return;
        synchronized (stateLock) {
            Log.d(TAG, "reset Android password to " + (randomize ? "placeholder" : user.userName) +
                    " password");
            // Example: ordinal 0 gives randomize false and an empty password, so passwordEmpty
            // becomes true. A placeholder, even an empty one, leaves it false, so a later change
            // to no lock is not taken as in sync.
            passwordEmpty = (!randomize && password.isEmpty());
            if (deviceAdmin.resetPassword(password)) {
                resetCount++;
                if (randomize) {
                    if (!outOfSync) {
                        outOfSync = true;
                        handler.post(new ServiceTask(this, 5));
                    }
                } else {
                    Log.d(TAG, "Android password is synchronized");
                    if (outOfSync) {
                        outOfSync = false;
                        handler.post(new ServiceTask(this, 4));
                    }
                    // Sets bit 1 of the in-memory flags when the admin's stored id is 1.
                    if (1 == userAccess.getUserIdByName(user.userName))
                        authenticator.flags = authenticator.flags | 1;
                }
            } else {
                // When the reset is rejected and flag bit 2 is clear, the failure reaches the
                // caller as a SecurityException. With the bit set, the failure is only logged and
                // the state is marked out of sync.
                if ((authenticator.flags & 2) == 0) {
                    Log.e(TAG, "insufficient password quality");
                    throw new SecurityException("insufficient password quality");
                }
                Log.e(TAG, "reset password failed");
                if (randomize) {
                    if (!outOfSync) {
                        outOfSync = true;
                        handler.post(new ServiceTask(this, 5));
                    }
                } else {
                    if (!outOfSync) {
                        outOfSync = true;
                        handler.post(new ServiceTask(this, 5));
                    }
                    Log.d(TAG, "Android password is out-of-sync");
                }
            }
        }
    }

    /**
     * Returns a code: -2 for an unknown user or an unsupported authenticator type, -1 for a wrong
     * password with no lockout, 0 for success, a positive number of milliseconds to wait while
     * locked out, and -3 if anything throws.
     */
    public final long checkPassword(String userName, String password) {
        try {
            UserData user = userAccess.getUserByName(userName);
            if (null == user) {
                return -2;
            }
            Date now = new Date();
            UserData.AuthColumns authenticator = user.authColumns;
            // A user still inside a lockout gets the remaining time before the password is
            // examined, so attempts made during a lockout are not counted.
            long remaining = authenticator.remainingLockoutMillis(now);
            if (remaining > 0) {
                return remaining;
            }
            boolean success = true;
            // Ordinal 0 accepts any password; ordinals 1 to 4 verify the code against the current
            // time.
            switch (authenticator.type.ordinal()) {
                case 0:
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                    success = authenticator.verifyCode(password, now);
                    break;
                default:
                    return -2;
            }
            // A wrong empty password returns before the attempt counter changes, so submitting
            // nothing never adds to the lockout.
            if (!success && password.isEmpty())
                return -1;
            if (success) {
                authenticator.failedPasswordAttempts = 0;
                authenticator.lockoutBefore = null;
                remaining = 0;
            } else {
                // lockout grows with the number of consecutive failed attempts
                long timeout = 30000L;
                // Timeout by attempt count: 1 to 4 and 6 to 9 give none; 5 and 10 give 30 s; 11 to
                // 29 give 30 s each time; 45 gives 30000 << 1, which is 60 s; 139 gives 30000 <<
                // 10, which is 30,720,000 ms; 140 and above give 24 hours.
                int count = authenticator.failedPasswordAttempts + 1;
                authenticator.failedPasswordAttempts = count;
                if (count > 0 && count <= 10) {
                    if (count % 5 != 0)
                        timeout = 0;
                } else if (count >= 30) {
                    timeout = count < 140 ? 30000L << ((count - 30) / 10) : 24 * 60 * 60000L;
                }
                if (0 == timeout) {
                    authenticator.lockoutBefore = null;
                    remaining = -1;
                } else {
                    authenticator.lockoutBefore = new Date(now.getTime() + timeout);
                    remaining = Math.max(1, timeout);
                }
            }
            authenticator.lastCheckTime = now;
            // Persists the new counters, the lockout and the check time for this user. A failure
            // here is caught below and reported as -3, after the in-memory values have already
            // changed.
            userAccess.countRecords(user.userId, authenticator.sequenceId, authenticator.counter,
                    authenticator.expirationTime, authenticator.failedPasswordAttempts,
                    authenticator.lockoutBefore, now);
            return remaining;
        } catch (Exception e) {
            Log.e(TAG, "", e);
            return -3;
        }
    }

    public final IUserManager.Stub binder = new IUserManager.Stub() {

        @Override
        public final void logout() {
            clearPassword();
        }

        @Override
        public final boolean isAuthorized() {
            synchronized (stateLock) {
                // True while at least one reset made here has not yet been confirmed by
                // onPasswordChanged.
                return resetCount > 0;
            }
        }

        @Override
        public final boolean isValidAt(long timeoutMillis) {
            // ConditionVariable.block treats 0 as waiting with no limit, so the timeout is raised
            // to at least 1 ms. The result is true only if the condition was opened within that
            // time.
            return condition.block(Math.max(1, timeoutMillis));
        }

        @Override
        public final long getRemainingTime(String userName, String password) {
            // Holding accessLock makes each check finish its read and update of the attempt
            // counter before the next check begins.
            synchronized (accessLock) {
                return checkPassword(userName, password);
            }
        }

        @Override
        public final void clearSession() {
            // Does nothing when this app is not device owner or when secureKeyguard is disabled.
            if (deviceAdmin.isDeviceOwner(deviceAdmin.adminComponent) && !policy.isPolicyDisabled("secureKeyguard")) {
                synchronized (stateLock) {
                    // A random placeholder is set only when the admin password is not meant to be
                    // empty and no lock is present, so ending the session leaves the device locked
                    // with a password that this class does not keep.
                    if (!passwordEmpty && !deviceAdmin.isDeviceSecure()) {
                        Log.d(TAG, "reset Android password to placeholder password");
                        byte[] bytes = new byte[8];
                        random.nextBytes(bytes);
                        if (!deviceAdmin.resetPassword(Base64.encodeToString(bytes, Base64.NO_PADDING | Base64.NO_WRAP))) {
                            Log.e(TAG, "reset password failed");
                            return;
                        }
                        resetCount++;
                        if (!outOfSync) {
                            Log.d(TAG, "Android password is out-of-sync");
                            outOfSync = true;
                            handler.post(new ServiceTask(UserManagerService.this, 2));
                        }
                    }
                }
            }
        }

        @Override
        public final String encodeUserId(String userId) {
            // Each of these methods wraps userAccess in a UserAccessCall chosen by an integer code
            // and runs it through CallableRunner with the given id.
            return CallableRunner.of(new UserAccessCall(userAccess, 1)).apply(userId);
        }

        @Override
        public final String hashUserId(String userId) {
            return CallableRunner.of(new UserAccessCall(userAccess, 0)).apply(userId);
        }

        @Override
        public final String getUserToken(String userId) {
            return CallableRunner.of(new UserAccessCall(userAccess, 2)).apply(userId);
        }

        @Override
        public final String getUserName(String userId) {
            return CallableRunner.of(new UserAccessCall(userAccess, 4)).apply(userId);
        }

        @Override
        public final String getUserRole(String userId) {
            return CallableRunner.of(new UserAccessCall(userAccess, 3)).apply(userId);
        }
    };

    @Override
    public final IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        synchronized (stateLock) {
            // Reset under stateLock so that callback threads see the initial values.
            resetCount = 0;
            passwordEmpty = false;
            outOfSync = false;
        }
        app = (SignageServiceApp) getApplication();
        policy = app.servicePolicy;
        deviceAdmin = DeviceAdminFactory.DEFAULT_INSTANCE.getDeviceAdmin(this);
        try {
            // If the database fails to open, the error is only logged, and database and userAccess
            // stay null.
            database = Room.databaseBuilder(this, UserDatabase.class, "User").build();
            userAccess = database.userAccess();
            userAccess.primaryHolder = new ActiveEventsOp(3, this);
            userAccess.holder = new ActiveEventsOp(3, this);
        } catch (Exception e) {
            Log.e(TAG, "database open: " + e);
        }
        // strictPassword sets a process-wide default in UserData before the callbacks are
        // registered.
        if (policy.isPolicyEnabled("strictPassword"))
            UserData.strictDefault.set(true);
        handlerThread = new HandlerThread("UserManagerService");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        // Starts closed, so isValidAt waits until something opens it.
        condition = new ConditionVariable(false);
        handler.post(new ServiceTask(this, 0));
        // Callbacks are registered last, so a callback that arrives at once finds the handler and
        // the database ready.
        deviceAdmin.addCallbacks(this);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Unregistering first stops callbacks from posting to the handler thread while it shuts
        // down; quitSafely still runs the tasks that are already due.
        deviceAdmin.removeCallbacks(this);
        handlerThread.quitSafely();
        try {
            database.close();
        } catch (Exception e) {
            Log.e(TAG, "database close: " + e);
        }
        userAccess = null;
        database = null;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // The system does not restart this service by itself after killing it.
        return START_NOT_STICKY;
    }
}
