/*
 * Stand-in for MPAndroidChart's MarkerView (com.github.mikephil.charting.components, v3.0.x API): a RelativeLayout
 * inflated from the given layout and drawn by the chart at the selected entry, moved by its offset and kept
 * inside the chart. Written from this app's calls only.
 */
package com.github.mikephil.charting.components;

import android.content.Context;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

import java.lang.ref.WeakReference;

public class MarkerView extends RelativeLayout implements IMarker {

    private float mOffsetX;
    private float mOffsetY;
    private WeakReference<Chart> mChartRef;

    public MarkerView(Context context, int layoutResource) {
        super(context);
        LayoutInflater.from(context).inflate(layoutResource, this, true);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
    }

    public void setOffset(float offsetX, float offsetY) {
        mOffsetX = offsetX;
        mOffsetY = offsetY;
    }

    public void setChartView(Chart chart) {
        mChartRef = new WeakReference<Chart>(chart);
    }

    public Chart getChartView() {
        return mChartRef == null ? null : mChartRef.get();
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
    }

    @Override
    public void draw(Canvas canvas, float posX, float posY) {
        float x = posX + mOffsetX;
        float y = posY + mOffsetY;
        Chart chart = getChartView();
        if (chart != null) {
            // keep the marker inside the chart
            x = Math.max(0f, Math.min(x, chart.getWidth() - getWidth()));
            y = Math.max(0f, Math.min(y, chart.getHeight() - getHeight()));
        }
        int saveId = canvas.save();
        canvas.translate(x, y);
        draw(canvas);
        canvas.restoreToCount(saveId);
    }
}
