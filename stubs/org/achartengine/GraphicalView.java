/*
 * Part of a small replacement for the achartengine chart library (not on Maven Central), written
 * for the history screens: the view showing a line chart or a pie. A finger
 * drag on a line chart whose renderer allows panning shifts its X range and tells the pan
 * listeners; other touches are left to the parents.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.achartengine.chart.XYChart;
import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.tools.PanListener;

public class GraphicalView extends View {

    private final XYChart chart;
    private final CategorySeries pieSeries;
    private final DefaultRenderer pieRenderer;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<PanListener> panListeners = new ArrayList<PanListener>();
    private float lastX;

    public GraphicalView(Context context, XYChart chart) {
        super(context);
        this.chart = chart;
        this.pieSeries = null;
        this.pieRenderer = null;
    }

    GraphicalView(Context context, CategorySeries pieSeries, DefaultRenderer pieRenderer) {
        super(context);
        this.chart = null;
        this.pieSeries = pieSeries;
        this.pieRenderer = pieRenderer;
    }

    public void addPanListener(PanListener listener) {
        panListeners.add(listener);
    }

    /**
     * Redraws the chart with the current models; may be called from any thread.
     */
    public void repaint() {
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (chart != null) {
            chart.draw(canvas, getWidth(), getHeight(), paint);
        } else {
            drawPie(canvas);
        }
    }

    /**
     * Slices in series order clockwise from the top, each in its series renderer's color and
     * sized by its share of the total, with the category and value written inside.
     */
    private void drawPie(Canvas canvas) {
        int[] margins = pieRenderer.getMargins();
        float left = margins[1], top = margins[0];
        float right = getWidth() - margins[3], bottom = getHeight() - margins[2];
        float radius = Math.min(right - left, bottom - top) / 2;
        double total = 0;
        for (int i = 0; i < pieSeries.getItemCount(); i++) {
            total += pieSeries.getValue(i);
        }
        if (total <= 0 || radius <= 0) {
            return;
        }
        float cx = (left + right) / 2, cy = (top + bottom) / 2;
        RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
        NumberFormat format = NumberFormat.getNumberInstance();
        paint.setTextSize(pieRenderer.getLabelsTextSize());
        paint.setTextAlign(Paint.Align.CENTER);
        float start = -90;
        for (int i = 0; i < pieSeries.getItemCount(); i++) {
            double value = pieSeries.getValue(i);
            float sweep = (float) (value / total * 360);
            paint.setColor(pieRenderer.getSeriesRendererAt(i).getColor());
            canvas.drawArc(oval, start, sweep, true, paint);
            double middle = Math.toRadians(start + sweep / 2);
            float x = (float) (cx + Math.cos(middle) * radius * 0.6);
            float y = (float) (cy + Math.sin(middle) * radius * 0.6);
            if (value > 0 && pieRenderer.isShowLabels()) {
                paint.setColor(pieRenderer.getLabelsColor());
                canvas.drawText(pieSeries.getCategory(i), x, y, paint);
            }
            if (value > 0 && pieRenderer.isDisplayValues()) {
                paint.setColor(pieRenderer.getDisplayValuesColor());
                canvas.drawText(format.format(value), x, y + pieRenderer.getLabelsTextSize(), paint);
            }
            start += sweep;
        }
    }

    /**
     * Dragging left by the plot's width moves the X range one full width to higher values.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (chart == null || !chart.getRenderer().isPanEnabled()) {
            return super.onTouchEvent(event);
        }
        XYMultipleSeriesRenderer renderer = chart.getRenderer();
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastX = event.getX();
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            int[] margins = renderer.getMargins();
            int plotWidth = Math.max(1, getWidth() - margins[1] - margins[3]);
            double shift = (lastX - event.getX())
                    * (renderer.getXAxisMax() - renderer.getXAxisMin()) / plotWidth;
            lastX = event.getX();
            renderer.setXAxisMin(renderer.getXAxisMin() + shift);
            renderer.setXAxisMax(renderer.getXAxisMax() + shift);
            repaint();
            for (PanListener listener : panListeners) {
                listener.panApplied();
            }
        }
        return true;
    }
}
