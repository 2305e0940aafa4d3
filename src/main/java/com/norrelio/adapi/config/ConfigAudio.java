/*
 * Queues audio changes (a volume fraction, a mute flag and an HDMI audio rate) in static fields
 * guarded by a shared read-write lock, and applies them on demand. setPendingVolume fills the
 * queue, hasPendingChanges compares it with the live device state, and applyPending pushes it to
 * the music stream and a system property. The static lock and audioManager must be assigned before
 * any of these methods is called.
 */
package com.norrelio.adapi.config;

import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import com.norrelio.adapi.servlet.AdapiServlet;
import com.norrelio.compat.media.AudioManagerCompat;
import com.norrelio.compat.os.SystemPropertiesCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Audio configuration handler.
 */
public abstract class ConfigAudio {

	private static final String TAG = "ConfigAudio";

	// ========== Audio Configuration ==========

	public static boolean pending;
	public static ReentrantReadWriteLock lock;
	public static AudioManagerCompat audioManager;

	/**
	 * A null pending value means that setting is left unchanged.
	 */
	public static Double pendingVolume;
	public static Boolean pendingMute;
	public static Integer pendingAudioRate;

	public static void applyPending() {
		lock.writeLock().lock();
		try {
		if (pendingVolume != null) {
			// toVolumeIndex returning Integer.MIN_VALUE is treated as "no valid index", and the
			// volume is left alone. A flags value of 0 shows no UI and plays no sound.
			int index = audioManager.toVolumeIndex(pendingVolume);
			if (index != Integer.MIN_VALUE) {
				audioManager.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);
			}
		}
		if (pendingMute != null) {
			AudioManager manager = audioManager.audioManager;
			// Muting through adjustStreamVolume is available from API 23
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				manager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					pendingMute ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE, 0);
			} else {
				manager.setStreamMute(AudioManager.STREAM_MUSIC, pendingMute);
			}
		}
		if (pendingAudioRate != null) {
			SystemPropertiesCompat.setProperty("persist.sys.display.audio.rate",
				Integer.toString(pendingAudioRate));
		}
		// Only the flag is cleared; the pending values remain. hasPendingChanges therefore returns
		// false until a new value sets the flag again.
		pending = false;
		} finally {
			lock.writeLock().unlock();
		}
	}

	public static int readHdmiAudioRate() {
		String filePath;
		// The sysfs path depends on the ordinal of AdapiServlet.family. Any other ordinal, a
		// missing file, or a read or parse failure returns 0.
		int ordinal = AdapiServlet.family.ordinal();
		if (ordinal == 2) {
			filePath = "/sys/class/display/HDMI/audio_fs";
		} else if (ordinal == 3) {
			filePath = "/sys/class/display/display0.HDMI/audio_fs";
		} else {
			return 0;
		}
		File file = new File(filePath);
		if (!file.exists()) {
			return 0;
		}
		try {
			BufferedReader buf = new BufferedReader(new FileReader(file));
			String line = buf.readLine();
			buf.close();
			return Integer.parseInt(line);
		} catch (Exception e) {
			Log.e(TAG, "read audio rate exception: " + e);
		}
		return 0;
	}

	/**
	 * Returns true only when the flag is set and at least one pending value differs from the live
	 * state. Volume is compared in stream index units, not as a fraction.
	 */
	public static boolean hasPendingChanges() {
		if (!pending)
			return false;
		if (pendingVolume == null && pendingMute == null && pendingAudioRate == null)
			return false;
		if (pendingVolume != null) {
			int index = audioManager.toVolumeIndex(pendingVolume);
			if (index != audioManager.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC))
				return true;
		}
		if (pendingMute != null && pendingMute != audioManager.isStreamMuted())
			return true;
		if (pendingAudioRate != null && pendingAudioRate.intValue() != readHdmiAudioRate())
			return true;
		// Reaching here means every pending value already matches the current state.
		return false;
	}

	// ========== Helpers ==========

	/**
	 * Set pending volume from a string value.
	 */
	public static void setPendingVolume(String value) {
		lock.writeLock().lock();
		// A NaN or infinite fraction is rejected silently, and the earlier pending state is kept.
		double fraction = audioManager.parseVolumeFraction(value);
		if (!Double.isInfinite(fraction) && !Double.isNaN(fraction)) {
			pending = true;
			pendingVolume = fraction;
			// Any value other than "mute" clears an earlier mute request.
			pendingMute = "mute".equals(value) ? Boolean.TRUE : null;
		}
		lock.writeLock().unlock();
	}
}
