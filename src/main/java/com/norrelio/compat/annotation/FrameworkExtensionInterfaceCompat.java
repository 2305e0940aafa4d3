package com.norrelio.compat.annotation;

import java.lang.annotation.Annotation;

/**
 * Reports the version of a vendor framework extension interface (android.*Ex). The vendor
 * framework marks each extension class with the runtime annotation
 * android.annotation.FrameworkExtensionInterface, whose version() is the date of the interface
 * revision, e.g. 20190221. Both are looked up by name, so a device without the extension, or
 * with the class but without the annotation, reports 0.
 */
public abstract class FrameworkExtensionInterfaceCompat {

    public static int getVersion(String className) {
        try {
            Class<? extends Annotation> annotationClass = Class.forName("android.annotation.FrameworkExtensionInterface")
                    .asSubclass(Annotation.class);
            Annotation annotation = Class.forName(className).getAnnotation(annotationClass);
            if (annotation != null) {
                return (Integer) annotationClass.getMethod("version").invoke(annotation);
            }
        } catch (Throwable ignored) {
        }
        return 0;
    }
}
