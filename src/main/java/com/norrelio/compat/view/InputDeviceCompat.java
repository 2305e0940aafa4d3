/*
 * Wraps an InputDevice so it can be enabled, disabled and queried through the InputDeviceEx
 * extension. This works only when the device implements it and the extension version is at least
 * 20181029. The constructor decides once whether the extension object is kept. Each method then
 * checks it again together with the version, and silently does nothing when the extension is
 * unavailable or throws, without logging.
 */
package com.norrelio.compat.view;

import android.view.InputDevice;
import android.view.InputDeviceEx;

import androidx.annotation.NonNull;

import com.norrelio.compat.annotation.FrameworkExtensionInterfaceCompat;
import com.norrelio.compat.util.ProxyUtil;

/**
 * Compatibility wrapper class for android.view.InputDeviceEx methods.
 *
 * @noinspection unused
 */
public class InputDeviceCompat {
    public static final int inputDeviceVersion = FrameworkExtensionInterfaceCompat.getVersion("android.view.InputDeviceEx");

    public final InputDevice inputDevice;

    public final InputDeviceEx inputDeviceEx;

    public InputDeviceCompat(@NonNull InputDevice inputDevice) {
        InputDeviceEx inputDeviceEx = null;
        try {
            // castIfAllInstances returns the device only if it implements InputDeviceEx, else
            // null. Any exception is swallowed and leaves the extension null.
            if (inputDeviceVersion > 0) {
                //noinspection RedundantCast
                inputDeviceEx = (InputDeviceEx)ProxyUtil.castIfAllInstances(inputDevice, InputDeviceEx.class);
            }
        } catch (Exception ex) {
        }
        this.inputDevice = inputDevice;
        this.inputDeviceEx = inputDeviceEx;
    }

    /**
     * Disable the input device.
     */
    public final void disable() {
        try {
            if ((inputDeviceEx != null) && (inputDeviceVersion >= 20181029)) {
                inputDeviceEx.disableEx();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Enable the input device.
     */
    public final void enable() {
        try {
            if ((inputDeviceEx != null) && (inputDeviceVersion >= 20181029)) {
                inputDeviceEx.enableEx();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Return true if the input device is enabled or the extension is not available.
     */
    public final boolean isEnabled() {
        try {
            if ((inputDeviceEx != null) && (inputDeviceVersion >= 20181029)) {
                return inputDeviceEx.isEnabledEx();
            }
        } catch (Exception ex) {
        }
        // Without the extension, or when the call throws, the device is reported as enabled.
        return true;
    }

}
