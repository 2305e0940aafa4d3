/*
 * Adapts Android connectivity notifications to a three-method callback, NetworkCallbackCompat, and
 * picks how to listen by API level: a default-network callback on API 24 and later, a
 * CONNECTIVITY_ACTION broadcast receiver below that. create obtains the system
 * ConnectivityManager. registerCallback wraps the caller's callback in the platform listener and
 * records the pair in a shared map, and unregisterCallback takes that pair out and detaches the
 * listener. The map is the only link between the two calls, so a callback must be unregistered
 * through the same instance that registered it.
 */
package com.norrelio.compat.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.os.Build;
import android.os.Parcelable;

import java.util.HashMap;

public class ConnectivityManagerCompat {
    public final Context context;
    public final ConnectivityManager connectivityManager;
    /**
     * Keys are caller callbacks and values are the NetworkCallback or BroadcastReceiver built for
     * them, so the value type depends on the API level. Every access is synchronized on the map
     * itself.
     */
    public final HashMap callbacks = new HashMap();

    public ConnectivityManagerCompat(Context context, ConnectivityManager connectivityManager) {
        this.context = context;
        this.connectivityManager = connectivityManager;
    }

    /**
     * Returns null when the connectivity system service is unavailable, so callers must check the
     * result before use.
     */
    public static ConnectivityManagerCompat create(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");

        if (connectivityManager == null) {
            return null;
        } else {
            return new ConnectivityManagerCompat(context, connectivityManager);
        }
    }

    public final void registerCallback(final NetworkCallbackCompat callback) {
        synchronized (callbacks) {
            // A callback already in the map is ignored, so registering it a second time does not
            // add a second platform listener.
            if (callbacks.containsKey(callback)) {
                return;
            }
        }

        if (Build.VERSION.SDK_INT >= 24) {
            final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public final void onAvailable(Network network) {
                    callback.onAvailable();
                }

                // Link property changes produce no callback; only gain, loss and unavailability
                // are forwarded.
                @Override
                public final void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
                }

                @Override
                public final void onLost(Network network) {
                    callback.onLost();
                }

                @Override
                public final void onUnavailable() {
                    callback.onUnavailable();
                }
            };

            // Follows the system default network rather than any one particular network.
            connectivityManager.registerDefaultNetworkCallback(networkCallback);

            synchronized (callbacks) {
                // The entry is stored only after registration returns, so a registration that
                // throws leaves no map entry.
                callbacks.put(callback, networkCallback);
            }
        } else {
            final BroadcastReceiver receiver = new BroadcastReceiver() {
                @SuppressWarnings("deprecation")
                @Override
                public final void onReceive(Context context, Intent intent) {
                    // With a network present, the no-connectivity flag gives onLost. Otherwise the
                    // result is onAvailable, unless the change is a failover, which reports
                    // nothing. With no network at all the result is onUnavailable. Example: a
                    // non-negative type with neither flag set gives onAvailable.
                    boolean isConnectionFailover = intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false);
                    boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

                    Parcelable networkParcel = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK);
                    int type = intent.getIntExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, -1);

                    NetworkCompat activeNetwork = null;

                    // A network counts as present if the intent carries a Network parcel (API 23
                    // and later) or a non-negative network type; the default of -1 means the extra
                    // was absent.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && networkParcel != null) {
                        Network network = (Network) networkParcel;
                        activeNetwork = new NetworkCompat();
                    } else if (type >= 0) {
                        activeNetwork = new NetworkCompat();
                    }

                    if (activeNetwork != null) {
                        if (!noConnectivity) {
                            if (!isConnectionFailover) {
                                callback.onAvailable();
                            }
                        } else {
                            callback.onLost();
                        }
                    } else {
                        callback.onUnavailable();
                    }
                }
            };

            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            context.registerReceiver(receiver, filter);

            synchronized (callbacks) {
                callbacks.put(callback, receiver);
            }
        }
    }

    /**
     * An unknown or already removed callback is a no-op. The entry is removed under the lock, but
     * the platform unregister call runs outside it.
     */
    public final void unregisterCallback(NetworkCallbackCompat callback) {
        if (Build.VERSION.SDK_INT >= 24) {
            ConnectivityManager.NetworkCallback networkCallback = null;

            synchronized (callbacks) {
                networkCallback = (ConnectivityManager.NetworkCallback)callbacks.remove(callback);
            }

            if (networkCallback != null) {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            }
        } else {
            BroadcastReceiver receiver = null;

            synchronized (callbacks) {
                receiver = (BroadcastReceiver)callbacks.remove(callback);
            }

            if (receiver != null) {
                this.context.unregisterReceiver(receiver);
            }
        }
    }

    public static abstract class NetworkCallbackCompat {
        public abstract void onAvailable();
        public abstract void onLost();
        public abstract void onUnavailable();
    }
}
