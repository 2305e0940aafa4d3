package com.norrelio.console;

import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.storage.StorageVolume;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.norrelio.compat.storage.StorageManagerCompat;
import com.norrelio.compat.storage.StorageVolumeCompat;

import java.io.File;
import java.util.LinkedList;
import java.util.Locale;

/**
 * The USB check's picker: lists the update packages (*.zip) on the mounted removable volumes. A
 * worker thread goes through their folders while the dialog shows; picking a package sets
 * selection and dismisses the dialog, Cancel sets cancelled.
 */
public class PackagePickerDialog extends AlertDialog {
    public Handler handler;
    /** The scan; it stops once this no longer names it. */
    public Thread scanTask;
    /** Folders still to scan; its monitor also guards scanTask and selection. */
    public LinkedList<File> queue;
    public boolean scanning;
    public boolean cancelled;
    public Uri selection;
    public PackagePickerListener listener;
    public ArrayAdapter<File> packages;

    public PackagePickerDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        packages = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1);
        ListView listView = new ListView(getContext());
        listView.setAdapter(packages);
        listView.setOnItemClickListener(listener);
        setView(listView);
        setMessage(getContext().getString(R.string.system_update_package_searching));
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        synchronized (queue) {
            for (StorageVolumeCompat volume : StorageManagerCompat.from(getContext()).listVolumes()) {
                StorageVolume storageVolume = volume.storageVolume;
                if (storageVolume != null && storageVolume.isRemovable() && "mounted".equals(storageVolume.getState())) {
                    File directory = volume.getDirectory();
                    if (directory != null) queue.add(directory);
                }
            }
            scanning = true;
            scanTask = new Thread(this::scan, "PackagePickerDialog");
        }
        scanTask.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        synchronized (queue) {
            scanTask = null;
            queue.clear();
        }
    }

    @Override
    public void cancel() {
        cancelled = true;
        super.cancel();
    }

    public final void scan() {
        while (true) {
            File directory;
            synchronized (queue) {
                if (scanTask != Thread.currentThread()) return;
                directory = queue.poll();
            }
            if (directory == null) break;
            File[] files = directory.listFiles();
            if (files == null) continue;
            for (final File file : files) {
                if (file.isHidden()) continue;
                if (file.isDirectory()) {
                    synchronized (queue) {
                        queue.add(file);
                    }
                } else if (file.getName().toLowerCase(Locale.ROOT).endsWith(".zip")) {
                    handler.post(() -> packages.add(file));
                }
            }
        }
        handler.post(() -> {
            scanning = false;
            setMessage(getContext().getString(packages.isEmpty()
                    ? R.string.system_update_package_none : R.string.system_update_package_pick));
        });
    }
}
