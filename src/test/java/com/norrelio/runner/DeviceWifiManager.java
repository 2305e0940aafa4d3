package com.norrelio.runner;

import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * The device's Wi-Fi radio, whose scans Robolectric only records: a scan finds the networks in
 * range (none unless a test puts some in inRange) and announces SCAN_RESULTS_AVAILABLE_ACTION;
 * like the device, the results before any scan are an empty list, and an unconnected device
 * has empty DHCP information.
 */
@Implements(value = WifiManager.class, isInAndroidSdk = false)
public class DeviceWifiManager extends ShadowWifiManager {
    public static final List<ScanResult> inRange = new ArrayList<>();

    @Implementation
    @Override
    protected boolean startScan() {
        if (!super.startScan()) return false;
        setScanResults(new ArrayList<>(inRange));
        new Handler(Looper.getMainLooper()).post(() -> Device.app().sendBroadcast(
                new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION).putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true)));
        return true;
    }

    @Implementation
    @Override
    protected List<ScanResult> getScanResults() {
        List<ScanResult> results = super.getScanResults();
        return results != null ? results : new ArrayList<>();
    }

    @Implementation
    @Override
    protected DhcpInfo getDhcpInfo() {
        DhcpInfo info = super.getDhcpInfo();
        return info != null ? info : new DhcpInfo();
    }
}
