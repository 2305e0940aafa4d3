package com.norrelio.console;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class SignageAccessibilityService$4 extends BroadcastReceiver {
    public final SignageAccessibilityService service;

    public SignageAccessibilityService$4(SignageAccessibilityService service) {
        this.service = service;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (intent.getAction()) {
            case Intent.ACTION_DREAMING_STARTED:
                // The overlay is updated only when the dreaming state actually changes.
                // updateOverlay then hides or shows the web app without reloading its content.
                if (!service.dreaming) {
                    service.dreaming = true;
                    service.updateOverlay();
                }
                break;
            case Intent.ACTION_DREAMING_STOPPED:
                if (service.dreaming) {
                    service.dreaming = false;
                    service.updateOverlay();
                }
                break;
        }
    }
}
