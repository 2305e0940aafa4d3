/*
 * Wraps an Android WifiManager to save and enable networks with retries, list configured networks,
 * save the configuration and switch Wi-Fi on. A static initializer probes WifiManager by
 * reflection once, choosing its lookups by API level, and keeps two optional Method handles;
 * tryConnectNetwork consults one of them in its MAC randomization fallback. Instances come from
 * from(Context) or the constructor and hold nothing but the wrapped manager, so each method can be
 * called on its own.
 */
package com.norrelio.compat.net;

import android.content.Context;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class WifiManagerCompat {
    /**
     * Handle on isConnectedMacRandomizationSupported; null unless the API 30+ lookups in the
     * static initializer got as far as its assignment.
     */
    public static final Method macRandomizationMethod;
    /**
     * Handle on getFactoryMacAddresses; null when its lookup was not attempted or threw.
     */
    public static final Method factoryMacAddressesMethod;

    public final WifiManager wifiManager;

    public WifiManagerCompat(WifiManager wifiManager) {
        this.wifiManager = wifiManager;
    }

    /**
     * Returns null rather than throwing when the context has no Wi-Fi service, so callers must
     * check the result.
     */
    public static WifiManagerCompat from(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return null;
        }
        return new WifiManagerCompat(wifiManager);
    }

    static {
        Method macRandomization = null;
        Method factoryMacAddresses = null;
        // The do/while(false) lets each failing or finished branch break straight to the final
        // field assignments below, which must run exactly once on every path.
        do {
            try {
                // On API 30+ no break follows, so successful lookups go on into the second try; if
                // any lookup throws, the catch breaks out and the remaining handles stay null.
                if (Build.VERSION.SDK_INT >= 30) {
                    WifiManager.class.getMethod("getSoftApConfiguration");
                    WifiManager.class.getMethod("setSoftApConfiguration");
                    macRandomization = WifiManager.class.getMethod("isConnectedMacRandomizationSupported");
                } else if (Build.VERSION.SDK_INT >= 29) {
                    // On API 29 the factory MAC lookup comes first, so its handle is kept even if
                    // a later lookup in this branch throws.
                    factoryMacAddresses = WifiManager.class.getMethod("getFactoryMacAddresses");
                    WifiManager.class.getMethod("getWifiApConfiguration");
                    WifiManager.class.getMethod("setWifiApConfiguration");
                    break;
                } else {
                    WifiManager.class.getMethod("getWifiApConfiguration");
                    WifiManager.class.getMethod("setWifiApConfiguration");
                    break;
                }
            } catch (Exception e) {
                break;
            }
            // only reached on API 30+ when the soft AP lookups succeeded
            try {
                // A failure in the builder checks after this lookup is ignored and leaves the
                // handle already assigned here in place.
                factoryMacAddresses = WifiManager.class.getMethod("getFactoryMacAddresses");
                Class<?> configurationBuilderClass = Class.forName("android.net.wifi.SoftApConfiguration$Builder");
                configurationBuilderClass.getConstructor(SoftApConfiguration.class);
                configurationBuilderClass.getMethod("setSsid", String.class);
                configurationBuilderClass.getMethod("build");
            } catch (Exception ignored) {
            }
        } while (false);
        macRandomizationMethod = macRandomization;
        factoryMacAddressesMethod = factoryMacAddresses;
    }

    /**
     * Makes up to three attempts, sleeping one second before each retry, to save configCompat's
     * configuration: it updates it when it already has a network id, otherwise it adds and enables
     * it. Returns true on the first success, and false after three failed attempts or at once on
     * any exception, a SecurityException from a rejected add included.
     */
    public final boolean tryConnectNetwork(WifiConfigurationCompat configCompat) {
        for (int i = 0; i < 3; ++i) {
            if (i > 0) {
                try {
                    // An interrupt only cuts this pause short; the loop still goes on to the next
                    // attempt.
                    Thread.sleep(1000L);
                } catch (InterruptedException ignored) {
                    /* don't restore interrupted flag */
                }
            }
            WifiConfiguration c = configCompat.wifiConfiguration;
            try {
                final int networkId = c.networkId;
                WifiManager wm = wifiManager;
                // A negative networkId marks a configuration the framework has not saved yet.
                boolean existing = networkId >= 0;
                if (existing) {
                    if (wm.updateNetwork(c) >= 0) {
                        return true;
                    }
                    // From API 31 a failed update falls through to the MAC randomization fallback
                    // below instead of retrying unchanged.
                    if (Build.VERSION.SDK_INT < 31) {
                        continue;
                    }
                } else if (Build.VERSION.SDK_INT >= 31) {
                    WifiManager.AddNetworkResult result = wm.addNetworkPrivileged(c);
                    // Status codes 2, 6, 7 and 8 throw a SecurityException that the catch below
                    // turns into an immediate false; 1, 3 and 4 retry; 0 enables the returned id;
                    // any other code gives false.
                    switch (result.statusCode) {
                        case 2:
                        case 6:
                        case 7:
                        case 8:
                            throw new SecurityException();
                        case 1:
                        case 3:
                        case 4:
                            continue;
                        case 0:
                            wm.enableNetwork(result.networkId, true);
                            return true;
                        default:
                            return false;
                    }
                } else {
                    // Below API 31 a negative id from addNetwork means failure and leads to a
                    // retry.
                    int addedNetworkId = wm.addNetwork(c);
                    if (addedNetworkId >= 0) {
                        wm.enableNetwork(addedNetworkId, true);
                        return true;
                    }
                    continue;
                }
                // Set WifiConfiguration.macRandomizationSetting to AUTO
                // to work around WifiManager.updateNetwork()
                if (macRandomizationMethod != null) {
                    // Every switch case and every pre-31 branch leaves the iteration, so this
                    // point is reached only on API 31+ after updateNetwork failed on an existing
                    // network. When the handle reports connected MAC randomization as supported,
                    // the fallback is skipped and the next attempt starts; a failed invoke is
                    // ignored.
                    try {
                        if ((Boolean) macRandomizationMethod.invoke(wm)) {
                            continue;
                        }
                    } catch (Exception ignored) {
                    }
                }
                // RANDOMIZATION_NONE is the default below API 29. On API 29 to 32 the value is
                // read through WifiConfigurationCompat's reflective field and becomes -1 when that
                // field is missing or unreadable, which keeps the fallback from running.
                int macRandomizationSetting = WifiConfiguration.RANDOMIZATION_NONE;
                if (Build.VERSION.SDK_INT >= 33) {
                    macRandomizationSetting = c.getMacRandomizationSetting();
                } else if (Build.VERSION.SDK_INT >= 29) {
                    try {
                        Field macRandomizationField = WifiConfigurationCompat.macRandomizationField;
                        macRandomizationSetting = macRandomizationField != null
                                ? macRandomizationField.getInt(c) : -1;
                    } catch (Exception ignored) {
                        macRandomizationSetting = -1;
                    }
                }
                if (macRandomizationSetting == WifiConfiguration.RANDOMIZATION_NONE) {
                    // AUTO is set on the configuration of a new WifiConfigurationCompat built from
                    // configCompat; each attempt reads configCompat.wifiConfiguration afresh.
                    c = new WifiConfigurationCompat(configCompat).wifiConfiguration;
                    if (Build.VERSION.SDK_INT >= 33) {
                        c.setMacRandomizationSetting(WifiConfiguration.RANDOMIZATION_AUTO);
                    } else if (Build.VERSION.SDK_INT >= 29) {
                        try {
                            Field macRandomizationField = WifiConfigurationCompat.macRandomizationField;
                            if (macRandomizationField != null) {
                                macRandomizationField.setInt(c, WifiConfiguration.RANDOMIZATION_AUTO);
                            }
                        } catch (Exception ignored) {
                        }
                    }
                    // If this update also fails, the iteration ends and the loop makes its next
                    // attempt.
                    if (wm.updateNetwork(c) >= 0) {
                        Log.w("WifiManagerCompat", "Set WifiConfiguration.macRandomizationSetting to AUTO" +
                                " to work around WifiManager.updateNetwork()");
                        return true;
                    }
                }
            } catch (SecurityException ignored) {
                // Both catches end the loop, so no retry follows an exception.
                break;
            } catch (Exception ignored) {
                break;
            }
        }
        return false;
    }

    /**
     * Wraps each configured network in a WifiConfigurationCompat; an empty result and any
     * exception both give an empty list.
     */
    public final List<WifiConfigurationCompat> getConfiguredNetworkList() {
        try {
            List<WifiConfigurationCompat> list = wifiManager.getConfiguredNetworks().stream()
                    .map(WifiConfigurationCompat::new)
                    .collect(Collectors.toList());
            if (!list.isEmpty()) {
                return list;
            }
        } catch (Exception e) {
        }
        return Collections.emptyList();
    }

    /**
     * From API 26 it reports success without calling saveConfiguration; below that it returns the
     * framework's result.
     */
    public final boolean saveConfig() {
        if (Build.VERSION.SDK_INT >= 26) {
            return true;
        }
        return wifiManager.saveConfiguration();
    }

    /**
     * Asks to turn Wi-Fi on and, only when that request returns true, polls isWifiEnabled every
     * 100 ms until it is on, the thread is interrupted or 5000 ms have passed. It returns nothing,
     * so callers must check isWifiEnabled themselves; Wi-Fi coming on after 250 ms, for example,
     * ends the wait on the fourth poll.
     */
    public final void enableWifiAndWait() {
        long startTime = SystemClock.elapsedRealtime();
        WifiManager wifiManager = this.wifiManager;
        if (wifiManager.setWifiEnabled(true)) for (;;) {
            try {
                if (wifiManager.isWifiEnabled()) {
                    break;
                }
                Thread.sleep(100);
            } catch (InterruptedException ignored) {
                /* don't restore interrupted flag */
                break;
            }
            // elapsedRealtime counts from boot and is not moved by wall-clock changes, so the 5000
            // ms limit holds even if the clock is set.
            if (SystemClock.elapsedRealtime() - startTime >= 5000L) {
                break;
            }
        }
    }
}
