/*
 * Copies the player's launch state into a system property: each broadcast's boolean "launched"
 * extra, false when absent, sets sys.disable_contentvideoview to "true" or "false".
 */
package com.norrelio.console;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.norrelio.android.ReflectionUtil;

public class NorreLioPlayerLaunchedReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent){

		boolean launched = intent.getBooleanExtra("launched", false);
		Log.d("NorreLioPLayerLaunchedReceiver", "NorreLioPlayer launched - " + launched);
		ReflectionUtil.setSystemProperty("sys.disable_contentvideoview", launched ? "true" : "false");
	}
}
