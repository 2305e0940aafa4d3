/*
 * Stands in for a class of the device's vendor framework, which is not part of AOSP. The app
 * compiles against this stand-in; on the device the framework's own class is used.
 */
package android.hardware.usb;

import java.io.File;

public class UsbDockEx {

    /**
     * Looked up by reflection with getMethod("usbDockFunctionsToString", long.class).
     */
    public static String usbDockFunctionsToString(long functions) {
        return null;
    }

    /**
     * Looked up by reflection with getMethod("usbDockFunctionsFromString", String.class).
     */
    public static long usbDockFunctionsFromString(String functions) {
        return 0;
    }

    public boolean areSettableFunctions(long functions) {
        return false;
    }

    public void setCurrentFunctions(long functions) {
    }

    public long getCurrentFunctions() {
        return 0;
    }

    public boolean isHostConnected() {
        return false;
    }

    public void attachCdromMedia(boolean readonly) {
    }

    public void detachCdromMedia() {
    }

    public boolean isCdromMediaAttached() {
        return false;
    }

    public File getCdromFilesDir() {
        return null;
    }
}
