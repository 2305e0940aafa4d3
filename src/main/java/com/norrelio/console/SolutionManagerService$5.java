/*
 * A second receiver with identical behavior: each intent it receives goes unchanged to the
 * service's enqueueIntent, with no filtering in this class.
 */
package com.norrelio.console;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class SecondEnqueueIntentReceiver extends BroadcastReceiver {
	public final SolutionManagerService service;

	public SecondEnqueueIntentReceiver(SolutionManagerService service) {
		this.service = service;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		service.enqueueIntent(intent);
	}
}
