/*
 * Stands in for a class of the device's vendor framework, which is not part of AOSP. The app
 * compiles against this stand-in; on the device the framework's own class is used.
 */
package android.view;

/**
 * Each side is a fraction of the screen side, 0 to 1.
 */
public class DisplayMarginEx {
    public float left;
    public float top;
    public float right;
    public float bottom;

    public DisplayMarginEx() {
    }

    public DisplayMarginEx(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public DisplayMarginEx(DisplayMarginEx src) {
        this(src.left, src.top, src.right, src.bottom);
    }
}
