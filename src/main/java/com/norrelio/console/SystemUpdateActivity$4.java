package com.norrelio.console;

import android.content.DialogInterface;

class PickerDismissListener implements DialogInterface.OnDismissListener {
	public final SystemUpdateActivity activity;
	public final PackagePickerDialog dialog;

	public PickerDismissListener(
		SystemUpdateActivity activity, PackagePickerDialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public final void onDismiss(DialogInterface dialogInterface) {
		String packageFile = null;

		if(!dialog.cancelled) {
			synchronized(dialog.queue) {
				packageFile = dialog.selection.toString();
			}
		}

		if(packageFile != null)
			activity.installUpdate(packageFile);
	}
}
