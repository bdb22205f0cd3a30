/*
 * Part of a small replacement for the achartengine chart library (not on Maven Central), written
 * for the history screens: a chart over X and Y axes. It draws the grid, the
 * labels and the axes; subclasses draw each series.
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.text.NumberFormat;
import java.util.Map;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Maps the renderer's axis ranges onto the area inside the margins, draws the Y grid and labels,
 * the X text labels and the axes, then clips and hands each series' pixel pairs to drawSeries;
 * unlike the real library, it draws no legend and no numeric X labels.
 */
public abstract class XYChart {

    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;

    public XYChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        this.dataset = dataset;
        this.renderer = renderer;
    }

    public XYMultipleSeriesDataset getDataset() {
        return dataset;
    }

    public XYMultipleSeriesRenderer getRenderer() {
        return renderer;
    }

    /**
     * Draws the chart in a width x height area; the renderer's axis ranges map onto the area inside
     * its margins, and the series are clipped to it.
     */
    public void draw(Canvas canvas, int width, int height, Paint paint) {
        // The area starts at the canvas origin, since unlike the real draw(canvas, x, y, width,
        // height, paint) this one takes no x, y offset.
        int[] margins = renderer.getMargins();
        float left = margins[1], top = margins[0], right = width - margins[3], bottom = height - margins[2];
        double xMin = renderer.getXAxisMin(), yMin = renderer.getYAxisMin();
        double xPixels = (right - left) / span(xMin, renderer.getXAxisMax());
        double yPixels = (bottom - top) / span(yMin, renderer.getYAxisMax());
        NumberFormat format = NumberFormat.getNumberInstance();
        format.setMaximumFractionDigits(1);
        paint.setTextSize(renderer.getLabelsTextSize());
        paint.setStrokeWidth(1);

        int steps = Math.max(1, renderer.getYLabels());
        for (int i = 0; i <= steps; i++) {
            double value = yMin + i * (renderer.getYAxisMax() - yMin) / steps;
            float y = (float) (bottom - (value - yMin) * yPixels);
            if (renderer.isShowGrid()) {
                paint.setColor(renderer.getGridColor());
                canvas.drawLine(left, y, right, y, paint);
            }
            if (renderer.isShowLabels()) {
                paint.setColor(renderer.getLabelsColor());
                paint.setTextAlign(renderer.getYLabelsAlign());
                canvas.drawText(format.format(value), left - renderer.getYLabelsPadding(), y, paint);
            }
        }
        for (Map.Entry<Double, String> label : renderer.getXTextLabels()
                .subMap(xMin, true, renderer.getXAxisMax(), true).entrySet()) {
            float x = (float) (left + (label.getKey() - xMin) * xPixels);
            if (renderer.isShowGrid()) {
                paint.setColor(renderer.getGridColor());
                canvas.drawLine(x, top, x, bottom, paint);
            }
            if (renderer.isShowLabels()) {
                float y = bottom + renderer.getLabelsTextSize() * 4 / 3;
                paint.setColor(renderer.getLabelsColor());
                paint.setTextAlign(renderer.getXLabelsAlign());
                canvas.save();
                canvas.rotate(renderer.getXLabelsAngle(), x, y);
                canvas.drawText(label.getValue(), x, y, paint);
                canvas.restore();
            }
        }
        paint.setColor(renderer.getLabelsColor());
        canvas.drawLine(left, top, left, bottom, paint);
        canvas.drawLine(left, bottom, right, bottom, paint);

        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        for (int i = 0; i < dataset.getSeriesCount(); i++) {
            XYSeries series = dataset.getSeriesAt(i);
            XYSeriesRenderer seriesRenderer = (XYSeriesRenderer) renderer.getSeriesRendererAt(i);
            float[] points = new float[series.getItemCount() * 2];
            int count = 0;
            for (int k = 0; k < series.getItemCount(); k++) {
                double x = series.getX(k);
                if (seriesRenderer.isDisplayBoundingPoints()
                        || (x >= xMin && x <= renderer.getXAxisMax())) {
                    points[count++] = (float) (left + (x - xMin) * xPixels);
                    points[count++] = (float) (bottom - (series.getY(k) - yMin) * yPixels);
                }
            }
            float[] drawn = new float[count];
            System.arraycopy(points, 0, drawn, 0, count);
            drawSeries(canvas, paint, drawn, seriesRenderer);
        }
        canvas.restore();
    }

    private static double span(double min, double max) {
        return max == min ? 1 : max - min;
    }

    /**
     * Draws one series; points holds x, y pixel pairs in X order.
     */
    protected abstract void drawSeries(Canvas canvas, Paint paint, float[] points, XYSeriesRenderer renderer);
}
