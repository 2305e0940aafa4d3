/*
 * Stands in for a class of the device's vendor framework, which is not part of AOSP. The app
 * compiles against this stand-in; on the device the framework's own class is used.
 */
package android.os;

/**
 * The app only checks whether the PowerManager is one; it calls no member.
 */
public interface PowerManagerEx {
}
