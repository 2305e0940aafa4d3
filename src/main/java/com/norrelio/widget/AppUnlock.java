/*
 * Shows an invisible touch target that fades in a dark translucent rounded panel while a finger is
 * held and raises a long click once the touch has lasted five seconds. dispatchTouchEvent drives
 * setHighlighted, which animates mAlpha from 0 to 1 or back, and onDraw scales the panel's colour
 * alpha by mAlpha. When the view is a window's root and the SDK is below TIRAMISU, the window's
 * own alpha is also switched between 0 and 1 around the fades, so the hidden window is fully
 * transparent. onMeasure sizes the view as a fraction of the real display size unless a dimension
 * is given exactly.
 */
package com.norrelio.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;

public class AppUnlock extends View
{
    private static final String TAG = "AppUnlock";

    private static final float DEFAULT_RADIUS_BASE_DIP = 16;
    private static final float DEFAULT_STROKE_WIDTH_DIP = 2;

    private static final float MAX_STROKE_WIDTH_RATIO = 0.2f;
    private static final float MAX_RADIUS_BASE_RATIO = 0.125f;
    /**
     * Fraction of each display dimension used when mSizeFactor is not positive; about one
     * fifteenth, so a 1920x1080 display gives roughly 128x72 before squaring.
     */
    private static final float DEFAULT_SIZE_FACTOR = 0.06666667f;

    /**
     * Durations are for the full 0-to-1 range and are scaled by the distance left; a full fade-in
     * matches LONG_TOUCH_THRESHOLD, so a held touch starting from alpha 0 reaches full opacity as
     * the long click fires.
     */
    private static final long TRANSITION_IN_DURATION = 5000;
    private static final long TRANSITION_OUT_DURATION = 500;
    private static final long LONG_TOUCH_THRESHOLD = 5000;

    private static final boolean DEBUG = false;
    private static final boolean MAY_HIDE_WINDOW = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU;
    /**
     * While true, AT_MOST limits from the parent are ignored and only the display size bounds the
     * measured size.
     */
    private static boolean IGNORE_MEASURE_SPEC_AT_MOST = true;

    private WindowManager mWindowManager;
    private Resources mResources;
    private Display mDisplay;
    private Handler mHandler;

    private Animator mAnimator;
    /**
     * mTouched keeps repeated ACTION_DOWN events from restarting the fade and reposting the
     * long-touch callback; mAlpha is the current fade level in 0..1.
     */
    private boolean mTouched;
    private float mAlpha;
    private float mClickX;
    private float mClickY;

    /**
     * Zero or negative selects DEFAULT_SIZE_FACTOR in onMeasure; values above 1 are clamped to 1
     * there.
     */
    private float mSizeFactor;
    private Runnable mLongTouchCallback;

    /**
     * Cancelling a running animator reports onAnimationCancel before onAnimationEnd, which is why
     * the listener in setHighlighted tracks a cancelled flag.
     */
    private void cancelAnimator()
    {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
    }

    /**
     * Returns null unless the view was added directly to a window, in which case every
     * window-alpha step is skipped.
     */
    private WindowManager.LayoutParams getWindowLayoutParams()
    {
        ViewGroup.LayoutParams params = this.getLayoutParams();
        if (params instanceof WindowManager.LayoutParams)
            return (WindowManager.LayoutParams)params;
        return null;
    }

    private void init(Context context)
    {
        mWindowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        mResources = context.getResources();
        mDisplay = mWindowManager.getDefaultDisplay();
        mHandler = new Handler();
        // Runs after LONG_TOUCH_THRESHOLD and fires only if the touch is still down, passing the
        // ACTION_DOWN coordinates.
        mLongTouchCallback = () -> {
            if (AppUnlock.this.mTouched)
                performLongClick(AppUnlock.this.mClickX, AppUnlock.this.mClickY);
        };
        mSizeFactor = 0;

        reset();
    }

    /**
     * Hides the view at once without animating; used at construction, attach and detach.
     */
    private void reset()
    {
        cancelAnimator();
        mTouched = false;
        mAlpha = 0;

        // Make the window fully transparent while the component is hidden.
        WindowManager.LayoutParams params = getWindowLayoutParams();
        if (mayHideWindow() && params != null) {
            // Updates the window only when its alpha actually changes, avoiding a layout update on
            // every reset.
            if (params.alpha != 0) {
                params.alpha = 0;
                mWindowManager.updateViewLayout(this, params);
            }
        }
    }

    private void setHighlighted(boolean v)
    {
        float targetAlpha = v ? 1 : 0;
        WindowManager.LayoutParams params = getWindowLayoutParams();

        cancelAnimator();

        // cancelAnimator has already frozen any running fade, so alpha is where it stopped and the
        // new fade continues from there.
        float alpha = mAlpha;
        if (alpha == targetAlpha)
            return;
        // Without window params there is nothing to animate at the window level, so the level
        // jumps straight to the target.
        if (params == null) {
            mAlpha = targetAlpha;
            invalidate();
            return;
        }

        // Begin animator
        ValueAnimator animator = ValueAnimator.ofFloat(alpha, targetAlpha);
        animator.addUpdateListener(a -> {
            mAlpha = (float)animator.getAnimatedValue();
            invalidate();
        });
        animator.addListener(new Animator.AnimatorListener() {
            private boolean cancelled = false;
            public void onAnimationCancel(Animator animation)
            {
                cancelled = true;
            }
            public void onAnimationEnd(Animator animation)
            {
                // Hides the window only after a fade-out that ran to completion; a fade-out
                // cancelled by a new touch must leave the window visible.
                if (mayHideWindow() && !cancelled && targetAlpha == 0.0f) {
                    // Make the window fully transparent once faded out.
                    params.alpha = 0;
                    mWindowManager.updateViewLayout(AppUnlock.this, params);
                }
            }
            public void onAnimationRepeat(Animator animation) {}
            public void onAnimationStart(Animator animation)
            {
                // Make the window fully opaque while animating.
                if (params.alpha != 1) {
                    // The window is made fully opaque at the start so that visibility is governed
                    // by mAlpha in onDraw alone.
                    params.alpha = 1;
                    mWindowManager.updateViewLayout(AppUnlock.this, params);
                }
            }
        });
        // Example: released at mAlpha 0.4, the fade-out takes 0.4*500 = 200 ms; touched again at
        // 0.2, the fade-in takes 0.8*5000 = 4000 ms.
        if (alpha < targetAlpha)
            animator.setDuration((long)((targetAlpha - alpha) * TRANSITION_IN_DURATION));
        else
            animator.setDuration((long)((alpha - targetAlpha) * TRANSITION_OUT_DURATION));
        animator.setInterpolator(new LinearInterpolator());
        mAnimator = animator;
        animator.start();
    }

    private static boolean mayHideWindow()
    {
        return MAY_HIDE_WINDOW;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        // The raw action is compared, so other actions fall through unchanged; returning true for
        // everything keeps the rest of each gesture coming to this view.
        int action = event.getAction();
        switch (action) {
        case MotionEvent.ACTION_DOWN:
            if (!mTouched) {
                setHighlighted(true);
                mTouched = true;
                mClickX = event.getX();
                mClickY = event.getY();
                mHandler.postDelayed(mLongTouchCallback, LONG_TOUCH_THRESHOLD);
            }
            break;
        // Release or cancel always fades out and withdraws the pending long-touch callback, so a
        // short touch never reaches performLongClick.
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            setHighlighted(false);
            mTouched = false;
            mHandler.removeCallbacks(mLongTouchCallback);
            break;
        }
        return true;
    }

    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        reset();
    }

    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        reset();
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        float radius, strokeWidth, radius2, strokeWidth2;
        float left, top, right, bottom, extent;
        int[] colors;
        int fillColor, strokeColor, alpha;
        RectF rect;
        LinearGradient gradient;
        Paint paint;

        // Corner radius is 16 dp but at most one eighth of the smaller side; the stroke is 2 dp
        // but at most 20% of that radius.
        radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_RADIUS_BASE_DIP, mResources.getDisplayMetrics());
        radius = Math.min(radius, MAX_RADIUS_BASE_RATIO * Math.min(getWidth(), getHeight()));

        strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_STROKE_WIDTH_DIP, mResources.getDisplayMetrics());
        strokeWidth = Math.min(strokeWidth, MAX_STROKE_WIDTH_RATIO * radius);

        // The drawn corner radius is reduced by the stroke width, and the rectangle is inset by
        // half of a stroke one pixel thinner so the outline stays inside the view bounds.
        radius2 = radius - strokeWidth;
        strokeWidth2 = Math.max(0, strokeWidth - 1);

        extent = strokeWidth2 * 0.5f;
        left = extent;
        top = extent;
        right = getWidth() - extent;
        bottom = getHeight() - extent;
        rect = new RectF(left, top, right, bottom);

        // Full highlight gives alpha 224 of 255, so the panel never becomes fully opaque.
        alpha = (int)(mAlpha * 224);
        fillColor = Color.argb(alpha, 32, 32, 32);
        strokeColor = Color.argb(alpha, 64, 64, 64);
        colors = new int[]{ strokeColor, fillColor, fillColor };
        // The gradient spans the top half and MIRROR repeats it reversed, so the lighter stroke
        // colour shades roughly the top and bottom eighths and the fill colour covers the middle.
        gradient = new LinearGradient(0, 0, 0, getHeight() * 0.5f, colors, new float[]{ 0, 0.25f, 1 }, Shader.TileMode.MIRROR);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(fillColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(gradient);
        canvas.drawRoundRect(rect, radius2, radius2, paint);

        // The outline reuses the same rectangle and radius with the shader removed, drawn over the
        // gradient fill.
        paint.setColor(strokeColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setShader(null);
        canvas.drawRoundRect(rect, radius2, radius2, paint);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        Point size;
        float factor;
        int resolvedW, resolvedH, suggestedW, suggestedH, w, h, w2, h2, maxW, maxH;
        int specW, specH;

        // The real dimensions of the display.
        size = new Point();

        // getRealSize includes system decoration areas, so the fraction applies to the whole
        // physical display.
        factor = Math.min(mSizeFactor, 1.0f);

        mDisplay.getRealSize(size);

        // If factor is not initialized, use DEFAULT_SIZE_FACTOR instead.
        if (factor <= 0)
            factor = DEFAULT_SIZE_FACTOR;

        // Size relative to the real display size.
        w = (int)Math.ceil(size.x * factor);
        h = (int)Math.ceil(size.y * factor);

        suggestedW = getSuggestedMinimumWidth();
        suggestedH = getSuggestedMinimumHeight();

        // The max size of the button
        w2 = size.x;
        h2 = size.y;

        // -1 marks a dimension without an EXACTLY spec; any spec size of zero or more is used as
        // given.
        specW = -1;
        specH = -1;

        switch (MeasureSpec.getMode(widthMeasureSpec)) {
        case MeasureSpec.UNSPECIFIED:
            // No constraint.
            break;
        case MeasureSpec.AT_MOST:
            if (!IGNORE_MEASURE_SPEC_AT_MOST)
                w2 = MeasureSpec.getSize(widthMeasureSpec);
            break;
        case MeasureSpec.EXACTLY:
            specW = MeasureSpec.getSize(widthMeasureSpec);
            break;
        }

        switch (MeasureSpec.getMode(heightMeasureSpec)) {
        case MeasureSpec.UNSPECIFIED:
            break;
        case MeasureSpec.AT_MOST:
            if (!IGNORE_MEASURE_SPEC_AT_MOST)
                h2 = MeasureSpec.getSize(heightMeasureSpec);
            break;
        case MeasureSpec.EXACTLY:
            specH = MeasureSpec.getSize(heightMeasureSpec);
            break;
        }

        // If neither width nor height is exact, use a square button limited to half the display.
        // Otherwise, use the specs to resolve the size directly.
        if (specW < 0 && specH < 0) {
            w2 = Math.min(w2, size.x / 2);
            h2 = Math.min(h2, size.y / 2);
            maxW = Math.max(w, h);
            maxH = maxW;
        } else {
            maxW = w;
            maxH = h;
        }

        // An exact spec wins; otherwise the size is at least the suggested minimum but never above
        // the cap.
        resolvedW = specW >= 0 ? specW : Math.min(Math.max(suggestedW, maxW), w2);
        resolvedH = specH >= 0 ? specH : Math.min(Math.max(suggestedH, maxH), h2);

        setMeasuredDimension(resolvedW, resolvedH);
    }

    @Override
    public boolean performLongClick(float x, float y)
    {
        // Below API level N only the coordinate-free overload is available, so x and y are dropped
        // there.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
            return super.performLongClick(x, y);
        else
            return super.performLongClick();
    }

    /**
     * requestLayout makes onMeasure recompute the size with the new factor.
     */
    public void setSizeFactor(float f)
    {
        mSizeFactor = f;
        requestLayout();
    }

    public AppUnlock(Context context)
    {
        super(context);
        init(context);
    }

    public AppUnlock(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public AppUnlock(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context);
    }
}
