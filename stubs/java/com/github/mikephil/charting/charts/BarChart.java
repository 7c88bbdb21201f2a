/*
 * Stand-in for MPAndroidChart's BarChart (com.github.mikephil.charting.charts, v3.0.x API): draws each entry as a
 * bar from 0 to its value, 0.85 x-units wide and centred on its x (sets are not grouped, so bars of several sets at
 * one x overlap, as in the library); a stacked entry is a column of its values coloured by stack slot. Values are
 * written above (or inside, for stacks) the bars. Written from this app's calls only.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

public class BarChart extends BarLineChartBase<BarData> {

    private final RectF mBarRect = new RectF();

    public BarChart(Context context) {
        super(context);
    }

    @Override
    protected float getDataXMin() {
        return mData.getXMin() - mData.getBarWidth() / 2f;
    }

    @Override
    protected float getDataXMax() {
        return mData.getXMax() + mData.getBarWidth() / 2f;
    }

    @Override
    protected float getDataYMin() {
        // Pulls the y range down to 0 when all values are positive, and up to 0 when all are
        // negative; MPAndroidChart's BarChart uses the data's own minimum and maximum, so there 0
        // lies on the axis only if the data or a set axis minimum reaches it.
        return Math.min(0f, mData.getYMin());
    }

    @Override
    protected float getDataYMax() {
        return Math.max(0f, mData.getYMax());
    }

    /** Sets mBarRect to the part of the bar of entry e from value `from` to value `to`. */
    private void barRect(BarEntry e, float from, float to) {
        float half = mData.getBarWidth() / 2f;
        mBarRect.set(toPixelX(e.getX() - half), toPixelY(Math.max(from, to)),
                toPixelX(e.getX() + half), toPixelY(Math.min(from, to)));
    }

    @Override
    protected void drawData(Canvas canvas) {
        mRenderPaint.setStyle(Paint.Style.FILL);
        setValuePaint();
        Paint.FontMetrics fm = mValuePaint.getFontMetrics();
        float textHeight = fm.descent - fm.ascent;
        IValueFormatter formatter = mData.getValueFormatter();

        for (int i = 0; i < mData.getDataSetCount(); i++) {
            IBarDataSet set = mData.getDataSetByIndex(i);
            for (int j = 0; j < set.getEntryCount(); j++) {
                BarEntry e = set.getEntryForIndex(j);
                float[] vals = e.getYVals();
                if (vals == null) {
                    barRect(e, 0f, e.getY());
                    mRenderPaint.setColor(set.getColor(j));
                    canvas.drawRect(mBarRect, mRenderPaint);
                    if (set.isDrawValuesEnabled()) {
                        String text = formatter.getFormattedValue(e.getY(), e, i, mViewPortHandler);
                        float y = e.getY() >= 0 ? mBarRect.top - dp(4f) - fm.descent : mBarRect.bottom + dp(4f) - fm.ascent;
                        canvas.drawText(text, mBarRect.centerX(), y, mValuePaint);
                    }
                } else {
                    float posSum = 0f;
                    float negSum = 0f;
                    for (int k = 0; k < vals.length; k++) {
                        float v = vals[k];
                        float from;
                        if (v >= 0f) {
                            from = posSum;
                            posSum += v;
                        } else {
                            from = negSum;
                            negSum += v;
                        }
                        barRect(e, from, from + v);
                        mRenderPaint.setColor(set.getColor(k));
                        canvas.drawRect(mBarRect, mRenderPaint);
                        if (set.isDrawValuesEnabled() && v != 0f && mBarRect.height() >= textHeight) {
                            String text = formatter.getFormattedValue(v, e, i, mViewPortHandler);
                            canvas.drawText(text, mBarRect.centerX(),
                                    mBarRect.centerY() - (fm.ascent + fm.descent) / 2f, mValuePaint);
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void drawHighlight(Canvas canvas) {
        if (mHighlight == null || mHighlight.getDataSetIndex() >= mData.getDataSetCount()) {
            return;
        }
        IBarDataSet set = mData.getDataSetByIndex(mHighlight.getDataSetIndex());
        if (mHighlight.getEntryIndex() >= set.getEntryCount()) {
            return;
        }
        BarEntry e = set.getEntryForIndex(mHighlight.getEntryIndex());
        // Covers the whole column of a stacked entry; MPAndroidChart marks only the touched stack
        // segment unless full-bar highlighting is turned on.
        barRect(e, e.getNegativeSum(), e.getPositiveSum());
        mRenderPaint.setStyle(Paint.Style.FILL);
        // A fixed colour; the library takes it from the data set's highlight colour and alpha,
        // which default to black at 120.
        mRenderPaint.setColor(Color.argb(120, 0, 0, 0));
        canvas.drawRect(mBarRect, mRenderPaint);
    }

    @Override
    protected Highlight getHighlightByTouchPoint(float x, float y) {
        float xValue = toValueX(x);
        float half = mData.getBarWidth() / 2f;
        // the set drawn last lies on top
        for (int i = mData.getDataSetCount() - 1; i >= 0; i--) {
            IBarDataSet set = mData.getDataSetByIndex(i);
            int best = -1;
            float bestDistance = Float.MAX_VALUE;
            for (int j = 0; j < set.getEntryCount(); j++) {
                float d = Math.abs(set.getEntryForIndex(j).getX() - xValue);
                if (d <= half && d < bestDistance) {
                    best = j;
                    bestDistance = d;
                }
            }
            if (best >= 0) {
                BarEntry e = set.getEntryForIndex(best);
                return new Highlight(e.getX(), e.getY(), i, best);
            }
        }
        return null;
    }

    @Override
    protected float[] getMarkerPosition(Highlight highlight) {
        BarEntry e = mData.getDataSetByIndex(highlight.getDataSetIndex()).getEntryForIndex(highlight.getEntryIndex());
        float top = e.isStacked() ? (e.getPositiveSum() > 0f ? e.getPositiveSum() : e.getNegativeSum()) : e.getY();
        return new float[]{toPixelX(e.getX()), toPixelY(top)};
    }
}
