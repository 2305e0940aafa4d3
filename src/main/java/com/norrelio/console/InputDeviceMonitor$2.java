package com.norrelio.console;

import android.hardware.input.InputManager;

/**
 * Only additions are synced, so a device that appears later still gets the current touchscreen
 * policy. Changes and removals are ignored.
 */
class InputDeviceMonitor$2 implements InputManager.InputDeviceListener {
   public final InputDeviceMonitor monitor;

   public InputDeviceMonitor$2(InputDeviceMonitor monitor) {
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
