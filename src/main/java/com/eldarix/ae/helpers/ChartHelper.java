/*
 * Builds MPAndroidChart pie, bar and line charts for an article item and styles them. Each create
 * method makes a chart that fills its parent, loads it from the item's sets of point maps (string
 * values under the x, y and color keys), and only then styles it, because the styling steps read
 * the chart's data object. Bar and line charts share setCommonParams for colors, axis limits,
 * zoom, x labels and the tap marker. setColors is shared by pie, unstacked bar and line sets.
 * CustomMarkerView shows another article item as a popup whose tagged views are filled from the
 * tapped entry's point map.
 */
package com.eldarix.ae.helpers;

import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.eldarix.ae.R;
import com.eldarix.ae.Views.MultiAutoCompleteView.MultiAutoCompleteAdapter;
import com.eldarix.ae.fragments.FragmentArticleView;
import com.eldarix.ae.models.ArticleViewItem;
import com.eldarix.ae.models.MpChart;
import com.eldarix.ae.models.StyleItem;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class ChartHelper {

    /**
     * Keys read from each point map; the color key holds a per-point color string that setColors
     * reads.
     */
    private final static String Y_COORD = "y";
    private final static String X_COORD = "x";
    private final static String COLOR = "color";
    /**
     * Keys inside the limit maps read by setCommonParams.
     */
    private final static String Y_MIN = "y_min";
    private final static String Y_MAX = "y_max";
    private final static String X_MIN = "x_min";
    private final static String X_MAX = "x_max";
    /**
     * Indexes into item.getLimits(): position 0 holds the map with x_min and x_max, position 1 the
     * map with y_min and y_max.
     */
    private final static int X_LIMIT_ORDER = 0;
    private final static int Y_LIMIT_ORDER = 1;

    public static PieChart createPieChart(FragmentArticleView fragmentArticleView, ArticleViewItem item) {
        PieChart pieChart = new PieChart(fragmentArticleView.getActivity());

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        pieChart.setLayoutParams(params);

        pieChart.setUsePercentValues(false);
        pieChart.getDescription().setEnabled(false);

        pieChart.setHighlightPerTapEnabled(true);

        // Only the item's first set is drawn. Data is set before styleChart, which styles the data
        // object created here.
        setPieChartData(pieChart, item.getSets(), item);

        styleChart(pieChart, item.getFinalStyle());

        return pieChart;
    }

    private static void setPieChartData(PieChart pieChart, List<MpChart> sets, ArticleViewItem item) {

        // sets must hold at least one MpChart, otherwise get(0) throws.
        MpChart mpChart = sets.get(0);

        ArrayList<PieEntry> values = new ArrayList<>();

        // How MPAndroidChart compute chart, if x=( -1, 1, 2) ->xAxis(-1, 1, 2) ->pointsCount( -1, 0, 1, 2)
        // But we want to have chart like case with positive indexes

        Integer firstValue = null;
        // Finds the smallest x over all points so that names can be indexed from zero.
        for(HashMap<String, String> point : mpChart.getPoints()) {
            int x = GlobalHelper.toInt(point.get(X_COORD));
            if(firstValue == null || x < firstValue) {
                firstValue = x;
            }
        }

        // Only reached when there are no points; the next loop then adds nothing.
        if(firstValue == null) {
            firstValue = 0;
        }

        for(HashMap<String, String> point : mpChart.getPoints()) {
            // Each slice label is x_names[x - smallest x]. With x values -1, 1 and 2 and four
            // names, firstValue is -1, so the slices get names 0, 2 and 3. An index outside the
            // list gives an empty label, and without x_names the label is the x as a float, such
            // as "2.0".
            String xValue = AxisValueFormatter.getFormattedValue(item.x_names, GlobalHelper.toInt(point.get(X_COORD)), firstValue);
            // The point map rides along as the entry's data.
            PieEntry pieEntry = new PieEntry(GlobalHelper.toFloat(point.get(Y_COORD)), xValue, point);
            values.add(pieEntry);
        }

        PieDataSet pieDataSet = new PieDataSet(values, mpChart.getName());

        setColors(pieDataSet, mpChart);
        PieData pieData = new PieData(pieDataSet);
        pieChart.setData(pieData);

        pieChart.invalidate();
    }

    /**
     * The style is optional: with no StyleItem the chart keeps library defaults. The font size
     * falls back to 20 when the style gives zero or less. One color and one size serve both slice
     * values and slice labels.
     */
    private static void styleChart(PieChart chart, StyleItem styleItem) {
        if(styleItem != null) {
            Integer chartColor = styleItem.getColor();
            if(chartColor != null) {
                chart.getData().setValueTextColor(chartColor);
                chart.setEntryLabelColor(chartColor);
            }

            float size = 20f;
            if(styleItem.getFontSize() > 0) {
                size = styleItem.getFontSize();
            }

            chart.getData().setValueTextSize(size);
            chart.setEntryLabelTextSize(size);
        }
    }

    public static BarChart createBarChart(FragmentArticleView fragmentArticleView, ArticleViewItem component) {
        BarChart chart = new BarChart(fragmentArticleView.getActivity());

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        chart.setLayoutParams(params);

        chart.setDrawGridBackground(false);

        chart.getDescription().setEnabled(false);

        chart.setTouchEnabled(true);
        chart.setDragEnabled(true);
        chart.setScaleEnabled(true);
        chart.setPinchZoom(true);

        List<MpChart> sets = component.getSets();

        // stack_sets selects one stacked data set holding all sets, instead of one data set per
        // set.
        boolean stack_sets = GlobalHelper.getBoolean(component.stack_sets);

        // Data must be set before setCommonParams, which reads chart.getData().
        setBarChartData(chart, sets, stack_sets);

        setCommonParams(fragmentArticleView, chart, component);

        return chart;
    }

    /**
     * Shared by bar and line charts once their data is set. item.getFinalStyle() is dereferenced
     * directly, so it must not be null; a null style color leaves the library's text colors in
     * place.
     */
    private static void setCommonParams(FragmentArticleView f, BarLineChartBase chart, ArticleViewItem item) {

        YAxis yAxisLeft = chart.getAxisLeft();

        Integer color = item.getFinalStyle().getColor();

        if(color != null){

            chart.getData().setValueTextColor(color);
            chart.getLegend().setTextColor(color);

            yAxisLeft.setTextColor(color);
            chart.getAxisRight().setTextColor(color);

            XAxis xAxis = chart.getXAxis();
            xAxis.setTextColor(color);
        }

        // no_zoom overrides the scaling that the create methods turned on.
        if (GlobalHelper.getBoolean(item.no_zoom)) {
            chart.setScaleEnabled(false);
        }

        if(item.getLimits() != null) {
            yAxisLeft.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
            // Limit values must be Integer objects or the cast fails, and the int is widened to
            // the float the axis takes. When limits are present both maps are needed, since both
            // positions are read.
            yAxisLeft.setAxisMinimum((Integer) ((HashMap) item.getLimits().get(Y_LIMIT_ORDER)).get(Y_MIN));
            yAxisLeft.setAxisMaximum((Integer) ((HashMap) item.getLimits().get(Y_LIMIT_ORDER)).get(Y_MAX));
        }

        XAxis xAxis = chart.getXAxis();

        if(item.getLimits() != null) {
            xAxis.setAxisMinimum((Integer) ((HashMap) item.getLimits().get(X_LIMIT_ORDER)).get(X_MIN));
            xAxis.setAxisMaximum((Integer) ((HashMap) item.getLimits().get(X_LIMIT_ORDER)).get(X_MAX));
        }

        yAxisLeft.setDrawZeroLine(false);
        yAxisLeft.setDrawLimitLinesBehindData(true);

        // With x_names, axis labels are names indexed by their distance from the axis minimum; see
        // AxisValueFormatter.
        if(item.x_names != null) {
            // override default value formatter
            xAxis.setValueFormatter(new AxisValueFormatter(item.x_names));
        }

        // no_values hides values for every data set at once; setColors has a separate per-set
        // switch.
        if(GlobalHelper.getBoolean(item.no_values)) {
            chart.getData().setDrawValues(false);
        }

        // The hint placeholder is another article item, rendered inside the marker that appears
        // when a bar or point is tapped.
        if(item.hint_placeholder != null) {
            CustomMarkerView customMarkerView = new CustomMarkerView(f, item.hint_placeholder);
            customMarkerView.setChartView(chart);
            chart.setMarker(customMarkerView); // set the marker to the chart
            chart.setHighlightPerTapEnabled(true);
        }
    }

    private static void setBarChartData(BarChart chart, List<MpChart> sets, boolean stackedSets) {

        ArrayList<IBarDataSet> barDataSets = new ArrayList<IBarDataSet>();

        if (stackedSets) {

            ArrayList<String> labels = new ArrayList<String>();
            ArrayList<Integer> stackedSetColors = new ArrayList<Integer>();

            // allXvalues is a scratch map over the union of x values across all sets. values maps
            // each x to one y per set, in set order.
            HashMap<Float, Float> allXvalues = new HashMap<Float, Float>();
            HashMap<Float, List<Float>> values = new HashMap<Float, List<Float>>();

            for (MpChart mpChart : sets) {

                // Colors and labels are added in set order, so stack segment i gets set i's color
                // and name. Sets without a color use black.
                stackedSetColors.add(mpChart.getColor() != null ? mpChart.getColor() : Color.BLACK);
                labels.add(mpChart.getName());

                for (HashMap<String, String> point : mpChart.getPoints()) {
                    Float x = GlobalHelper.toFloat(point.get(X_COORD));
                    allXvalues.put(x, 0f);
                }

            }

            // For each set, every known x is reset to 0, the set's points are written over it, and
            // one y per x is appended to values. Example: set A with (1,3) and (2,5) and set B
            // with (2,4) give 1→[3,0] and 2→[5,4]. If a set repeats an x, its last point wins.
            for (MpChart mpChart : sets) {

                //prepare hashmap with set by all Xvalues
                for (Float xVal : allXvalues.keySet()) {
                    allXvalues.put(xVal, 0f);
                }

                //fill the X values of this mpChart with current values, remaining will be maintained as 0
                for (HashMap<String, String> point : mpChart.getPoints()) {
                    Float x = GlobalHelper.toFloat(point.get(X_COORD));
                    Float y = GlobalHelper.toFloat(point.get(Y_COORD));
                    allXvalues.put(x, y);
                }

                //add values ready in allXvalues to the values hashmap
                for (Float xVal : allXvalues.keySet()) {
                    Float yVal = allXvalues.get(xVal);
                    if (values.get(xVal) == null) {
                        List<Float> list = new ArrayList<>();
                        list.add(yVal);
                        values.put(xVal, list);
                    } else {
                        values.get(xVal).add(yVal);
                    }
                }
            }

            ArrayList<BarEntry> newValues = new ArrayList<BarEntry>();

            // The x values are sorted so the entries run in ascending x order.
            List<Float> sortedXvalues = new ArrayList<Float>(values.keySet());
            Collections.sort(sortedXvalues);
            for (Float xVal : sortedXvalues) {
                List<Float> yValues = values.get(xVal);

                int i = 0;
                float[] floatVals = new float[yValues.size()];

                for (Float y : yValues) {
                    // A null y in the list becomes 0.
                    floatVals[i++] = y != null ? y : 0f;
                }

                BarEntry barEntry = new BarEntry(xVal, floatVals);
                newValues.add(barEntry);
            }

            // The single stacked set has an empty label, and the stack labels name its segments.
            // Per-point colors and per-set no_values are not applied in this branch.
            BarDataSet set = new BarDataSet(newValues, "");
            set.setStackLabels(labels.toArray(new String[labels.size()]));
            set.setColors(stackedSetColors);
            barDataSets.add(set);

        } else {

            // Unstacked: one data set per MpChart, with the point map as each entry's data for the
            // marker.
            for (MpChart mpChart : sets) {

                ArrayList<BarEntry> values = new ArrayList<BarEntry>();

                for (HashMap<String, String> point : mpChart.getPoints()) {
                    BarEntry barEntry = new BarEntry(GlobalHelper.toFloat(point.get(X_COORD)), GlobalHelper.toFloat(point.get(Y_COORD)), point);
                    values.add(barEntry);
                }

                BarDataSet set = new BarDataSet(values, mpChart.getName());

                setColors(set, mpChart);
                barDataSets.add(set);
            }
        }

        BarData barData = new BarData(barDataSets);
        // Applies to every set, so 3.0 is shown as "3".
        barData.setValueFormatter(new FormatterWithoutTrailingZeros());

        chart.setData(barData);
    }

    /**
     * Per-point color strings are used when at least one point has one; points without one then
     * take the set color, or black if the set has none. The list follows point order, so color i
     * belongs to entry i. Otherwise the whole set gets the single set color.
     */
    private static void setColors(DataSet set, MpChart mpChart) {

        ArrayList<Integer> colors = new ArrayList<Integer>();

        boolean hasIndependentTagColors = false;

        int color = mpChart.getColor() != null ? mpChart.getColor() : Color.BLACK;

        for(HashMap<String, String> point: mpChart.getPoints()) {
            String c = point.get(COLOR);
            if(c == null) {
                colors.add(color);
            } else {
                // parseColor falls back to black for an invalid string.
                colors.add(ColorManager.parseColor(c));
                hasIndependentTagColors = true;
            }
        }

        if (hasIndependentTagColors) {
            set.setColors(colors);
        } else {
            Logger.i("ae.chart", "set color" + color);
            set.setColor(color);
        }

        // Line circles always use the set color, even when points carry their own colors.
        if(set instanceof LineDataSet) {
            ((LineDataSet) set).setCircleRadius(2f);
            ((LineDataSet) set).setCircleColor(color);
            ((LineDataSet) set).setCircleColorHole(color);

            if (GlobalHelper.getBoolean(mpChart.no_circles)) {
                ((LineDataSet) set).setDrawCircles(false);
            }
        }

        if(GlobalHelper.getBoolean(mpChart.no_values)) {
            set.setDrawValues(false);
        }
    }

    @NonNull
    public static LineChart createLineChart(FragmentArticleView fragmentArticleView, ArticleViewItem item) {
        LineChart lineChart = new LineChart(fragmentArticleView.getActivity());


        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lineChart.setLayoutParams(params);

        lineChart.setDrawGridBackground(false);

        lineChart.getDescription().setEnabled(false);

        lineChart.setTouchEnabled(true);
        lineChart.setDragEnabled(true);
        lineChart.setScaleEnabled(true);
        lineChart.setPinchZoom(true);

        List<MpChart> sets = item.getSets();

        // As with bar charts, data is set before setCommonParams reads it.
        setLineChartData(lineChart, sets);

        setCommonParams(fragmentArticleView, lineChart, item);

        return lineChart;
    }

    private static void setLineChartData(LineChart lineChart, List<MpChart> sets) {

        ArrayList<ILineDataSet>  lineDataSets = new ArrayList<ILineDataSet>();

        for (MpChart mpChart : sets) {

            ArrayList<Entry> values = new ArrayList<Entry>();

            for (HashMap<String,String> point : mpChart.getPoints()) {
                Entry entry = new Entry(GlobalHelper.toFloat(point.get(X_COORD)), GlobalHelper.toFloat(point.get(Y_COORD)), point);
                values.add(entry);
            }

            LineDataSet set = new LineDataSet(values, mpChart.getName());

            // The fill color is set first; setColors does not touch the fill.
            set.setFillColor(Color.BLACK);
            setColors(set, mpChart);
            lineDataSets.add(set);
        }

        LineData lineData = new LineData(lineDataSets);
        lineData.setValueFormatter(new FormatterWithoutTrailingZeros());

        lineChart.setData(lineData);
    }

    private static class FormatterWithoutTrailingZeros implements IValueFormatter {

        /**
         * The '#' digits drop trailing zeros: 3.0 prints "3", 2.50 prints "2.5", and values are
         * rounded at six decimals.
         */
        private DecimalFormat mFormat = new DecimalFormat("0.######");
        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
            return mFormat.format(value);
        }
    }

    /**
     * Turns an axis value into a name from labels by its offset from the axis minimum.
     */
    private static class AxisValueFormatter implements IAxisValueFormatter {

        List<String> labels;

        AxisValueFormatter (List<String> labels) {
            this.labels = labels;
        }

        @Override
        public String getFormattedValue(float value, AxisBase axis) {

            // The live axis minimum is used, so when axis limits are set, name 0 sits at x_min.
            return getFormattedValue(labels, value, axis.getAxisMinimum());
        }

        static String getFormattedValue(List<String> labels, float value, float axisMinimum) {
            if(labels == null) {
                return String.valueOf(value);
            }

            // The cast truncates toward zero: a minimum of 0 and a value of 2.7 give index 2.
            // Indexes outside the list give an empty label.
            int realIndex = (int)(value - axisMinimum);
            if(realIndex < labels.size() && realIndex >= 0) {
                return labels.get(realIndex);
            }

            return "";
        }
    }

    /**
     * Custom implementation of the MarkerView.
     */
    public static class CustomMarkerView extends MarkerView {

        /**
         * Views inside the placeholder found by MultiAutoCompleteAdapter.findTaggedViews; they
         * receive the tapped entry's values.
         */
        ArrayList<View> taggedViews;
        private View placeholderView;

        DecimalFormat mFormat = new DecimalFormat("0.######");

        public CustomMarkerView(FragmentArticleView f, ArticleViewItem item) {
            super(f.getActivity(), R.layout.custom_marker_view);

            // The fragment builds the placeholder item with all three flags set, and it is added
            // to the container in the marker layout at its natural size.
            placeholderView = f.createViewForArticleItem(item, new FragmentArticleView.CreateItemFlags(true, true, true));
            if(placeholderView != null) {
                taggedViews = new ArrayList<View>();
                MultiAutoCompleteAdapter.findTaggedViews(placeholderView, taggedViews);

                ViewGroup vg = (ViewGroup) findViewById(R.id.rlayContainer);
                vg.addView(placeholderView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }

        @Override
        public void refreshContent(Entry entry, Highlight highlight) {
            // Entries without a map as data contribute only x.
            HashMap<String, String> replacements = new HashMap<String, String>();

            if(entry.getData() instanceof HashMap) {
                replacements.putAll((HashMap<String, String>)entry.getData());
            }

            // The x key is overwritten with the entry's x formatted without trailing zeros, so 4.0
            // shows as "4".
            replacements.put(X_COORD, mFormat.format(entry.getX()));

            MultiAutoCompleteAdapter.replaceContentInTaggedView(taggedViews, replacements);

            // The marker is measured with no constraints so it takes the size of its content,
            // which changes with each replacement.
            int widthMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            int heightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

            measure(widthMeasureSpec, heightMeasureSpec);
            // The marker is laid out at its measured size before the offset reads getWidth(); the
            // negative half-width centers it horizontally on the point.
            layout(0, 0, getMeasuredWidth(), getMeasuredHeight());

            // Align horizontally, keep top.
            setOffset(-getWidth()/2, 0);
        }
    }
}
