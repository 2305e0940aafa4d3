package com.norrelio.adapi.servlet.hardware;

import android.os.RemoteException;

import com.norrelio.adapi.ISignageService;
import com.norrelio.adapi.IUsbDockManager;

/**
 * Hardware managers of the signage service for the hardware servlets. The signage service is
 * set by ContextListener when the web app starts.
 */
public class HardwareServices {
    public static ISignageService signageService = null;

    /** Null until the web app has started or while the dock service is not bound. */
    public static IUsbDockManager getUsbDockManager() throws RemoteException {
        ISignageService service = signageService;
        return service == null ? null : service.getUsbDockManager();
    }
}
