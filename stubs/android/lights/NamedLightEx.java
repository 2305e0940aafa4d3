/*
 * Stands in for a class of the device's vendor framework, which is not part of AOSP. The app
 * compiles against this stand-in; on the device the framework's own class is used.
 */
package android.lights;

import android.os.Bundle;

import java.util.BitSet;

public interface NamedLightEx {

    int getId();

    String getName();

    Bundle getCurrentParameters();

    void setCurrentParameters(Bundle params);

    Bundle getDefaultParameters();

    Bundle getSavedParameters();

    void saveCurrentParameters();

    void restoreCurrentParameters();

    String[] getSupportedParameters();

    BitSet getSupportedLightModes();

    void setColor(int color);
}
