/*
 * Lets a caller holding a valid access token switch USB mass storage on or off. It calls
 * StorageManager methods that are looked up by reflection once, when the class loads. A request
 * without the token gets HTTP 403 and an ACCESSVIOLATION error, and an unknown function name
 * throws.
 */
package com.norrelio.adapi.servlet;

import android.content.Context;
import android.os.storage.StorageManager;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;

public class StorageManagerServlet extends AdapiServlet {
	public static final Method enableUsbMassStorageMethod;
	public static final Method disableUsbMassStorageMethod;
	static {
		// Locals let each final static field be assigned exactly once after the try. A failed
		// lookup leaves its field null, and also any field whose lookup comes after it.
		Method enableUsbMassStorageMethod_ = null;
		Method disableUsbMassStorageMethod_ = null;
		try {
			enableUsbMassStorageMethod_ = StorageManager.class
					.getMethod("enableUsbMassStorage");
			disableUsbMassStorageMethod_ = StorageManager.class
					.getMethod("disableUsbMassStorage");
		} catch (Exception e) {
		}
		enableUsbMassStorageMethod = enableUsbMassStorageMethod_;
		disableUsbMassStorageMethod = disableUsbMassStorageMethod_;
	}
	@Override
	public final synchronized void handleRequest(NorreLioRequest ir) throws Exception {
		final StorageManager sto = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
		final String fName = ir.getFunctionName();
		final boolean hasAccessToken = hasAccessToken(ir.accessToken);

		if (!hasAccessToken) {
			ir.response.setStatus(HttpURLConnection.HTTP_FORBIDDEN);
			ir.sendError("ACCESSVIOLATION");
		} else {
			if (fName.equals("enableUsbMassStorage")) {
				try {
					// The reflected method takes no arguments and its result is dropped. Any
					// failure propagates to the caller, and the null reply is sent only on
					// success.
					enableUsbMassStorageMethod.invoke(sto);
				} catch (Exception e) {
					throw e;
				}
				ir.sendNull();
			} else if (fName.equals("disableUsbMassStorage")) {
				try {
					disableUsbMassStorageMethod.invoke(sto);
				} catch (Exception e) {
					throw e;
				}
				ir.sendNull();
			} else
				throw new Exception(fName + " not supported.");
		}
	}
}
