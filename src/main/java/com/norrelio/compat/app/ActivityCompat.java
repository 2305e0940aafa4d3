package com.norrelio.compat.app;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Base of the app's activities: window settings by name, with the lock-screen settings of API 27
 * done through window flags on older releases.
 */
public class ActivityCompat extends Activity {

    public static final int SYSTEM_UI_HIDDEN_FLAGS = View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    private void setWindowFlag(int flag, boolean set) {
        Window window = getWindow();
        if (set) {
            window.addFlags(flag);
        } else {
            window.clearFlags(flag);
        }
    }

    @Override
    public void setShowWhenLocked(boolean showWhenLocked) {
        if (Build.VERSION.SDK_INT >= 27) {
            super.setShowWhenLocked(showWhenLocked);
        } else {
            setWindowFlag(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, showWhenLocked);
        }
    }

    @Override
    public void setTurnScreenOn(boolean turnScreenOn) {
        if (Build.VERSION.SDK_INT >= 27) {
            super.setTurnScreenOn(turnScreenOn);
        } else {
            setWindowFlag(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON, turnScreenOn);
        }
    }

    public final void setKeepScreenOn(boolean keepScreenOn) {
        setWindowFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, keepScreenOn);
    }

    /**
     * Shows or hides the status and navigation bars; hidden bars come back only for a moment on a
     * swipe from the screen edge.
     */
    public final void setSystemUiVisible(boolean visible) {
        View decorView = getWindow().getDecorView();
        int flags = decorView.getSystemUiVisibility();
        decorView.setSystemUiVisibility(visible ? flags & ~SYSTEM_UI_HIDDEN_FLAGS : flags | SYSTEM_UI_HIDDEN_FLAGS);
    }

    /**
     * A fullscreen window covers the status bar and hides the system bars.
     */
    public final void setFullscreen(boolean fullscreen) {
        setWindowFlag(WindowManager.LayoutParams.FLAG_FULLSCREEN, fullscreen);
        setSystemUiVisible(!fullscreen);
    }
}
