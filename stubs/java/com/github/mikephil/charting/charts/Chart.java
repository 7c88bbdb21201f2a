/*
 * Stand-in for MPAndroidChart's Chart (com.github.mikephil.charting.charts, v3.0.x API): the base of the pie, bar
 * and line charts of this replacement. A View that keeps the data, legend, the entry a tap selected and the marker,
 * and draws them with Canvas; the subclasses lay out and draw the data. Written from this app's calls only.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.IMarker;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;
import java.util.List;

public abstract class Chart<T extends ChartData<? extends IDataSet<? extends Entry>>> extends View {

    /** Size taken when the parent leaves it open (e.g. inside a scroll view), in dp. */
    private static final float DEFAULT_SIZE_DP = 200f;

    protected T mData;
    protected final Description mDescription = new Description();
    protected final Legend mLegend = new Legend();
    protected final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    protected IMarker mMarker;
    protected Highlight mHighlight;
    private boolean mTouchEnabled = true;
    private boolean mHighlightPerTapEnabled = true;

    protected final float mDensity;
    protected final Paint mRenderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector mGestureDetector;

    public Chart(Context context) {
        super(context);
        mDensity = context.getResources().getDisplayMetrics().density;
        mValuePaint.setTextAlign(Paint.Align.CENTER);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onTap(e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return onDrag(distanceX, distanceY);
            }
        });
    }

    public void setData(T data) {
        mData = data;
        mHighlight = null;
        invalidate();
    }

    public T getData() {
        return mData;
    }

    public Description getDescription() {
        return mDescription;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        mHighlightPerTapEnabled = enabled;
    }

    public void setMarker(IMarker marker) {
        mMarker = marker;
    }

    protected float dp(float value) {
        return value * mDensity;
    }

    // ---- to be provided by the chart types

    /** Works out the content rectangle, leaving legendHeight px at the bottom. */
    protected abstract void calculateOffsets(float legendHeight);

    protected abstract void drawChart(Canvas canvas);

    /** The entry at a touch point, or null. */
    protected abstract Highlight getHighlightByTouchPoint(float x, float y);

    /** Where the marker for a highlighted entry points, in px. */
    protected abstract float[] getMarkerPosition(Highlight highlight);

    /** Gives a drag (scroll distance in px) to the chart; true when used. */
    protected boolean onDrag(float distanceX, float distanceY) {
        return false;
    }

    /** Gives touch events to the chart before taps and drags are detected. */
    protected void onChartTouch(MotionEvent event) {
    }

    /** Legend entries: one per data set (or per stack slot of a labelled stacked bar set). */
    protected void collectLegendEntries(List<String> labels, List<Integer> colors) {
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            IDataSet<? extends Entry> set = mData.getDataSetByIndex(i);
            String[] stackLabels = set instanceof IBarDataSet ? ((IBarDataSet) set).getStackLabels() : null;
            if (stackLabels != null && set instanceof IBarDataSet && ((IBarDataSet) set).isStacked()) {
                for (int k = 0; k < stackLabels.length; k++) {
                    labels.add(stackLabels[k]);
                    colors.add(set.getColor(k));
                }
            } else {
                labels.add(set.getLabel());
                colors.add(set.getColor(0));
            }
        }
    }

    // ---- measuring, drawing and touch

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) dp(DEFAULT_SIZE_DP);
        setMeasuredDimension(Math.max(getSuggestedMinimumWidth(), resolveSize(size, widthMeasureSpec)),
                Math.max(getSuggestedMinimumHeight(), resolveSize(size, heightMeasureSpec)));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float legendHeight = mLegend.isEnabled() ? layoutLegend(null, 0f) : 0f;
        calculateOffsets(legendHeight);
        drawChart(canvas);
        if (mLegend.isEnabled()) {
            layoutLegend(canvas, getHeight() - legendHeight);
        }
        drawMarker(canvas);
    }

    private void drawMarker(Canvas canvas) {
        if (mMarker == null || mHighlight == null) {
            return;
        }
        if (mHighlight.getDataSetIndex() >= mData.getDataSetCount()) {
            return;
        }
        IDataSet<? extends Entry> set = mData.getDataSetByIndex(mHighlight.getDataSetIndex());
        if (mHighlight.getEntryIndex() >= set.getEntryCount()) {
            return;
        }
        float[] pos = getMarkerPosition(mHighlight);
        if (!mViewPortHandler.getContentRect().contains(pos[0], pos[1])) {
            return;
        }
        mMarker.refreshContent(set.getEntryForIndex(mHighlight.getEntryIndex()), mHighlight);
        mMarker.draw(canvas, pos[0], pos[1]);
    }

    /**
     * Lays the legend out in rows across the width; draws it from top when canvas is given.
     * Returns the height it takes, in px.
     */
    private float layoutLegend(Canvas canvas, float top) {
        List<String> labels = new ArrayList<String>();
        List<Integer> colors = new ArrayList<Integer>();
        collectLegendEntries(labels, colors);

        mLabelPaint.setTextSize(dp(mLegend.getTextSize()));
        mLabelPaint.setColor(mLegend.getTextColor());
        mLabelPaint.setTextAlign(Paint.Align.LEFT);
        Paint.FontMetrics fm = mLabelPaint.getFontMetrics();
        float lineHeight = Math.max(fm.descent - fm.ascent, dp(mLegend.getFormSize()));
        float formSize = dp(mLegend.getFormSize());
        float xOffset = dp(mLegend.getXOffset());
        float yOffset = dp(mLegend.getYOffset());
        float maxX = getWidth() - xOffset;

        float x = xOffset;
        float y = top + yOffset;
        int rows = 0;
        for (int i = 0; i < labels.size(); i++) {
            String label = labels.get(i);
            if (label == null || label.length() == 0) {
                continue;
            }
            float width = formSize + dp(mLegend.getFormToTextSpace()) + mLabelPaint.measureText(label);
            if (rows == 0) {
                rows = 1;
            } else if (x + width > maxX) {
                rows++;
                x = xOffset;
                y += lineHeight + dp(mLegend.getYEntrySpace());
            }
            if (canvas != null) {
                mRenderPaint.setStyle(Paint.Style.FILL);
                mRenderPaint.setColor(colors.get(i));
                float formTop = y + (lineHeight - formSize) / 2f;
                canvas.drawRect(x, formTop, x + formSize, formTop + formSize, mRenderPaint);
                float baseline = y + (lineHeight - (fm.descent - fm.ascent)) / 2f - fm.ascent;
                canvas.drawText(label, x + formSize + dp(mLegend.getFormToTextSpace()), baseline, mLabelPaint);
            }
            x += width + dp(mLegend.getXEntrySpace());
        }
        if (rows == 0) {
            return 0f;
        }
        return rows * lineHeight + (rows - 1) * dp(mLegend.getYEntrySpace()) + 2 * yOffset;
    }

    private void onTap(float x, float y) {
        if (!mHighlightPerTapEnabled || mData == null) {
            return;
        }
        Highlight h = getHighlightByTouchPoint(x, y);
        // tapping the selected entry again, or outside any entry, clears the selection
        mHighlight = (h == null || h.equalTo(mHighlight)) ? null : h;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouchEnabled || mData == null) {
            return super.onTouchEvent(event);
        }
        onChartTouch(event);
        mGestureDetector.onTouchEvent(event);
        return true;
    }
}
