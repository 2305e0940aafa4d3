/*
 * Converts the music stream's volume between index, fraction from 0 to 1, and decibels. It also
 * parses strings such as mute, a dB value, a percentage or a plain fraction into a fraction. From
 * API 28 it uses the platform's minimum volume and dB lookup; below that it assumes a minimum of 0
 * and a linear -60 to 0 dB scale. Integer.MIN_VALUE marks an invalid index, and NaN marks an
 * invalid fraction or decibel value.
 */
package com.norrelio.compat.media;

import android.media.AudioManager;
import android.os.Build;

import com.norrelio.admin.AlarmHelper;

import java.lang.reflect.Method;

public class AudioManagerCompat {

	/**
	 * Looked up by reflection only below API 23 (M); it is null on newer releases or when the
	 * lookup fails.
	 */
	public static final Method streamMuteMethod;

	static {
		Method method = null;
		try {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				method = AudioManager.class.getMethod("isStreamMute", Integer.TYPE);
			}
		} catch (Exception ignored) {
		}
		streamMuteMethod = method;
	}

	public final AudioManager audioManager;

	public AudioManagerCompat(AudioManager audioManager) {
		this.audioManager = audioManager;
	}

	public final int getStreamMinVolume() {
		if (Build.VERSION.SDK_INT >= 28) {
			return audioManager.getStreamMinVolume(AudioManager.STREAM_MUSIC);
		}
		return 0;
	}

	public final float toDecibels(int volumeIndex, int deviceType) {
		if (volumeIndex == Integer.MIN_VALUE) {
			return Float.NaN;
		}
		if (Build.VERSION.SDK_INT >= 28) {
			return audioManager.getStreamVolumeDb(AudioManager.STREAM_MUSIC, volumeIndex, deviceType);
		}
		int volumeIndexMin = getStreamMinVolume();
		if (volumeIndex < volumeIndexMin) {
			return Float.NaN;
		}
		int volumeIndexMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		if (volumeIndex > volumeIndexMax) {
			return Float.NaN;
		}
		// Linear fallback maps the minimum index to -60 dB and the maximum to 0; for example,
		// index 5 on a 0..15 scale gives -40.
		float decibelsMin = -60f;
		return decibelsMin + 60f * (volumeIndex - volumeIndexMin) / (volumeIndexMax - volumeIndexMin);
	}

	public final int toVolumeIndex(double fraction) {
		if (Double.isNaN(fraction)) {
			return Integer.MIN_VALUE;
		}
		double fractionMin = 0;
		if (fraction < fractionMin) {
			return Integer.MIN_VALUE;
		}
		double fractionMax = 1;
		if (fraction > fractionMax) {
			return Integer.MIN_VALUE;
		}
		int volumeIndexMin = getStreamMinVolume();
		int volumeIndexMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Rounded linear map; for example, 0.5 on a 0..15 scale gives round(7.5) = 8.
		return volumeIndexMin + (int) Math.round((fraction - fractionMin) * (volumeIndexMax - volumeIndexMin) / (fractionMax - fractionMin));
	}

	public final double getVolumeFraction() {
		double result = Double.NaN;
		double fractionMin = 0;
		double fractionMax = 1;
		int volumeIndex = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		if (volumeIndex != Integer.MIN_VALUE) {
			int volumeIndexMin = getStreamMinVolume();
			if (volumeIndex >= volumeIndexMin) {
				int volumeIndexMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				if (volumeIndex <= volumeIndexMax) {
					// A range with a single value has no position within it, so the midpoint 0.5
					// is reported.
					if (volumeIndexMin == volumeIndexMax) {
						result = fractionMin + (fractionMax - fractionMin) / 2;
					} else {
						result = fractionMin + (fractionMax - fractionMin) * (volumeIndex - volumeIndexMin) / (volumeIndexMax - volumeIndexMin);
					}
				}
			}
		}
		return result;
	}

	public final double parseVolumeFraction(String volumeStr) {
		double result = Double.NaN;
		// A null string or any parse failure is caught and leaves NaN.
		try {
			if ("mute".equals(volumeStr)) {
				result = 0d;
			} else if (volumeStr.endsWith("db")) {
				// Device type passed to toDecibels, taken from the first device AlarmHelper lists;
				// 2 is kept if that lookup fails.
				int streamType = 2;
				try {
					streamType = AlarmHelper.getDevices(audioManager)[0].getType();
				} catch (Throwable ignored) {
				}
				float decibels = Float.parseFloat(volumeStr.substring(0, volumeStr.length() - 2));
				if (!Float.isNaN(decibels)) {
					int volumeIndexMin = getStreamMinVolume();
					float decibelsMin = toDecibels(volumeIndexMin, streamType);
					if (decibels <= decibelsMin) {
						result = 0;
					} else {
						int volumeIndexMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
						float decibelsMax = toDecibels(volumeIndexMax, streamType);
						if (decibels >= decibelsMax) {
							result = 1;
						} else {
							// When the minimum index has no finite dB value, it is extrapolated
							// along the line through the next index and the maximum. With 15
							// steps, -56 dB one step up and 0 dB at the maximum, this gives
							// -56*15/14 = -60. With too few steps it uses 60 dB below the maximum.
							if (Float.isInfinite(decibelsMin) || Float.isNaN(decibelsMin)) {
								if (volumeIndexMin + 1 < volumeIndexMax) {
									decibelsMin = (toDecibels(volumeIndexMin + 1, streamType) * (volumeIndexMax - volumeIndexMin) - decibelsMax) / (volumeIndexMax - volumeIndexMin - 1);
								} else {
									decibelsMin = -60f + decibelsMax;
								}
							}
							double fractionMin = 0;
							double fractionMax = 1;
							if (decibelsMin == decibelsMax) {
								result = (fractionMax - fractionMin) / 2;
							} else {
								result = fractionMin + (fractionMax - fractionMin) * Math.min(Math.max(0, (decibels - decibelsMin) / (decibelsMax - decibelsMin)), 1);
							}
						}
					}
				}
			} else {
				double fraction;
				// For example, "50%" and "0.5" both give 0.5, and values outside 0..1 leave NaN.
				if (volumeStr.endsWith("%")) {
					fraction = Double.parseDouble(volumeStr.substring(0, volumeStr.length() - 1)) / 100;
				} else {
					fraction = Double.parseDouble(volumeStr);
				}
				double fractionMin = 0;
				double fractionMax = 1;
				if (fractionMin <= fraction && fraction <= fractionMax) {
					result = fraction;
				}
			}
		} catch (Exception ignored) {
		}
		return result;
	}

	public final boolean isStreamMuted() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// From M the check goes to AlarmHelper; earlier releases use the reflected method, and
			// false is returned when that method is missing or fails.
			return AlarmHelper.isStreamMute(audioManager);
		}
		try {
			if (streamMuteMethod != null) {
				return (boolean) streamMuteMethod.invoke(audioManager, AudioManager.STREAM_MUSIC);
			}
		} catch (Exception ignored) {
		}
		return false;
	}

}
