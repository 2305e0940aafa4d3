/*
 * Refreshes the device name and restarts UPnP discovery when playerName changes or the preferences
 * are cleared (null key).
 */
package com.norrelio.console;

import android.content.SharedPreferences;
import android.util.Log;

class SignageService$5
  implements SharedPreferences.OnSharedPreferenceChangeListener
{
  public final SignageService service;

  public SignageService$5(SignageService service)
  {
    this.service = service;
  }

  @Override
  public final void onSharedPreferenceChanged(SharedPreferences paramSharedPreferences, String paramString)
  {
    if (paramString == null || paramString.equals("playerName"))
    {
      SignageService localSignageService = service;
      localSignageService.updateDeviceName();
      localSignageService.policy.isEnabled("deviceManagement");
      localSignageService.policy.isEnabled("deviceManagement");
      IDiscoveryServiceInternal discoveryService = localSignageService.discoveryService;
      // Discovery is restarted only if the discovery service exists. A failure is logged, not
      // thrown, so the listener never fails.
      if (discoveryService != null) {
        try
        {
          UPnPService.startDiscovery(((UPnPService.DiscoveryServiceInternal)discoveryService).upnpService);
        }
        catch (Exception localException)
        {
          Log.e("SignageService", "", localException);
        }
      }
    }
  }
}
