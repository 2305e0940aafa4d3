package com.norrelio.adapi;

/**
 * Binder interface of CalendarManagerService. Callbacks are IGeneralCallback binders, passed as
 * IBinder because that interface is hand-written (adapi/IGeneralCallback.java).
 */
interface ICalendarManager {
    void registerCallback(IBinder callback);
    void unregisterCallback(IBinder callback);
    int getCount();
    String getVersionName();
    String getEventsByDate(String request, boolean dictionary);
    String getEventTitle(String response);
    String getEventLocation(String response);
    String getEventStart(String response);
    String getEventEnd(String response);
    String getEventNotes(String response);
    String findEvents(String request, boolean dictionary);
    String addEvent(String request, boolean dictionary);
    String updateEvent(String request, boolean dictionary);
    String removeEvent(String request, boolean dictionary);
}
