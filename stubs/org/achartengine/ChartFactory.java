/*
 * Part of a small replacement for the achartengine chart library (not on Maven Central), written
 * for the history screens: makes the chart views.
 */
package org.achartengine;

import android.content.Context;

import org.achartengine.chart.LineChart;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public final class ChartFactory {

    private ChartFactory() {
    }

    public static GraphicalView getLineChartView(Context context, XYMultipleSeriesDataset dataset,
                                                 XYMultipleSeriesRenderer renderer) {
        return new GraphicalView(context, new LineChart(dataset, renderer));
    }

    public static GraphicalView getPieChartView(Context context, CategorySeries dataset,
                                                DefaultRenderer renderer) {
        return new GraphicalView(context, dataset, renderer);
    }
}
