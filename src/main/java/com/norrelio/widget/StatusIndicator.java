/*
 * Draws a round status light whose fill is a radial gradient between two colors that pulse in step
 * between a dark translucent background and their on colors. Two value animators run together in
 * one animator set. Each animation update requests a redraw, and onDraw reads both animators'
 * current values to build the gradient. The set is started when the view is attached to a window
 * and canceled when it is detached.
 */
package com.norrelio.widget;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

public class StatusIndicator extends View {

    private static final boolean DEBUG = false;

    private static final String TAG = "StatusIndicator";

    private static final int LIGHT1_ON_COLOR = Color.argb(0xFF, 0xFF, 0xFF, 0xFF);
    private static final int LIGHT2_ON_COLOR = Color.argb(0xFF, 0xC0, 0xC0, 0x20);
    /**
     * Black at alpha 0xE0, about 88% opaque; both lights fade from and back to this color.
     */
    private static final int BACKGROUND_COLOR = Color.argb(0xE0, 0, 0, 0);

    /**
     * Length in milliseconds of one half-cycle, from off to on.
     */
    private static final long ON_OFF_DURATION = 500;

    private ValueAnimator mLight1Color;
    private ValueAnimator mLight2Color;
    /**
     * Groups both light animators so they start together and, with equal durations, stay in phase.
     */
    private AnimatorSet mAnimatorSet;

    public StatusIndicator(Context context) {
        super(context);
        init();
    }

    public StatusIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StatusIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Each light pulses between the background color and its on color: 500 ms up, then 500 ms
        // back, repeating forever.
        mLight1Color = ValueAnimator.ofArgb(BACKGROUND_COLOR, LIGHT1_ON_COLOR);
        mLight1Color.setDuration(ON_OFF_DURATION);
        mLight1Color.setRepeatCount(ValueAnimator.INFINITE);
        mLight1Color.setRepeatMode(ValueAnimator.REVERSE);
        mLight1Color.addUpdateListener(this::onAnimationUpdate);
        mLight2Color = ValueAnimator.ofArgb(BACKGROUND_COLOR, LIGHT2_ON_COLOR);
        mLight2Color.setDuration(ON_OFF_DURATION);
        mLight2Color.setRepeatCount(ValueAnimator.INFINITE);
        mLight2Color.setRepeatMode(ValueAnimator.REVERSE);
        mLight2Color.addUpdateListener(this::onAnimationUpdate);
        mAnimatorSet = new AnimatorSet();
        mAnimatorSet.playTogether(mLight1Color, mLight2Color);
    }

    /**
     * Both animators call this on every update; it only requests a redraw, and the colors are read
     * later in onDraw.
     */
    public void onAnimationUpdate(final ValueAnimator animation) {
        invalidate();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Animation runs only between attach and detach, so a detached view is not kept
        // invalidating itself.
        mAnimatorSet.start();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mAnimatorSet.cancel();
    }

    @Override
    public void onDraw(final Canvas canvas) {
        final float left = getPaddingLeft();
        final float top = getPaddingTop();
        final float right = getWidth() - getPaddingRight();
        final float bottom = getHeight() - getPaddingBottom();
        final float centerX = (left + right) * 0.5f;
        final float centerY = (top + bottom) * 0.5f;
        // The shorter padded side sets the size so the circle fits, e.g. 200×100 with no padding
        // gives radius 50 centered at (100, 50).
        final float size = Math.min(right - left, bottom - top);
        final float radius = size * 0.5f;
        // The outline is at least 3 px, or 5% of the radius on larger indicators.
        final float strokeWidth = Math.max(3, 0.05f * radius);
        // For radius 100 the stroke is 5 px and the gradient radius 50, so the highlight center
        // lies about 35 px left of and above the middle.
        final float centerLightRadius = radius * 0.5f;
        // The highlight center sits half a radius from the middle toward the top-left (0.7071 ≈
        // cos 45°). Because of CLAMP, the light2 color fills everything beyond the gradient
        // radius.
        final RadialGradient gradient = new RadialGradient(centerX - 0.7071f * centerLightRadius, centerY - 0.7071f * centerLightRadius, centerLightRadius, ((Integer) mLight1Color.getAnimatedValue()).intValue(), ((Integer) mLight2Color.getAnimatedValue()).intValue(), Shader.TileMode.CLAMP);
        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(BACKGROUND_COLOR);
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(gradient);
        // Fill first, then stroke the same circle, so the outline is painted over the edge of the
        // fill.
        canvas.drawCircle(centerX, centerY, radius, paint);
        // Clearing the shader makes the outline use the plain background color set above.
        paint.setStyle(Paint.Style.STROKE);
        paint.setShader(null);
        canvas.drawCircle(centerX, centerY, radius, paint);
    }

}
