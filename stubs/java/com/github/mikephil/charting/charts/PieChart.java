/*
 * Stand-in for MPAndroidChart's PieChart (com.github.mikephil.charting.charts, v3.0.x API): draws the first data
 * set's entries as slices sized by their share of the total, starting at the top and going clockwise, with the
 * library's default white centre hole, each slice's value (or percentage) and label on it and the tapped slice
 * pulled out. Written from this app's calls only.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;

import java.util.List;

/**
 * Has no centre text, slice spacing or drag rotation; MPAndroidChart's pie chart rotates when
 * dragged unless rotation is turned off.
 */
public class PieChart extends Chart<PieData> {

    private static final float START_ANGLE = 270f;
    private static final float HOLE_RADIUS_PERCENT = 0.5f;
    private static final float TRANSPARENT_CIRCLE_RADIUS_PERCENT = 0.55f;
    /**
     * The pull-out of the tapped slice is fixed here and not read from the data set;
     * MPAndroidChart's selection shift defaults to 18 dp.
     */
    private static final float SELECTION_SHIFT_DP = 12f;

    private boolean mUsePercentValues = false;
    private int mEntryLabelColor = Color.WHITE;
    private float mEntryLabelTextSize = 13f;

    private final RectF mCircleBox = new RectF();
    private final Paint mEntryLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PieChart(Context context) {
        super(context);
        mEntryLabelPaint.setTextAlign(Paint.Align.CENTER);
    }

    /** Shows each slice's share of the total, in percent, instead of its value. */
    public void setUsePercentValues(boolean enabled) {
        mUsePercentValues = enabled;
    }

    public void setEntryLabelColor(int color) {
        mEntryLabelColor = color;
    }

    /** Size in dp. */
    public void setEntryLabelTextSize(float size) {
        mEntryLabelTextSize = size;
    }

    @Override
    protected void calculateOffsets(float legendHeight) {
        float offset = dp(10f);
        mViewPortHandler.restrainViewPort(offset, offset, offset, offset + legendHeight, getWidth(), getHeight());
        RectF c = mViewPortHandler.getContentRect();
        float radius = Math.max(0f, Math.min(c.width(), c.height()) / 2f - dp(SELECTION_SHIFT_DP));
        mCircleBox.set(c.centerX() - radius, c.centerY() - radius, c.centerX() + radius, c.centerY() + radius);
    }

    @Override
    protected void collectLegendEntries(List<String> labels, List<Integer> colors) {
        PieDataSet set = mData.getDataSet();
        for (int j = 0; j < set.getEntryCount(); j++) {
            labels.add(set.getEntryForIndex(j).getLabel());
            colors.add(set.getColor(j));
        }
    }

    private float radius() {
        return mCircleBox.width() / 2f;
    }

    /** The slice's start angle and sweep, in degrees clockwise from the x axis. */
    private float[] sliceAngles(int index, float total) {
        PieDataSet set = mData.getDataSet();
        float angle = START_ANGLE;
        for (int j = 0; j < index; j++) {
            angle += Math.abs(set.getEntryForIndex(j).getY()) / total * 360f;
        }
        return new float[]{angle, Math.abs(set.getEntryForIndex(index).getY()) / total * 360f};
    }

    @Override
    protected void drawChart(Canvas canvas) {
        PieDataSet set = mData.getDataSet();
        float total = mData.getYValueSum();
        if (set.getEntryCount() == 0 || total == 0f || radius() <= 0f) {
            return;
        }
        float cx = mCircleBox.centerX();
        float cy = mCircleBox.centerY();
        float shift = dp(SELECTION_SHIFT_DP);

        mRenderPaint.setStyle(Paint.Style.FILL);
        for (int j = 0; j < set.getEntryCount(); j++) {
            float[] a = sliceAngles(j, total);
            RectF box = mCircleBox;
            if (mHighlight != null && mHighlight.getEntryIndex() == j) {
                double mid = Math.toRadians(a[0] + a[1] / 2f);
                box = new RectF(mCircleBox);
                box.offset((float) Math.cos(mid) * shift, (float) Math.sin(mid) * shift);
            }
            mRenderPaint.setColor(set.getColor(j));
            canvas.drawArc(box, a[0], a[1], true, mRenderPaint);
        }

        // the library's default centre: a translucent ring around a white hole
        mRenderPaint.setColor(Color.argb(100, 255, 255, 255));
        canvas.drawCircle(cx, cy, radius() * TRANSPARENT_CIRCLE_RADIUS_PERCENT, mRenderPaint);
        mRenderPaint.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy, radius() * HOLE_RADIUS_PERCENT, mRenderPaint);

        // value and label in the middle of each slice's ring
        mValuePaint.setColor(mData.getValueTextColor());
        mValuePaint.setTextSize(dp(mData.getValueTextSize()));
        mEntryLabelPaint.setColor(mEntryLabelColor);
        mEntryLabelPaint.setTextSize(dp(mEntryLabelTextSize));
        Paint.FontMetrics valueFm = mValuePaint.getFontMetrics();
        Paint.FontMetrics labelFm = mEntryLabelPaint.getFontMetrics();
        IValueFormatter formatter = mData.getValueFormatter();
        float labelRadius = radius() * (1f + HOLE_RADIUS_PERCENT) / 2f;
        for (int j = 0; j < set.getEntryCount(); j++) {
            PieEntry e = set.getEntryForIndex(j);
            float[] a = sliceAngles(j, total);
            if (a[1] == 0f) {
                continue;
            }
            double mid = Math.toRadians(a[0] + a[1] / 2f);
            float r = labelRadius + (mHighlight != null && mHighlight.getEntryIndex() == j ? shift : 0f);
            float x = cx + (float) Math.cos(mid) * r;
            float y = cy + (float) Math.sin(mid) * r;
            boolean drawValue = set.isDrawValuesEnabled();
            String label = e.getLabel();
            boolean drawLabel = label != null && label.length() > 0;
            if (drawValue) {
                float value = mUsePercentValues ? Math.abs(e.getY()) / total * 100f : e.getY();
                String text = formatter.getFormattedValue(value, e, 0, mViewPortHandler);
                float baseline = drawLabel ? y - valueFm.descent : y - (valueFm.ascent + valueFm.descent) / 2f;
                canvas.drawText(text, x, baseline, mValuePaint);
            }
            if (drawLabel) {
                float baseline = drawValue ? y - labelFm.ascent : y - (labelFm.ascent + labelFm.descent) / 2f;
                canvas.drawText(label, x, baseline, mEntryLabelPaint);
            }
        }
    }

    @Override
    protected Highlight getHighlightByTouchPoint(float x, float y) {
        PieDataSet set = mData.getDataSet();
        float total = mData.getYValueSum();
        float dx = x - mCircleBox.centerX();
        float dy = y - mCircleBox.centerY();
        if (total == 0f || Math.sqrt(dx * dx + dy * dy) > radius()) {
            return null;
        }
        float angle = (float) Math.toDegrees(Math.atan2(dy, dx));
        float fromStart = ((angle - START_ANGLE) % 360f + 360f) % 360f;
        float acc = 0f;
        for (int j = 0; j < set.getEntryCount(); j++) {
            acc += Math.abs(set.getEntryForIndex(j).getY()) / total * 360f;
            if (fromStart < acc) {
                return new Highlight(j, set.getEntryForIndex(j).getY(), 0, j);
            }
        }
        return null;
    }

    @Override
    protected float[] getMarkerPosition(Highlight highlight) {
        float[] a = sliceAngles(highlight.getEntryIndex(), mData.getYValueSum());
        double mid = Math.toRadians(a[0] + a[1] / 2f);
        float r = radius() * (1f + HOLE_RADIUS_PERCENT) / 2f;
        return new float[]{mCircleBox.centerX() + (float) Math.cos(mid) * r, mCircleBox.centerY() + (float) Math.sin(mid) * r};
    }
}
