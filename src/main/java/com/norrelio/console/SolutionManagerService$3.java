/*
 * Room callback that runs only when the database is first created: it resets the service's
 * builtinInstalled flag to false, then opens refreshCondition.
 */
package com.norrelio.console;

import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteDatabase;

class SolutionManagerService$3 extends RoomDatabase.Callback {
	public final SolutionManagerService service;

	public SolutionManagerService$3(SolutionManagerService service) {
		this.service = service;
	}

	@Override
	public final void onCreate(SupportSQLiteDatabase db) {
		service.builtinInstalled.set(false);
		service.refreshCondition.open();
	}
}
