/*
 * Stand-in for MPAndroidChart's BarLineChartBase (com.github.mikephil.charting.charts, v3.0.x API): the base of
 * the bar and line charts. It works out the axes from the data, maps values to pixels, draws grid, axes and labels,
 * and lets the user pinch to zoom and drag the zoomed chart. Written from this app's calls only.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

public abstract class BarLineChartBase<T extends ChartData<? extends IDataSet<? extends Entry>>> extends Chart<T> {

    /**
     * MPAndroidChart's own default minimum offset is 15 dp.
     */
    private static final float MIN_OFFSET_DP = 10f;

    protected final YAxis mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    protected final YAxis mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    protected final XAxis mXAxis = new XAxis();

    /**
     * On by default here; in MPAndroidChart the grid background starts off and must be turned on
     * with setDrawGridBackground(true).
     */
    private boolean mDrawGridBackground = true;
    private boolean mDragEnabled = true;
    private boolean mScaleEnabled = true;
    private boolean mPinchZoom = false;

    private final Paint mGridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mAxisLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ScaleGestureDetector mScaleDetector;

    public BarLineChartBase(Context context) {
        super(context);
        mGridPaint.setColor(Color.rgb(220, 220, 220));
        mGridPaint.setStrokeWidth(dp(0.5f));
        mAxisLinePaint.setColor(Color.GRAY);
        mAxisLinePaint.setStrokeWidth(dp(1f));
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float fx;
                float fy;
                if (mPinchZoom) {
                    fx = detector.getScaleFactor();
                    fy = fx;
                } else {
                    // zoom each axis by how far the fingers moved apart along it
                    float prevX = detector.getPreviousSpanX();
                    float prevY = detector.getPreviousSpanY();
                    fx = prevX > dp(10f) ? detector.getCurrentSpanX() / prevX : 1f;
                    fy = prevY > dp(10f) ? detector.getCurrentSpanY() / prevY : 1f;
                }
                mViewPortHandler.zoom(fx, fy, detector.getFocusX(), detector.getFocusY());
                disallowParentIntercept();
                invalidate();
                return true;
            }
        });
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        mScaleEnabled = enabled;
    }

    /** With pinch zoom both axes zoom together; without it each axis zooms on its own. */
    public void setPinchZoom(boolean enabled) {
        mPinchZoom = enabled;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    // ---- data extent, overridden by bars (bar width, zero baseline)

    protected float getDataXMin() {
        return mData.getXMin();
    }

    protected float getDataXMax() {
        return mData.getXMax();
    }

    protected float getDataYMin() {
        return mData.getYMin();
    }

    protected float getDataYMax() {
        return mData.getYMax();
    }

    /** Draws the data sets; called with the canvas clipped to the content rectangle. */
    protected abstract void drawData(Canvas canvas);

    /** Draws a mark on the highlighted entry; called with the canvas clipped to the content rectangle. */
    protected abstract void drawHighlight(Canvas canvas);

    // ---- value <-> pixel

    protected float toPixelX(float x) {
        RectF c = mViewPortHandler.getContentRect();
        return c.left + (x - mXAxis.getAxisMinimum()) / range(mXAxis) * c.width() * mViewPortHandler.getScaleX()
                + mViewPortHandler.getTransX();
    }

    /**
     * Every data set is mapped against the left axis; MPAndroidChart maps a set whose axis
     * dependency is RIGHT against the right axis.
     */
    protected float toPixelY(float y) {
        return toPixelY(y, mAxisLeft);
    }

    private float toPixelY(float y, YAxis axis) {
        RectF c = mViewPortHandler.getContentRect();
        return c.bottom - (y - axis.getAxisMinimum()) / range(axis) * c.height() * mViewPortHandler.getScaleY()
                + mViewPortHandler.getTransY();
    }

    protected float toValueX(float px) {
        RectF c = mViewPortHandler.getContentRect();
        return mXAxis.getAxisMinimum()
                + (px - c.left - mViewPortHandler.getTransX()) / (c.width() * mViewPortHandler.getScaleX()) * range(mXAxis);
    }

    protected float toValueY(float py, YAxis axis) {
        RectF c = mViewPortHandler.getContentRect();
        return axis.getAxisMinimum()
                + (c.bottom + mViewPortHandler.getTransY() - py) / (c.height() * mViewPortHandler.getScaleY()) * range(axis);
    }

    private static float range(AxisBase axis) {
        float r = axis.getAxisMaximum() - axis.getAxisMinimum();
        return r == 0f ? 1f : r;
    }

    // ---- layout and drawing

    @Override
    protected void calculateOffsets(float legendHeight) {
        if (mData.getEntryCount() > 0) {
            mXAxis.calculate(getDataXMin(), getDataXMax());
            mAxisLeft.calculate(getDataYMin(), getDataYMax());
            if (mAxisRight.isAxisMinCustom() || mAxisRight.isAxisMaxCustom()) {
                mAxisRight.calculate(getDataYMin(), getDataYMax());
            } else {
                // the data is drawn against the left axis, so the right one shows the same range
                mAxisRight.copyRange(mAxisLeft);
            }
        }

        float left = dp(MIN_OFFSET_DP);
        float right = dp(MIN_OFFSET_DP);
        float top = dp(MIN_OFFSET_DP);
        float bottom = dp(MIN_OFFSET_DP) + legendHeight;
        if (mAxisLeft.isEnabled() && mAxisLeft.getLabelPosition() == YAxis.YAxisLabelPosition.OUTSIDE_CHART) {
            left += widestLabel(mAxisLeft) + 2 * dp(mAxisLeft.getXOffset());
        }
        if (mAxisRight.isEnabled() && mAxisRight.getLabelPosition() == YAxis.YAxisLabelPosition.OUTSIDE_CHART) {
            right += widestLabel(mAxisRight) + 2 * dp(mAxisRight.getXOffset());
        }
        if (mXAxis.isEnabled()) {
            setLabelPaint(mXAxis);
            Paint.FontMetrics fm = mLabelPaint.getFontMetrics();
            // X labels are only ever laid out above the content, which matches the library's
            // default TOP position for the x axis but follows no other position.
            top += fm.descent - fm.ascent + dp(mXAxis.getYOffset());
        }
        mViewPortHandler.restrainViewPort(left, top, right, bottom, getWidth(), getHeight());
    }

    private float widestLabel(YAxis axis) {
        axis.computeLabels(axis.getAxisMinimum(), axis.getAxisMaximum(), false);
        setLabelPaint(axis);
        float widest = 0f;
        for (float v : axis.getEntries()) {
            widest = Math.max(widest, mLabelPaint.measureText(axis.getFormattedLabel(v)));
        }
        return widest;
    }

    private void setLabelPaint(AxisBase axis) {
        mLabelPaint.setTextSize(dp(axis.getTextSize()));
        mLabelPaint.setColor(axis.getTextColor());
    }

    @Override
    protected void drawChart(Canvas canvas) {
        RectF c = mViewPortHandler.getContentRect();
        if (c.width() <= 0 || c.height() <= 0) {
            return;
        }
        if (mDrawGridBackground) {
            mRenderPaint.setStyle(Paint.Style.FILL);
            mRenderPaint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(c, mRenderPaint);
        }

        // labels over the visible part
        mXAxis.computeLabels(toValueX(c.left), toValueX(c.right), mXAxis.hasCustomValueFormatter());
        mAxisLeft.computeLabels(toValueY(c.bottom, mAxisLeft), toValueY(c.top, mAxisLeft), false);
        mAxisRight.computeLabels(toValueY(c.bottom, mAxisRight), toValueY(c.top, mAxisRight), false);

        int saveId = canvas.save();
        canvas.clipRect(c);
        // Grid lines come with any enabled axis here, and only the x and left axes draw them; the
        // library also checks each axis's isDrawGridLinesEnabled() and can draw the right axis's
        // grid too.
        if (mXAxis.isEnabled()) {
            for (float v : mXAxis.getEntries()) {
                float px = toPixelX(v);
                canvas.drawLine(px, c.top, px, c.bottom, mGridPaint);
            }
        }
        if (mAxisLeft.isEnabled()) {
            for (float v : mAxisLeft.getEntries()) {
                float py = toPixelY(v);
                canvas.drawLine(c.left, py, c.right, py, mGridPaint);
            }
            if (mAxisLeft.isDrawZeroLineEnabled()) {
                float py = toPixelY(0f);
                canvas.drawLine(c.left, py, c.right, py, mAxisLinePaint);
            }
        }
        drawData(canvas);
        drawHighlight(canvas);
        canvas.restoreToCount(saveId);

        drawAxes(canvas, c);
    }

    private void drawAxes(Canvas canvas, RectF c) {
        if (mXAxis.isEnabled()) {
            canvas.drawLine(c.left, c.top, c.right, c.top, mAxisLinePaint);
            setLabelPaint(mXAxis);
            mLabelPaint.setTextAlign(Paint.Align.CENTER);
            float baseline = c.top - dp(mXAxis.getYOffset()) - mLabelPaint.getFontMetrics().descent;
            for (float v : mXAxis.getEntries()) {
                float px = toPixelX(v);
                if (px >= c.left - 1 && px <= c.right + 1) {
                    canvas.drawText(mXAxis.getFormattedLabel(v), px, baseline, mLabelPaint);
                }
            }
        }
        drawYAxis(canvas, c, mAxisLeft, true);
        drawYAxis(canvas, c, mAxisRight, false);
    }

    private void drawYAxis(Canvas canvas, RectF c, YAxis axis, boolean left) {
        if (!axis.isEnabled()) {
            return;
        }
        float lineX = left ? c.left : c.right;
        canvas.drawLine(lineX, c.top, lineX, c.bottom, mAxisLinePaint);
        setLabelPaint(axis);
        boolean outside = axis.getLabelPosition() == YAxis.YAxisLabelPosition.OUTSIDE_CHART;
        float offset = dp(axis.getXOffset());
        float x;
        if (left) {
            mLabelPaint.setTextAlign(outside ? Paint.Align.RIGHT : Paint.Align.LEFT);
            x = outside ? c.left - offset : c.left + offset;
        } else {
            mLabelPaint.setTextAlign(outside ? Paint.Align.LEFT : Paint.Align.RIGHT);
            x = outside ? c.right + offset : c.right - offset;
        }
        Paint.FontMetrics fm = mLabelPaint.getFontMetrics();
        float centre = -(fm.ascent + fm.descent) / 2f;
        for (float v : axis.getEntries()) {
            float py = toPixelY(v, axis);
            if (py >= c.top - 1 && py <= c.bottom + 1) {
                canvas.drawText(axis.getFormattedLabel(v), x, py + centre, mLabelPaint);
            }
        }
    }

    /** Sets up the value paint for the data's value texts. */
    protected void setValuePaint() {
        mValuePaint.setColor(mData.getValueTextColor());
        mValuePaint.setTextSize(dp(mData.getValueTextSize()));
    }

    // ---- touch: pinch zoom and drag

    @Override
    protected void onChartTouch(MotionEvent event) {
        if (mScaleEnabled) {
            mScaleDetector.onTouchEvent(event);
        }
    }

    @Override
    protected boolean onDrag(float distanceX, float distanceY) {
        if (!mDragEnabled || !mViewPortHandler.isZoomed() || mScaleDetector.isInProgress()) {
            return false;
        }
        mViewPortHandler.translate(-distanceX, -distanceY);
        disallowParentIntercept();
        invalidate();
        return true;
    }

    private void disallowParentIntercept() {
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
    }
}
