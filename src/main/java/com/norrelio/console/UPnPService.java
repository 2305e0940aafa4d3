/*
 * Advertises the player on the local network: for the first non-loopback IPv4 address of each
 * interface, it starts an SSDP thread and a JmDNS responder announcing HTTP on port 8080 and/or
 * HTTPS on port 8443 under the player's name. startDiscovery always tears down the previous
 * advertisement first and then sets running, all under lock. While running is set, a connectivity
 * broadcast rebuilds everything. stopDiscovery interrupts and joins the SSDP threads and closes
 * the responders, and ServicePolicy decides whether anything is announced at all.
 */
package com.norrelio.console;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.norrelio.compat.os.BuildCompat;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.jmdns.JmDNS;
import javax.jmdns.impl.JmDNSImpl;
import javax.jmdns.impl.ServiceInfoImpl;

public class UPnPService extends Service {
    /**
     * Locale.US keeps day and month names in English whatever the device locale is, and with the
     * GMT zone the Z pattern prints the offset as +0000.
     */
    public static final SimpleDateFormat httpDateFormat;

    static {
        httpDateFormat = new SimpleDateFormat(
                "EEE, d MMM yyyy HH:mm:ss Z", Locale.US);
        httpDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    public ServicePolicy servicePolicy;
    public SharedPreferences preferences;
    /**
     * Guards running, ssdpHandlers and jmdnsInstances, which the binder side, the connectivity
     * receiver and onDestroy all change.
     */
    public final Object lock = new Object();
    public BroadcastReceiver connectivityReceiver;
    /**
     * True between a completed startDiscovery and the next stopDiscovery; the connectivity
     * receiver restarts discovery only while it is set.
     */
    public boolean running;
    public final IBinder binder = new DiscoveryServiceInternal();
    /**
     * ssdpHandlers and jmdnsInstances are filled in pairs, one of each per advertised address, and
     * are cleared together.
     */
    public final ArrayList<SSDPHandler> ssdpHandlers = new ArrayList<>();
    public final ArrayList<JmDNS> jmdnsInstances = new ArrayList<>();

    public class SSDPHandler {
        public final NetworkInterface networkInterface;
        public final String location;
        public final String threadName;
        public Thread thread;

        public SSDPHandler(NetworkInterface networkInterface, InetAddress address) {
            this.networkInterface = networkInterface;
            String hostAddress = address.getHostAddress();
            location = "http://" + hostAddress + ":8080/upnphost/desc.xml";
            threadName = "ssdp-" + networkInterface.getName() +
                    "-" + hostAddress;
        }

        public final void start() {
            // Starting twice is a no-op while a thread is set; stopDiscovery clears the field
            // after joining.
            if (thread == null) {
                thread = new Thread(new ServiceRunnable(5, this), threadName);
                thread.start();
            }
        }
    }

    public class DiscoveryServiceInternal extends Binder
            implements IDiscoveryServiceInternal {
        public final UPnPService getService() {
            return UPnPService.this;
        }

        @Override
        public final IBinder asBinder() {
            return this;
        }
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        servicePolicy =
                ((SignageServiceApp) getApplication()).servicePolicy;
        preferences = getSharedPreferences("adapi_app_settings_key_public", 0);
        running = false;
        // restart the advertisements when the network changes while running
        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                // Network changes before the first startDiscovery, or after a stop, are ignored.
                synchronized (lock) {
                    if (running) {
                        startDiscovery(UPnPService.this);
                    }
                }
            }
        };
        registerReceiver(connectivityReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // The receiver is removed first, so no later broadcast can restart discovery after it has
        // been stopped.
        unregisterReceiver(connectivityReceiver);
        stopDiscovery();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    public static void startDiscovery(UPnPService self) {
        synchronized (self.lock) {
            // Stopping first means that repeated calls replace the advertisement instead of adding
            // threads and responders.
            self.stopDiscovery();
            // Returns with running left false, so connectivity changes will not bring discovery
            // back while the policy disables network access.
            if (self.servicePolicy.isPolicyDisabled("networkAccess")) {
                return;
            }
            try {
                String hostname = BuildCompat.ADAPI.getDefaultUuid(self);
                String playerName = null;
                try {
                    // Any failure reading the preference is ignored; a missing or empty name falls
                    // back to the UUID on the next line.
                    playerName = self.preferences.getString("playerName", null);
                } catch (Throwable e) {
                }
                if (TextUtils.isEmpty(playerName)) {
                    playerName = BuildCompat.ADAPI.getUuid(self);
                }
                // "2.0" is passed as the fallback argument for the version that is announced in
                // the service properties.
                String version = BuildCompat.ADAPI.getPackageVersionName(self, "com.norrelio.console", "2.0");
                Map<String, String> properties = new HashMap<>();
                properties.put("version", version);
                Enumeration<NetworkInterface> availableNetworkInterfaces =
                        NetworkInterface.getNetworkInterfaces();
                for (; availableNetworkInterfaces.hasMoreElements(); ) {
                    NetworkInterface networkInterface =
                            availableNetworkInterfaces.nextElement();
                    Enumeration<InetAddress> availableAddresses =
                            networkInterface.getInetAddresses();
                    if (availableAddresses == null) {
                        continue;
                    }
                    // only the first IPv4 address of each interface is advertised
                    for (; availableAddresses.hasMoreElements(); ) {
                        InetAddress address = availableAddresses.nextElement();
                        if (!address.isLoopbackAddress()
                                && (address instanceof Inet4Address)) {
                            // Each advertised address gets its own SSDP handler and JmDNS
                            // responder, both recorded before the thread starts so that
                            // stopDiscovery can reach them.
                            SSDPHandler h = self.new SSDPHandler(
                                    networkInterface, address);
                            JmDNSImpl jmdns = new JmDNSImpl(address, hostname);
                            self.ssdpHandlers.add(h);
                            self.jmdnsInstances.add(jmdns);
                            h.start();
                            // HTTP is announced only with insecureNetworkAccess enabled and HTTPS
                            // only when HttpService.preNougat is false, so an address can have an
                            // SSDP thread while its responder registers nothing.
                            if (self.servicePolicy.isPolicyEnabled("insecureNetworkAccess")) {
                                jmdns.registerService(new ServiceInfoImpl("_adapi-http._tcp.local",
                                        playerName, "", 8080, 0, 0, false, properties));
                            }
                            if (!HttpService.preNougat) {
                                jmdns.registerService(new ServiceInfoImpl("_adapi-https._tcp.local",
                                        playerName, "", 8443, 0, 0, false, properties));
                            }
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("UPnPService", "", e);
            }
            // Set even after an exception part way through the loop, so the handlers built so far
            // stay up and the next connectivity change rebuilds them all.
            self.running = true;
        }
    }

    public final void stopDiscovery() {
        synchronized (lock) {
            for (SSDPHandler h : ssdpHandlers) {
                Thread t = h.thread;
                if (t != null) {
                    try {
                        t.interrupt();
                        // Waits up to 30 seconds for each SSDP thread to end after the interrupt;
                        // any exception while waiting is ignored, and the handler is dropped
                        // anyway.
                        t.join(30000);
                    } catch (Exception e) {
                    }
                    h.thread = null;
                }
            }
            ssdpHandlers.clear();
            for (JmDNS o : jmdnsInstances) {
                ((JmDNSImpl) o).close();
            }
            jmdnsInstances.clear();
            running = false;
        }
    }

    public static class SSDPInfo {
        public String host;
        public String path;
        /**
         * Only uuid has an initial value, null; host and path start unset.
         */
        public String uuid = null;
    }
}
