package com.norrelio.util;

import android.content.Context;
import android.text.TextUtils;

import com.norrelio.compat.os.BuildCompat;

/**
 * The identifier entries of AdapiStringLookup, which take no argument: 0 playerId, 1 serialNumber,
 * 2 playerName, 3 deviceName.
 */
public class StringFunction implements AdapiStringLookup.ContextStringProducer {
    public final int code;

    public StringFunction(final int code) {
        this.code = code;
    }

    @Override
    public final String produce(final Context context) {
        switch (code) {
            case 0:
                // "playerId", as system/playerInfo reports it
                return BuildCompat.ADAPI.getDefaultUuid(context);
            case 1:
                // "serialNumber"
                return BuildCompat.ADAPI.getSerialNumber();
            case 2: {
                // "playerName": the stored name, else the default one, as UPnPService announces it
                final String playerName = context.getSharedPreferences("adapi_app_settings_key_public", Context.MODE_PRIVATE).getString("playerName", null);
                return !TextUtils.isEmpty(playerName) ? playerName : BuildCompat.ADAPI.getUuid(context);
            }
            case 3:
                // "deviceName"
                return BuildCompat.ADAPI.getDeviceName(context);
            default:
                return null;
        }
    }
}
