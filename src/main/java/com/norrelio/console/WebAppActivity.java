/*
 * Shows a WebApp overlay whose content, launch bounds and background color arrive as intent extras
 * or, after the activity is recreated, from the saved instance state. handleIntent and the restore
 * branch of onCreate parse each value separately, so one bad value does not discard the others,
 * and both pass the previous content to applyContent. applyContent finishes the activity when
 * there is no content, reloads the view only when the content text changed, and enters
 * picture-in-picture when launch bounds were supplied.
 */
package com.norrelio.console;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import com.norrelio.compat.app.ActivityCompat;
import com.norrelio.widget.WebApp;

import org.json.JSONObject;

public class WebAppActivity extends ActivityCompat {

    public WebApp webApp;
    public JSONObject content;
    public Rect launchBounds;
    public Integer backgroundColor;

    public final void applyContent(JSONObject lastContent) {
        // Without content there is nothing to show, so the activity closes; the background step
        // below still runs.
        if (content == null) {
            finish();
        } else if (!String.valueOf(content).equals(String.valueOf(lastContent))) {
            webApp.setContent(content);
        }
        // Picture-in-picture needs API level 24 and is entered only when content and launch bounds
        // are both present and the activity is not already in that mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && content != null &&
                launchBounds != null && !isInPictureInPictureMode()) {
            //to enter picture-in-picture mode
            enterPictureInPictureMode();
        }
        if (backgroundColor != null) {
            webApp.setBackgroundColor(backgroundColor);
        }
    }

    public final void handleIntent(Intent intent) {
        JSONObject lastContent = content;
        try {
            // A missing or malformed OVERLAY_CONTENT leaves content null, which makes applyContent
            // finish the activity.
            content = new JSONObject(intent.getStringExtra("OVERLAY_CONTENT"));
        } catch (Throwable t) {
            content = null;
        }
        try {
            launchBounds = intent.getParcelableExtra("LAUNCH_BOUNDS");
        } catch (Throwable t) {
            launchBounds = null;
        }
        try {
            // hasExtra is checked first, so an absent color leaves the background alone instead of
            // forcing the white default.
            backgroundColor = intent.hasExtra("BACKGROUND_COLOR") ?
                    intent.getIntExtra("BACKGROUND_COLOR", Color.WHITE) :
                    null;
        } catch (Throwable t) {
            backgroundColor = null;
        }
        applyContent(lastContent);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SignageServiceApp app = (SignageServiceApp) getApplication();

        // The window never takes key focus and sits under translucent status and navigation bars.
        this.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS |
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        setTurnScreenOn(false);
        setShowWhenLocked(false);
        setFullscreen(false);
        webApp = new WebApp(this);
        // The fields are reset before either branch, so a restore starts from a blank state.
        content = null;
        launchBounds = null;
        backgroundColor = null;
        setContentView(webApp);
        if (savedInstanceState == null) {
            handleIntent(getIntent());
        } else {
            // content is null at this point, so any restored content always differs from
            // lastContent and is loaded.
            JSONObject lastContent = content;
            try {
                // These keys match the ones written in onSaveInstanceState.
                content = new JSONObject(savedInstanceState.getString("mContent"));
            } catch (Exception t) {
                content = null;
            }
            try {
                launchBounds = savedInstanceState.getParcelable("mLaunchBounds");
            } catch (Throwable t) {
                launchBounds = null;
            }
            try {
                // The instanceof check yields null when the key is absent.
                backgroundColor = savedInstanceState.get("mBackgroundColor") instanceof Integer ?
                        (Integer) savedInstanceState.get("mBackgroundColor") :
                        null;
            } catch (Throwable t) {
                backgroundColor = null;
            }
            applyContent(lastContent);
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle b) {
        super.onSaveInstanceState(b);
        // Only non-null values are saved, so the restore reads absent keys as null.
        if (content != null) {
            b.putString("mContent", content.toString());
        }
        if (launchBounds != null) {
            b.putParcelable("mLaunchBounds", launchBounds);
        }
        if (backgroundColor != null) {
            b.putInt("mBackgroundColor", backgroundColor);
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent reuses this activity and replaces its content in place.
        handleIntent(intent);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Releases the WebApp once the activity is destroyed.
        webApp.destroy();
    }
}
