package com.norrelio.runner;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Canvas;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The device's display compositor, which Robolectric leaves out: a virtual display that mirrors
 * the screen gets a frame of it on its surface (with Robolectric's drawing, which paints no
 * pixels, a blank one: DeviceScreenImage).
 */
@Implements(value = DisplayManager.class, isInAndroidSdk = false)
public class DeviceDisplayManager extends ShadowDisplayManager {
    @RealObject
    private DisplayManager displayManager;

    @Implementation
    protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int densityDpi, Surface surface, int flags) {
        VirtualDisplay display = reflector(DisplayManagerReflector.class, displayManager)
                .createVirtualDisplay(name, width, height, densityDpi, surface, flags);
        if (display != null && surface != null && (flags & DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR) != 0) {
            Canvas canvas = surface.lockCanvas(null);
            surface.unlockCanvasAndPost(canvas);
        }
        return display;
    }

    @ForType(DisplayManager.class)
    interface DisplayManagerReflector {
        @Direct
        VirtualDisplay createVirtualDisplay(String name, int width, int height, int densityDpi, Surface surface, int flags);
    }
}
