/*
 * Reads the version of the PowerManagerEx framework extension once and derives a flag from it,
 * 0x8000 at or above a threshold and 0 otherwise.
 */
package com.norrelio.compat.os;

import android.os.PowerManager;
import android.os.PowerManagerEx;

import com.norrelio.compat.annotation.FrameworkExtensionInterfaceCompat;
import com.norrelio.compat.util.ProxyUtil;

public class PowerManagerCompat {
    /**
     * The constructor attempts the extension cast only when this version is positive, and it keeps
     * the given PowerManager either way.
     */
    public static final int powerManagerExVersion = FrameworkExtensionInterfaceCompat
            .getVersion("android.os.PowerManagerEx");
    public static final int extendedFlag = powerManagerExVersion >= 20200728
            ? 0x8000 : 0;

    public final PowerManager powerManager;

    public PowerManagerCompat(PowerManager powerManager) {
        if (powerManagerExVersion > 0) {
            PowerManagerEx powerManagerEx = (PowerManagerEx) ProxyUtil.castIfAllInstances(powerManager, PowerManagerEx.class);
        }
        this.powerManager = powerManager;
    }
}
