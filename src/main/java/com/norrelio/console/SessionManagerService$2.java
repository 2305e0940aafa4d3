package com.norrelio.console;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.norrelio.adapi.ISolutionManager;

/**
 * Connection to SolutionManagerService. It stores the interface, then tries registerAndSync, which
 * acts only once the other required managers are bound too.
 */
class SessionManagerService$2 implements ServiceConnection {
    public final SessionManagerService owner;

    public SessionManagerService$2(SessionManagerService owner) {
        this.owner = owner;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        Log.d("SessionManagerService", "SolutionManagerService connected");
        ISolutionManager manager = ISolutionManager.Stub.asInterface(binder);
        SessionManagerService service = this.owner;
        service.solutionManager = manager;
        SessionManagerService.registerAndSync(service);
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        Log.d("SessionManagerService", "SolutionManagerService disconnected");
        // Only the field is cleared. Callbacks are registered again by registerAndSync on
        // reconnect.
        this.owner.solutionManager = null;
    }
}
