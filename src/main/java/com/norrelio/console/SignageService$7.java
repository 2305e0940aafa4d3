/*
 * Copies the system device_name setting into the playerName preference, but only while the
 * deviceName policy is enabled.
 */
package com.norrelio.console;

import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.norrelio.compat.os.BuildCompat;

class SignageService$7
  extends ContentObserver
{
  public final SignageService service;

  public SignageService$7(SignageService paramSignageService, Handler paramHandler)
  {
    super(paramHandler);
    service = paramSignageService;
  }
  
  @Override
  public final boolean deliverSelfNotifications()
  {
    return false;
  }
  
  @Override
  public final void onChange(boolean paramBoolean)
  {
    if (!paramBoolean)
    {
      SignageService localSignageService = service;
      if (localSignageService.policy.isEnabled("deviceName")) {
        try
        {
          // A null device name makes the equals call below throw. The outer catch turns that into
          // the warning, so nothing is written.
          String deviceName = Settings.Global.getString(localSignageService.resolver, "device_name");
          String playerName;
          try
          {
            playerName = localSignageService.publicPrefs.getString("playerName", null);
          }
          catch (Throwable localThrowable)
          {
            playerName = null;
          }
          // Fall back to the default player name when none is stored
          if (TextUtils.isEmpty(playerName)) {
            // With no stored name, the device's UUID stands in, so a device name equal to the UUID
            // causes no write.
            playerName = BuildCompat.ADAPI.getUuid(localSignageService);
          }
          // Writes only when the names differ, which avoids a redundant synchronous commit and the
          // change notifications it would send.
          if (!deviceName.equals(playerName)) {
            localSignageService.publicPrefs.edit().putString("playerName", deviceName).commit();
          }
        }
        catch (Throwable localThrowable1)
        {
          Log.w("SignageService", "unable to set player name");
        }
      }
    }
  }
}
