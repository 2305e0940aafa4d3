/*
 * Reacts to changes in the app-settings preferences by re-applying only the service setting tied
 * to the changed key. Keys not listed are ignored.
 */
package com.norrelio.console;

import android.content.SharedPreferences;

class SignageService$4
  implements SharedPreferences.OnSharedPreferenceChangeListener
{
  public final SignageService service;

  public SignageService$4(SignageService service)
  {
    this.service = service;
  }

  @Override
  public final void onSharedPreferenceChanged(SharedPreferences paramSharedPreferences, String paramString)
  {
    SignageService localSignageService = service;
    // A null key is delivered when the preferences are cleared, so every setting handled below is
    // re-applied in one pass.
    if (paramString == null)
    {
      localSignageService.updateTimeSettings(true);
      SignageService.updateGlobalProxy(localSignageService);
      localSignageService.updateTouchScreen();
      // The unlock region is re-enabled only while the app is locked. Overlay failures are
      // ignored.
      if (localSignageService.appLocked) {
        try
        {
          ((SignageAccessibilityService.OverlayManagerInternal)localSignageService.overlayManager).setUnlockRegionEnabled(true);
        }
        catch (Exception e) {}
      }
      localSignageService.launcherController.update(0);
      SignageService.registerServiceStubs(localSignageService);
      SignageService.applySecureKeyguard(localSignageService);
    }
    else if (paramString.equals("autoTimeEnabled") || paramString.equals("autoTimeServer"))
    {
      localSignageService.updateTimeSettings(true);
    }
    else if (paramString.equals("recommendedGlobalProxy"))
    {
      SignageService.updateGlobalProxy(localSignageService);
    }
    else if (paramString.equals("disableTouchScreen"))
    {
      localSignageService.updateTouchScreen();
    }
    else if (paramString.equals("unlockRegion"))
    {
      if (localSignageService.appLocked) {
        try
        {
          ((SignageAccessibilityService.OverlayManagerInternal)localSignageService.overlayManager).setUnlockRegionEnabled(true);
        }
        catch (Exception e) {}
      }
    }
    else if (paramString.equals("disableSignageLauncher"))
    {
      localSignageService.launcherController.update(0);
    }
    else if (paramString.equals("disableNetworkAccess"))
    {
      // Both network-access keys are handled by re-registering the service stubs.
      SignageService.registerServiceStubs(localSignageService);
    }
    else if (paramString.equals("disableInsecureNetworkAccess"))
    {
      SignageService.registerServiceStubs(localSignageService);
    }
    else if (paramString.equals("disableSecureKeyguard"))
    {
      SignageService.applySecureKeyguard(localSignageService);
    }
  }
}
