/*
 * Draws a circular progress indicator whose colours, track width, target value and animation
 * length come from an ArticleViewItem. After the first layout pass, and when auto-simulation is
 * on, a Timer raises the progress in fixed degree steps from a background thread, posting each
 * step to the UI thread, where onDraw paints the background, the outline and the arc. Each step
 * and the end of the run are reported to the callback as a percentage. Paints and geometry are
 * built in onSizeChanged, so drawing depends on that having run. The target is saved to and
 * restored from instance state.
 */
package com.eldarix.ae.Views.RingProgress;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import com.eldarix.ae.models.ArticleViewItem;

import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("ViewConstructor")
public class CircleProgressView extends View {

    public static final int FILLED_CIRCLE = 0;
    public static final int CLOCK = 1;
    public static final int EMPTY_CIRCLE = 2;
    public static final int NO_COLOR = 0;
    private static final String KEY_INSTANCE_STATE = "instanceState.CircleProgressView";
    private static final String KEY_CIRCLE_PROGRESS_VIEW_PROGRESS = "CircleProgressView.progress";
    private CircleProgressCallback mCallback;
    /**
     * Canvas angles start at the right and run clockwise, so -90 puts the start of the arc at the
     * top.
     */
    private int startProgress = -90; //degree - top circle
    private float currentProgress = 0;
    private int style = EMPTY_CIRCLE;
    private int topProgress = 360; //max is 360 always
    private int colorProgress = Color.parseColor("#33CCFF"); //filled color
    private int colorProgress2 = NO_COLOR; //second gradient color
    private int colorBaseFill = NO_COLOR; //empty background
    private int colorBaseStroke = Color.parseColor("#D8D8D8"); //empty outline color
    private int strokeWidth = 6;
    /**
     * While true, the next draw shows only the empty ring and then clears the flag.
     */
    private boolean isInit = true;
    private boolean isAutoSimulate = true;
    private float width;
    private RectF oval = new RectF();
    private int progressPeriodMills = 30; //update period in ms
    private float stepProgressUpdateValue = 4; //degrees added on each step
    private Paint paintProgress;
    private Paint paintBaseFill;
    private Paint paintBaseStroke;
    private boolean useCenter = true; //all filled
    private int endSimulateProgressValue; //target progress in degrees
    private Timer timer;

    /**
     * The target is set before the step size is computed, because the step is the target divided
     * by the number of timer ticks.
     */
    public CircleProgressView(Context context, ArticleViewItem item, CircleProgressCallback mCallback) {
        super(context);

        if (item.getProgressColor() != null) {
            colorProgress = item.getProgressColor();
        }

        if (item.getProgressColor2() != null) {
            colorProgress2 = item.getProgressColor2();
        }

        if (item.getTrackColor() != null) {
            colorBaseStroke = item.getTrackColor();
        }

        if (item.getTrackHeight() > 0) {
            strokeWidth = item.getTrackHeight();
        }

        setEndProgress(item.getProgressContent());
        calculateProgressValueToUpdateOnEachStep(item.getAnimation_duration());
        this.mCallback = mCallback;
        setStartAnimationOnBecomeVisible();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_INSTANCE_STATE, super.onSaveInstanceState());
        bundle.putInt(KEY_CIRCLE_PROGRESS_VIEW_PROGRESS, endSimulateProgressValue);
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            // Restoring leaves isInit false, so the next draw takes the progress branch instead of
            // the empty ring.
            endSimulateProgressValue = bundle.getInt(KEY_CIRCLE_PROGRESS_VIEW_PROGRESS);
            isInit = false;
            state = bundle.getParcelable(KEY_INSTANCE_STATE);
        }

        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // A zero width means the geometry has not been computed yet.
        if (width == 0) {
            initMainViewValues();
        }

        if (isInit) {
            canvas.drawArc(oval, startProgress, 360, false, paintBaseFill);//background
            canvas.drawArc(oval, startProgress, 360, false, paintBaseStroke);//outline
            isInit = false;
        } else {
            // A full circle is drawn with whatever style the progress paint last had; the style
            // switch is skipped.
            if (currentProgress >= 360) {
                canvas.drawArc(oval, startProgress, 360, false, paintBaseFill);//background
                canvas.drawArc(oval, startProgress, 360, false, paintProgress);//progress
            } else {
                useCenter = true;

                // FILLED_CIRCLE with useCenter draws a pie wedge, CLOCK draws an outline closed
                // through the centre, and EMPTY_CIRCLE draws only the arc along the ring.
                switch (style) {
                    case FILLED_CIRCLE:
                        paintProgress.setStyle(Paint.Style.FILL_AND_STROKE);
                        break;
                    case CLOCK:
                        paintProgress.setStyle(Paint.Style.STROKE);
                        break;
                    case EMPTY_CIRCLE:
                        paintProgress.setStyle(Paint.Style.STROKE);
                        useCenter = false;
                        break;
                    default:
                        paintProgress.setStyle(Paint.Style.FILL_AND_STROKE);
                        break;
                }

                canvas.drawArc(oval, startProgress, 360, false, paintBaseFill);//background
                canvas.drawArc(oval, startProgress, 360, false, paintBaseStroke);//outline
                canvas.drawArc(oval, startProgress, currentProgress, useCenter, paintProgress);//progress
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        initMainViewValues();
        setPaint();
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        // Hiding the view stops the animation and, with auto-simulation on, jumps to the target so
        // the view shows the final value when it is drawn again.
        if (visibility != VISIBLE) {
            stopTimer();

            if (isAutoSimulate) {
                currentProgress = endSimulateProgressValue;
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the timer before detaching so it does not keep posting steps to a view that is
        // gone.
        stopTimer();
        super.onDetachedFromWindow();
    }

    public void simulateProgress(float endProgress) {
        setEndProgress(endProgress);
        simulateProgress();
    }

    public boolean isAutoSimulate() {
        return isAutoSimulate;
    }

    public void setAutoSimulate(boolean value) {
        isAutoSimulate = value;
    }

    /**
     * Clamps a fraction to 0..1 and converts it to whole degrees: 0.75 gives 270, 1.4 gives 360,
     * and -0.2 gives 0.
     */
    private void setEndProgress(float endProgress) {
        if (endProgress > 1) {
            endProgress = 1;
        } else if (endProgress < 0) {
            endProgress = 0;
        }

        endSimulateProgressValue = (int) (endProgress * topProgress);
    }

    private void setStartAnimationOnBecomeVisible() {
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself, so the animation starts only once, after the first
                // layout, when the size is known.
                getViewTreeObserver().removeOnGlobalLayoutListener(this);

                if (isAutoSimulate) {
                    simulateProgress();
                }
            }
        });
    }

    private void simulateProgress() {
        // A zero target starts no timer and just redraws the empty ring.
        if (endSimulateProgressValue == 0) {
            isInit = true;
            invalidate();
        } else {
            stopTimer();
            timer = new Timer();
            currentProgress = 0;
            // Each posted step checks that its timer is still the current one, so steps queued by
            // a timer that was stopped or replaced are dropped on the UI thread.
            final Timer owner = timer;
            timer.schedule(new TimerTask() {
                private float progress = 0;

                @Override
                public void run() {
                    // The last step can pass the target by less than one step: a 1 s run at 30 ms
                    // is about 33.3 ticks, so a 270 target gives 8.1 per step and ends at about
                    // 275.4.
                    if (progress < endSimulateProgressValue) {
                        progress += stepProgressUpdateValue;
                        final float value = progress;
                        post(new Runnable() {
                            @Override
                            public void run() {
                                if (timer == owner) {
                                    onProgress(value);
                                }
                            }
                        });
                    } else {
                        cancel();
                        post(new Runnable() {
                            @Override
                            public void run() {
                                if (timer == owner) {
                                    onSimulateTimerFinished();
                                }
                            }
                        });
                    }
                }
            }, 500, progressPeriodMills); //first step after 500 ms
        }
    }

    private void calculateProgressValueToUpdateOnEachStep(float duration) {
        // The duration is in seconds. For example, 1.5 s at 30 ms gives 50 steps, and a target of
        // 270 gives 5.4 degrees per step. A duration of 0 gives a single step.
        float steps = Math.max(1, (1000 * duration) / progressPeriodMills);
        stepProgressUpdateValue = endSimulateProgressValue / steps;
    }

    private void setPaint() {
        paintProgress = new Paint();

        // The gradient runs from the first to the second colour around the full circle; rotating
        // it by startProgress about the centre makes it begin where the arc begins, at the top.
        if (colorProgress2 != NO_COLOR) {
            Matrix gradientMatrix = new Matrix();
            gradientMatrix.postRotate(startProgress, getWidth() / 2, getHeight() / 2);
            int[] colors = new int[]{colorProgress, colorProgress2};
            SweepGradient sweepGradient = new SweepGradient(getWidth() / 2, getHeight() / 2, colors, new float[]{0, 1});
            sweepGradient.setLocalMatrix(gradientMatrix);
            paintProgress.setShader(sweepGradient);
        } else {
            paintProgress.setColor(colorProgress);
        }

        paintProgress.setStrokeWidth(strokeWidth);
        paintBaseFill = new Paint();
        // NO_COLOR is 0, which as an ARGB value is fully transparent, so the background fill is
        // invisible unless a colour is set.
        paintBaseFill.setColor(colorBaseFill);
        paintBaseFill.setStyle(Paint.Style.FILL);
        paintBaseStroke = new Paint();
        paintBaseStroke.setColor(colorBaseStroke);
        paintBaseStroke.setStrokeWidth(strokeWidth);
        paintBaseStroke.setStyle(Paint.Style.STROKE);
    }

    private void onProgress(float progressNew) {
        currentProgress = progressNew;
        invalidate();

        if (null != mCallback) {
            // Degrees become a whole percentage, so 270 reports 75.
            mCallback.onProgress((int) ((currentProgress * 100f) / topProgress));
        }
    }

    private void onSimulateTimerFinished() {
        stopTimer();

        if (null != mCallback) {
            // Reports the last value the UI thread received, which may be slightly above the
            // target.
            mCallback.onFinish((int) ((currentProgress * 100f) / topProgress));
        }
    }

    private void stopTimer() {
        if (null != timer) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * The radius is the shorter side divided by 2.2, leaving a margin for the stroke: a 220 by 300
     * view gets radius 100 and the oval (10, 50, 210, 250).
     */
    private void initMainViewValues() {
        width = getWidth();
        float height = getHeight();
        float unitRadiusRatio = 2.2f;
        float radius;

        if (width > height) {
            radius = height / unitRadiusRatio;
        } else {
            radius = width / unitRadiusRatio;
        }

        float center_x = width / 2;
        float center_y = height / 2;
        oval.set(center_x - radius, center_y - radius, center_x + radius, center_y + radius);
    }

    private void testView() {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks step the target 36 to 180 to 288 to 352 to 360, then back to 36 through
                // the default case; 352 comes from truncating 0.98 × 360 = 352.8.
                switch (endSimulateProgressValue) {
                    case 36:
                        setEndProgress(0.5f);
                        Toast.makeText(getContext(), "50%", Toast.LENGTH_SHORT).show();
                        break;
                    case 180:
                        setEndProgress(0.8f);
                        Toast.makeText(getContext(), "80%", Toast.LENGTH_SHORT).show();
                        break;
                    case 288:
                        setEndProgress(0.98f);
                        Toast.makeText(getContext(), "98%", Toast.LENGTH_SHORT).show();
                        break;
                    case 352:
                        setEndProgress(1);
                        Toast.makeText(getContext(), "100%", Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        setEndProgress(0.1f);
                        Toast.makeText(getContext(), "10%", Toast.LENGTH_SHORT).show();
                        break;
                }

                // Redoes the step size for a 3 s run against the new target before starting again.
                calculateProgressValueToUpdateOnEachStep(3);
                simulateProgress();
            }
        });
    }

    public interface CircleProgressCallback {
        void onProgress(int percent);

        void onFinish(int percentFinished);
    }
}
