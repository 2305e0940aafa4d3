package com.norrelio.console;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Messages are handled one at a time on the given looper, so enabled changes and device sweeps
 * never overlap here.
 */
class InputDeviceMonitor$1 extends Handler {
   public final InputDeviceMonitor monitor;

   public InputDeviceMonitor$1(InputDeviceMonitor monitor, Looper looper) {
      super(looper);
      this.monitor = monitor;
   }

   @Override
   public final void handleMessage(Message message) {
      // Code 1 carries the new Boolean policy in obj. Other codes are ignored.
      if (message.what == 1) {
         Boolean value = (Boolean)message.obj;
         InputDeviceMonitor target = this.monitor;
         // A null value always sweeps. An unchanged non-null value skips the sweep over every
         // device.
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
