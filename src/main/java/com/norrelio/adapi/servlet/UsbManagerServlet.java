/*
 * Exposes UsbManager.setCurrentFunction(String, boolean), looked up once by reflection when the
 * class loads, to token-checked requests. handleRequest is synchronized, so calls on one instance
 * run one at a time.
 */
package com.norrelio.adapi.servlet;

import android.content.Context;
import android.hardware.usb.UsbManager;

import java.lang.reflect.Method;

public class UsbManagerServlet extends AdapiServlet {
    public static final Method setCurrentFunctionMethod;

    static {
        Method m;
        try {
            m = UsbManager.class.getMethod("setCurrentFunction", String.class, boolean.class);
        } catch (Exception e) {
            // Left null when the platform has no method with that signature, so the class still
            // loads.
            m = null;
        }
        setCurrentFunctionMethod = m;
    }

    @Override
    public final synchronized void handleRequest(final NorreLioRequest r) throws Exception {
        UsbManager usbMgr = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        String function = r.getFunctionName();
        // The token is checked before the function name, so an unauthorized caller gets 403
        // ACCESSVIOLATION even for unsupported names.
        if (!hasAccessToken(r.accessToken)) {
            r.response.setStatus(403);
            r.sendError("ACCESSVIOLATION");
            return;
        }
        if (function.equals("setCurrentFunction")) {
            try {
                // Any failure here, including a null method or missing body keys, is passed on
                // to the caller instead of a null reply.
                setCurrentFunctionMethod.invoke(usbMgr, r.body.getString("function"), r.body.getBoolean("makeDefault"));
            } catch (Exception e) {
                throw e;
            }
            r.sendNull();
        } else {
            throw new Exception(function + " not supported.");
        }
    }
}
