package com.norrelio.console;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.WindowManager;

import java.util.HashMap;

/**
 * Messages of USBService, posted to its handler, chosen by code. 1 (WaitingCountDownStateHandler,
 * UpdatingStateHandler): shows the message in a dialog over the screen. With a timeout of 0 ms or
 * more it counts down and then closes with RESULT_OK; closing it by hand (back key) gives
 * RESULT_CANCELED; a timeout of -1 shows it until the next message. The result reaches the state
 * handler of the moment as EVENT_MESSAGE_RESULT with "resultCode". A newer message replaces the
 * shown one, and the dialog closes once the service is back in STATE_READY.
 */
public class MessageRunnable implements Runnable {
    /**
     * The dialog on screen; only the main thread touches it.
     */
    public static AlertDialog shown;

    public final USBService service;
    public final String message;
    public final long timeout;
    public final int code;

    public MessageRunnable(USBService service, String message, long timeout, int code) {
        this.service = service;
        this.message = message;
        this.timeout = timeout;
        this.code = code;
    }

    @Override
    public final void run() {
        switch (code) {
            case 1:
                showMessage();
                break;
            default:
                Log.e("USBService", "unknown message code " + code);
                break;
        }
    }

    public final void showMessage() {
        if (shown != null) {
            shown.dismiss();
            shown = null;
        }
        final AlertDialog dialog = new AlertDialog.Builder(service,
                android.R.style.Theme_DeviceDefault_Dialog_Alert).setMessage(message).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                if (shown == d) {
                    shown = null;
                    sendResult(Activity.RESULT_CANCELED);
                }
            }
        });
        shown = dialog;
        try {
            dialog.show();
        } catch (Exception e) {
            Log.e("USBService", "unable to show message", e);
        }
        final long end = SystemClock.uptimeMillis() + timeout;
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                if (shown != dialog) {
                    return;
                }
                if (service.state == USBService.EUSBServiceState.STATE_READY) {
                    dialog.dismiss();
                    shown = null;
                    return;
                }
                long delay = 1000;
                if (timeout >= 0) {
                    final long left = end - SystemClock.uptimeMillis();
                    if (left <= 0) {
                        dialog.dismiss();
                        shown = null;
                        sendResult(Activity.RESULT_OK);
                        return;
                    }
                    dialog.setMessage(message + "\n\n" + (left + 999) / 1000);
                    delay = Math.min(delay, (left - 1) % 1000 + 1);
                }
                service.handler.postDelayed(this, delay);
            }
        });
    }

    /**
     * Runs the state handler on its own thread, as the event thread does, since handlers may wait
     * (a reboot waits 5 s first).
     */
    public final void sendResult(final int resultCode) {
        final HashMap params = new HashMap();
        params.put("resultCode", resultCode);
        final USBService.EUSBServiceEvent event = service.new EUSBServiceEvent(
                USBService.EEventCode.EVENT_MESSAGE_RESULT, params);
        new Thread() {
            @Override
            public void run() {
                USBService.IStateHandler stateHandler =
                        (USBService.IStateHandler) service.stateHandlers.get(service.state);
                if (stateHandler != null) {
                    stateHandler.onEvent(event);
                }
            }
        }.start();
    }
}
