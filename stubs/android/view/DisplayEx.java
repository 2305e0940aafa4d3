/*
 * Stands in for a class of the device's vendor framework, which is not part of AOSP. The app
 * compiles against this stand-in; on the device the framework's own class is used.
 */
package android.view;

public interface DisplayEx {

    int getUserRotationEx();

    void setUserRotationEx(int rotation);

    VideoFormatEx getPreferredVideoFormatEx();

    boolean setPreferredVideoFormatEx(VideoFormatEx videoFormat);

    boolean requestVideoFormatEx(VideoFormatEx videoFormat);

    DisplayMarginEx getDisplayMarginEx();

    boolean setDisplayMarginEx(DisplayMarginEx displayMargin);
}
