/*
 * Stands in for a class of the device's vendor framework, which is not part of AOSP. The app
 * compiles against this stand-in; on the device the framework's own class is used.
 */
package android.view;

/**
 * Only the two formats the app looks up by name are listed.
 */
public enum VideoFormatEx {
    DEFAULT,
    AUTO;

    public static VideoFormatEx valueOfIgnoreCase(String name) {
        return null;
    }
}
