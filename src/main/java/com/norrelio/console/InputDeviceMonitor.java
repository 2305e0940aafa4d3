package com.norrelio.console;

import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.InputDevice;

import com.norrelio.compat.view.InputDeviceCompat;

/**
 * Applies a touchscreen policy to input devices. A null enabled means no policy, so syncDevice
 * leaves every device as it is.
 */
class InputDeviceMonitor {

    public InputManager inputManager;
    public HandlerThread thread;
    public Handler handler;
    public InputManager.InputDeviceListener listener;
    public Boolean enabled;

    public final void syncDevice(int deviceId) {
        // Touchscreens are disabled while the monitor is enabled and re-enabled otherwise
        InputDevice inputDevice = InputDevice.getDevice(deviceId);
        InputDeviceCompat device;
        if (inputDevice == null) {
            device = null;
        } else {
            device = new InputDeviceCompat(inputDevice);
        }
        // InputDevice.getDevice returns null for an id that no longer resolves, such as a device
        // removed after the ids were listed.
        if (device == null) {
            return;
        }
        // The mask test requires every SOURCE_TOUCHSCREEN bit, so only touchscreen sources are
        // switched.
        if (enabled != null
                && (device.inputDevice.getSources() & InputDevice.SOURCE_TOUCHSCREEN) == InputDevice.SOURCE_TOUCHSCREEN) {
            boolean enable = !enabled;
            // Skips the call when the device already has the wanted state, so repeated syncs
            // change nothing.
            if (device.isEnabled() != enable) {
                if (enable) {
                    device.enable();
                } else {
                    device.disable();
                }
            }
        }
    }

    public InputDeviceMonitor() {}

    /**
     * Starts the monitor thread; policy changes reach it as message 1 on handler, and devices added
     * later are synced through listener.
     */
    public final void onCreate(Context context) {
        inputManager = (InputManager) context.getSystemService(Context.INPUT_SERVICE);
        thread = new HandlerThread("InputDeviceMonitor");
        thread.start();
        handler = new InputDeviceMonitor$1(this, thread.getLooper());
        listener = new InputDeviceMonitor$2(this);
        inputManager.registerInputDeviceListener(listener, handler);
    }

}
