/*
 * Re-applies time settings whenever the observed content changes.
 */
package com.norrelio.console;

import android.database.ContentObserver;
import android.os.Handler;

class SignageService$6
  extends ContentObserver
{
  public final SignageService service;

  public SignageService$6(SignageService paramSignageService, Handler paramHandler)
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
    // Changes caused by this observer itself are ignored. Unlike the preference listener, this
    // path passes false to updateTimeSettings.
    if (!paramBoolean)
    {
      SignageService localSignageService = service;
      localSignageService.updateTimeSettings(false);
    }
  }
}
