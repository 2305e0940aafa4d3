/*
 * Wraps a vendor UsbDockEx dock so callers can query and change dock USB functions and attach or
 * detach CD-ROM media without depending on that interface being present. Every operation is gated
 * on the reported extension version reaching a threshold. Each one swallows failures and returns a
 * neutral value such as false, 0, null or "none". The string conversion helpers are static and go
 * through reflected methods looked up once when the class loads.
 */
package com.norrelio.compat.usb;

import android.hardware.usb.UsbDockEx;

import com.norrelio.compat.annotation.FrameworkExtensionInterfaceCompat;

import java.util.Objects;

import java.io.File;
import java.lang.reflect.Method;

public class UsbDockCompat {
    public final UsbDockEx usbDockEx;

    public UsbDockCompat(UsbDockEx instance) {
        usbDockEx = instance;
    }

    public static final int usbDockExVersion =
        FrameworkExtensionInterfaceCompat.getVersion("android.hardware.usb.UsbDockEx");

    public static final Method usbDockFunctionsToStringMethod;
    public static final Method usbDockFunctionsFromStringMethod;

    static {
        Method to_string = null;
        Method from_string = null;

        // Below the threshold, or if the first lookup throws, both Methods stay null; if only the
        // second lookup fails, the first is kept.
        if (usbDockExVersion >= 20241023)
            try {
                to_string = UsbDockEx.class.getMethod("usbDockFunctionsToString", long.class);
                from_string = UsbDockEx.class.getMethod("usbDockFunctionsFromString", String.class);
            } catch (Throwable e) {
            }

        usbDockFunctionsToStringMethod = to_string;
        usbDockFunctionsFromStringMethod = from_string;
    }

    public static String functionsToString(long functions) {
        try {
            if (usbDockFunctionsToStringMethod != null)
                return (String)usbDockFunctionsToStringMethod.invoke(UsbDockEx.class, functions);

        } catch (Throwable ignored ) { }

        // This fallback applies when the Method is missing or the call throws any Throwable.
        return "none";
    }

    public static long functionsFromString(String functionNamesString) {
        try {
            if (usbDockFunctionsFromStringMethod != null)
                return (Long)usbDockFunctionsFromStringMethod.invoke(UsbDockEx.class, functionNamesString);

        } catch (Exception ignored ) { }

        return 0;
    }

    public final boolean areFunctionsSettable(long functions) {
        try {
            // Each instance method repeats the null check and version gate, so a missing or
            // too-old extension yields the default value instead of a call on the interface.
            if ((usbDockEx != null) && (usbDockExVersion >= 20241023))
                return usbDockEx.areSettableFunctions(functions);

        } catch (Exception ignored ) { }

        return false;
    }

    public final void setCurrentFunctions(long functions) {
        try {
            if ((usbDockEx != null) && (usbDockExVersion >= 20241023))
                usbDockEx.setCurrentFunctions(functions);

        } catch (Exception ignored ) { }
    }

    public final long getCurrentFunctions() {
        try {
            if ((usbDockEx != null) && (usbDockExVersion >= 20241023))
                return usbDockEx.getCurrentFunctions();

        } catch (Exception ignored ) { }

        return 0;
    }

    public final boolean isHostConnected() {
        try {
            if ((usbDockEx != null) && (usbDockExVersion >= 20241023))
                return usbDockEx.isHostConnected();

        } catch (Exception ignored ) { }

        return false;
    }

    public final void attachCdrom(boolean readonly) {
        try {
            if (usbDockExVersion >= 20241023)
                usbDockEx.attachCdromMedia(readonly);

        } catch (Exception ignored ) { }
    }

    public final void detachCdrom() {
        try {
            if (usbDockExVersion >= 20241023)
                usbDockEx.detachCdromMedia();

        } catch (Exception ignored ) { }
    }

    public final boolean isCdromMediaAttached() {
        try {
            if ((usbDockEx != null) && (usbDockExVersion >= 20241023))
                return usbDockEx.isCdromMediaAttached();

        } catch (Exception ignored ) { }

        return false;
    }

    public final File getCdromFilesDir() {
        try {
            if ((usbDockEx != null) && (usbDockExVersion >= 20241023))
                return usbDockEx.getCdromFilesDir();

        } catch (Exception ignored ) { }

        return null;
    }

    @Override
    public final boolean equals(Object o) {
        // A wrapper equals another wrapper holding an equal dock and also a bare UsbDockEx equal
        // to its own; hashCode stays consistent by hashing the dock alone.
        Object other = (o instanceof UsbDockCompat) ? ((UsbDockCompat)o).usbDockEx : o;
        return Objects.equals(usbDockEx, other);
    }

    @Override
    public final int hashCode() {
        return Objects.hashCode(usbDockEx);
    }
}
