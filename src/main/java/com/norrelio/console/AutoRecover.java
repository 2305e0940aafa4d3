/*
 * Keeps a proxied intent running and reboots the device when recovery fails. A first, outer
 * instance starts a second copy of itself marked RECURSIVE, and that copy starts the proxied
 * intent for a result and passes the result back. On RESULT_OK the outer instance starts the app's
 * launch intent and finishes. On any other result it retries after 3 seconds, or after 30 seconds
 * with a session logout once launches keep failing in quick succession. A launch that throws or
 * times out in the outer instance reboots the device.
 */
package com.norrelio.console;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;
import android.view.WindowManager;

import com.norrelio.adapi.ISessionManager;
import com.norrelio.admin.DeviceAdmin;
import com.norrelio.admin.DeviceAdminFactory;
import com.norrelio.compat.app.ActivityCompat;

import java.util.HashMap;

public class AutoRecover extends ActivityCompat
{
    public static final int NO_FLAGS = 0;

    private static final int REQUEST_START_ACTIVITY = 1000;

    /**
     * Set when a launch is due. relaunchProxiedIntent clears it on every call, and each retry sets
     * it again.
     */
    public boolean shouldLaunch;

    public boolean resumed;

    /**
     * True from a launch until its result arrives.
     */
    public boolean resultPending;

    /**
     * True in the inner copy, which launches the proxied intent itself instead of another
     * AutoRecover.
     */
    public boolean recursive;

    public Intent proxiedIntent;

    public IInputManagerInternal inputManager;

    public int spawnCount;

    /**
     * Launches counted since the last gap of more than 60 seconds between two launches. A failure
     * at a count of three or more switches retries to the longer delay.
     */
    public int continualSpawnCount;

    public long lastSpawnTime;

    public SignageServiceApp app;

    public Handler handler;

    /**
     * The current launch timeout. An older runnable sees it is no longer this one and does
     * nothing.
     */
    public Runnable pendingLaunch;

    public SharedPreferences prefs;

    public ServiceConnection sessionConnection;

    public DeviceAdmin deviceAdmin;

    /**
     * The inner copy just hands the result back. The outer one treats RESULT_OK as recovered and
     * starts the app's launch intent. It treats any other result as unrecoverable and reboots the
     * device.
     */
    public final void finishWithResult(int result)
    {
        setResult(result);
        if (recursive)
            finish();
        else
        {
            if (result == RESULT_OK)
            {
                startActivity(app.getLaunchIntent());
                finish();
            }
            else
                deviceAdmin.rebootDevice();
        }
    }

    public final void relaunchProxiedIntent()
    {
        // Launches only while resumed and only when a launch was requested, so a second call, or a
        // delayed call after onPause, does nothing.
        if (!shouldLaunch || !resumed)
            return;

        long now = SystemClock.uptimeMillis();
        // For example, launches at 0 s and 30 s are continual, giving a count of 2. A launch 90 s
        // after the previous one resets the count to 1.
        if (now - lastSpawnTime > 60000L)
            continualSpawnCount = 0;

        spawnCount++;
        continualSpawnCount++;

        lastSpawnTime = now;

        try
        {
            // The inner copy copies the proxied intent. The outer one wraps it in a new
            // AutoRecover intent marked RECURSIVE.
            Intent intent = recursive ? new Intent(proxiedIntent) : new Intent(this, AutoRecover.class)
                    .putExtra("PROXIED_INTENT", proxiedIntent)
                    .putExtra("RECURSIVE", true);

            if (recursive)
            {
                boolean disableRecovery = false;
                try
                {
                    disableRecovery = prefs.getBoolean("disableAutoRecovery", false);
                }
                catch (Exception ex)
                {
                }
                // With auto recovery disabled, the proxied intent runs in its own task and no
                // result comes back. Because resultPending stays set, onResume later finishes with
                // RESULT_OK.
                if (disableRecovery)
                    startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                else
                    startActivityForResult(intent, REQUEST_START_ACTIVITY);
            }
            else
                startActivityForResult(intent, REQUEST_START_ACTIVITY);

            resultPending = true;
            // If this activity is still resumed 5 seconds later with no result, the launch counts
            // as failed. onPause removes this callback once the launched activity covers this one.
            pendingLaunch = new Runnable()
            {
                @Override
                public void run()
                {
                    if (this != pendingLaunch || !resumed || !resultPending)
                        return;

                    finishWithResult(RESULT_CANCELED);
                }
            };
            handler.postDelayed(pendingLaunch, 5000L);
        }
        catch (Exception ex)
        {
            // A launch that throws is handled like a cancelled one, which in the outer instance
            // reboots the device.
            finishWithResult(RESULT_CANCELED);
        }
        finally
        {
            // Runs on every path, so each call uses up the launch request.
            shouldLaunch = false;
        }
    }

    public final void readIntentState(Intent intent, Bundle savedInstanceState)
    {
        // A fresh intent resets the counters and requests a launch. A restore reads every value
        // back from the keys written by onSaveInstanceState.
        if (savedInstanceState == null)
        {
            Bundle extras = intent.getExtras();

            proxiedIntent = intent.getParcelableExtra("PROXIED_INTENT");
            recursive = intent.getBooleanExtra("RECURSIVE", false);
            inputManager = (IInputManagerInternal) extras.getBinder("INPUT_MANAGER");

            spawnCount = 0;
            continualSpawnCount = 0;
            lastSpawnTime = 0;
            shouldLaunch = true;
            resultPending = false;
        }
        else
        {
            proxiedIntent = savedInstanceState.getParcelable("mProxiedIntent");
            recursive = savedInstanceState.getBoolean("mRecursive", false);
            inputManager = (IInputManagerInternal) savedInstanceState.getBinder("mInputManagerInternal");

            spawnCount = savedInstanceState.getInt("mSpawnCount", 0);
            continualSpawnCount = savedInstanceState.getInt("mContinualSpawnCount", 0);
            lastSpawnTime = savedInstanceState.getLong("mLastSpawnTime", 0);
            shouldLaunch = savedInstanceState.getBoolean("mShouldLaunch", true);
            resultPending = savedInstanceState.getBoolean("mResultPending", false);
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_START_ACTIVITY)
        {
            // The result has arrived, so onResume must not treat the launch as still pending.
            resultPending = false;
            if (recursive)
                finishWithResult(resultCode);
            else
            {
                if (resultCode == RESULT_OK)
                    finishWithResult(RESULT_OK);
                else
                {
                    try
                    {
                        if (inputManager != null)
                        {
                            SignageAccessibilityService.InputManagerInternal internal = (SignageAccessibilityService.InputManagerInternal) inputManager;
                            HashMap registry = SignageAccessibilityService.profiles;
                        }
                    }
                    catch (Exception ex)
                    {
                    }

                    // Counts 1 and 2 retry after 3 seconds. From the third continual launch on,
                    // retries wait 30 seconds, and the session manager is bound once so it can log
                    // the user out.
                    if (continualSpawnCount < 3)
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                shouldLaunch = true;
                                relaunchProxiedIntent();
                            }
                        }, 3 * 1000L);
                    else
                    {
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                shouldLaunch = true;
                                relaunchProxiedIntent();
                            }
                        }, 30 * 1000L);

                        try
                        {
                            // Bound at most once per activity instance, and onDestroy unbinds it.
                            if (sessionConnection == null)
                            {
                                sessionConnection = new ServiceConnection()
                                {
                                    public void onServiceConnected(ComponentName name, IBinder service)
                                    {
                                        try
                                        {
                                            ISessionManager.Stub.asInterface(service).logout();
                                        }
                                        catch (Exception ex)
                                        {
                                            Log.e("AutoRecover", "", ex);
                                        }
                                    }

                                    public void onServiceDisconnected(ComponentName name)
                                    {
                                    }
                                };
                                bindService(new Intent(this, SessionManagerService.class), sessionConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
                            }
                        }
                        catch (Exception ex)
                        {
                            Log.e("AutoRecover", "", ex);
                        }
                    }
                }
            }
        }
    }

    /**
     * Back is ignored, so the user can't leave this screen while recovery runs.
     */
    @Override
    public final void onBackPressed()
    {
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        app = (SignageServiceApp) getApplication();

        // Lets this activity show over the lock screen and turn the screen on, so it can resume
        // and launch while the device is locked.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        setTurnScreenOn(true);
        setShowWhenLocked(true);
        setKeepScreenOn(true);

        handler = new Handler();
        prefs = getSharedPreferences("adapi_app_settings_key_com.norrelio.console", MODE_PRIVATE);
        deviceAdmin = DeviceAdminFactory.DEFAULT_INSTANCE.getDeviceAdmin(this);

        resumed = false;

        readIntentState(getIntent(), savedInstanceState);
        sessionConnection = null;
    }


    @Override
    public final void onDestroy()
    {
        super.onDestroy();

        if (sessionConnection != null)
        {
            try
            {
                unbindService(sessionConnection);
            }
            catch (Exception ex)
            {
            }
            sessionConnection = null;
        }
    }

    @Override
    public final void onNewIntent(Intent intent)
    {
        // A new intent is taken as a fresh start, which resets the counters and requests a launch.
        readIntentState(intent, null);
    }

    @Override
    public final void onPause()
    {
        super.onPause();

        resumed = false;

        if (pendingLaunch != null)
        {
            handler.removeCallbacks(pendingLaunch);
            pendingLaunch = null;
        }
    }

    @Override
    public final void onResume()
    {
        super.onResume();

        resumed = true;

        // When the keyguard is locked but not secure and the dismissal request is accepted, this
        // resume returns without launching, and launching waits for a later resume.
        if (!deviceAdmin.keyguardManager.isKeyguardSecure() && deviceAdmin.keyguardManager.isKeyguardLocked()
            && deviceAdmin.requestDismissKeyguard(this, null))
            return;

        // The inner copy launches at once and the outer one waits 200 ms. A resume with no launch
        // requested but a result still pending means control came back without onActivityResult,
        // which counts as success.
        if (shouldLaunch)
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    relaunchProxiedIntent();
                }
            }, recursive ? 0 : 200);
        else if (resultPending)
            finishWithResult(RESULT_OK);
    }

    @Override
    public final void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // These keys must match the ones readIntentState reads back on restore.
        outState.putParcelable("mProxiedIntent", proxiedIntent);
        outState.putBoolean("mRecursive", recursive);
        outState.putBinder("mInputManagerInternal", inputManager == null ? null : inputManager.asBinder());
        outState.putInt("mSpawnCount", spawnCount);
        outState.putInt("mContinualSpawnCount", continualSpawnCount);
        outState.putLong("mLastSpawnTime", lastSpawnTime);
        outState.putBoolean("mShouldLaunch", shouldLaunch);
        outState.putBoolean("mResultPending", resultPending);
    }
}
