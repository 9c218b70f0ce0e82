/*
 * An indeterminate circular progress drawable: one arc drawn on the Canvas that turns round the
 * centre while its sweep alternately grows from the minimum to the maximum angle (head moving) and
 * shrinks back (tail catching up), taking the next colour at each new growth. Two ValueAnimators
 * drive it, one for the rotation and one for the sweep, with the given speeds and interpolators;
 * start, stop and isRunning control them. Built through ProgressDrawableBuilder, whose defaults
 * come from the hpP_default_* resources.
 */
package com.hp.apmagent.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.hp.apmagent.R;

/**
 * The arc's angle at any moment adds up three parts: the rotation animator's angle, startOffset
 * gathered from finished shrink phases, and, while shrinking, the share of the range that the tail
 * has already covered.
 */
public class ProgressDrawable extends Drawable implements Animatable {

    /** Duration of one full turn and of one sweep change at speed 1. */
    private static final int ROTATION_DURATION_MS = 2000;
    private static final int SWEEP_DURATION_MS = 600;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private final int[] colors;
    private final float strokeWidth;
    private final int minSweepAngle;
    private final int maxSweepAngle;
    private final ValueAnimator rotationAnimator;
    private final ValueAnimator sweepAnimator;

    /**
     * Index of the current arc colour in colors; it wraps by the array length.
     */
    private int colorIndex;
    /**
     * Phase flag flipped on each sweep repeat; it and startOffset keep their values across stop
     * and start.
     */
    private boolean growing = true;
    private float rotation;
    private float sweepFraction;
    /**
     * Degrees added to the rotation so that a new growth begins where the last shrink left the
     * tail.
     */
    private float startOffset;
    private boolean running;

    private ProgressDrawable(ProgressDrawableBuilder builder) {
        colors = builder.colors;
        strokeWidth = builder.strokeWidth;
        minSweepAngle = builder.minSweepAngle;
        maxSweepAngle = builder.maxSweepAngle;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(strokeWidth);
        // colors must hold at least one entry, because its first entry is read here and later
        // indexes wrap by its length.
        paint.setColor(colors[0]);

        rotationAnimator = ValueAnimator.ofFloat(0f, 360f);
        rotationAnimator.setInterpolator(builder.angleInterpolator);
        rotationAnimator.setDuration((long) (ROTATION_DURATION_MS / builder.rotationSpeed));
        // With INFINITE repeats both animators run until stop cancels them.
        rotationAnimator.setRepeatCount(ValueAnimator.INFINITE);
        rotationAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                rotation = (Float) animation.getAnimatedValue();
                invalidateSelf();
            }
        });

        sweepAnimator = ValueAnimator.ofFloat(0f, 1f);
        sweepAnimator.setInterpolator(builder.sweepInterpolator);
        sweepAnimator.setDuration((long) (SWEEP_DURATION_MS / builder.sweepSpeed));
        sweepAnimator.setRepeatCount(ValueAnimator.INFINITE);
        sweepAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                sweepFraction = (Float) animation.getAnimatedValue();
                invalidateSelf();
            }
        });
        sweepAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationRepeat(Animator animation) {
                // After a shrink the tail has moved on by the whole range; the next growth starts
                // from there in the next colour.
                if (!growing) {
                    // With min 20 and max 300 the range is 280, so startOffset goes 0, 280, then
                    // 200 (560 mod 360) over successive shrinks; the modulo keeps it within one
                    // turn.
                    startOffset = (startOffset + maxSweepAngle - minSweepAngle) % 360f;
                    colorIndex = (colorIndex + 1) % colors.length;
                    paint.setColor(colors[colorIndex]);
                }
                // The flip runs on every repeat, so the phases alternate grow, shrink, grow, each
                // lasting one sweep duration.
                growing = !growing;
            }
        });
    }

    /**
     * While growing, the tail stays at start and the head moves from min to max. While shrinking,
     * start moves forward by the same fraction as the sweep shrinks, so the head (start plus
     * sweep) stays at rotation + startOffset + max. At the end of a shrink the tail sits at
     * startOffset + range, which is the new startOffset set on repeat, so the next growth begins
     * without a jump.
     */
    @Override
    public void draw(Canvas canvas) {
        float range = maxSweepAngle - minSweepAngle;
        float start = rotation + startOffset;
        float sweep;
        if (growing) {
            sweep = minSweepAngle + sweepFraction * range;
        } else {
            start += sweepFraction * range;
            sweep = maxSweepAngle - sweepFraction * range;
        }
        canvas.drawArc(arcBounds, start, sweep, false, paint);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // The stroke is centred on the arc, so half of it is kept inside the bounds.
        float inset = strokeWidth / 2f;
        arcBounds.set(bounds.left + inset, bounds.top + inset, bounds.right - inset, bounds.bottom - inset);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // TRANSLUCENT because the arc covers only part of the bounds and the paint alpha can be
        // lowered.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void start() {
        // The guard stops a second start from restarting the animators at their first value.
        if (running) {
            return;
        }
        running = true;
        rotationAnimator.start();
        sweepAnimator.start();
        invalidateSelf();
    }

    @Override
    public void stop() {
        if (!running) {
            return;
        }
        running = false;
        // Cancelling leaves rotation and sweepFraction at their last values, so the final
        // invalidate redraws the arc where it stopped.
        rotationAnimator.cancel();
        sweepAnimator.cancel();
        invalidateSelf();
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    /**
     * Builds a ProgressDrawable; every value not set keeps the loader's resource default.
     */
    public static class ProgressDrawableBuilder {
        private int[] colors;
        private float sweepSpeed;
        private float rotationSpeed;
        private float strokeWidth;
        private int minSweepAngle;
        private int maxSweepAngle;
        /**
         * By default the sweep eases in and out while the rotation turns at a constant speed.
         */
        private Interpolator sweepInterpolator = new AccelerateDecelerateInterpolator();
        private Interpolator angleInterpolator = new LinearInterpolator();

        public ProgressDrawableBuilder(Context context) {
            Resources res = context.getResources();
            colors = new int[] { res.getColor(R.color.hpP_default_color) };
            // The speeds come from string resources parsed as floats; a value that is not a number
            // throws NumberFormatException here.
            sweepSpeed = Float.parseFloat(res.getString(R.string.hpP_default_sweep_speed));
            rotationSpeed = Float.parseFloat(res.getString(R.string.hpP_default_rotation_speed));
            strokeWidth = res.getDimension(R.dimen.hpP_default_stroke_width);
            minSweepAngle = res.getInteger(R.integer.hpP_default_min_sweep_angle);
            maxSweepAngle = res.getInteger(R.integer.hpP_default_max_sweep_angle);
        }

        public ProgressDrawableBuilder colors(int[] colors) {
            // The array is stored without a copy, so the built drawable shares it with the caller.
            this.colors = colors;
            return this;
        }

        public ProgressDrawableBuilder sweepSpeed(float sweepSpeed) {
            this.sweepSpeed = sweepSpeed;
            return this;
        }

        public ProgressDrawableBuilder rotationSpeed(float rotationSpeed) {
            this.rotationSpeed = rotationSpeed;
            return this;
        }

        public ProgressDrawableBuilder strokeWidth(float strokeWidth) {
            this.strokeWidth = strokeWidth;
            return this;
        }

        /**
         * Angles are in degrees; the arc alternates between these two sweeps, and draw uses their
         * difference as the range.
         */
        public ProgressDrawableBuilder sweepAngleRange(int minSweepAngle, int maxSweepAngle) {
            this.minSweepAngle = minSweepAngle;
            this.maxSweepAngle = maxSweepAngle;
            return this;
        }

        public ProgressDrawableBuilder sweepInterpolator(Interpolator interpolator) {
            this.sweepInterpolator = interpolator;
            return this;
        }

        public ProgressDrawableBuilder angleInterpolator(Interpolator interpolator) {
            this.angleInterpolator = interpolator;
            return this;
        }

        /**
         * Each build creates new animators, so the builder can be reused, though drawables built
         * from it share one colors array.
         */
        public ProgressDrawable build() {
            return new ProgressDrawable(this);
        }
    }
}
