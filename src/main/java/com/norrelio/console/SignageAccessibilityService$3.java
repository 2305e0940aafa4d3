package com.norrelio.console;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norrelio.widget.WebApp;

class SignageAccessibilityService$3 extends BroadcastReceiver {
    public final SignageAccessibilityService service;

    public SignageAccessibilityService$3(SignageAccessibilityService service) {
        this.service = service;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Copied to a local so the null check and the call see the same instance. Nothing is
        // forwarded when no overlay exists.
        WebApp webApp = service.webApp;
        if (webApp != null) {
            webApp.onNetworkConnected();
        }
    }
}
