/*
 * A FrameLayout that sizes and places itself from an ordered list of JSON style objects, with
 * CSS-like length units resolved against the real display metrics. setStyles stores the caller's
 * styles and appends a fallback style: flush bottom-right, 33.33vmin wide, square.
 * getLayoutParamsInner picks the first style whose screen constraints hold and converts its values
 * to pixels. It derives any missing width or height from insets, maxima or aspect ratio, then
 * anchors the edges according to a reference gravity. As a side effect it sets the view's
 * background colour. getLaunchBounds, getWindowLayoutParams and onMeasure each call it and turn
 * the result into a Rect, WindowManager parameters or parent FrameLayout parameters.
 */
package com.norrelio.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.norrelio.adapi.android.IntentUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FloatingWindow extends FrameLayout {

    private static final boolean DEBUG = false;

    private static final String TAG = "FloatingWindow";

    /**
     * Opaque white, used whenever the chosen style has no usable backgroundColor.
     */
    private static final int DEFAULT_BACKGROUND_COLOR = 0xFFFFFFFF;

    /**
     * Added last by setStyles and carrying no constraint, so it is chosen whenever no earlier
     * style matches; it sets no backgroundColor, so it yields the white default.
     */
    private static final JSONObject DEFAULT_STYLE = new JSONObject();
    static {
        try {
            DEFAULT_STYLE.putOpt("right", 0);
            DEFAULT_STYLE.putOpt("bottom", 0);
            DEFAULT_STYLE.putOpt("width", "33.33vmin");
            DEFAULT_STYLE.putOpt("aspectRatio", 1);
        } catch (JSONException err) {
            // this should never happen
        }
    }

    /**
     * Result of getLayoutParamsInner: a null edge means the window is not anchored on that side,
     * while width and height always end up as resolved pixels. Because this nested class shadows
     * the inherited FrameLayout.LayoutParams, onMeasure must name that type in full.
     */
    public static class LayoutParams{
        public Integer left;
        public Integer top;
        public Integer right;
        public Integer bottom;

        public int width;
        public int height;
    }

    /**
     * Only the horizontal bit is tested; it decides whether a "%" value is taken from the display
     * width or the display height.
     */
    private static final int STYLE_FLAG_VERTICAL = 0;
    private static final int STYLE_FLAG_HORIZONTAL = 1;

    private final Context mContext;
    /**
     * Ordered, first match wins; it may hold nulls where a styles entry was not an object, and the
     * layout loop skips those.
     */
    private final List<JSONObject> mStyleList = new ArrayList<>();

    /**
     * Updated by every getLayoutParamsInner call; until the first one it holds the white default.
     */
    private int mBackgroundColor = DEFAULT_BACKGROUND_COLOR;

    /**
     * Accepts only strings; "transparent" is mapped by hand, and anything Color.parseColor
     * rejects, or any non-string, gives null so the caller falls back to the default colour.
     */
    private Integer asColorInteger(final Object color) {
        try {
            if (color instanceof String) {
                final String s = (String) color;
                if (s.equals("transparent")) {
                    return Color.TRANSPARENT;
                } else {
                    return Color.parseColor(s);
                }
            }
        } catch (Throwable err) {
        }
        return null;
    }

    /**
     * Group 1 of the match is the number and group 2 the unit. Units TypedValue lacks are
     * rewritten: cm becomes mm times 10, pc becomes pt times 12, and viewport units and % are
     * scaled to pixels here. For example, "33.33vmin" on a 1080x2340 display gives 33.33 × 10.8 =
     * 359.96, floored to 359. Non-matching strings, other types and any exception give null.
     */
    private Integer asDimensionInteger(final Object o, final int styleFlag, final DisplayMetrics displayMetrics) {
        final boolean isHorizontal = (styleFlag & STYLE_FLAG_HORIZONTAL) != 0;
        try {
            if (o instanceof String) {
                final Matcher m = IntentUtil.dimensionPattern.matcher((String) o);
                if (!m.matches()) {
                    return null;
                }
                float value = Float.parseFloat(m.group(1));
                // Holds the TypedValue unit that applyDimension converts from.
                final int powder;

                switch (m.group(2)) {
                    case "sp":
                        powder = TypedValue.COMPLEX_UNIT_SP;
                        break;
                    case "dp":
                    case "dip":
                        powder = TypedValue.COMPLEX_UNIT_DIP;
                        break;
                    case "mm":
                        powder = TypedValue.COMPLEX_UNIT_MM;
                        break;
                    case "cm":
                        powder = TypedValue.COMPLEX_UNIT_MM;
                        value *= 10;
                        break;
                    case "in":
                        powder = TypedValue.COMPLEX_UNIT_IN;
                        break;
                    case "pc":
                        powder = TypedValue.COMPLEX_UNIT_PT;
                        value *= 12;
                        break;
                    case "pt":
                        powder = TypedValue.COMPLEX_UNIT_PT;
                        break;
                    case "vw":
                        powder = TypedValue.COMPLEX_UNIT_PX;
                        value *= displayMetrics.widthPixels / 100.0f;
                        break;
                    case "vh":
                        powder = TypedValue.COMPLEX_UNIT_PX;
                        value *= displayMetrics.heightPixels / 100.0f;
                        break;
                    case "vmin":
                        powder = TypedValue.COMPLEX_UNIT_PX;
                        value *= Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) / 100.0f;
                        break;
                    case "vmax":
                        powder = TypedValue.COMPLEX_UNIT_PX;
                        value *= Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels) / 100.0f;
                        break;
                    case "%":
                        powder = TypedValue.COMPLEX_UNIT_PX;
                        // Horizontal properties (left, right, width, maxWidth) take the percentage
                        // of the display width, and vertical ones take it of the height.
                        value *= (isHorizontal ? displayMetrics.widthPixels : displayMetrics.heightPixels) / 100.0f;
                        break;
                    case "px":
                    // An unrecognised unit is treated as plain pixels rather than rejected.
                    default:
                        powder = TypedValue.COMPLEX_UNIT_PX;
                        break;
                }
                // Flooring rounds toward the smaller pixel count, so 359.96 becomes 359 and -0.5
                // becomes -1.
                return (int) Math.floor(TypedValue.applyDimension(powder, value, displayMetrics));
            } else if (o instanceof Number) {
                // Bare numbers are taken as pixels.
                return (int) Math.floor(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, ((Number) o).floatValue(), displayMetrics));
            }
        } catch (Throwable err) {
        }
        return null;
    }

    private Float asFloat(final Object o) {
        try {
            if (o instanceof String) {
                return Float.parseFloat((String) o);
            } else if (o instanceof Number) {
                return ((Number) o).floatValue();
            }
        } catch (Throwable err) {
        }
        return null;
    }

    /**
     * A value outside [min, max] is returned as null, exactly as if it were absent.
     */
    private Float asFloat(final Object o, final float min, final float max) {
        final Float v = asFloat(o);
        return (v == null || min <= v && v <= max) ? v : null;
    }

    /**
     * getRealMetrics reports the full physical display size, including areas used by system bars.
     */
    private DisplayMetrics getDisplayMetrics() {
        final WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getRealMetrics(displayMetrics);
        return displayMetrics;
    }

    /**
     * width and height are the reference area (display or parent size); refGravity chooses which
     * edges are kept in the result, with 0 keeping the style's own insets.
     */
    private LayoutParams getLayoutParamsInner(final DisplayMetrics displayMetrics, final int width, final int height, final int refGravity) {
        Integer left = null, top = null, right = null, bottom = null;
        Integer _width = null, _height = null;
        Integer maxWidth = null, maxHeight = null;
        Float aspectRatio = null;
        Integer backgroundColor = null;
        // No merging happens: only the first style that passes its constraints is read, so a
        // property it omits stays null and is never taken from later styles or the default.
        loop:
        for (final JSONObject style : mStyleList) {
            if (style == null) {
                continue;
            }
            final JSONObject constraint = style.optJSONObject("constraint");
            final JSONObject deviceConstraint = constraint == null ? null : constraint.optJSONObject("screen");
            // Every key in "screen" must be known and satisfied, otherwise the whole style is
            // skipped.
            if (deviceConstraint != null) {
                boolean shouldSkip = false;
                try {
                    final Iterator<String> iterator = deviceConstraint.keys();
                    while (iterator.hasNext() && !shouldSkip) {
                        final String key = iterator.next();
                        switch (key) {
                            case "orientation":
                                final String orientation = deviceConstraint.optString(key);
                                switch (orientation) {
                                    case "landscape":
                                        // A square area satisfies both landscape and portrait.
                                        shouldSkip |= !(width >= height);
                                        break;
                                    case "portrait":
                                        shouldSkip |= !(width <= height);
                                        break;
                                    default:
                                        Log.e(TAG, "unknown orientation " + orientation);
                                        shouldSkip = true;
                                        // An unknown orientation value abandons this style at once
                                        // and moves on to the next one.
                                        continue loop;
                                }
                                break;
                            default:
                                Log.e(TAG, "unknown screen constraint " + key + ": " + deviceConstraint.opt(key));
                                shouldSkip = true;
                                // This continue re-tests the while condition, which is now false,
                                // so the key loop ends and the style is skipped below.
                                continue;
                        }
                    }
                } catch (Exception err) {
                    Log.w(TAG, "", err);
                    shouldSkip = true;
                }
                if (shouldSkip) {
                    continue;
                }
            }
            left = asDimensionInteger(style.opt("left"), STYLE_FLAG_HORIZONTAL, displayMetrics);
            top = asDimensionInteger(style.opt("top"), STYLE_FLAG_VERTICAL, displayMetrics);
            right = asDimensionInteger(style.opt("right"), STYLE_FLAG_HORIZONTAL, displayMetrics);
            bottom = asDimensionInteger(style.opt("bottom"), STYLE_FLAG_VERTICAL, displayMetrics);
            _width = asDimensionInteger(style.opt("width"), STYLE_FLAG_HORIZONTAL, displayMetrics);
            _height = asDimensionInteger(style.opt("height"), STYLE_FLAG_VERTICAL, displayMetrics);
            maxWidth = asDimensionInteger(style.opt("maxWidth"), STYLE_FLAG_HORIZONTAL, displayMetrics);
            maxHeight = asDimensionInteger(style.opt("maxHeight"), STYLE_FLAG_VERTICAL, displayMetrics);
            // The bounds keep the ratio positive and finite, so the division in the size
            // derivation never divides by zero.
            aspectRatio = asFloat(style.opt("aspectRatio"), 1 / 65536.0f, 65536.0f);
            backgroundColor = asColorInteger(style.opt("backgroundColor"));
            break;
        }
        // Space inside the given horizontal insets, clamped at 0; with width 1080, right 0 and
        // left absent it is 1080.
        final int borderWidth = Math.max(0, width - (left == null ? 0 : left) - (right == null ? 0 : right));
        final int borderHeight = Math.max(0, height - (top == null ? 0 : top) - (bottom == null ? 0 : bottom));
        // Each pass fills both dimensions, so the body runs at most once, and not at all when the
        // style gave both width and height.
        while (_width == null || _height == null) {
            // Insets on both sides define the size when it was not given directly.
            if (_width == null && left != null && right != null) {
                _width = Math.max(0, width - left - right);
            }
            if (_height == null && top != null && bottom != null) {
                _height = Math.max(0, height - top - bottom);
            }
            // Maxima are clipped to the inset area only here, so a width or height given outright
            // is never capped.
            if (maxWidth == null || maxWidth > borderWidth) {
                maxWidth = borderWidth;
            }
            if (maxHeight == null || maxHeight > borderHeight) {
                maxHeight = borderHeight;
            }
            if (aspectRatio != null) {
                // With neither dimension known, the largest box of the ratio fitting in maxWidth x
                // maxHeight is chosen: at 1080x2340 with ratio 1, 1080 > 2340 is false, so width
                // becomes 1080 and height is then derived as 1080.
                if (_width == null && _height == null) {
                    if (maxWidth > maxHeight * aspectRatio) {
                        _height = maxHeight;
                    } else {
                        _width = maxWidth;
                    }
                }
                if (_width == null) {
                    // Rounded rather than floored; with the default style the width of 359 and
                    // ratio 1 give a height of 359.
                    _width = Math.round(_height * aspectRatio);
                }
                if (_height == null) {
                    _height = Math.round(_width / aspectRatio);
                }
            } else {
                if (_width == null) {
                    _width = maxWidth;
                }
                if (_height == null) {
                    _height = maxHeight;
                }
            }
        }
        // LEFT or RIGHT turns the position into an offset from that edge, taking it from the
        // opposite inset or centring it. With width 1080, a window width of 359 and right 0, LEFT
        // gives left = 721. FILL_HORIZONTAL falls through so it also clears both insets.
        switch (refGravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.LEFT:
                if (left == null) {
                    left = (right == null) ? (width - _width) / 2 : width - _width - right;
                }
                right = null;
                break;
            case Gravity.RIGHT:
                if (right == null) {
                    right = (left == null) ? (width - _width) / 2 : width - _width - left;
                }
                left = null;
                break;
            case Gravity.FILL_HORIZONTAL:
                _width = width;
            case Gravity.CENTER_HORIZONTAL:
                left = null;
                right = null;
                break;
            default:
                break;
        }
        // Same scheme vertically; with the default style on 2340 pixels, TOP gives top = 2340 -
        // 359 - 0 = 1981.
        switch (refGravity & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.TOP:
                if (top == null) {
                    top = (bottom == null) ? (height - _height) / 2 : height - _height - bottom;
                }
                bottom = null;
                break;
            case Gravity.BOTTOM:
                if (bottom == null) {
                    bottom = (top == null) ? (height - _height) / 2 : height - _height - top;
                }
                top = null;
                break;
            case Gravity.FILL_VERTICAL:
                _height = height;
            case Gravity.CENTER_VERTICAL:
                bottom = null;
                top = null;
                break;
            default:
                break;
        }
        // Applied as a side effect, so each bounds or params query also repaints the view's
        // background.
        if (backgroundColor == null) {
            backgroundColor = DEFAULT_BACKGROUND_COLOR;
        }
        mBackgroundColor = backgroundColor;
        setBackgroundColor(backgroundColor);
        final LayoutParams layoutParams = new LayoutParams();
        layoutParams.left = left;
        layoutParams.top = top;
        layoutParams.right = right;
        layoutParams.bottom = bottom;
        layoutParams.width = _width;
        layoutParams.height = _height;
        return layoutParams;
    }

    public FloatingWindow(final Context context) {
        super(context);
        mContext = context;
    }

    public FloatingWindow(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public FloatingWindow(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    /**
     * Uses TOP|LEFT gravity, which always returns non-null left and top, so the first branch is
     * taken on each axis; the default style on 1080x2340 yields (721, 1981, 1080, 2340).
     */
    public Rect getLaunchBounds() {
        final DisplayMetrics displayMetrics = getDisplayMetrics();
        final LayoutParams layoutParams = getLayoutParamsInner(displayMetrics, displayMetrics.widthPixels, displayMetrics.heightPixels, Gravity.TOP | Gravity.LEFT);
        final Rect launchBounds = new Rect();
        final int width = layoutParams.width;
        if (layoutParams.left != null) {
            launchBounds.left = layoutParams.left;
            launchBounds.right = layoutParams.left + width;
        } else if (layoutParams.right != null) {
            launchBounds.left = layoutParams.right - width;
            launchBounds.right = layoutParams.right;
        } else {
            launchBounds.left = 0;
            launchBounds.right = width;
        }
        final int height = layoutParams.height;
        if (layoutParams.top != null) {
            launchBounds.top = layoutParams.top;
            launchBounds.bottom = layoutParams.top + height;
        } else if (layoutParams.bottom != null) {
            launchBounds.top = layoutParams.bottom - height;
            launchBounds.bottom = layoutParams.bottom;
        } else {
            launchBounds.top = 0;
            launchBounds.bottom = height;
        }
        return launchBounds;
    }

    public WindowManager.LayoutParams getWindowLayoutParams() {
        // Delegates with TYPE_SYSTEM_ERROR as the window type.
        return getWindowLayoutParams(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
    }

    /**
     * Runs only under a FrameLayout parent, using that parent's current measured size as the
     * reference area and gravity 0 so the style's insets become margins. The new params are set
     * before super.onMeasure measures the children.
     */
    @Override
    public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final ViewParent parent = getParent();
        if (parent instanceof FrameLayout) {
            final DisplayMetrics displayMetrics = getDisplayMetrics();
            final FrameLayout parentFrameLayout = (FrameLayout) parent;
            final LayoutParams layoutParams = getLayoutParamsInner(displayMetrics, parentFrameLayout.getMeasuredWidth(), parentFrameLayout.getMeasuredHeight(), 0);
            final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(layoutParams.width, layoutParams.height);
            lp.gravity = Gravity.DISPLAY_CLIP_VERTICAL | Gravity.DISPLAY_CLIP_HORIZONTAL;
            // A left inset wins over a right one; with neither, the view is centred on that axis.
            if (layoutParams.left != null) {
                lp.gravity |= Gravity.LEFT;
                lp.leftMargin = layoutParams.left;
            } else if (layoutParams.right != null) {
                lp.gravity |= Gravity.RIGHT;
                lp.rightMargin = layoutParams.right;
            } else {
                lp.gravity |= Gravity.CENTER_HORIZONTAL;
            }
            if (layoutParams.top != null) {
                lp.gravity |= Gravity.TOP;
                lp.topMargin = layoutParams.top;
            } else if (layoutParams.bottom != null) {
                lp.gravity |= Gravity.BOTTOM;
                lp.bottomMargin = layoutParams.bottom;
            } else {
                lp.gravity |= Gravity.CENTER_VERTICAL;
            }
            setLayoutParams(lp);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Replaces any earlier styles; a null array or non-object entries leave only the fallback
     * style to match, since optJSONObject nulls are skipped later.
     */
    public void setStyles(final JSONArray styles) {
        mStyleList.clear();
        if (styles != null) {
            for (int i = 0; i < styles.length(); i++) {
                mStyleList.add(styles.optJSONObject(i));
            }
        }
        // The fallback always goes last, so every caller style has priority over it.
        mStyleList.add(DEFAULT_STYLE);
    }

    /**
     * Resolves against the full real display with gravity 0, so the style's insets become x and y
     * offsets measured from the edge named in the gravity. The flags let the window lay out beyond
     * screen decorations and keep it from taking focus.
     */
    public WindowManager.LayoutParams getWindowLayoutParams(final int type) {
        final DisplayMetrics displayMetrics = getDisplayMetrics();
        final LayoutParams layoutParams = getLayoutParamsInner(displayMetrics, displayMetrics.widthPixels, displayMetrics.heightPixels, 0);
        final WindowManager.LayoutParams lp = new WindowManager.LayoutParams(layoutParams.width, layoutParams.height, type, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.DISPLAY_CLIP_VERTICAL | Gravity.DISPLAY_CLIP_HORIZONTAL;
        if (layoutParams.left != null) {
            lp.gravity |= Gravity.LEFT;
            lp.x = layoutParams.left;
        } else if (layoutParams.right != null) {
            lp.gravity |= Gravity.RIGHT;
            lp.x = layoutParams.right;
        } else {
            lp.gravity |= Gravity.CENTER_HORIZONTAL;
        }
        if (layoutParams.top != null) {
            lp.gravity |= Gravity.TOP;
            lp.y = layoutParams.top;
        } else if (layoutParams.bottom != null) {
            lp.gravity |= Gravity.BOTTOM;
            lp.y = layoutParams.bottom;
        } else {
            lp.gravity |= Gravity.CENTER_VERTICAL;
        }
        return lp;
    }

}
