/*
 * Room database exposing calendar storage through its CalendarAccess accessor.
 */
package com.norrelio.console;

import androidx.room.RoomDatabase;

public abstract class CalendarDatabase extends RoomDatabase
{
    public abstract CalendarAccess getCalendarAccess();
}
