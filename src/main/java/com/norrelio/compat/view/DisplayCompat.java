/*
 * Wraps an Android Display so callers can read and change its margin, preferred video format and
 * user rotation through the DisplayEx extension when the device provides it. The constructor keeps
 * the display as a DisplayEx only if it implements that type and the extension reports a positive
 * version. Each accessor then also checks its own minimum version before calling through. When the
 * extension is absent, too old or throws, margin and video format calls return null, INVALID or
 * false, while rotation falls back to the system rotation settings for display 0 only.
 */
package com.norrelio.compat.view;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.DisplayEx;
import android.view.DisplayMarginEx;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norrelio.compat.annotation.FrameworkExtensionInterfaceCompat;
import com.norrelio.compat.util.ProxyUtil;

/**
 * Compatibility wrapper class for android.view.DisplayEx methods.
 *
 * @noinspection unused
 */
public class DisplayCompat {
    /**
     * Read once at class load. Zero or below means the extension is treated as absent, and every
     * version threshold in the methods below compares against this same value.
     */
    public static final int displayExVersion = FrameworkExtensionInterfaceCompat.getVersion("android.view.DisplayEx");

    public static void logException(Exception ex) {
        // Logs at debug level and tags each failure with the extension version, so a report shows
        // which version level the failing call ran against.
        Log.d("DisplayCompat", "EX_VERSION=" + displayExVersion, ex);
    }

    @Nullable
    public static DisplayCompat obtain(@NonNull Context context, int displayId) {
        DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        Display display = displayManager.getDisplay(displayId);
        // Returns null when the display manager has no display with that id, rather than wrapping
        // a null Display.
        return display == null ? null : new DisplayCompat(context, display);
    }

    public final Context context;

    public final Display display;

    /**
     * Null when the extension is unavailable or the display does not implement DisplayEx. Every
     * method treats null as "use the fallback".
     */
    public final DisplayEx displayEx;

    public DisplayCompat(@NonNull Context context, @NonNull Display display) {
        DisplayEx displayEx = null;
        try {
            // castIfAllInstances hands back the same object only if it is a DisplayEx, otherwise
            // null, so the cast cannot throw. An exception here is logged and leaves displayEx
            // null, so construction itself does not fail.
            if (displayExVersion > 0) {
                //noinspection RedundantCast
                displayEx = (DisplayEx)ProxyUtil.castIfAllInstances(display, DisplayEx.class);
            }
        } catch (Exception ex) {
            logException(ex);
        }
        this.context = context;
        this.display = display;
        this.displayEx = displayEx;
    }

    /**
     * @return Get the currently configured display margin,
     *         which ensures that contents can be displayed on the monitor without being cut off.
     *
     * @see android.view.DisplayMarginEx
     */
    @Nullable
    public final DisplayMarginCompat getDisplayMargin() {
        try {
            // Margins need a higher extension version than video format or rotation. A null margin
            // from the extension also ends in the null return below.
            if ((displayEx != null) && (displayExVersion >= 20220104)) {
                DisplayMarginEx displayMargin = displayEx.getDisplayMarginEx();
                if (displayMargin != null) {
                    return new DisplayMarginCompat(displayMargin);
                }
            }
        } catch (Exception ex) {
            logException(ex);
        }
        return null;
    }

    /**
     * @return Get the currently configured video format,
     *          indicates the configuration options provided to operate the video signal.
     *
     * @see android.view.VideoFormatEx
     */
    @NonNull
    public final VideoFormatCompat getPreferredVideoFormat() {
        try {
            // Below this version, or without DisplayEx, the result is INVALID rather than null,
            // keeping the NonNull contract. A null from the extension is mapped to INVALID by
            // fromVideoFormatEx.
            if ((displayEx != null) && (displayExVersion >= 20180919)) {
                return VideoFormatCompat.fromVideoFormatEx(displayEx.getPreferredVideoFormatEx());
            }
        } catch (Exception ex) {
            logException(ex);
        }
        return VideoFormatCompat.INVALID;
    }

    /**
     * @return Get the currently configured user rotation, 4 for automatic rotation, or -1 if unknown.
     *
     * @see android.view.Surface#ROTATION_0
     * @see android.view.Surface#ROTATION_90
     * @see android.view.Surface#ROTATION_180
     * @see android.view.Surface#ROTATION_270
     */
    public final int getUserRotation() {
        Context context = this.context;
        try {
            if ((displayEx != null) && (displayExVersion >= 20180720)) {
                return displayEx.getUserRotationEx();
            }
        } catch (Exception ex) {
            logException(ex);
        }
        try {
            // The settings fallback covers only the display with id 0. Other displays get -1
            // without the extension.
            if (display.getDisplayId() == 0) {
                // Auto-rotation is checked first because it overrides the stored rotation. With
                // ACCELEROMETER_ROTATION non-zero, the result is 4 whatever USER_ROTATION holds.
                boolean autoRotate = (Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) != 0);
                if (autoRotate) {
                    // automatic rotation
                    return 4;
                }
                int userRotation = Settings.System.getInt(context.getContentResolver(), Settings.System.USER_ROTATION, 0);
                // Stored values 0 to 3 map to the four Surface constants. Any other stored value
                // falls out of the switch to -1, as does a settings read that throws.
                switch (userRotation) {
                    case 0: return Surface.ROTATION_0;
                    case 1: return Surface.ROTATION_90;
                    case 2: return Surface.ROTATION_180;
                    case 3: return Surface.ROTATION_270;
                }
            }
        } catch (Exception ex) {
            logException(ex);
        }
        return -1;
    }

    /**
     * Request the given {@link VideoFormatCompat} for the current mode of this Display.
     */
    public final boolean requestVideoFormat(@NonNull VideoFormatCompat videoFormat) {
        try {
            if ((displayEx != null) && (displayExVersion >= 20180919)) {
                // Returns the extension's own result. When the extension is unavailable, too old
                // or throws, the answer is false.
                return displayEx.requestVideoFormatEx(videoFormat.getVideoFormat());
            }
        } catch (Exception ex) {
            logException(ex);
        }
        return false;
    }

    /**
     * Set the configured display margin.
     */
    public final boolean setDisplayMargin(@NonNull DisplayMarginCompat displayMargin) {
        try {
            if ((displayEx != null) && (displayExVersion >= 20220104)) {
                return displayEx.setDisplayMarginEx(displayMargin.getDisplayMargin());
            }
        } catch (Exception ex) {
            logException(ex);
        }
        return false;
    }

    /**
     * Set the preferred video format.
     */
    public final boolean setPreferredVideoFormat(@NonNull VideoFormatCompat videoFormat) {
        try {
            if ((displayEx != null) && (displayExVersion >= 20180919)) {
                return displayEx.setPreferredVideoFormatEx(videoFormat.getVideoFormat());
            }
        } catch (Exception ex) {
            logException(ex);
        }
        return false;
    }

    /**
     * Set the user rotation. The value 4 enables automatic rotation if an accelerometer is present.
     * Without the extension only the default display is supported.
     */
    public final void setUserRotation(int /*Surface.ROTATION_*/ rotation) {
        try {
            // With the extension, the call returns at once and the settings fallback is skipped.
            // If the extension throws, the exception is logged and the fallback below still runs.
            if ((displayEx != null) && (displayExVersion >= 20180720)) {
                displayEx.setUserRotationEx(rotation);
                return;
            }
        } catch (Exception ex) {
            logException(ex);
        }
        try {
            // Only display 0 is changed through system settings. For other displays, or rotation
            // values outside 0 to 4, nothing is written and nothing is reported to the caller.
            if (display.getDisplayId() == 0) {
                Context context = this.context;
                switch (rotation) {
                    case Surface.ROTATION_0:
                        try {
                            // Auto-rotation is switched off before the fixed rotation is stored.
                            // If this first write fails, for example without permission to write
                            // system settings, the second write is skipped and the exception is
                            // logged.
                            Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
                            Settings.System.putInt(context.getContentResolver(), Settings.System.USER_ROTATION, 0);
                            return;
                        } catch (Exception ex) {
                            logException(ex);
                        }
                        return;

                    case Surface.ROTATION_90:
                        try {
                            Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
                            Settings.System.putInt(context.getContentResolver(), Settings.System.USER_ROTATION, 1);
                            return;
                        } catch (Exception ex) {
                            logException(ex);
                        }
                        return;

                    case Surface.ROTATION_180:
                        try {
                            Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
                            Settings.System.putInt(context.getContentResolver(), Settings.System.USER_ROTATION, 2);
                            return;
                        } catch (Exception ex) {
                            logException(ex);
                        }
                        return;

                    case Surface.ROTATION_270:
                        try {
                            Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
                            Settings.System.putInt(context.getContentResolver(), Settings.System.USER_ROTATION, 3);
                            return;
                        } catch (Exception ex) {
                            logException(ex);
                        }
                        return;

                    case 4/*automatic rotation*/:
                        boolean autoRotate;
                        try {
                            // Auto-rotation is enabled only when a default accelerometer exists.
                            // If none is found or the lookup throws, ACCELEROMETER_ROTATION is
                            // written as 0, leaving rotation fixed at ROTATION_0.
                            Sensor sensor1Default = ((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                            autoRotate = (sensor1Default != null);
                        } catch (Exception ex) {
                            autoRotate = false;
                        }
                        try {
                            Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, autoRotate ? 1 : 0);
                            // USER_ROTATION is reset to 0 in both cases. The settings fallback of
                            // getUserRotation then reads back 4 when auto-rotation took effect and
                            // ROTATION_0 otherwise.
                            Settings.System.putInt(context.getContentResolver(), Settings.System.USER_ROTATION, 0);
                            return;
                        } catch (Exception ex) {
                            logException(ex);
                        }
                        return;
                }
            }
        } catch (Exception ex) {
            logException(ex);
        }
    }

}
