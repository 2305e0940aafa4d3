/*
 * Wraps the lights manager the same way NamedLightCompat wraps a light: the cast happens once in
 * the constructor, each lookup checks for the manager and version 20190221, and exceptions are
 * swallowed. Each returned NamedLightEx is wrapped in its own NamedLightCompat, which repeats its
 * own cast.
 */
package com.norrelio.compat.lights;

import android.lights.NamedLightEx;
import android.lights.NamedLightsManagerEx;

import com.norrelio.compat.annotation.FrameworkExtensionInterfaceCompat;
import com.norrelio.compat.util.ProxyUtil;

public class NamedLightsManagerCompat {

	public static final int version = FrameworkExtensionInterfaceCompat.getVersion("android.lights.NamedLightsManagerEx");

	public final Object rawManager;
	public final NamedLightsManagerEx manager;

	public NamedLightsManagerCompat(Object rawManager) {
		NamedLightsManagerEx manager = null;
		try {
			if (version > 0) {
				manager = (NamedLightsManagerEx) ProxyUtil.castIfAllInstances(rawManager, NamedLightsManagerEx.class);
			}
		} catch (Exception ignored) {
		}
		// Holds the object as given even if the cast fails; manager then stays null and every
		// lookup returns its empty result.
		this.rawManager = rawManager;
		this.manager = manager;
	}

	public final NamedLightCompat getLightEx(int id) {
		try {
			if (manager != null && version >= 20190221) {
				NamedLightEx light = manager.getLightEx(id);
				if (light != null) {
					return new NamedLightCompat(light);
				}
			}
		} catch (Exception ignored) {
		}
		// A missing light or any failure gives null, whereas the array lookups return an empty
		// array.
		return null;
	}

	public final NamedLightCompat[] getLightsByName(String name) {
		try {
			if (manager != null && version >= 20190221) {
				NamedLightEx[] lights = manager.getLightsByNameEx(name);
				if (lights != null) {
					NamedLightCompat[] result = new NamedLightCompat[lights.length];
					for (int i = 0; i < lights.length; i++) {
						NamedLightEx light = lights[i];
						// Null entries stay null at the same index, so the result length equals
						// the manager's array length.
						result[i] = light == null ? null : new NamedLightCompat(light);
					}
					return result;
				}
			}
		} catch (Exception ignored) {
		}
		return new NamedLightCompat[0];
	}

	public final NamedLightCompat[] getLights() {
		try {
			if (manager != null && version >= 20190221) {
				NamedLightEx[] lights = manager.getLightsEx();
				if (lights != null) {
					NamedLightCompat[] result = new NamedLightCompat[lights.length];
					for (int i = 0; i < lights.length; i++) {
						NamedLightEx light = lights[i];
						result[i] = light == null ? null : new NamedLightCompat(light);
					}
					return result;
				}
			}
		} catch (Exception ignored) {
		}
		return new NamedLightCompat[0];
	}

}
