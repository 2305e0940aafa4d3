package com.norrelio.runner;

import android.media.Image;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;

/**
 * The pixels of a frame the device posted to an ImageReader (DeviceDisplayManager), which
 * Robolectric's image leaves out: one RGBA plane of the image's size, blank.
 */
@Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
public class DeviceScreenImage extends ShadowImageReader.ShadowSurfaceImage {
    @RealObject
    private Image image;

    @Implementation
    protected Object nativeCreatePlanes(int numPlanes, int hardwareBufferFormat, long usage) throws Exception {
        Class<?> planeClass = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
        Constructor<?> constructor = planeClass.getDeclaredConstructor(image.getClass(), int.class, int.class, ByteBuffer.class);
        constructor.setAccessible(true);
        int rowStride = image.getWidth() * 4;
        Object planes = Array.newInstance(planeClass, 1);
        Array.set(planes, 0, constructor.newInstance(image, rowStride, 4, ByteBuffer.allocateDirect(rowStride * image.getHeight())));
        return planes;
    }
}
