/*
 * Keeps touchscreen input devices in step with a Boolean policy held in enabled. onCreate starts a
 * handler thread. Policy messages (what 1 with a Boolean obj) and input-device-added callbacks
 * both run on that thread, so enabled and the device syncs are handled on one thread once started.
 * A policy change resyncs every current device through syncDevice, while a newly added device is
 * synced on its own. Changed and removed devices are ignored.
 */
package com.norrelio.console;

import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.InputDevice;

import com.norrelio.compat.view.InputDeviceCompat;

class InputDeviceMonitor {

    public InputManager inputManager;
    public HandlerThread thread;
    public Handler handler;
    public InputManager.InputDeviceListener listener;
    /**
     * Null until the first policy message arrives; while it is null, syncDevice leaves every
     * device as it is.
     */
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
        if (device == null) {
            return;
        }
        if (enabled != null
                && (device.inputDevice.getSources() & InputDevice.SOURCE_TOUCHSCREEN) == InputDevice.SOURCE_TOUCHSCREEN) {
            boolean enable = !enabled;
            // enable or disable is called only when the current state differs, so resyncing a
            // device that is already right changes nothing.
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
        handler = new DeviceHandler(this, thread.getLooper());
        listener = new DeviceListener(this);
        // Passing handler makes listener callbacks run on the monitor thread, the same thread that
        // handles policy messages.
        inputManager.registerInputDeviceListener(listener, handler);
    }

    static class DeviceHandler extends Handler {
       public final InputDeviceMonitor monitor;

       public DeviceHandler(InputDeviceMonitor monitor, Looper looper) {
          super(looper);
          this.monitor = monitor;
       }

       @Override
       public final void handleMessage(Message message) {
          if (message.what == 1) {
             Boolean value = (Boolean)message.obj;
             InputDeviceMonitor target = this.monitor;
             // A null value always passes and clears enabled, which then leaves devices untouched.
             // A value equal to the current one skips the resync, so sending true twice resyncs
             // only once.
             if (value == null || !value.equals(target.enabled)) {
                target.enabled = value;
                int[] deviceIds = target.inputManager.getInputDeviceIds();
                int count = deviceIds.length;

                for (int index = 0; index < count; ++index) {
                   target.syncDevice(deviceIds[index]);
                }
             }
          }
       }
    }

    static class DeviceListener implements InputManager.InputDeviceListener {
       public final InputDeviceMonitor monitor;

       public DeviceListener(InputDeviceMonitor monitor) {
          this.monitor = monitor;
       }

       @Override
       public final void onInputDeviceAdded(int deviceId) {
          this.monitor.syncDevice(deviceId);
       }

       @Override
       public final void onInputDeviceChanged(int deviceId) {
       }

       @Override
       public final void onInputDeviceRemoved(int deviceId) {
       }
    }

}
