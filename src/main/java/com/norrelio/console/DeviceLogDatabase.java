/*
 * Declares the Room database that hands out the device log access object.
 */
package com.norrelio.console;

import androidx.room.RoomDatabase;

public abstract class DeviceLogDatabase extends RoomDatabase {

	public abstract DeviceLogAccess getDeviceLogAccess();

}
