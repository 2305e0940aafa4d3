package com.norrelio.console;

import androidx.room.RoomDatabase;

class DatabaseCallback extends RoomDatabase.Callback {
	public final SolutionManagerService service;

	public DatabaseCallback(SolutionManagerService service) {
		this.service = service;
	}

	@Override
	public final void a() {
		service.builtinInstalled.set(false);
		service.refreshCondition.open();
	}
}
