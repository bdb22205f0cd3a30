/*
 * Part of a small replacement for the achartengine chart library (not on Maven Central), written
 * for the history screens: a line chart joining each series' points.
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Strokes between neighbouring points, then circles for CIRCLE, the only point style here; the
 * real library also offers squares, triangles and more.
 */
public class LineChart extends XYChart {

    public LineChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        super(dataset, renderer);
    }

    @Override
    protected void drawSeries(Canvas canvas, Paint paint, float[] points, XYSeriesRenderer renderer) {
        paint.setColor(renderer.getColor());
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(renderer.getLineWidth());
        for (int i = 2; i < points.length; i += 2) {
            canvas.drawLine(points[i - 2], points[i - 1], points[i], points[i + 1], paint);
        }
        if (renderer.getPointStyle() == PointStyle.CIRCLE) {
            paint.setStyle(renderer.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
            paint.setStrokeWidth(renderer.getPointStrokeWidth());
            for (int i = 0; i < points.length; i += 2) {
                canvas.drawCircle(points[i], points[i + 1], getRenderer().getPointSize(), paint);
            }
        }
        paint.setStyle(Paint.Style.FILL);
    }
}
