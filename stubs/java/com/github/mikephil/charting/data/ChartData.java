/*
 * Stand-in for MPAndroidChart's ChartData (com.github.mikephil.charting.data, v3.0.x API): the data sets of one
 * chart with the value text colour, size and formatter used to draw their values.
 * Written from this app's calls only.
 */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public abstract class ChartData<T extends IDataSet<? extends Entry>> {

    private final List<T> mDataSets;
    private int mValueTextColor = Color.BLACK;
    private float mValueTextSize = 9f;
    private IValueFormatter mValueFormatter;

    public ChartData(List<T> dataSets) {
        mDataSets = dataSets != null ? dataSets : new ArrayList<T>();
    }

    public List<T> getDataSets() {
        return mDataSets;
    }

    public int getDataSetCount() {
        return mDataSets.size();
    }

    public T getDataSetByIndex(int index) {
        // An index outside the list throws here, from List.get, while the library's ChartData
        // returns null for it.
        return mDataSets.get(index);
    }

    /**
     * The library passes the value text colour, size and formatter on to each data set, but this
     * stub keeps them on the chart data alone and leaves the sets unchanged.
     */
    public void setValueTextColor(int color) {
        mValueTextColor = color;
    }

    public int getValueTextColor() {
        return mValueTextColor;
    }

    /** Size in dp. */
    public void setValueTextSize(float size) {
        mValueTextSize = size;
    }

    public float getValueTextSize() {
        return mValueTextSize;
    }

    /** Turns value drawing on or off for every data set. */
    public void setDrawValues(boolean enabled) {
        for (T set : mDataSets) {
            set.setDrawValues(enabled);
        }
    }

    public void setValueFormatter(IValueFormatter formatter) {
        mValueFormatter = formatter;
    }

    /** The formatter set, or one showing up to two decimals. */
    public IValueFormatter getValueFormatter() {
        if (mValueFormatter == null) {
            mValueFormatter = new IValueFormatter() {
                private final DecimalFormat mFormat = new DecimalFormat("###,###,##0.##");

                @Override
                public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                    return mFormat.format(value);
                }
            };
        }
        return mValueFormatter;
    }

    public float getXMin() {
        float min = Float.MAX_VALUE;
        for (T set : mDataSets) {
            if (set.getEntryCount() > 0) {
                min = Math.min(min, set.getXMin());
            }
        }
        return min;
    }

    public float getXMax() {
        float max = -Float.MAX_VALUE;
        for (T set : mDataSets) {
            if (set.getEntryCount() > 0) {
                max = Math.max(max, set.getXMax());
            }
        }
        return max;
    }

    public float getYMin() {
        float min = Float.MAX_VALUE;
        for (T set : mDataSets) {
            if (set.getEntryCount() > 0) {
                min = Math.min(min, set.getYMin());
            }
        }
        return min;
    }

    public float getYMax() {
        float max = -Float.MAX_VALUE;
        for (T set : mDataSets) {
            if (set.getEntryCount() > 0) {
                max = Math.max(max, set.getYMax());
            }
        }
        return max;
    }

    public int getEntryCount() {
        int count = 0;
        for (T set : mDataSets) {
            count += set.getEntryCount();
        }
        return count;
    }
}
