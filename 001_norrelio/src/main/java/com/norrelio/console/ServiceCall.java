package com.norrelio.console;

import java.util.concurrent.Callable;

/**
 * Calls of the managers' binders that CallableRunner wraps, chosen by code. Callable (call):
 * CalendarManagerService getVersionName (0), the active events as a JSON array.
 */
public class ServiceCall implements Callable<Object> {
    public static final long ACTIVE_EVENTS_WAIT_MILLIS = 5000;

    public final int code;
    public final Object service;

    public ServiceCall(final int code, final CalendarManagerService service) {
        this.code = code;
        this.service = service;
    }

    @Override
    public final Object call() throws Exception {
        switch (code) {
            case 0: {
                // CalendarManagerService getVersionName: after a change to the calendars, waits a
                // while for the worker to publish the events active now
                final CalendarManagerService calendarService = (CalendarManagerService) service;
                calendarService.wakeSignal.block(ACTIVE_EVENTS_WAIT_MILLIS);
                synchronized (calendarService.lock) {
                    return calendarService.activeEvents;
                }
            }
            default:
                throw new IllegalArgumentException("unknown code " + code);
        }
    }
}
