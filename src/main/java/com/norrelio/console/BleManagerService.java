package com.norrelio.console;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.norrelio.ble.BleAdvertiser;
import com.norrelio.ble.BleBeacon;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Advertises the BLE beacons of the app lock: SignageService passes the BLE_ADVERTISING extra of
 * START_APP_LOCK, {"beacons":[{"data":..., "type":..., ...}], "allowEnableBluetooth":true} as
 * IntentUtil.sanitizeBleAdvertising leaves it, and null to stop. Beacons stopped with the adapter
 * start again when Bluetooth comes back on; allowEnableBluetooth turns a disabled adapter on.
 */
public class BleManagerService extends Service {

    public final IBinder binder = new BleManagerInternal();

    public Handler handler;

    public BluetoothAdapter adapter;

    public BleAdvertiser advertiser;

    public BleBeacon[] beacons = new BleBeacon[0];

    public BroadcastReceiver stateReceiver;

    /**
     * Bound in-process only; its calls come on the main thread.
     */
    public class BleManagerInternal extends Binder implements IBleManagerInternal {
        public final void onNotifyBle(final String bleAdvertising) {
            setAdvertising(bleAdvertising);
        }

        @Override
        public final IBinder asBinder() {
            return this;
        }
    }

    public final void setAdvertising(final String bleAdvertising) {
        stopAdvertising();
        JSONObject config = null;
        try {
            if (bleAdvertising != null) {
                config = new JSONObject(bleAdvertising);
            }
        } catch (Exception e) {
            Log.e("BleManagerService", "invalid BLE advertising: " + bleAdvertising, e);
        }
        final JSONArray list = config != null ? config.optJSONArray("beacons") : null;
        beacons = list != null ? BleBeacon.createAll(list) : new BleBeacon[0];
        if (beacons.length == 0 || advertiser == null) {
            return;
        }
        if (!adapter.isEnabled() && config.optBoolean("allowEnableBluetooth", false)) {
            // the state receiver advertises once the adapter is on
            try {
                adapter.enable();
            } catch (Exception e) {
                Log.e("BleManagerService", "unable to enable bluetooth", e);
            }
            return;
        }
        advertiser.advertise(beacons);
    }

    public final void stopAdvertising() {
        BluetoothLeAdvertiser leAdvertiser = null;
        try {
            leAdvertiser = adapter != null && adapter.isEnabled() ? adapter.getBluetoothLeAdvertiser() : null;
        } catch (Exception e) {
            /* Ignore */
        }
        for (BleBeacon beacon : beacons) {
            try {
                if (leAdvertiser != null) {
                    leAdvertiser.stopAdvertising(beacon.callback);
                }
            } catch (Exception e) {
                Log.e("BleManagerService", "unable to stop " + beacon, e);
            }
            beacon.state = BleBeacon.State.STOPPED;
        }
        beacons = new BleBeacon[0];
    }

    @Override
    public final IBinder onBind(final Intent intent) {
        return binder;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        handler = new Handler();
        final BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager != null ? manager.getAdapter() : null;
        if (adapter != null) {
            advertiser = new BleAdvertiser(handler, adapter);
        }
        stateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                    case BluetoothAdapter.STATE_ON:
                        if (advertiser != null && beacons.length > 0) {
                            advertiser.advertise(beacons);
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                    case BluetoothAdapter.STATE_OFF:
                        // advertising ends with the adapter
                        for (BleBeacon beacon : beacons) {
                            beacon.state = BleBeacon.State.STOPPED;
                        }
                        break;
                }
            }
        };
        registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        unregisterReceiver(stateReceiver);
        stopAdvertising();
    }
}
