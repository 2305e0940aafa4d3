/*
 * Device admin that only passes its context to the DeviceAdmin base.
 */
package com.norrelio.admin;

import android.content.Context;

/**
 * Standard device admin implementation.
 */
public class StandardDeviceAdmin extends DeviceAdmin {

	public StandardDeviceAdmin(Context context) {
		super(context);
	}
}
