/*
 * Stands in for a class of the device's vendor framework, which is not part of AOSP. The app
 * compiles against this stand-in; on the device the framework's own class is used.
 */
package android.os.storage;

import java.io.File;

public interface StorageManagerEx {

    boolean isAdoptableEx(File path);
}
