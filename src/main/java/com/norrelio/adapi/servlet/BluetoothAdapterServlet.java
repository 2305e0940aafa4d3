/*
 * Exposes Bluetooth LE advertising over the web API. isEnabled reports the adapter state, while
 * start and stop call BluetoothAdapter methods found by reflection and answer true or false. The
 * hex data string is turned into bytes by hexToBytes and passed to the start method along with the
 * interval.
 */
package com.norrelio.adapi.servlet;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.Locale;

/**
 * Functions:
 *
 *  * isEnabled           {}
 *
 *  * startLeAdvertising  {interval:1,data:"0201061B16F0FE3015000426366DE288D8E12E253FD34B3D"}
 *
 *  * stopLeAdvertising   {}
 */
public class BluetoothAdapterServlet extends AdapiServlet {
    /**
     * BluetoothAdapter methods looked up by reflection; null when not available.
     */
    public static final Method startAdvertisingMethod, stopAdvertisingMethod;
    static {
        // If the lookup fails, both methods stay null; the class still loads, and each start or
        // stop call then answers false.
        Method startMethod = null;
        Method stopMethod = null;
        try{
            startMethod = BluetoothAdapter.class.getMethod("startLeAdvertising", int.class, byte[].class);
            stopMethod = BluetoothAdapter.class.getMethod("stopLeAdvertising");
        }catch(Exception e){}
        startAdvertisingMethod = startMethod;
        stopAdvertisingMethod = stopMethod;
    }

    /**
     * Upper-cases the text, drops every character that is not 0-9 or A-F, and parses the rest as
     * one positive number. "80FF" gives the BigInteger bytes 00 80 FF, and removing the leading
     * sign byte leaves 80 FF. An empty or all-invalid string throws NumberFormatException.
     */
    public static byte[] hexToBytes(String str) {
        BigInteger integer = new BigInteger(str.toUpperCase(Locale.ENGLISH).replaceAll("[^[A-F][0-9]]", ""), 16);
        byte[] bitArray = integer.toByteArray();
        // drop the sign byte BigInteger may prepend
        if (bitArray[0] == 0) {
            byte[] tmp = new byte[bitArray.length - 1];
            System.arraycopy(bitArray, 1, tmp, 0, tmp.length);
            bitArray = tmp;
        }
        return bitArray;
    }

    @Override
    public final synchronized void handleRequest(NorreLioRequest request) throws Exception {
        BluetoothManager btManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter btAdapter = btManager.getAdapter();

        String action=request.getFunctionName();
        if(!hasAccessToken(request.accessToken)){
            request.response.setStatus(403);
            request.sendError("ACCESSVIOLATION");
        }
        else if(action.equals("isEnabled")){
            request.sendBoolean(btAdapter.isEnabled());
        }
        else if(action.equals("startLeAdvertising")){
            boolean t = false;
            // Any failure here, such as missing fields, bad hex, an absent method or an error in
            // the call itself, is swallowed and answered as false.
            try{ t = (Boolean)startAdvertisingMethod.invoke(btAdapter, (int)(request.body.getInt("interval")), hexToBytes(request.body.getString("data"))); }catch(Exception ex){}
            request.sendBoolean(t);
        }
        else if(action.equals("stopLeAdvertising")){
            boolean t = false;
            try{ t = (Boolean)stopAdvertisingMethod.invoke(btAdapter); }catch(Exception ex){}
            request.sendBoolean(t);
        }
        else
            throw new Exception(action+" not supported.");
    }
}
