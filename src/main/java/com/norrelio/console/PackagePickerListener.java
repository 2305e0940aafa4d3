package com.norrelio.console;

import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

import java.io.File;

/**
 * A package picked in the PackagePickerDialog becomes its selection, and the dialog closes.
 */
public class PackagePickerListener implements AdapterView.OnItemClickListener {
    public final PackagePickerDialog dialog;

    public PackagePickerListener(PackagePickerDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        File file = (File) parent.getItemAtPosition(position);
        synchronized (dialog.queue) {
            dialog.selection = Uri.fromFile(file);
        }
        dialog.dismiss();
    }
}
