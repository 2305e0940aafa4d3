/*
 * Holds a display margin as four fractions of the screen, from 0 to 1. The values live inside a
 * DisplayMarginEx when the extension reports a positive version, and in the four public float
 * fields otherwise. The constructors, equals and hashCode choose their storage by that version,
 * while toString chooses by whether the wrapped object is null. parse and toString convert to and
 * from a whitespace-separated list of one to four percentages, with missing sides copied from the
 * opposite side.
 */
package com.norrelio.compat.view;

import android.view.DisplayMarginEx;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.Locale;

import com.norrelio.compat.annotation.FrameworkExtensionInterfaceCompat;

/**
 * Compatibility wrapper for android.view.DisplayMarginEx.
 *
 * @noinspection unused
 */
public class DisplayMarginCompat {
    /**
     * Fixed at class load, so every instance uses the same storage and equals can compare two
     * instances directly.
     */
    public static final int displayMarginVersion = FrameworkExtensionInterfaceCompat.getVersion("android.view.DisplayMarginEx");

    public final DisplayMarginEx displayMargin;

    /**
     * Used only when the extension is absent. With the extension present, these fields stay 0 and
     * the values are read from displayMargin instead.
     */
    public float left;

    public float top;

    public float right;

    public float bottom;

    public DisplayMarginCompat() {
        if (displayMarginVersion > 0) {
            this.displayMargin = new DisplayMarginEx();
        } else {
            this.displayMargin = null;
        }
    }

    public DisplayMarginCompat(float leftPercent, float topPercent, float rightPercent, float bottomPercent) {
        if (displayMarginVersion > 0) {
            this.displayMargin = new DisplayMarginEx(leftPercent, topPercent, rightPercent, bottomPercent);
        } else {
            this.displayMargin = null;
            this.left   = leftPercent;
            this.top    = topPercent;
            this.right  = rightPercent;
            this.bottom = bottomPercent;
        }
    }

    /**
     * With the extension, wraps a new DisplayMarginEx built from src. Without it, nothing is read
     * from src and all four fields stay 0.
     */
    public DisplayMarginCompat(@NonNull DisplayMarginEx src) {
        if (displayMarginVersion > 0) {
            this.displayMargin = new DisplayMarginEx(src);
        } else {
            this.displayMargin = null;
        }
    }

    public final DisplayMarginEx getDisplayMargin() {
        return this.displayMargin;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if ((o == null) || (getClass() != o.getClass())) return false;

        DisplayMarginCompat that = (DisplayMarginCompat)o;
        // Both sides share one version, so both use the same storage. The float comparison uses
        // ==, under which 0 and -0 are equal and NaN is unequal to itself.
        if (displayMarginVersion > 0)  {
            return displayMargin.equals(that.displayMargin);
        } else {
            return (this.left == that.left) && (this.top == that.top)
                && (this.right == that.right) && (this.bottom == that.bottom);
        }
    }

    @Override
    public final int hashCode() {
        if (displayMarginVersion > 0) {
            return displayMargin.hashCode();
        }
        // Adding 0 turns -0 into 0, matching the == comparison in equals.
        return Arrays.hashCode(new float[] {left + 0.0f, top + 0.0f, right + 0.0f, bottom + 0.0f});
    }

    /**
     * Parses one to four percentages separated by whitespace, each between 0% and 100%.
     * Missing values are taken from the opposite side.
     *
     * @return the parsed margin, or null if the value is malformed.
     */
    @Nullable
    public static DisplayMarginCompat parse(@NonNull String displayMargin) {
        // Trimming first means surrounding whitespace never yields an empty first token. An
        // all-blank string returns the no-argument margin instead of null.
        String value = displayMargin.trim();
        if (value.isEmpty()) {
            return new DisplayMarginCompat();
        }

        // The limit of 4 keeps any extra tokens inside the fourth one. For example, "1% 2% 3% 4%
        // 5%" leaves "4% 5%" as the last token, which fails to parse and makes the result null.
        String[] percentList = value.split("\\s+", 4);

        float percentLeft   = 0;
        float percentTop    = 0;
        float percentRight  = 0;
        float percentBottom = 0;

        loop:
        for (int index = 0; index < 4; ++index) {
            float percent;
            if (index < percentList.length) {
                String parameter = percentList[index];
                if (parameter.endsWith("%")) {
                    try {
                        // The % is stripped and the number divided by 100, so "12.5%" becomes
                        // 0.125. "150%" gives 1.5, which fails the range test, and so does NaN;
                        // both end in null.
                        percent = Float.parseFloat(parameter.substring(0, parameter.length() - 1)) / 100;
                        if ((0 <= percent) && (percent <= 1)) {
                            switch (index) {
                                case 0: percentLeft   = percent; break;
                                case 1: percentTop    = percent; break;
                                case 2: percentRight  = percent; break;
                                case 3: percentBottom = percent; break;
                            }
                            continue loop;
                        }
                    } catch (Exception ignored) {
                    }
                }
            } else {
                if (index >= 1) {
                    // (index - 1) / 2 picks the opposite side already read: indexes 1 and 2 both
                    // give 0, copying left, and index 3 gives 1, copying top. So "10%" sets all
                    // sides to 10%, "10% 20%" gives 10% left and right with 20% top and bottom,
                    // and "10% 20% 30%" sets bottom to 20%.
                    switch ((index - 1) / 2) {
                        case 0: percent = percentLeft; break;
                        case 1: percent = percentTop; break;
                    default: percent = 0; break;
                    }
                } else {
                    percent = 0;
                }
                switch (index) {
                    case 0: percentLeft   = percent; break;
                    case 1: percentTop    = percent; break;
                    case 2: percentRight  = percent; break;
                    case 3: percentBottom = percent; break;
                }
                continue;
            }
            return null;
        }
        return new DisplayMarginCompat(percentLeft, percentTop, percentRight, percentBottom);
    }

    @NonNull
    @Override
    public final String toString() {
        float percentLeft;
        float percentTop;
        float percentRight;
        float percentBottom;
        // Values are clamped to 0..1 before printing, so a stored value outside that range prints
        // as 0.00% or 100.00%.
        if (this.displayMargin != null) {
            percentLeft   = Math.min(Math.max(0, this.displayMargin.left),   1);
            percentTop    = Math.min(Math.max(0, this.displayMargin.top),    1);
            percentRight  = Math.min(Math.max(0, this.displayMargin.right),  1);
            percentBottom = Math.min(Math.max(0, this.displayMargin.bottom), 1);
        } else {
            percentLeft   = Math.min(Math.max(0, this.left),                 1);
            percentTop    = Math.min(Math.max(0, this.top),                  1);
            percentRight  = Math.min(Math.max(0, this.right),                1);
            percentBottom = Math.min(Math.max(0, this.bottom),               1);
        }

        // Prints the shortest form that parse expands back to the same sides: one value when all
        // four match, two when left equals right and top equals bottom, four otherwise. For
        // example, 0.1, 0.2, 0.1, 0.2 prints "10.00% 20.00%".
        if ((percentLeft == percentRight) && (percentTop == percentBottom)) {
            if (percentLeft != percentTop) {
                // Locale.ROOT keeps a period as the decimal separator, which Float.parseFloat in
                // parse requires.
                return String.format(Locale.ROOT, "%.2f%% %.2f%%", percentLeft*100, percentTop*100);
            } else {
                return String.format(Locale.ROOT, "%.2f%%", percentLeft*100);
            }
        } else {
            return String.format(Locale.ROOT, "%.2f%% %.2f%% %.2f%% %.2f%%", percentLeft*100, percentTop*100, percentRight*100, percentBottom*100);
        }
    }

}
