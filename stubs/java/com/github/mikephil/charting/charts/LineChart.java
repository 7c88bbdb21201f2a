/*
 * Stand-in for MPAndroidChart's LineChart (com.github.mikephil.charting.charts, v3.0.x API): draws each data set as
 * a line through its entries in x order (one colour, or a colour per segment when the set has several), circles
 * on the points and values above them. Written from this app's calls only.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Draws each set as straight segments only, sorting its entries by x first, whereas MPAndroidChart
 * can also draw cubic or stepped lines and fill below them.
 */
public class LineChart extends BarLineChartBase<LineData> {

    private static final float LINE_WIDTH_DP = 1f;
    private static final float CIRCLE_HOLE_RADIUS_DP = 4f;

    public LineChart(Context context) {
        super(context);
    }

    private static List<Integer> indexesByX(final ILineDataSet set) {
        List<Integer> order = new ArrayList<Integer>();
        for (int j = 0; j < set.getEntryCount(); j++) {
            order.add(j);
        }
        Collections.sort(order, new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                return Float.compare(set.getEntryForIndex(a).getX(), set.getEntryForIndex(b).getX());
            }
        });
        return order;
    }

    @Override
    protected void drawData(Canvas canvas) {
        setValuePaint();
        IValueFormatter formatter = mData.getValueFormatter();
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            ILineDataSet set = mData.getDataSetByIndex(i);
            List<Integer> order = indexesByX(set);
            if (order.isEmpty()) {
                continue;
            }

            mRenderPaint.setStyle(Paint.Style.STROKE);
            // The 1 dp stroke is fixed and no width is read from the set; MPAndroidChart uses the
            // set's line width, 2.5 dp by default.
            mRenderPaint.setStrokeWidth(dp(LINE_WIDTH_DP));
            boolean oneColour = true;
            for (int j = 1; j < set.getEntryCount(); j++) {
                oneColour &= set.getColor(j) == set.getColor(0);
            }
            if (oneColour) {
                Path path = new Path();
                for (int n = 0; n < order.size(); n++) {
                    Entry e = set.getEntryForIndex(order.get(n));
                    if (n == 0) {
                        path.moveTo(toPixelX(e.getX()), toPixelY(e.getY()));
                    } else {
                        path.lineTo(toPixelX(e.getX()), toPixelY(e.getY()));
                    }
                }
                mRenderPaint.setColor(set.getColor(0));
                canvas.drawPath(path, mRenderPaint);
            } else {
                for (int n = 0; n + 1 < order.size(); n++) {
                    Entry a = set.getEntryForIndex(order.get(n));
                    Entry b = set.getEntryForIndex(order.get(n + 1));
                    mRenderPaint.setColor(set.getColor(order.get(n)));
                    canvas.drawLine(toPixelX(a.getX()), toPixelY(a.getY()), toPixelX(b.getX()), toPixelY(b.getY()),
                            mRenderPaint);
                }
            }

            float radius = dp(set.getCircleRadius());
            if (set.isDrawCirclesEnabled()) {
                mRenderPaint.setStyle(Paint.Style.FILL);
                // The hole radius is fixed at the library's 4 dp default rather than read from the
                // set.
                float holeRadius = dp(CIRCLE_HOLE_RADIUS_DP);
                for (int n = 0; n < order.size(); n++) {
                    Entry e = set.getEntryForIndex(order.get(n));
                    float px = toPixelX(e.getX());
                    float py = toPixelY(e.getY());
                    mRenderPaint.setColor(set.getCircleColor());
                    canvas.drawCircle(px, py, radius, mRenderPaint);
                    if (holeRadius < radius) {
                        mRenderPaint.setColor(set.getCircleHoleColor());
                        canvas.drawCircle(px, py, holeRadius, mRenderPaint);
                    }
                }
            }

            if (set.isDrawValuesEnabled()) {
                float lift = (set.isDrawCirclesEnabled() ? radius : 0f) + dp(4f);
                for (int n = 0; n < order.size(); n++) {
                    Entry e = set.getEntryForIndex(order.get(n));
                    canvas.drawText(formatter.getFormattedValue(e.getY(), e, i, mViewPortHandler),
                            toPixelX(e.getX()), toPixelY(e.getY()) - lift - mValuePaint.getFontMetrics().descent,
                            mValuePaint);
                }
            }
        }
    }

    @Override
    protected void drawHighlight(Canvas canvas) {
        if (mHighlight == null || mHighlight.getDataSetIndex() >= mData.getDataSetCount()) {
            return;
        }
        ILineDataSet set = mData.getDataSetByIndex(mHighlight.getDataSetIndex());
        if (mHighlight.getEntryIndex() >= set.getEntryCount()) {
            return;
        }
        Entry e = set.getEntryForIndex(mHighlight.getEntryIndex());
        RectF c = mViewPortHandler.getContentRect();
        float px = toPixelX(e.getX());
        float py = toPixelY(e.getY());
        mRenderPaint.setStyle(Paint.Style.STROKE);
        mRenderPaint.setStrokeWidth(dp(1f));
        // The colour and 1 dp width are fixed; MPAndroidChart takes both from the data set, where
        // this colour is the default.
        mRenderPaint.setColor(Color.rgb(255, 187, 115));
        canvas.drawLine(px, c.top, px, c.bottom, mRenderPaint);
        canvas.drawLine(c.left, py, c.right, py, mRenderPaint);
    }

    /**
     * Any tap picks the nearest point by pixel distance, with no distance limit; MPAndroidChart
     * narrows to the closest x value first.
     */
    @Override
    protected Highlight getHighlightByTouchPoint(float x, float y) {
        Highlight best = null;
        float bestDistance = Float.MAX_VALUE;
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            ILineDataSet set = mData.getDataSetByIndex(i);
            for (int j = 0; j < set.getEntryCount(); j++) {
                Entry e = set.getEntryForIndex(j);
                float dx = toPixelX(e.getX()) - x;
                float dy = toPixelY(e.getY()) - y;
                float d = dx * dx + dy * dy;
                if (d < bestDistance) {
                    bestDistance = d;
                    best = new Highlight(e.getX(), e.getY(), i, j);
                }
            }
        }
        return best;
    }

    @Override
    protected float[] getMarkerPosition(Highlight highlight) {
        Entry e = mData.getDataSetByIndex(highlight.getDataSetIndex()).getEntryForIndex(highlight.getEntryIndex());
        return new float[]{toPixelX(e.getX()), toPixelY(e.getY())};
    }
}
