/*
 * Wraps the platform UsbManager and, when a UsbManagerEx extension with a positive version is
 * available, uses it to obtain the default dock as a UsbDockCompat.
 */
package com.norrelio.compat.usb;

import android.hardware.usb.UsbDockEx;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbManagerEx;

import com.norrelio.compat.annotation.FrameworkExtensionInterfaceCompat;
import com.norrelio.compat.util.ProxyUtil;

public class UsbManagerCompat {
    public final UsbManagerEx usbManagerEx;

    public UsbManagerCompat(UsbManager instance) {
        UsbManagerEx test_instance = null;

        try {
            // Any exception from the cast is swallowed, which leaves usbManagerEx null.
            if (usbManagerExVersion > 0)
                test_instance = (UsbManagerEx) ProxyUtil.castIfAllInstances(instance, UsbManagerEx.class);

        } catch (Exception ignored) { }

        usbManagerEx = test_instance;
    }

    public static final int usbManagerExVersion =
        FrameworkExtensionInterfaceCompat.getVersion("android.hardware.usb.UsbManagerEx");

    public final UsbDockCompat getDefaultDock() {
        try {
            if ((usbManagerEx != null) && (usbManagerExVersion >= 20241023))
            {
                UsbDockEx dock = usbManagerEx.getDefaultDockEx();
                // Null is returned when the extension is absent or too old, reports no dock, or
                // throws.
                return (dock != null) ? new UsbDockCompat(dock) : null;
            }
        } catch (Exception ignored) { }

        return null;
    }
}
