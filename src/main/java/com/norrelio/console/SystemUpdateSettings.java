/*
 * Entry point that relays to SystemUpdateActivity, taking a package location from the intent data,
 * else its url extra, else its uri extra, then finishing itself.
 */
package com.norrelio.console;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;

public class SystemUpdateSettings extends Activity {
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// FORWARD_RESULT makes SystemUpdateActivity reply to this activity's caller.
		final Intent intent = new Intent(this, SystemUpdateActivity.class)
			.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
		final Intent source = getIntent();

		if(source != null) {
			String packageFile = source.getDataString();

			if(TextUtils.isEmpty(packageFile)) {
				packageFile = source.getStringExtra("url");
				if(TextUtils.isEmpty(packageFile))
					packageFile = source.getStringExtra("uri");
			}

			if(!TextUtils.isEmpty(packageFile)) {
				try {
					// An absolute path such as /sdcard/u.zip becomes file:/sdcard/u.zip through
					// File.toURI; other strings pass through unchanged.
					if(packageFile.startsWith(File.separator))
						packageFile = new File(packageFile).toURI().toString();
				}catch(Exception e) {
					Log.e("SystemUpdateSettings", "", e);
				}

				intent.putExtra("com.norrelio.console.extra.UPDATE_PACKAGE_URI",
					packageFile);
			}
		}

		startActivity(intent);
		finish();
	}
}
