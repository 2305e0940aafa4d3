/*
 * Connection to the calendar manager service: on connect it wraps the binder as an
 * ICalendarManager and, when that is non-null, starts the service's refresh and update threads; on
 * disconnect it clears the reference.
 */
package com.norrelio.console;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.norrelio.adapi.ICalendarManager;

class CalendarConnection implements ServiceConnection {
	public final SolutionManagerService service;

	public CalendarConnection(SolutionManagerService service) {
		this.service = service;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder proxy) {
		Log.d("SolutionManagerService", "CalendarManagerService connected");
		service.calendarManager = ICalendarManager.Stub.asInterface(proxy);
		if(service.calendarManager != null) {
			// The isAlive checks keep a reconnect from starting a thread that is still running.
			if(!service.refreshThread.isAlive())
				service.refreshThread.start();

			if(!service.updateThread.isAlive())
				service.updateThread.start();
		}
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		Log.d("SolutionManagerService", "CalendarManagerService disconnected");
		service.calendarManager = null;
	}
}
