package com.norrelio.console;

import com.norrelio.adapi.ILocalService;
import com.norrelio.adapi.ISignageService;

/**
 * The in-process binder of USBService: SignageService hands it its ISignageService once bound.
 */
interface IUsbServiceInternal extends ILocalService {
    void initialize(ISignageService signageService);
}
