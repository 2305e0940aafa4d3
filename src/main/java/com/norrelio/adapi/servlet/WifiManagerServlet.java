/*
 * Lets remote callers drive the device's Wi-Fi through named functions. handleRequest checks the
 * access token, fetches WifiManager, then picks one branch by function name and replies with a
 * boolean, a status int, a JSON object or a JSON array. The static helpers convert between Android
 * Wi-Fi objects and JSON: fillWifiConfiguration reads a request body into a WifiConfiguration, and
 * the four toJson helpers go the other way. Bit-set fields of a configuration travel as plain
 * ints, packed by bitSetToInt and unpacked by intToBitSet, so the two must stay mirror images of
 * each other. handleRequest is synchronized, so one instance serves one request at a time.
 */
package com.norrelio.adapi.servlet;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.BitSet;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Exposes WifiManager calls as named functions. Bodies and replies are JSON, and every call needs
 * a valid access token.
 */
public class WifiManagerServlet extends AdapiServlet {
    /**
     * Packs the set into an int, with bit i of the set becoming bit i of the value: {0, 2} gives 1
     * + 4 = 5, and an empty set gives 0 because length() is then 0. A set bit at index 31 makes
     * the result negative, which intToBitSet turns back into an empty set.
     */
    public static int bitSetToInt(final BitSet flags) {
        int value = 0;
        int i = 0;
        // length() is one past the highest set bit, so the loop stops there and never walks
        // trailing clear bits.
        while (i < flags.length()) {
            value += (flags.get(i)) ? 1 << i : 0;
            i++;
        }
        return value;
    }

    /**
     * Copies values from json onto configuration. SSID is required, and a missing one throws out
     * of this method. Every other key is optional: a missing or mistyped value leaves that field
     * as it was.
     */
    public static void fillWifiConfiguration(final JSONObject json, final WifiConfiguration configuration) throws JSONException {
        configuration.SSID = json.getString("SSID");
        try {
            // Each optional field sits in its own try block, so one missing or mistyped key skips
            // only that field while the rest are still read.
            configuration.BSSID = json.getString("BSSID");
        } catch (JSONException e) {
            //pass
        }
        try {
            // The bit-set fields arrive as packed ints and are unpacked by intToBitSet, the
            // inverse of the bitSetToInt calls in configurationToJson.
            configuration.allowedAuthAlgorithms = intToBitSet(json.getInt("allowedAuthAlgorithms"));
        } catch (JSONException e) {
            //pass
        }
        try {
            configuration.allowedGroupCiphers = intToBitSet(json.getInt("allowedGroupCiphers"));
        } catch (JSONException e) {
            //pass
        }
        try {
            configuration.allowedKeyManagement = intToBitSet(json.getInt("allowedKeyManagement"));
        } catch (JSONException e) {
            //pass
        }
        try {
            configuration.allowedPairwiseCiphers = intToBitSet(json.getInt("allowedPairwiseCiphers"));
        } catch (JSONException e) {
            //pass
        }
        try {
            configuration.allowedProtocols = intToBitSet(json.getInt("allowedProtocols"));
        } catch (JSONException e) {
            //pass
        }
        try {
            configuration.hiddenSSID = json.getBoolean("hiddenSSID");
        } catch (JSONException e) {
            //pass
        }
        try {
            configuration.networkId = json.getInt("networkId");
        } catch (JSONException e) {
            //pass
        }
        try {
            configuration.preSharedKey = json.getString("preSharedKey");
        } catch (JSONException e) {
            //pass
        }
        try {
            configuration.priority = json.getInt("priority");
        } catch (JSONException e) {
            //pass
        }
        try {
            configuration.status = json.getInt("status");
        } catch (JSONException e) {
            //pass
        }
        try {
            // A missing or non-array wepKeys key leaves every slot unchanged, and a present array
            // overwrites only as many leading slots as it has entries.
            JSONArray webKeys = json.getJSONArray("wepKeys");
            int i = 0;
            while (i < webKeys.length()) {
                // Fills wepKeys slots in order from index 0.
                configuration.wepKeys[i] = webKeys.getString(i);
                i++;
            }
        } catch (JSONException e) {
            // pass
        }
        try {
            configuration.wepTxKeyIndex = json.getInt("wepTxKeyIndex");
        } catch (JSONException e) {
            //pass
        }
    }

    /**
     * Bit i of the set is bit i of value, lowest first: 6 (binary 110) sets bits 1 and 2. Zero and
     * negative values give an empty set, because the loop runs only while the value is positive.
     */
    public static BitSet intToBitSet(final int value) {
        int numBits = 0;
        int intValue = value;
        BitSet flags = new BitSet();
        // Trace for 5: bit 0 is set and 5 becomes 2; bit 1 is cleared and 2 becomes 1; bit 2 is
        // set and 1 becomes 0, ending the loop with {0, 2}, the same set that bitSetToInt packs
        // back into 5.
        while (intValue > 0) {
            flags.set(numBits, ((intValue & 1) == 1));
            intValue >>= 1;
            numBits++;
        }

        return flags;
    }

    /**
     * Addresses and the netmask are sent as the raw ints DhcpInfo holds, not as dotted strings.
     */
    public static JSONObject dhcpInfoToJson(final DhcpInfo dhcpInfo) throws JSONException {
        // Each field is copied under its own key, except that DhcpInfo's netmask is sent under the
        // key netMask.
        JSONObject json = new JSONObject();
        json.put("dns1", dhcpInfo.dns1);
        json.put("dns2", dhcpInfo.dns2);
        json.put("gateway", dhcpInfo.gateway);
        json.put("ipAddress", dhcpInfo.ipAddress);
        json.put("leaseDuration", dhcpInfo.leaseDuration);
        json.put("netMask", dhcpInfo.netmask);
        json.put("serverAddress", dhcpInfo.serverAddress);
        return json;
    }

    /**
     * Only five fields of a scan result are sent: BSSID, SSID, the capabilities string, frequency
     * and level.
     */
    public static JSONObject scanResultToJson(final ScanResult result) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("BSSID", result.BSSID);
        json.put("SSID", result.SSID);
        json.put("capabilities", result.capabilities);
        json.put("frequency", result.frequency);
        json.put("level", result.level);
        return json;
    }

    /**
     * WEP keys are copied in array order, including null slots.
     */
    public static JSONObject configurationToJson(final WifiConfiguration configuration) throws JSONException {
        // Every key written here is one that fillWifiConfiguration reads, so the object can be
        // sent back as a body for updateNetwork.
        JSONObject json = new JSONObject();
        json.put("BSSID", configuration.BSSID);
        json.put("SSID", configuration.SSID);
        // Bit sets go out as packed ints; for example, allowedKeyManagement with only bit 1 set is
        // sent as 2.
        json.put("allowedAuthAlgorithms", bitSetToInt(configuration.allowedAuthAlgorithms));
        json.put("allowedGroupCiphers", bitSetToInt(configuration.allowedGroupCiphers));
        json.put("allowedKeyManagement", bitSetToInt(configuration.allowedKeyManagement));
        json.put("allowedPairwiseCiphers", bitSetToInt(configuration.allowedPairwiseCiphers));
        json.put("allowedProtocols", bitSetToInt(configuration.allowedProtocols));
        json.put("hiddenSSID", configuration.hiddenSSID);
        json.put("networkId", configuration.networkId);
        json.put("preSharedKey", configuration.preSharedKey);
        json.put("priority", configuration.priority);
        json.put("status", configuration.status);
        JSONArray wepKeys = new JSONArray();
        int i = 0;
        while (i < configuration.wepKeys.length) {
            wepKeys.put(configuration.wepKeys[i]);
            i++;
        }
        // wepKeys is written as an array with the same length as configuration.wepKeys.
        json.put("wepKeys", wepKeys);
        json.put("wepTxKeyIndex", configuration.wepTxKeyIndex);
        return json;
    }

    /**
     * Each value is read from the WifiInfo passed in; ipAddress is the raw int WifiInfo returns,
     * like the addresses in dhcpInfoToJson.
     */
    public static JSONObject connectionInfoToJson(final WifiInfo info) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("BSSID", info.getBSSID());
        // The detailed state is derived from the supplicant state, not read separately.
        json.put("detailedState", WifiInfo.getDetailedStateOf(info.getSupplicantState()).toString());
        json.put("hiddenSSID", info.getHiddenSSID());
        json.put("ipAddress", info.getIpAddress());
        json.put("linkSpeed", info.getLinkSpeed());
        json.put("macAddress", info.getMacAddress());
        json.put("networkId", info.getNetworkId());
        json.put("rssi", info.getRssi());
        json.put("SSID", info.getSSID());
        json.put("supplicantState", info.getSupplicantState().toString());
        return json;
    }

    @Override
    public final synchronized void handleRequest(final NorreLioRequest r) throws Exception {
        // The function name is read first, but nothing acts on it until the token check passes.
        // Every branch then sends exactly one reply or throws.
        String function = r.getFunctionName();
        // The token check runs before WifiManager is even fetched.
        if (!hasAccessToken(r.accessToken)) {
            // The status is set before the error body is written, since a response's status cannot
            // change once the response is committed.
            r.response.setStatus(403);
            r.sendError("ACCESSVIOLATION");
            return;
        }
        // Fetched anew on each request through the inherited context field.
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Names are matched by exact, case-sensitive equality, tried one after another; the first
        // match handles the request and later names are not checked.
        if (function.equals("startScan")) {
            // startScan only asks for a scan and replies whether it started; its results are read
            // later through getScanResults.
            r.sendBoolean(wm.startScan());
        } else {
            if (function.equals("isWifiEnabled")) {
                r.sendBoolean(wm.isWifiEnabled());
            } else {
                if (function.equals("disconnect")) {
                    r.sendBoolean(wm.disconnect());
                } else {
                    if (function.equals("calculateSignalLevel")) {
                        // Static helpers that need no WifiManager state. Body keys read with
                        // getInt or getBoolean are required, and a missing one throws out of this
                        // method.
                        r.sendStatus(WifiManager.calculateSignalLevel(r.body.getInt("rssi"), r.body.getInt("numLevel")));
                    } else {
                        if (function.equals("compareSignalLevel")) {
                            // The sign of the result tells which of the two rssi values is
                            // stronger.
                            r.sendStatus(WifiManager.compareSignalLevel(r.body.getInt("rssiA"), r.body.getInt("rssiB")));
                        } else {
                            if (function.equals("getWifiState")) {
                                // The Wi-Fi state goes out as WifiManager's int constant, not as a
                                // name.
                                r.sendStatus(wm.getWifiState());
                            } else {
                                if (function.equals("enableNetwork")) {
                                    // netId and disableOthers are both required body keys; getInt
                                    // and getBoolean throw when either is missing, and no network
                                    // is enabled then.
                                    r.sendBoolean(wm.enableNetwork(r.body.getInt("netId"), r.body.getBoolean("disableOthers")));
                                } else {
                                    if (function.equals("removeNetwork")) {
                                        r.sendBoolean(wm.removeNetwork(r.body.getInt("netId")));
                                    } else {
                                        if (function.equals("disableNetwork")) {
                                            r.sendBoolean(wm.disableNetwork(r.body.getInt("netId")));
                                        } else {
                                            if (function.equals("pingSupplicant")) {
                                                r.sendBoolean(wm.pingSupplicant());
                                            } else {
                                                if (function.equals("reassociate")) {
                                                    r.sendBoolean(wm.reassociate());
                                                } else {
                                                    if (function.equals("reconnect")) {
                                                        r.sendBoolean(wm.reconnect());
                                                    } else {
                                                        if (function.equals("saveConfiguration")) {
                                                            r.sendBoolean(wm.saveConfiguration());
                                                        } else {
                                                            if (function.equals("setWifiEnabled")) {
                                                                // The body's enabled flag is required, and the reply
                                                                // is WifiManager's boolean result for the change.
                                                                r.sendBoolean(wm.setWifiEnabled(r.body.getBoolean("enabled")));
                                                            } else {
                                                                if (function.equals("addNetwork")) {
                                                                    WifiConfiguration configuration = new WifiConfiguration();
                                                                    // fillWifiConfiguration throws when SSID is missing,
                                                                    // so addNetwork is never called for such a body.
                                                                    fillWifiConfiguration(r.body, configuration);
                                                                    // Sends the network id that addNetwork returns, or
                                                                    // -1 when it fails.
                                                                    r.sendStatus(wm.addNetwork(configuration));
                                                                } else {
                                                                    if (function.equals("updateNetwork")) {
                                                                        // A fresh configuration is filled from the body.
                                                                        // Fields absent from the body go out at
                                                                        // WifiConfiguration defaults, not at the stored
                                                                        // network's values.
                                                                        WifiConfiguration configuration = new WifiConfiguration();
                                                                        fillWifiConfiguration(r.body, configuration);
                                                                        // Sends the id that updateNetwork returns, or -1
                                                                        // when it fails.
                                                                        r.sendStatus(wm.updateNetwork(configuration));
                                                                    } else {
                                                                        if (function.equals("getConnectionInfo")) {
                                                                            r.sendJson(connectionInfoToJson(wm.getConnectionInfo()));
                                                                        } else {
                                                                            if (function.equals("getDhcpInfo")) {
                                                                                r.sendJson(dhcpInfoToJson(wm.getDhcpInfo()));
                                                                            } else {
                                                                                if (function.equals("getScanResults")) {
                                                                                    // Each result is converted by scanResultToJson, in
                                                                                    // the order WifiManager returns them.
                                                                                    List<ScanResult> scanResults = wm.getScanResults();
                                                                                    Iterator<ScanResult> iter = scanResults.iterator();
                                                                                    JSONArray array = new JSONArray();
                                                                                    while (iter.hasNext()) {
                                                                                        array.put(scanResultToJson(iter.next()));
                                                                                    }
                                                                                    // The array is empty when WifiManager holds no scan
                                                                                    // results.
                                                                                    r.sendArray(array);
                                                                                } else {
                                                                                    if (function.equals("getConfiguredNetworks")) {
                                                                                        // Each configuration is converted by
                                                                                        // configurationToJson, in list order.
                                                                                        List<WifiConfiguration> configuredNetworks = wm.getConfiguredNetworks();
                                                                                        // Null while Wi-Fi is off: an empty array then.
                                                                                        Iterator<WifiConfiguration> iter = configuredNetworks != null ? configuredNetworks.iterator() : Collections.<WifiConfiguration>emptyIterator();
                                                                                        JSONArray array = new JSONArray();
                                                                                        while (iter.hasNext()) {
                                                                                            array.put(configurationToJson(iter.next()));
                                                                                        }
                                                                                        r.sendArray(array);
                                                                                    } else {
                                                                                        // Unknown function names are reported by throwing.
                                                                                        throw new Exception(function + " not supported.");
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
