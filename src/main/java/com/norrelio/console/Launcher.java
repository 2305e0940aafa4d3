/*
 * Activity that wakes the screen, dismisses the keyguard and shows over the lock screen. When the
 * signageLauncher policy is on, it starts the app's launch intent and finishes with RESULT_OK. If
 * the policy is off, or starting the activity throws, it stays open and posts AlarmRunnable with
 * code 10 to run after five seconds on the main thread.
 */
package com.norrelio.console;

import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import com.norrelio.compat.app.ActivityCompat;

public class Launcher extends ActivityCompat {

    public final static int defaultCode = 0;
    public ServicePolicy servicePolicy;
    public SignageServiceApp app;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (SignageServiceApp) getApplication();
        servicePolicy = app.servicePolicy;

        // Dismiss the keyguard, turn the screen on and show over the lock screen
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        setTurnScreenOn(true);
        setShowWhenLocked(true);
        setSystemUiVisible(true);

        if (servicePolicy.isPolicyEnabled("signageLauncher")) {
            try {
                // Attempt to launch the signage application
                startActivity(app.getLaunchIntent());
                setResult(RESULT_OK);
                finish();
                return;
            } catch (Exception e) {
                // fall through
            }
        }

        new Handler().postDelayed(new AlarmRunnable(10, this), 5000);

    }

}
