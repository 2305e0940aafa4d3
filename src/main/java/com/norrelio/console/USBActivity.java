/*
 * Shows modal dialogs when other components ask for them, and reports what happens to them by
 * broadcast. onStart registers m_receiver for the show and cancel actions, then announces
 * ACTION_STARTED. Incoming intents drive showDialog or showCountdownDialog; the countdown's timer
 * task dismisses its dialog and later broadcasts ACTION_COUNTDOWN_COMPLETE. A cancel intent or
 * onStop cancels the current timer task and dismisses both dialogs, and onStop always finishes the
 * activity, so it lives only while visible.
 */
package com.norrelio.console;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrelio.adapi.android.AdapiActivity;

import java.util.Timer;
import java.util.TimerTask;

public class USBActivity extends AdapiActivity {
	private final static String TAG = "USBActivity";
	private final static boolean DEBUG = false;
	public static final String ACTION_SHOW_COUNTDOWN_DIALOG = "com.norrelio.console.usbd.SHOW_COUNTDOWN_DIALOG";
	public static final String ACTION_SHOW_DIALOG = "com.norrelio.console.usbd.SHOW_DIALOG";
	public static final String ACTION_CANCEL_DIALOG = "com.norrelio.console.usbd.CANCEL";
	public static final String ACTION_STARTED = "com.norrelio.console.usbd.ACTIVITY_STARTED";
	public static final String ACTION_COUNTDOWN_COMPLETE = "com.norrelio.console.usbd.COUNTDOWN_COMPLETE";
	public static final String ACTION_COUNTDOWN_CANCELED = "com.norrelio.console.usbd.COUNTDOWN_CANCELED";
	public static final String ACTION_GOING_HOME = "com.norrelio.console.usbd.GOING_HOME";

	/**
	 * Countdown dialog, created lazily and reused with its content replaced on each show; cancel
	 * and onStop null it so the next show builds a fresh one.
	 */
	private Dialog m_canceldialog;
	private Dialog m_dialog;
	/**
	 * Holds only the most recently scheduled countdown task, so cancel and onStop stop that one
	 * alone.
	 */
	private TimerTask m_countdowntask;
	private static void logd(String msg) {
		if(DEBUG) {
			Log.d(TAG,msg);
		}
	}


	/**
	 * Dispatches on the action string. Missing extras fall back to empty strings and, for the
	 * countdown, to -1 seconds, which makes the first tick dismiss the dialog at once. getExtras
	 * is read without a null check, so senders of the show actions must attach a bundle.
	 */
	private BroadcastReceiver m_receiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(ACTION_SHOW_COUNTDOWN_DIALOG)) {
				logd("===============================================================Get Show Countdown dialog:");
				showCountdownDialog(intent.getExtras().getString("title",""),intent.getExtras().getString("msg",""),intent.getExtras().getString("timermsg",""),intent.getExtras().getInt("sec",-1));
			} else if(action.equals(ACTION_SHOW_DIALOG)) {
				showDialog(intent.getExtras().getString("title",""),intent.getExtras().getString("msg",""));
			} else if(action.equals(ACTION_CANCEL_DIALOG)) {
				logd("===============================================================Get Cancel dialog");
				Intent cancelintent;
				// Canceling the task first keeps a pending tick from dismissing or completing
				// after the dialogs are gone.
				if( m_countdowntask!= null) m_countdowntask.cancel();
				if(m_canceldialog!= null) {
					m_canceldialog.dismiss();
					m_canceldialog = null;
				}
				if(m_dialog!= null) {
					m_dialog.dismiss();
					m_dialog = null;
				}
				logd("===============================================================Send Canceled:");
				// An intent carrying data matches only filters that declare matching data, so
				// listeners for this and the other outgoing broadcasts must accept this
				// file-scheme URI.
				cancelintent = new Intent();
				cancelintent.setAction(ACTION_COUNTDOWN_CANCELED);  
				cancelintent.setData(Uri.parse("file://mnt/"));
				sendBroadcast(cancelintent);
				// The activity closes after a cancel; the onStop that follows finds both dialogs
				// already null and only repeats the checks.
				finish();
			}
		}
	};


	private void showDialog(String title,String message) {
		logd("===============================================================start show dialog");
		if(m_dialog == null) {
			m_dialog = new Dialog(this);
		}

		RelativeLayout rlayout = new RelativeLayout(this);
		TextView msgTag = new TextView(this);

		msgTag.setText(message);
		// Fixed view IDs let RelativeLayout rules refer to views; the countdown layout anchors its
		// timer text BELOW such an ID.
		msgTag.setId(656);

		TextView progressTag = new TextView(this);
		progressTag.setText("");
		progressTag.setId(657);

		TextView filenametag = new TextView(this);
		filenametag.setText("");
		filenametag.setId(658);


		RelativeLayout.LayoutParams params;
		params = new RelativeLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.FILL_PARENT, 
				android.view.ViewGroup.LayoutParams.FILL_PARENT);
		// put text in the center of layout
		params.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
		msgTag.setLayoutParams(params);
		rlayout.addView(msgTag);

		m_dialog.setContentView(rlayout);
		m_dialog.setTitle(title);
		m_dialog.show();
		logd("===============================================================end show dialog");

	}

	/**
	 * Lays out the message with the timer text below it, then schedules a task that first fires
	 * after one second and again every second. For countdown_sec = 2, the ticks at 1s and 2s only
	 * decrement (2, 1). The ticks at 3s, 4s and 5s post a dismiss (values 0, -1, -2). The tick at
	 * 6s sees -3, cancels itself and broadcasts completion. The timer text is set once and does
	 * not change per tick.
	 */
	private void showCountdownDialog(String title,String message,String timermessage,int countdown_sec) {
		logd("===============================================================start show countdown dialog");
		if(m_canceldialog == null) {
			m_canceldialog = new Dialog(this);
		}

		RelativeLayout rlayout = new RelativeLayout(this);
		TextView msgTag = new TextView(this);
		TextView timerTag = new TextView(this);

		msgTag.setText(message);
		msgTag.setId(655);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.FILL_PARENT, 
				android.view.ViewGroup.LayoutParams.FILL_PARENT);
		// put text in the center of layout
		params.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
		msgTag.setLayoutParams(params);

		params = new RelativeLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.FILL_PARENT, 
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);

		params.addRule(RelativeLayout.BELOW,msgTag.getId());
		timerTag.setLayoutParams(params);
		logd("===============================================================timer message:"+timermessage);
		timerTag.setText(timermessage);

		m_countdowntask = new TimerTask(){
			public int m_countdown = countdown_sec;
			@Override
			public void run() {
				// run executes on the Timer's background thread, so the broadcast is sent directly
				// while dialog work is posted to the UI thread.
				if(m_countdown < -2) {
					cancel();
					Intent completeintent = new Intent();
					completeintent.setAction(ACTION_COUNTDOWN_COMPLETE);  
					completeintent.setData(Uri.parse("file://mnt/"));
					sendBroadcast(completeintent);
				} else if (m_countdown < 1) {
					// Dialog methods must run on the UI thread, hence the post; dismissals posted
					// on later ticks leave the dialog dismissed.
					runOnUiThread(new Runnable() {
						public void run() {
							m_canceldialog.dismiss();
						}
					});
				} 
				m_countdown--;
			}
		};
		rlayout.addView(msgTag);
		rlayout.addView(timerTag);
		m_canceldialog.setContentView(rlayout);
		m_canceldialog.setTitle(title);
		m_canceldialog.show();
		// Each call starts a new Timer thread for its task.
		Timer timer = new Timer();
		timer.schedule(m_countdowntask, 1000,1000);
		logd("===============================================================Set Timer End:");

	}



	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		logd("===============================================================Config Changed");
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registering in onStart pairs with the unregister in onStop. ACTION_STARTED goes out only
		// after registration, so a sender reacting to it can already reach the receiver.
		IntentFilter intentfilter = new IntentFilter();
		intentfilter.addAction(ACTION_SHOW_COUNTDOWN_DIALOG);
		intentfilter.addAction(ACTION_SHOW_DIALOG);
		intentfilter.addAction(ACTION_CANCEL_DIALOG);   
		intentfilter.addAction(ACTION_COUNTDOWN_COMPLETE);
		registerReceiver(m_receiver, intentfilter);

		logd("Send Start:");
		Intent startedintent = new Intent();
		startedintent.setAction(ACTION_STARTED);  
		startedintent.setData(Uri.parse("file://mnt/"));
		sendBroadcast(startedintent);

		logd("Call Start:");
	}
	@Override
	public void onStop() {
		// Same teardown as the cancel branch, so no task or dialog outlives the visible activity.
		if( m_countdowntask!= null) m_countdowntask.cancel();
		if(m_canceldialog!= null) {
			m_canceldialog.dismiss();
			m_canceldialog = null;
		}
		if(m_dialog!= null) {
			m_dialog.dismiss();
			m_dialog = null;
		}

		// onStop broadcasts anything only when m_isgoinghome is true, sending ACTION_GOING_HOME
		// with the same data URI.
		if(m_isgoinghome) {
			Intent cancelintent;
			cancelintent = new Intent();
			cancelintent.setAction(ACTION_GOING_HOME);  
			cancelintent.setData(Uri.parse("file://mnt/"));
			sendBroadcast(cancelintent);
		}
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, so a stop without a matching registration only logs.
		try {
			unregisterReceiver(m_receiver);
		} catch(IllegalArgumentException e) {
			logd("receiver not exist");
		}

		super.onStop();
		// Finishing on every stop means the activity never resumes from the background; a new
		// launch runs onStart and registers again.
		finish();
		logd("Call Stop:");
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		logd("Call On Destory:");
	}
}
