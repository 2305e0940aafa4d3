/*
 * Queues requests to turn ADB and ADB over TCP on or off, compares them with the device's current
 * state, and writes them to a global setting and a system property. The static context and lock
 * must be assigned before use. applyPending always clears the queued values afterwards, whether or
 * not the writes succeeded.
 */
package com.norrelio.adapi.config;

import android.content.ContentValues;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.norrelio.compat.os.SystemPropertiesCompat;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Debug configuration handler.
 * <p/>
 * Handles the debug.* settings including:
 * - debug.adb.enabled, debug.adb.tcp.enabled
 */
public abstract class ConfigDebug {

	/**
	 * The property name changes on API 28 (P) and later.
	 */
	public static final String adbTcpProperty = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ?
		"persist.vendor.sys.adb.tcp" : "persist.sys.adb.tcp";

	// ========== Debug Configuration ==========

	public static Context context;
	public static ReentrantReadWriteLock lock;

	/**
	 * A null value means no change is requested.
	 */
	public static Boolean pendingAdbEnabled = null;
	public static Boolean pendingAdbTcpEnabled = null;

	public static void applyPending() {
		lock.writeLock().lock();
		try {
			if (pendingAdbEnabled != null) {
				// ADB_ENABLED is written as 1 or 0.
				int value = (pendingAdbEnabled)?1:0;
				Settings.Global.putInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, value);
			}
			if (pendingAdbTcpEnabled != null) {
				// Enabling writes port 5555 to the property; disabling writes 0.
				int value = (pendingAdbTcpEnabled)?5555:0;
				SystemPropertiesCompat.setProperty(adbTcpProperty, String.valueOf(value));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// clearPending takes the write lock again. This is allowed because the lock is
			// reentrant for the holding thread, and each acquisition is matched by its own unlock.
			clearPending();
			unlockWrite();
		}
	}

	public static boolean hasPendingChanges() {
		// If the ADB setting could not be read, its entry is null, so any non-null pending value
		// counts as a change.
		ContentValues cv = readCurrentState();
		if ((pendingAdbEnabled != null) &&
			(!pendingAdbEnabled.equals(cv.get("debug.adb.enabled"))))
				return true;
		if ((pendingAdbTcpEnabled != null) &&
			(!pendingAdbTcpEnabled.equals(cv.get("debug.adb.tcp.enabled"))))
				return true;
		return false;
	}

	public static ContentValues readCurrentState() {
		Boolean adbEnabled = null;
		try {
			boolean value = (Settings.Global.getInt(context.getContentResolver(),
				Settings.Global.ADB_ENABLED) != 0);
			adbEnabled = new Boolean(value);
		} catch (Exception e) {}

		Boolean tcpAdbEnabled;
		int port = 0;
		try {
			// A missing or unparsable property leaves port at 0. Integer.decode also accepts
			// hexadecimal forms such as "0x15B3".
			port = Integer.decode(SystemPropertiesCompat.getProperty(adbTcpProperty, null));
		} catch (Exception e) {}
		// ADB over TCP counts as enabled only for a port above 0.
		tcpAdbEnabled = new Boolean(port > 0);

		ContentValues cv = new ContentValues();
		cv.put("debug.adb.enabled", adbEnabled);
		cv.put("debug.adb.tcp.enabled", tcpAdbEnabled);

		return cv;
	}

	// ========== Helpers ==========

	public static void clearPending() {
		lock.writeLock().lock();
		pendingAdbEnabled = null;
		pendingAdbTcpEnabled = null;
		unlockWrite();
	}

	public static void unlockWrite() {
		lock.writeLock().unlock();
	}
}
