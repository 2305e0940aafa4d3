package com.norrelio.console;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.norrelio.adapi.IFileManager;

/**
 * Gates provider calls: ready is open only while a connected IFileManager is stored.
 */
class FileProvider$1 implements ServiceConnection {
    public final FileProvider provider;

    public FileProvider$1(FileProvider provider) {
        this.provider = provider;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        Log.d("FileProvider", "FileManagerService connected");
        IFileManager manager = IFileManager.Stub.asInterface(service);
        // Set before ready opens, so released waiters see the manager.
        provider.fileManager = manager;
        provider.ready.open();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        Log.d("FileProvider", "FileManagerService disconnected");
        // Closing ready first makes new callers wait instead of reaching the cleared manager.
        provider.ready.close();
        provider.fileManager = null;
    }
}
