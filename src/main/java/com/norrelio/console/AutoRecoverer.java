/*
 * Keeps a target activity running by relaunching it through a proxy and choosing a recovery step
 * when it ends. Each time this activity resumes without a pending result, it starts Launcher for a
 * result, and Launcher starts the intent carried in the `PROXIED_INTENT` extra. When Launcher
 * returns a canceled result, the target is relaunched up to three times. After that the launch
 * mode steps down from start to fallback to reboot. Any other result, or the last step, sends a
 * mode switch request and resets the attempt counter; the counter is saved with the instance state
 * so it survives recreation.
 */
package com.norrelio.console;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import com.norrelio.adapi.android.AdapiActivity;
import com.norrelio.adapi.client.AdapiContext;
import com.norrelio.adapi.util.RESTApiCallbackInterface;

import junit.framework.Assert;

public class AutoRecoverer extends AdapiActivity {
	
	private static final String TAG = "AutoRecoverer";
	/**
	 * Delay before each relaunch or mode switch request, so the step runs after the current
	 * lifecycle callback has returned.
	 */
	private static final long AUTO_RECOVER_DELAY_MILLIS = 100L;
	private static final int MAX_NUM_AUTO_RECOVER_ATTEMPTS = 3;
	private static final int LAUNCHER_REQUEST =  0x42;
	
	/**
	 * Static, so a token read from shared preferences stays in memory for later instances within
	 * the same process.
	 */
	private static String gAccessToken = null;

	public static class Launcher extends Activity {
		private static final String TAG = "AutoRecover$Launcher";
		private static final int TARGET_ACTIVITY_REQUEST = 0x43;
		private Handler mHandler;
		/**
		 * Set once the proxied intent has been started; it tells onResume that the target has
		 * already run and this proxy should close.
		 */
		private boolean mTargetActivityLaunched;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Log.i(TAG, "onCreate()");
			// Restored from saved state so a recreated proxy does not start the target a second
			// time.
			mTargetActivityLaunched = savedInstanceState != null
					&& savedInstanceState.getBoolean("mTargetActivityLaunched", false);
			mHandler = new Handler();
		}

		@Override
		protected void onNewIntent(Intent intent) {
			Log.i(TAG, "BUG? oNewIntent()" + intent);
			setIntent(intent);
		}

		@Override
		protected void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			outState.putBoolean("mTargetActivityLaunched", mTargetActivityLaunched);
		}

		@Override
		protected void onResume() {
			Log.i(TAG, "onResume()");
			super.onResume();
			// Reaching here with the flag set means the target ended without delivering a result,
			// which is reported as RESULT_CANCELED and so counts as a failure.
			if (mTargetActivityLaunched) {
				// Target activity finished and brought us back.
				setResult(RESULT_CANCELED);
				finish();
				mTargetActivityLaunched = false;
			} else {
				launchTarget();
			}
		}

		@Override
		protected void onPause() {
			Log.i(TAG, "onPause()");
			super.onPause();
		}
		
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent unused) {
			Assert.assertEquals(TARGET_ACTIVITY_REQUEST, requestCode);
			Log.i(TAG, "onActivityResult(): result code: " + resultCode);
			setResult(resultCode);
			finish();
			mTargetActivityLaunched = false;
		}
		
		/**
		 * Posted rather than run directly so the start happens after onResume completes; if the
		 * extra is missing or the start fails, the proxy finishes without setting a result.
		 */
		private void launchTarget() {
			mHandler.post(new Runnable() {
				public void run() {
					try {
						final Intent i = new Intent(
								(Intent) Launcher.this.getIntent()
										.getParcelableExtra("PROXIED_INTENT"))
								.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
						Log.i(TAG, "Launch proxied intent: " + i);
						Launcher.this.startActivityForResult(i, TARGET_ACTIVITY_REQUEST);
					} catch (Exception e) {
						Launcher.this.finish();
					}
					// Set even when the start failed, which is harmless because finish has already
					// been called.
					mTargetActivityLaunched = true;
				}
			});
		}
	}

	private Handler mHandler;

	private int mNumAutoRecoverAttempts;
	private boolean mResultHandled;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Restoring the counter keeps the retry limit in force across configuration changes.
		mNumAutoRecoverAttempts = (savedInstanceState == null) 
				? 0 
				: savedInstanceState.getInt("mNumAutoRecoverAttempts", 0);
		mResultHandled = false;
		mHandler = new Handler();
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		Log.i(TAG, "BUG? oNewIntent()" + intent);
		setIntent(intent);
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("mNumAutoRecoverAttempts", mNumAutoRecoverAttempts);
	}

	@Override
	protected void onRestart() {
		logInfo("onRestart()");
		super.onRestart();
	}

	@Override
	protected void onStart() {
		logInfo("onStart()");
		super.onStart();
	}
	@Override
	protected void onResume()
	{
		logInfo("onResume()");
		super.onResume();
		// onActivityResult runs before onResume, so a delivered result sets this flag and stops an
		// immediate relaunch.
		if (!mResultHandled) {
			// If we get to onResume() without having received a result, start over.
			startLauncher();
		}
	}

	@Override
	protected void onPause() {
		logInfo("onPause()");
		super.onPause();
		// Reset on every pause, so the next resume without a new result starts the launcher again.
		mResultHandled = false;
	}

	@Override
	protected void onStop() {
		logInfo("onStop()");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		logInfo("onDestroy()");
		super.onDestroy();
	}

	private void startLauncher() {
		// Copying this activity's intent passes on its extras, including `PROXIED_INTENT`, which
		// Launcher reads.
		startActivityForResult(new Intent(getIntent()).setClass(this, Launcher.class)
				.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET), LAUNCHER_REQUEST);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent unused) {
		Assert.assertEquals(LAUNCHER_REQUEST, requestCode);
		
		logInfo("onActivityResult(): result code: " + resultCode);
		mResultHandled = true;

		String prev_mode = null;
		try {
			// Stays null when the extra or the proxied intent is absent, which selects "start"
			// once retries run out.
			prev_mode = ((Intent)getIntent().getParcelableExtra("PROXIED_INTENT"))
				.getStringExtra("com.norrelio.adapi.android.extra.launch_mode");
		} catch(Exception e) {
			
		}
		String next_mode = null;
		switch (resultCode) {
		case 0:
			// Post-increment: counts 0, 1 and 2 allow three retries; on the fourth cancel the
			// count is 3, and with prev_mode "start" the next mode becomes "fallback".
			if (mNumAutoRecoverAttempts++ < MAX_NUM_AUTO_RECOVER_ATTEMPTS) {
				// try the same mode again
				next_mode = "again";
			} else {
				// Try to fall back to the next less demanding mode
				if (prev_mode == null)
					next_mode = "start";
				else if (prev_mode.equals("start"))
					next_mode = "fallback";
				else if (prev_mode.equals("fallback"))
					next_mode = "reboot";
				else
					next_mode = "home";
			}
			break;
		// Any non-canceled result, such as RESULT_OK (-1), skips retries and goes home.
		default:
			next_mode = "home";
			break;
		}
		logInfo("mNumAutoRecoverAttempts = " + mNumAutoRecoverAttempts 
				+ ", next_mode = " + next_mode);

		if (next_mode.equals("again")) {
			logInfo("Going to recover the target activity");
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					startLauncher();
				}
			}, AUTO_RECOVER_DELAY_MILLIS);
		} else if (next_mode.equals("reboot")) {
			logInfo("Rebooting...");
			((PowerManager) getSystemService(POWER_SERVICE)).reboot(
					"AutoRecoverer retry exhausted");
		} else {
			// Reset only on this branch, so a reboot leaves the counter as it was.
			mNumAutoRecoverAttempts = 0;
			// When no token is set, the saved console token from shared preferences is used; if
			// none is stored, the request still goes out and only an error is logged.
			if( ia.getAccessToken() == null) {
				gAccessToken = getSharedPreferences("adapi_app_settings_key_com.norrelio.console", 0)  
    			.getString("consoleToken", null); 
				if ( gAccessToken!= null ) {
					ia.setAccessToken(gAccessToken);
				} else {
					logError("Get access token for console failed");
				}
			}
			ia.setGrantType(AdapiContext.GrantType.ACCESS_TOKEN);
			// Builds the body for the mode switch, for example {'mode':'fallback'}, which is
			// posted to v2/app/switch after the delay.
			final String cmdjson =  "{'mode':'" + next_mode + "'}";
			
			mHandler.postDelayed(new Runnable() {
				public void run() {
					try {
						ia.start("v2/app/switch", cmdjson, "POST",
								new RESTApiCallbackInterface() {
									public void onSuccess(final int httpcode, final String retVal) {
										Log.d(TAG, "Switch Calling OK:" + retVal);
									}

									@Override
									public void onError(int httpcode, String retVal) {
										Log.d(TAG, "Switch Calling Failed:" + httpcode);
										throw new RuntimeException("Switch failed");
									}
								});
					} catch (Exception e) {
						// Any exception thrown from within this try ends recovery: this activity
						// finishes and the home screen is opened as a new task.
						Log.e(TAG, "Recovery switch failed, reloading: " + e.getMessage());
						finish();
						Intent startMain = new Intent(Intent.ACTION_MAIN);
		                startMain.addCategory(Intent.CATEGORY_HOME);
		                startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(startMain); // launch home
					}
				}
			}, AUTO_RECOVER_DELAY_MILLIS);
		}
	}

	private void logInfo(String logMessage) {
		Log.i(TAG, logMessage);
	}

	private void logError(String logMessage) {
		Log.e(TAG, logMessage);
	}
}
