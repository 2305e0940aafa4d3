package com.norrelio.console;

import android.app.Application;

/**
 * A device variant (console/variant/*): adjusts the service policy and default settings when the
 * app is created. SignageServiceApp runs the ones the device names.
 */
public interface VariantCallback {
    void onCreate(Application application);
}
