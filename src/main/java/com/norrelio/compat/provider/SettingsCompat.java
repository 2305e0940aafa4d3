/*
 * Exposes the version reported for android.provider.SettingsEx as a shared constant.
 */
package com.norrelio.compat.provider;

import com.norrelio.compat.annotation.FrameworkExtensionInterfaceCompat;

public interface SettingsCompat {
    int settingsExVersion = FrameworkExtensionInterfaceCompat.getVersion("android.provider.SettingsEx");
}
