package com.norrelio.console;

import android.os.IInterface;

/**
 * The in-process binder of SignageAccessibilityService's overlay: status indicator, unlock
 * region and the overlay web app (a JSON config, null to remove it).
 */
interface IOverlayManagerInternal extends IInterface {
    void setStatusEnabled(boolean enabled);

    void setUnlockRegionEnabled(boolean enabled);

    void setOverlayConfig(String config);
}
