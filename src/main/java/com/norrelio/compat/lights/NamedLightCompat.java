/*
 * Wraps a platform light object as NamedLightEx when the framework extension reports a version
 * above zero, then gates each call on that version. Newer versions call straight through, while
 * older ones translate bundles or fall back to fixed defaults. Every exception is swallowed, so
 * callers get null, -1 or default values instead of errors. On older versions, bundles that are
 * read pass through toLegacyParameters, and setCurrentParameters turns a bundle into a packed ARGB
 * setColor call.
 */
package com.norrelio.compat.lights;

import android.lights.NamedLightEx;
import android.os.Bundle;

import com.norrelio.compat.annotation.FrameworkExtensionInterfaceCompat;
import com.norrelio.compat.util.ProxyUtil;

import java.util.BitSet;

public class NamedLightCompat {

	/**
	 * Read once at class load; the thresholds compared against it below choose between native
	 * calls and fallbacks.
	 */
	public static final int version = FrameworkExtensionInterfaceCompat.getVersion("android.lights.NamedLightEx");

	/**
	 * Holds the object as given even when the cast fails; in that case light is null and every
	 * accessor takes its fallback.
	 */
	public final Object rawLight;
	public final NamedLightEx light;

	public NamedLightCompat(Object light) {
		NamedLightEx e = null;
		try {
			if (version > 0) {
				e = (NamedLightEx) ProxyUtil.castIfAllInstances(light, NamedLightEx.class);
			}
		} catch (Exception ignored) {
		}
		this.rawLight = light;
		this.light = e;
	}

	/**
	 * Between versions 20190221 and 20200811, this rebuilds the bundle with the colour's alpha
	 * byte dropped. Mode is 0 when a trigger is named, otherwise 1 for a colour and 5 for none,
	 * and a zero colour is written as white. For example, colour 0xff112233 with no trigger gives
	 * colour 0x112233 and mode 1. Null input or an older version gives null.
	 */
	public static Bundle toLegacyParameters(Bundle params) {
		if (params != null) {
			if (version >= 20200811) {
				return params;
			}
			if (version >= 20190221) {
				String triggerName = params.getString("trigger", "");
				int mode = 0;
				int color = params.getInt("color", 0) & 0x00ffffff;
				if ("".equals(triggerName)) {
					mode = color != 0 ? 1 : 5;
				}
				params = new Bundle();
				params.putInt("color", color != 0 ? color : 0x00ffffff);
				params.putInt("mode", mode);
				return params;
			}
		}
		return null;
	}

	public final Bundle getCurrentParameters() {
		try {
			if (light != null && version >= 20190221) {
				return toLegacyParameters(light.getCurrentParameters());
			}
		} catch (Exception ignored) {
		}
		return null;
	}

	public final Bundle getDefaultParameters() {
		try {
			if (light != null && version >= 20231128) {
				return light.getDefaultParameters();
			}
		} catch (Exception ignored) {
		}
		// Without native defaults, each supported parameter gets brightness 1, white, mode 5 or
		// one white tint, and unknown names are skipped; the fallback list therefore yields colour
		// 0x00ffffff and mode 5.
		Bundle result = new Bundle();
		try {
			for (String parameter : getSupportedParameters()) {
				int tag = -1;
				switch (parameter) {
					case "brightness":
						tag = 0;
						break;
					case "color":
						tag = 1;
						break;
					case "mode":
						tag = 2;
						break;
					case "tintColors":
						tag = 3;
						break;
				}
				switch (tag) {
					case 0:
						result.putFloat(parameter, 1f);
						break;
					case 1:
						result.putInt(parameter, 0x00ffffff);
						break;
					case 2:
						result.putInt(parameter, 5);
						break;
					case 3:
						result.putIntArray(parameter, new int[]{0x00ffffff});
						break;
				}
			}
		} catch (Exception ignored) {
		}
		return result;
	}

	public final int getId() {
		try {
			if (light != null && version >= 20190221) {
				return light.getId();
			}
		} catch (Exception ignored) {
		}
		return -1;
	}

	public final String getName() {
		try {
			if (light != null && version >= 20190221) {
				return light.getName();
			}
		} catch (Exception ignored) {
		}
		return null;
	}

	public final Bundle getSavedParameters() {
		try {
			if (light != null && version >= 20190221) {
				return toLegacyParameters(light.getSavedParameters());
			}
		} catch (Exception ignored) {
		}
		return null;
	}

	public final BitSet getSupportedLightModes() {
		try {
			if (light != null && version >= 20200811) {
				return light.getSupportedLightModes();
			}
		} catch (Exception ignored) {
		}
		// Fallback modes 1 and 5 are the two that toLegacyParameters picks when no trigger is
		// named.
		BitSet result = new BitSet();
		result.set(1);
		result.set(5);
		return result;
	}

	public final String[] getSupportedParameters() {
		try {
			if (light != null && version >= 20200811) {
				return light.getSupportedParameters();
			}
		} catch (Exception ignored) {
		}
		return new String[]{"color", "mode",};
	}

	public final void restoreCurrentParameters() {
		try {
			if (light != null) {
				if (version >= 20210112) {
					light.restoreCurrentParameters();
				} else {
					// Older versions replay the saved bundle through the translating setter.
					setCurrentParameters(getSavedParameters());
				}
			}
		} catch (Exception ignored) {
		}
	}

	public final void saveCurrentParameters() {
		try {
			if (light != null && version >= 20190221) {
				light.saveCurrentParameters();
			}
		} catch (Exception ignored) {
		}
	}

	public final void setCurrentParameters(Bundle params) {
		try {
			if (light != null) {
				if (version >= 20200811) {
					light.setCurrentParameters(params);
				} else if (version >= 20190221) {
					float brightness = params.getFloat("brightness", Float.NaN);
					int color = params.getInt("color", 0) & 0x00ffffff;
					int mode = params.getInt("mode", 0);
					// A bundle with no brightness, a zero colour and mode 0 changes nothing.
					if (!Float.isNaN(brightness) || color != 0 || mode != 0) {
						int rgb = 0x00ffffff;
						switch (mode) {
							case 0:
								// Mode 0 keeps the current mode: it continues into the mode 1
								// branch only when the light is already in mode 1.
								Bundle currentParams = toLegacyParameters(light.getCurrentParameters());
								mode = currentParams.getInt("mode", 0);
								if (mode != 1) {
									return;
								}
								// falls through when the light is already in mode 1
							case 1:
								rgb = color != 0 ? color : rgb;
								// Alpha is the brightness scaled to 0..255 and clamped, or 0xff
								// when brightness is absent. For example, brightness 0.5 with
								// colour 0x102030 gives round(127.5) = 128, so
								// setColor(0x80102030) is called. Any other mode sends colour 0.
								rgb |= (!Float.isNaN(brightness) ? Math.max(0, Math.min(255, Math.round(255 * brightness))) : 0xff) << 24;
								light.setColor(rgb);
								break;
							default:
								light.setColor(0);
								break;
						}
					}
				}
			}
		} catch (Exception ignored) {
		}
	}

}
