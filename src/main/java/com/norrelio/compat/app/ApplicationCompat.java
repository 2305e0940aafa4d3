package com.norrelio.compat.app;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Base of the app's Application class.
 */
public class ApplicationCompat extends Application {
    /**
     * The running Application, set as soon as it is attached to its base context.
     */
    public static Context context;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        context = this;
    }

    /**
     * Opens the connection on the active network, with that network's proxy (the global proxy
     * when one is set). Without an active network the URL opens as usual.
     */
    public URLConnection openConnection(URL url) throws IOException {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = connectivityManager != null ? connectivityManager.getActiveNetwork() : null;
        return network != null ? network.openConnection(url) : url.openConnection();
    }
}
