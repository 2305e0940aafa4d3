/*
 * Reads, validates and writes the settings of each video output (mode, frequency, margin,
 * rotation, CEC, HDCP and density), with each step branching on AdapiServlet.family. Incoming
 * configuration goes through fromJsonArray or fromJsonObject, which group values by output id and
 * pass them to the setters. The setters check each value and turn it into the device's own form.
 * apply then compares that form with getSettings through hasChanges and writes only on a
 * difference, using system properties, sysfs files, Settings or DisplayCompat. getFormatName,
 * getMargin and getRotation turn the stored form back into external values.
 */
package com.norrelio.adapi.servlet;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.norrelio.compat.os.SystemPropertiesCompat;
import com.norrelio.compat.view.DisplayCompat;
import com.norrelio.compat.view.DisplayMarginCompat;
import com.norrelio.compat.view.VideoFormatCompat;
import com.norrelio.util.File;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class HardwareVideoOutSettings {

	private static final String TAG = "HardwareVideoOutSettings";
	private static final int VIDEO_OUT_ID_0 = 0;
	private static final int VIDEO_OUT_ID_1 = 1;
	/**
	 * Set once when the class loads and never changed afterwards. getAllSettings reads ids 0 to
	 * this count minus one, and hasChanges rejects any id outside that range, so only the
	 * NorrelioXA1 family ever reaches id 1.
	 */
	public static int videoOutCount = 1;

	// Number of video outputs available on the device family
	static {
		switch (AdapiServlet.family) {
			case NorrelioCX1:
				videoOutCount = 1;
				break;

			case NorrelioXA1:
				videoOutCount = 2;
				break;

			case NorrelioXN1:
				videoOutCount = 1;
				break;

			default:
				videoOutCount = 1;
				break;
		}
	}

	/**
	 * -1 marks an object with no output assigned; getSettings leaves it at -1 for an id that the
	 * family's branch does not handle.
	 */
	public int videoOutId = -1;
	/**
	 * Held in the device's own form, for example "720p" on NorrelioXA1 or "1280x720p-60" on
	 * NorrelioCX1; getFormatName converts it back. Null here, as in the other nullable fields,
	 * means nothing was requested or nothing could be read.
	 */
	public String outputMode = null;
	public String frequency = null;
	public String margin = null;
	public Integer userRotation = null;
	public Integer accelerometerRotation = null;
	/**
	 * A positive value asks for a forced density and -1 means none; fromJsonArray only stores
	 * numbers from 80 to 285.
	 */
	public Integer forcedDensity = -1;
	/**
	 * Set by a density value of "auto"; each family's branch in apply acts on it in its own way.
	 */
	public boolean autoDensity = false;
	public String cecEnabled = null;
	public String hdcpEnabled = null;

	/**
	 * Setter errors are caught and logged inside fromJsonArray, so a bad entry drops only that one
	 * value. Each resulting object then writes only what differs from the device's current state.
	 */
	public static void applyFromJson(Context context, JSONArray config) {
		HardwareVideoOutSettings[] videoOutSettingsArray = fromJsonArray(config);
		for (int i = 0; i < videoOutSettingsArray.length; i++) {
			videoOutSettingsArray[i].apply(context);
		}
	}

	/**
	 * For an id that the family's branch does not handle (for example 1 on NorrelioCX1), the
	 * returned object keeps every default, including videoOutId -1.
	 */
	public static HardwareVideoOutSettings getSettings(Context context, int videoOutId) {
		switch (AdapiServlet.family) {
			case NorrelioCX1: {
				HardwareVideoOutSettings out = new HardwareVideoOutSettings();
				if (videoOutId == VIDEO_OUT_ID_0) {
					out.videoOutId = videoOutId;
					out.outputMode = SystemPropertiesCompat.getProperty(
							"persist.sys.display.mode", null);
					out.margin = SystemPropertiesCompat.getProperty("persist.sys.display.margin",
							null);
					out.cecEnabled = SystemPropertiesCompat.getProperty(
							"persist.sys.display.cecEnabled", null);
					out.hdcpEnabled = SystemPropertiesCompat
							.getProperty("persist.sys.display.hdcp",
									null);
					out.userRotation = SettingUtil.getSetting(context,
							Settings.System.USER_ROTATION);
					out.accelerometerRotation = SettingUtil.getSetting(context,
							Settings.System.ACCELEROMETER_ROTATION);
				}
				return out;
			}

			case NorrelioXA1: {
				HardwareVideoOutSettings out = new HardwareVideoOutSettings();
				if (videoOutId == VIDEO_OUT_ID_0) {

					out.videoOutId = videoOutId;
					out.outputMode = SystemPropertiesCompat.getProperty("ubootenv.var.outputmode",
							null);
					out.frequency = SystemPropertiesCompat.getProperty(
							"ubootenv.var.defaulttvfrequency", null);
					out.margin = SystemPropertiesCompat.getProperty("persist.norrelio.screenmargin",
							null);
					out.cecEnabled = SystemPropertiesCompat.getProperty(
							"persist.sys.display.cecEnabled", null);
					out.hdcpEnabled = SystemPropertiesCompat
							.getProperty("persist.sys.display.hdcp",
									null);
					out.userRotation = SettingUtil.getSetting(context,
							Settings.System.USER_ROTATION);
					out.accelerometerRotation = SettingUtil.getSetting(context,
							Settings.System.ACCELEROMETER_ROTATION);

					// An unset or empty mode on the first output is reported as 720p, so
					// getFormatName always has a mode to convert on this family.
					if (out.outputMode == null || out.outputMode.equals("")) {
						out.outputMode = "720p";
					}
				} else if (videoOutId == VIDEO_OUT_ID_1) {
					out.videoOutId = videoOutId;
					out.outputMode = SystemPropertiesCompat.getProperty(
							"persist.norrelio.outputmode2", null);
					out.frequency = SystemPropertiesCompat.getProperty("persist.norrelio.frequency2",
							null);
					out.margin = SystemPropertiesCompat.getProperty("persist.norrelio.screenmargin2",
							null);
					out.userRotation = null;
					out.accelerometerRotation = null;
					// An unset second output is reported as "disabled".
					if (out.outputMode == null || out.outputMode.equals("")) {
						out.outputMode = "disabled";
					}
				}
				return out;
			}
			default:
				break;
		}

		// Families without their own branch ask the display layer instead. Each field stays null
		// when there is no display for the id or the value is unavailable.
		HardwareVideoOutSettings out = new HardwareVideoOutSettings();
		out.videoOutId = videoOutId;
		out.outputMode = null;
		out.frequency = null;
		out.margin = null;
		out.userRotation = null;
		out.accelerometerRotation = null;
		out.forcedDensity = -1;
		out.autoDensity = false;
		out.cecEnabled = null;
		out.hdcpEnabled = null;
		DisplayCompat display = DisplayCompat.obtain(context, videoOutId);
		if (display != null) {
			VideoFormatCompat format = display.getPreferredVideoFormat();
			// Only a valid preferred format is recorded; INVALID leaves outputMode null.
			if (!format.equals(VideoFormatCompat.INVALID)) {
				out.outputMode = format.formatName;
			}

			display.getUserRotation();
			// 0..3 are fixed rotations in 90 degree steps, 4 is automatic rotation
			switch (display.getUserRotation()) {
				// Splits the single display value into the two Settings-style fields, so
				// getRotation and hasChanges treat every family alike. For example, 2 becomes
				// accelerometer 0 and user 2, which getRotation shows as "180".
				case 4:
					out.accelerometerRotation = 1;
					out.userRotation = 0;
					break;

				case 0:
					out.accelerometerRotation = 0;
					out.userRotation = 0;
					break;

				case 1:
					out.accelerometerRotation = 0;
					out.userRotation = 1;
					break;

				case 2:
					out.accelerometerRotation = 0;
					out.userRotation = 2;
					break;

				case 3:
					out.accelerometerRotation = 0;
					out.userRotation = 3;
					break;
				default:
					break;

			}

			// The margin is kept in DisplayMarginCompat's own string form, the same form setMargin
			// stores on this path.
			DisplayMarginCompat margin = display.getDisplayMargin();
			if (margin != null) {
				out.margin = margin.toString();
			}

		}
		return out;
	}

	/**
	 * Builds one entry per output id, from 0 to videoOutCount minus one, in id order.
	 */
	public static HardwareVideoOutSettings[] getAllSettings(Context context) {
		ArrayList<HardwareVideoOutSettings> list = new ArrayList<HardwareVideoOutSettings>();
		for (int i = 0; i < videoOutCount; i++) {
			HardwareVideoOutSettings settings = getSettings(context, i);
			list.add(settings);
		}

		return list.toArray(new HardwareVideoOutSettings[0]);
	}

	/**
	 * Unlike fromJsonArray, this method lets setter exceptions reach the caller. A missing id
	 * throws before any other value is set.
	 */
	public static HardwareVideoOutSettings fromJsonObject(JSONObject jsonObj) {
		Integer id = JSONUtil.getIntOrNull("id", jsonObj);
		String format = JSONUtil.getStringOrNull("format", jsonObj);
		String margin = JSONUtil.getStringOrNull("margin", jsonObj);
		String rotation = JSONUtil.getStringOrNull("rotation", jsonObj);
		String cecEnabled = JSONUtil.getStringOrNull("cecEnabled", jsonObj);
		String hdcpEnabled = JSONUtil.getStringOrNull("hdcpEnabled", jsonObj);

		HardwareVideoOutSettings out = new HardwareVideoOutSettings();

		if (id != null) {
			out.videoOutId = id;
		} else {
			throw new IllegalArgumentException("id is not specified");
		}
		if (format != null) {
			out.setFormat(format);
		}

		if (margin != null) {
			out.setMargin(margin);
		}

		if (cecEnabled != null) {
			out.setCecEnabled(cecEnabled);
		}

		if (hdcpEnabled != null) {
			out.setHdcpEnabled(hdcpEnabled);
		}

		// Rotation only applies to the first video output
		if (id == 0) {
			if (rotation != null) {
				out.setRotation(rotation);
			}
		}

		return out;
	}

	/**
	 * Writes each non-null field through the family's own mechanism. On the default path it also
	 * rewrites the fields so the object ends up holding only what was actually applied.
	 */
	public final void apply(Context context) {
		// Returns early when nothing differs. This also covers ids outside 0 to videoOutCount
		// minus one, because hasChanges returns false for them.
		if (!this.hasChanges(context)) {
			return;
		}
		switch (AdapiServlet.family) {
			case NorrelioCX1: {
				if (this.videoOutId == VIDEO_OUT_ID_0) {

					if (this.outputMode != null) {
						// The property keeps the value for later reads by getSettings, and the
						// sysfs write sends it to the HDMI display node straight away, with a
						// trailing newline.
						SystemPropertiesCompat.setProperty("persist.sys.display.mode",
								this.outputMode);
						File.writeFile("/sys/class/display/HDMI/mode", this.outputMode + "\n");
					}

					if (this.margin != null) {
						SystemPropertiesCompat.setProperty("persist.sys.display.margin",
								this.margin);
						File.writeFile("/sys/class/display/HDMI/margin", this.margin + "\n");
					}

					if (this.accelerometerRotation != null) {
						Settings.System.putInt(context.getContentResolver(),
								Settings.System.ACCELEROMETER_ROTATION, this.accelerometerRotation);
					}

					if (this.userRotation != null) {
						Settings.System.putInt(context.getContentResolver(),
								Settings.System.USER_ROTATION, this.userRotation);
					}

					if (this.hdcpEnabled != null) {
						SystemPropertiesCompat.setProperty("persist.sys.display.hdcp",
								this.hdcpEnabled);
						// Only the exact string "true" writes 1; any other value writes 0.
						if (this.hdcpEnabled.equals("true")) {
							File.writeFile("/sys/class/display/HDMI/hdcpenable", "1\n");
						} else {
							File.writeFile("/sys/class/display/HDMI/hdcpenable", "0\n");
						}
					}

					if (this.cecEnabled != null) {
						SystemPropertiesCompat.setProperty("persist.sys.display.cecEnabled", cecEnabled);
					}

					// On this family, auto density means forcing 160, which the block below then
					// writes.
					if (this.autoDensity) {
						this.forcedDensity = 160;
					}

					if (this.forcedDensity > 0) {
						try {
							// The constant is looked up by reflection, so getField throws if the
							// running platform lacks it. The catch prints the trace and skips only
							// the density write.
							Class<?> settingsClass = Settings.Global.class;
							Field densityForced = settingsClass.getField("DISPLAY_DENSITY_FORCED");
							String name = (String) densityForced.get(null);
							Settings.Global.putInt(context.getContentResolver(), name,
									this.forcedDensity);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} else {
					Log.e(TAG, "Video Out ID: " + this.videoOutId + " is not supported");
				}
			}
				break;

			case NorrelioXA1: {
				if (this.videoOutId == VIDEO_OUT_ID_0) {

					if (this.outputMode != null) {
						SystemPropertiesCompat.setProperty("ubootenv.var.outputmode",
								this.outputMode);
					}

					if (this.frequency != null) {
						SystemPropertiesCompat.setProperty("ubootenv.var.defaulttvfrequency",
								this.frequency);
					}

					if (this.margin != null) {
						SystemPropertiesCompat.setProperty("persist.norrelio.screenmargin",
								this.margin);
					}

					if (this.accelerometerRotation != null) {
						Settings.System.putInt(context.getContentResolver(),
								Settings.System.ACCELEROMETER_ROTATION, this.accelerometerRotation);
					}

					if (this.userRotation != null) {
						Settings.System.putInt(context.getContentResolver(),
								Settings.System.USER_ROTATION, this.userRotation);
					}

					if (this.hdcpEnabled != null) {
						SystemPropertiesCompat.setProperty("persist.sys.display.hdcp",
								this.hdcpEnabled);
						File.writeFile("/sys/class/display/HDMI/hdcpenable", this.hdcpEnabled + "\n");
					}

					if (this.cecEnabled != null) {
						SystemPropertiesCompat.setProperty("persist.sys.display.cecEnabled", cecEnabled);
					}

					// A forced density takes priority over auto; auto clears the property by
					// writing an empty string.
					if (this.forcedDensity > 0) {
						SystemPropertiesCompat.setProperty("persist.norrelio.forced_density",
								Integer.toString(this.forcedDensity));
					} else if (this.autoDensity) {
						SystemPropertiesCompat.setProperty("persist.norrelio.forced_density", "");
					}
				} else if (this.videoOutId == VIDEO_OUT_ID_1) {
					if (this.outputMode != null) {
						SystemPropertiesCompat.setProperty("persist.norrelio.outputmode2",
								this.outputMode);
					}

					if (this.frequency != null) {
						SystemPropertiesCompat.setProperty("persist.norrelio.frequency2",
								this.frequency);
					}

					if (this.margin != null) {
						SystemPropertiesCompat.setProperty("persist.norrelio.screenmargin2",
								this.margin);
					}
				} else {
					Log.e(TAG, "Video Out ID: " + this.videoOutId + " is not supported");
				}
			}
				break;

			default: {
				// After this block each field holds only what took effect. Rejected values become
				// null, and fields this path never writes (frequency, density, CEC, HDCP) are
				// cleared.
				DisplayCompat display = DisplayCompat.obtain(context, this.videoOutId);
				if (display != null) {
					if (this.outputMode != null) {
						VideoFormatCompat format = VideoFormatCompat.fromName(this.outputMode);
						if (!format.equals(VideoFormatCompat.INVALID)) {
							// The format is first requested and only then stored as preferred; if
							// either call returns false, outputMode becomes null.
							if (display.requestVideoFormat(format)) {
								if (display.setPreferredVideoFormat(format)) {
									this.outputMode = format.formatName;
								} else {
									this.outputMode = null;
								}
							} else {
								this.outputMode = null;
							}
						} else {
							this.outputMode = null;
						}
					}

					this.frequency = null;

					if (this.margin != null) {
						DisplayMarginCompat margin = DisplayMarginCompat.parse(this.margin);
						// A margin that fails to parse, or that the display rejects, is cleared.
						if (!(margin != null && display.setDisplayMargin(margin))) {
							this.margin = null;
						}
					}

					// Any nonzero accelerometer value selects automatic rotation (display value 4)
					// and clears userRotation, so the switch below does not override it.
					if (this.accelerometerRotation != null
							&& this.accelerometerRotation != 0) {
						this.userRotation = null;
						display.setUserRotation(4);
					}

					if (this.userRotation != null) {
						switch (this.userRotation) {
							case 0:
								display.setUserRotation(0);
								break;

							case 1:
								display.setUserRotation(1);
								break;

							case 2:
								display.setUserRotation(2);
								break;

							case 3:
								display.setUserRotation(3);
								break;

							default:
								// Values outside 0 to 3 are dropped rather than sent to the
								// display.
								this.userRotation = null;
								break;
						}
					}

					this.forcedDensity = -1;
					this.autoDensity = false;
					this.cecEnabled = null;
					this.hdcpEnabled = null;
				} else {
					// With no display for this id nothing is applied, so every field is cleared.
					this.outputMode = null;
					this.frequency = null;
					this.margin = null;
					this.userRotation = null;
					this.accelerometerRotation = null;
					this.forcedDensity = -1;
					this.autoDensity = false;
					this.cecEnabled = null;
					this.hdcpEnabled = null;
				}
			}
				break;
		}
	}

	/**
	 * Each array entry is a name/value pair. Names such as "hardware.videoOut.0.format" are
	 * grouped by the number after the prefix into one settings object per id. The result follows
	 * HashMap order, not input order. Entries with other names, too few parts or a non-numeric id
	 * are skipped.
	 */
	public static HardwareVideoOutSettings[] fromJsonArray(JSONArray config) {
		ArrayList<HardwareVideoOutSettings> list = new ArrayList<HardwareVideoOutSettings>();
		HashMap<Integer, HardwareVideoOutSettings> map = new HashMap<Integer, HardwareVideoOutSettings>();

		for (int i = 0; i < config.length(); i++) {
			JSONObject obj = JSONUtil.getObjectAt(config, i);

			String propName = JSONUtil.getStringOrNull("name", obj);
			String propValue = JSONUtil.getStringOrNull("value", obj);

			if (propName.startsWith("hardware.videoOut")) {
				String[] parts = propName.split("\\.");

				String prefix = "hardware.videoOut";
				// The prefix splits into 2 pieces, so the id is parts[2];
				// "hardware.videoOut.1.margin" gives id 1.
				int offset = prefix.split("\\.").length;

				if (parts == null || parts.length <= offset) {
					continue;
				}

				int id;
				try {
					id = Integer.parseInt(parts[offset]);
				} catch (NumberFormatException e) {
					continue;
				}

				if (map.get(id) == null) {
					map.put(id, new HardwareVideoOutSettings());
					map.get(id).videoOutId = id;
				}

				try {
					// Names are matched by suffix in this order. A name that matches no suffix is
					// ignored, but it has still created the object for its id.
					if (propName.endsWith("format")) {
						map.get(id).setFormat(propValue);
					} else if (propName.endsWith("margin")) {
						map.get(id).setMargin(propValue);
					} else if (propName.endsWith("rotation")) {
						map.get(id).setRotation(propValue);
					} else if (propName.endsWith("cec.enabled")) {
						map.get(id).setCecEnabled(propValue);
					} else if (propName.endsWith("hdcpEnabled")) {
						map.get(id).setHdcpEnabled(propValue);
					} else if (propName.endsWith("density")) {
						int density;
						try {
							density = Integer.parseInt(propValue);
						} catch (NumberFormatException e) {
							// A non-numeric density only counts when it is exactly "auto"; the
							// continue moves on to the next array entry.
							if (propValue.equals("auto")) {
								map.get(id).autoDensity = true;
							}
							continue;
						}
						HardwareVideoOutSettings settings = map.get(id);
						// Numbers outside 80 to 285 are ignored, leaving forcedDensity at -1.
						if (density >= 80 && density <= 285) {
							settings.forcedDensity = density;
						}
					}
				} catch (IllegalArgumentException e) {
					// The setters throw IllegalArgumentException on invalid values. The error is
					// logged here, the field keeps its default and the remaining entries are still
					// processed.
					Log.e(TAG, "Illegal Value for " + propName + " with " + propValue);
				}
			}
		}
		list.addAll(map.values());
		return list.toArray(new HardwareVideoOutSettings[0]);
	}


	/**
	 * Reverses setFormat for the current family. On NorrelioCX1 an unknown mode gives null, and
	 * families without their own branch return the stored mode unchanged.
	 */
	public final String getFormatName() {
		String format = null;
		switch (AdapiServlet.family) {
			case NorrelioXA1: {
				String hz = frequency;
				if (hz == null || "".equals(hz)) {
					// A missing frequency is treated as 60Hz, so mode "720p" with no frequency
					// gives "CEA_720p60".
					hz = "60Hz";
				}

				if (outputMode.equals("480i")) {
					format = "NTSC";
				} else if (outputMode.equals("576i")) {
					format = "PAL";
				} else if (outputMode.equals("panel")) {
					format = "PANEL";
				} else if (outputMode.equals("auto")) {
					format = "auto";
				} else if (outputMode.equals("disabled")) {
					format = "disabled";
				} else {
					// The substring up to the last "Hz" strips the unit: mode "1080p" with "50Hz"
					// gives "CEA_1080p50".
					format = "CEA_" + outputMode + hz.substring(0, hz.lastIndexOf("Hz"));
				}
			}
				break;

			case NorrelioCX1: {
				if (outputMode != null) {
					if (outputMode.equals("720x480p-60")) {
						format = "CEA_480p60";
					} else if (outputMode.equals("720x576p-50")) {
						format = "CEA_576p50";
					} else if (outputMode.equals("1280x720p-60")) {
						format = "CEA_720p60";
					} else if (outputMode.equals("1280x720p-50")) {
						format = "CEA_720p50";
					} else if (outputMode.equals("1920x1080p-60")) {
						format = "CEA_1080p60";
					} else if (outputMode.equals("1920x1080p-50")) {
						format = "CEA_1080p50";
					} else if (outputMode.equals("auto")) {
						format = "auto";
					}
				}
			}
				break;

			default:
				format = outputMode;
				break;
		}
		return format;
	}

	public final String getMargin() {
		switch (AdapiServlet.family) {

			case NorrelioXA1:
				return margin;
			case NorrelioXN1:
				return margin;
			case NorrelioCX1: {
				// Stored as four "value range" pairs; range 0 means pixels
				StringBuilder sMargin = new StringBuilder();
				try {
					NumberFormat formatter = new DecimalFormat("#.##");

					Scanner scanner = new Scanner(margin);

					// Reads four pairs of integers in base 10; for example "25 1000 10 0 0 0 0 0"
					// gives "2.5% 10px 0px 0px". Negative numbers are clamped to 0.
					for (int i = 0; i < 4; i++) {
						int left = scanner.nextInt(10);
						int range = scanner.nextInt(10);

						if (left < 0) {
							left = 0;
						}

						if (range < 0) {
							range = 0;
						}

						// A value larger than its range stops the loop, so only the sides already
						// built are returned.
						if (range > 0 && left > range) {
							break;
						}

						if (i > 0) {
							sMargin.append(" ");
						}

						if (range <= 0) {
							sMargin.append(Integer.toString(left));
							sMargin.append("px");
						} else {
							sMargin.append(formatter.format((left * 100.0) / range));
							sMargin.append("%");
						}
					}
				} catch (Exception e) {
				}
				// Also reached after the empty catch, for example with fewer than eight integers,
				// a non-integer token or a null margin. The result is then the partial or empty
				// string built so far.
				return sMargin.toString();
			}
			default:
				return margin;
		}

	}

	/**
	 * Accelerometer value 1 takes priority over userRotation; user values 0 to 3 map to degrees,
	 * and anything else gives null.
	 */
	public final String getRotation() {
		String rotation = null;
		if (this.accelerometerRotation != null && this.accelerometerRotation == 1) {
			rotation = "auto";
		} else if (userRotation != null) {
			if (userRotation == 0) {
				rotation = "0";
			} else if (userRotation == 1) {
				rotation = "90";
			} else if (userRotation == 2) {
				rotation = "180";
			} else if (userRotation == 3) {
				rotation = "270";
			}
		}
		return rotation;
	}

	public final boolean hasChanges(Context context) {
		// The current state is read before the id range check; for ids out of range it goes
		// unused.
		HardwareVideoOutSettings current = getSettings(context, this.videoOutId);
		if (videoOutId >= 0 && videoOutId < videoOutCount) {
			// Each requested field counts as a change only when it is non-null and differs from
			// the current value. A null current value, such as an unset setting, always counts as
			// different.
			if (this.outputMode != null && !this.outputMode.equals(current.outputMode)) {
				return true;
			} else if (this.frequency != null && !this.frequency.equals(current.frequency)) {
				return true;
			} else if (this.margin != null && !this.margin.equals(current.margin)) {
				return true;
			} else if (this.accelerometerRotation != null
					&& !this.accelerometerRotation.equals(current.accelerometerRotation)) {
				return true;
			} else if (this.userRotation != null
					&& !this.userRotation.equals(current.userRotation)) {
				return true;
			} else if (this.cecEnabled != null
					&& !this.cecEnabled.equals(current.cecEnabled)) {
				return true;
			} else
				if (this.hdcpEnabled != null && !this.hdcpEnabled.equals(current.hdcpEnabled)) {
					return true;
				} else if (this.forcedDensity > 0) {
					return true;
				} else if (this.autoDensity) {
					return true;
				}
		}
		return false;
	}

	/**
	 * NorrelioXA1 and NorrelioXN1 ignore the value without any error. Other families accept only
	 * "true" or "false" and throw for anything else.
	 */
	public final void setCecEnabled(String cecEnabled2) {
		switch (AdapiServlet.family) {
			case NorrelioXA1:
				break;
			case NorrelioXN1:
				break;
			default:
				if (cecEnabled2.equals("true") || cecEnabled2.equals("false")) {
					cecEnabled = cecEnabled2;
				} else {
					throw new IllegalArgumentException("Value of \"cecEnabled\" is invalid");
				}
				break;
		}

	}

	/**
	 * Turns an external format name into the family's own mode and, on NorrelioXA1, a frequency.
	 * An unknown name is logged and causes an IllegalArgumentException.
	 */
	public final void setFormat(String format) {
		String mode = null;
		String hz = null;
		switch (AdapiServlet.family) {
			case NorrelioXA1: {
				String upper = format.toUpperCase();
				// Only 720 or 1080 lines, interlaced or progressive, at 50 or 60 Hz: "CEA_1080P60"
				// splits into mode "1080p" and hz "60", giving frequency "60Hz".
				if (upper.matches("^CEA_(720|1080)[IP](50|60)$")) {
					String f = upper.split("_")[1];
					if (f.contains("P")) {
						mode = f.substring(0, f.lastIndexOf("P") + 1).toLowerCase();
						hz = f.substring(f.lastIndexOf("P") + 1);
					} else if (f.contains("I")) {
						mode = f.substring(0, f.lastIndexOf("I") + 1).toLowerCase();
						hz = f.substring(f.lastIndexOf("I") + 1);
					}
				} else if (upper.equals("NTSC") || upper.matches("^NTSC(_M)?$")) {
					// Matching is case-insensitive because it runs on the upper-cased name; NTSC
					// and NTSC_M are accepted.
					mode = "480i";
					hz = "50";
				} else if (upper.equals("PAL") || upper.matches("^PAL(_BG)?$")) {
					mode = "576i";
					hz = "50";
				} else if (upper.equals("PANEL")) {
					mode = "panel";
					hz = "50";
				} else if (upper.equals("AUTO")) {
					mode = "auto";
					// An empty hz leaves frequency as "Hz". getFormatName returns "auto" or
					// "disabled" before it ever parses the frequency.
					hz = "";
				} else if (upper.equals("DISABLED")) {
					mode = "disabled";
					hz = "";
				}
				if (mode == null || hz == null) {
					Log.e(TAG, "Value of format, \"" + format + "\" is invalid");
					throw new IllegalArgumentException("Value of \"format\" is invalid");
				}
				this.outputMode = mode;
				this.frequency = hz.concat("Hz");
				break;
			}
			case NorrelioXN1: {
				VideoFormatCompat f2 = VideoFormatCompat.fromName(format);
				if (f2.equals(VideoFormatCompat.INVALID)) {
					Log.e(TAG, "Value of format, \"" + format + "\" is invalid");
					throw new IllegalArgumentException("Value of \"format\" is invalid");
				}
				this.outputMode = f2.formatName;
				break;
			}
			// Only these six CEA names plus AUTO are accepted; each maps to the mode string that
			// getFormatName maps back.
			case NorrelioCX1: {
				String upper = format.toUpperCase();
				if (upper.equals("CEA_480P60")) {
					outputMode = "720x480p-60";
				} else if (upper.equals("CEA_576P50")) {
					outputMode = "720x576p-50";
				} else if (upper.equals("CEA_720P60")) {
					outputMode = "1280x720p-60";
				} else if (upper.equals("CEA_720P50")) {
					outputMode = "1280x720p-50";
				} else if (upper.equals("CEA_1080P60")) {
					outputMode = "1920x1080p-60";
				} else if (upper.equals("CEA_1080P50")) {
					outputMode = "1920x1080p-50";
				} else if (upper.equals("AUTO")) {
					outputMode = "auto";
				} else {
					Log.e(TAG, "Value of format, \"" + format + "\" is invalid");
					throw new IllegalArgumentException("Value of \"format\" is invalid");
				}
			}
				break;

			default: {
				VideoFormatCompat f2 = VideoFormatCompat.fromName(format);
				if (f2.equals(VideoFormatCompat.INVALID)) {
					Log.e(TAG, "Value of format, \"" + format + "\" is invalid");
					throw new IllegalArgumentException("Value of \"format\" is invalid");
				}
				this.outputMode = f2.formatName;
			}
				break;
		}
	}

	/**
	 * Follows the same rules as setCecEnabled: ignored on two families, and strict "true"/"false"
	 * on the others.
	 */
	public final void setHdcpEnabled(String hdcpEnabled2) {
		switch (AdapiServlet.family) {
			case NorrelioXA1:
				break;
			case NorrelioXN1:
				break;
			default:
				if (hdcpEnabled2.equals("true") || hdcpEnabled2.equals("false")) {
					hdcpEnabled = hdcpEnabled2;
				} else {
					throw new IllegalArgumentException("Value of \"hdcpEnabled\" is invalid");
				}
				break;
		}

	}

	public final void setMargin(String margin) {
		switch (AdapiServlet.family) {
			case NorrelioXA1: {
				// Accepts whitespace-separated numbers, each with optional decimals and an
				// optional "%" or "px" unit, and stores the string unchanged. The empty string
				// also matches.
				if (!margin.matches("^(\\d+(\\.\\d*)?(%|px|)(\\s+|$))*$")) {
					Log.e(TAG, "Value of margin, \"" + margin + "\" is invalid");
					throw new IllegalArgumentException("Value of \"margin\" is invalid");
				}

				this.margin = margin;
			}
				break;
			case NorrelioXN1: {
				DisplayMarginCompat m = DisplayMarginCompat.parse(margin);
				if (m == null) {
					Log.e(TAG, "Value of margin, \"" + margin + "\" is invalid");
					throw new IllegalArgumentException("Value of \"margin\" is invalid");
				}
				this.margin = m.toString();
			}
				break;
			case NorrelioCX1: {
				// Converted to four "value range" pairs; percentages use a range of 10000
				StringBuilder sMargin = new StringBuilder();
				try {
					Scanner scanner = new Scanner(margin);
					// A token with no unit is treated as pixels, the same as "px".
					Pattern p = Pattern.compile("^(\\d+(\\.\\d*)?)(px|%|)$");

					// Exactly four tokens are read: "2.5% 10px 0 0" becomes "250 10000 10 0 0 0 0
					// 0", which getMargin turns back into "2.5% 10px 0px 0px". Fewer tokens make
					// next() throw, which ends in IllegalArgumentException. A token that does not
					// match stops the loop early, with fewer pairs stored.
					for (int i = 0; i < 4; i++) {
						Matcher m = p.matcher(scanner.next());
						if (m.find()) {
							double val = Double.parseDouble(m.group(1));

							int range = 0;
							if ("%".equals(m.group(3))) {
								val *= 100;
								range = 100 * 100;
							}

							if (i > 0) {
								sMargin.append(" ");
							}

							sMargin.append(Math.round(val));
							sMargin.append(" ");
							sMargin.append(range);
						} else {
							break;
						}
					}
				} catch (Exception e) {
					throw new IllegalArgumentException("Value of \"margin\" is invalid");
				}
				this.margin = sMargin.toString();
				break;
			}

			default:
				DisplayMarginCompat m = DisplayMarginCompat.parse(margin);
				if (m == null) {
					Log.e(TAG, "Value of margin, \"" + margin + "\" is invalid");
					throw new IllegalArgumentException("Value of \"margin\" is invalid");
				}
				this.margin = m.toString();
				break;
		}
	}

	/**
	 * Accepts exact degrees 0, 90, 180 or 270, which become user rotation 0 to 3 with the
	 * accelerometer off. "auto", in any case, clears userRotation and sets the accelerometer to 1.
	 * Anything else throws.
	 */
	public final void setRotation(String rotation) {
		if ("0".equals(rotation)) {
			this.userRotation = 0;
			this.accelerometerRotation = 0;
		} else if ("90".equals(rotation)) {
			this.userRotation = 1;
			this.accelerometerRotation = 0;
		} else if ("180".equals(rotation)) {
			this.userRotation = 2;
			this.accelerometerRotation = 0;
		} else if ("270".equals(rotation)) {
			this.userRotation = 3;
			this.accelerometerRotation = 0;
		} else if ("auto".equals(rotation.toLowerCase())) {
			this.userRotation = null;
			this.accelerometerRotation = 1;
		} else {
			throw new IllegalArgumentException("Value of\"Rotation\" is invalid");
		}
	}

	public static abstract class SettingUtil {
		/**
		 * Returns null when the key has never been set, which hasChanges treats as different from
		 * any requested value.
		 */
		public static Integer getSetting(Context context, String key) {
			try {
				return new Integer(Settings.System.getInt(context.getContentResolver(), key));
			} catch (Settings.SettingNotFoundException e) {
				return null;
			}
		}
	}
}
