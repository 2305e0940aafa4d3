package com.norrelio.console;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.norrelio.adapi.ICalendarManager;

/**
 * Connection to CalendarManagerService. It stores the interface, then tries registerAndSync, which
 * acts only once the other required managers are bound too.
 */
class SessionManagerService$1 implements ServiceConnection {
    public final SessionManagerService owner;

    public SessionManagerService$1(SessionManagerService owner) {
        this.owner = owner;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        Log.d("SessionManagerService", "CalendarManagerService connected");
        ICalendarManager manager = ICalendarManager.Stub.asInterface(binder);
        SessionManagerService service = this.owner;
        service.calendarManager = manager;
        SessionManagerService.registerAndSync(service);
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        Log.d("SessionManagerService", "CalendarManagerService disconnected");
        // Only the field is cleared. Callbacks are registered again by registerAndSync on
        // reconnect.
        this.owner.calendarManager = null;
    }
}
