/*
 * Names a video format and, when the extension version is at least 20180919, pairs it with the
 * matching VideoFormatEx. Every constructor stores the new instance in a static registry keyed by
 * the upper-cased name, replacing any earlier entry. fromName and fromVideoFormatEx look there
 * first before building a new wrapper. INVALID, DEFAULT and AUTO are registered during class
 * initialisation, and INVALID is what both lookups return when no format matches.
 */
package com.norrelio.compat.view;

import android.util.Log;
import android.view.VideoFormatEx;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norrelio.compat.annotation.FrameworkExtensionInterfaceCompat;

import java.util.HashMap;
import java.util.Locale;

/**
 * Compatibility wrapper for android.view.VideoFormatEx.
 *
 * @noinspection unused
 */
public class VideoFormatCompat {
    public static final int videoFormatVersion = FrameworkExtensionInterfaceCompat.getVersion("android.view.VideoFormatEx");

    /**
     * Must be initialised before INVALID and the static block, because their constructors write
     * into it. Placed below them, class initialisation would fail with a NullPointerException.
     */
    public static final HashMap<String,VideoFormatCompat> registry = new HashMap<>();

    public static final VideoFormatCompat INVALID = new VideoFormatCompat("INVALID");

    static {
        // Register the predefined formats.
        new VideoFormatCompat("DEFAULT");
        new VideoFormatCompat("AUTO");
    }

    public static VideoFormatCompat fromName(@NonNull String videoFormat) {
        synchronized(registry) {
            // The lookup ignores case, so "auto" finds the AUTO entry registered at class load.
            VideoFormatCompat format = registry.get(videoFormat.toUpperCase(Locale.ROOT));
            if (format == null) {
                try {
                    // On a miss, the extension resolves the name ignoring case. A found format is
                    // wrapped and registered by the constructor, so later lookups hit the
                    // registry.
                    VideoFormatEx videoFormatEx = (videoFormatVersion >= 20180919) ? VideoFormatEx.valueOfIgnoreCase(videoFormat) : null;
                    if (videoFormatEx != null) {
                        return new VideoFormatCompat(videoFormatEx);
                    }
                } catch (Exception ex) {
                    Log.d("VideoFormatCompat", "EX_VERSION=" + videoFormatVersion, ex);
                }
                return VideoFormatCompat.INVALID;
            }
            return format;
        }
    }

    @NonNull
    public static VideoFormatCompat fromVideoFormatEx(@Nullable VideoFormatEx videoFormatEx) {
        synchronized(registry) {
            if (videoFormatEx != null) {
                VideoFormatCompat videoFormat = registry.get(videoFormatEx.name().toUpperCase(Locale.ROOT));
                if (videoFormat != null) {
                    // A registered wrapper is reused only when its stored name matches the
                    // extension's name exactly. An entry that differs only in case yields INVALID
                    // and is not replaced.
                    if (videoFormat.formatName.equals(videoFormatEx.name())) {
                        return videoFormat;
                    }
                    return VideoFormatCompat.INVALID;
                }
                return new VideoFormatCompat(videoFormatEx);
            }
            return VideoFormatCompat.INVALID;
        }
    }

    public final String formatName;

    public final VideoFormatEx videoFormat;

    public VideoFormatCompat(@NonNull String videoFormatName) {
        VideoFormatEx videoFormat = null;
        if (videoFormatVersion >= 20180919) {
            try {
                // If the extension is too old or has no constant with this exact name, the wrapper
                // is still created and registered, with a null videoFormat.
                videoFormat = VideoFormatEx.valueOf(videoFormatName);
            } catch (Exception e) {
                Log.d("VideoFormatCompat", "EX_VERSION=" + videoFormatVersion, e);
            }
        }
        this.formatName = videoFormatName;
        this.videoFormat = videoFormat;
        registry.put(videoFormatName.toUpperCase(Locale.ROOT), this);
    }

    public VideoFormatCompat(@NonNull VideoFormatEx videoFormat) {
        this.formatName = videoFormat.name();
        this.videoFormat = videoFormat;
        registry.put(this.formatName.toUpperCase(Locale.ROOT), this);
    }

    public final VideoFormatEx getVideoFormat() {
        return this.videoFormat;
    }

    @NonNull
    @Override
    public final String toString() {
        return this.formatName;
    }

}
