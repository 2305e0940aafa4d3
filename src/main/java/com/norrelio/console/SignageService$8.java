/*
 * Re-checks the accessibility service whenever the observed content changes.
 */
package com.norrelio.console;

import android.database.ContentObserver;
import android.os.Handler;

class SignageService$8
  extends ContentObserver
{
  public final SignageService service;

  public SignageService$8(SignageService paramSignageService, Handler paramHandler)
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
    // Self-caused changes are ignored. Any other change calls updateAccessibilityService on the
    // owning service.
    if (!paramBoolean)
    {
      SignageService localSignageService = service;
      localSignageService.updateAccessibilityService();
    }
  }
}
