package com.norrelio.runner;

import android.content.ComponentName;
import android.nfc.cardemulation.CardEmulation;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCardEmulation;

/**
 * The device's NFC controller: the runner prints the application IDs the device was asked to
 * route to a host card emulation service, or to stop routing.
 */
@Implements(value = CardEmulation.class, isInAndroidSdk = false)
public class DeviceCardEmulation extends ShadowCardEmulation {
    @Implementation
    protected boolean registerAidsForService(ComponentName service, String category, List<String> aids) {
        Device.print("> NFC AIDs " + aids + " routed to " + service.flattenToShortString());
        return true;
    }

    @Implementation
    protected boolean removeAidsForService(ComponentName service, String category) {
        Device.print("> NFC AIDs of " + service.flattenToShortString() + " removed");
        return true;
    }
}
