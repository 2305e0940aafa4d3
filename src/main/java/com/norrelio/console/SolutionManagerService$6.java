/*
 * Broadcast receiver that ignores the received intent entirely; any broadcast delivered to it just
 * opens the service's updateCondition.
 */
package com.norrelio.console;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class UpdateWindowReceiver extends BroadcastReceiver {
	public final SolutionManagerService service;

	public UpdateWindowReceiver(SolutionManagerService service) {
		this.service = service;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		service.updateCondition.open();
	}
}
