/*
 * Part of a small replacement for the achartengine chart library (not on Maven Central), written
 * for the history screens: the axes, grid and labels of a line chart. The X
 * range is what a pan moves.
 */
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.TreeMap;

public class XYMultipleSeriesRenderer extends DefaultRenderer {

    private double xAxisMin, xAxisMax = 10, yAxisMin, yAxisMax = 10;
    private final TreeMap<Double, String> xTextLabels = new TreeMap<Double, String>();
    private int gridColor = Color.DKGRAY;
    private boolean showGrid;
    private float pointSize = 3;
    private int yLabels = 5;
    private Paint.Align yLabelsAlign = Paint.Align.CENTER;
    private float yLabelsPadding;
    private float xLabelsAngle;
    private Paint.Align xLabelsAlign = Paint.Align.CENTER;

    public double getXAxisMin() {
        return xAxisMin;
    }

    public void setXAxisMin(double xAxisMin) {
        this.xAxisMin = xAxisMin;
    }

    public double getXAxisMax() {
        return xAxisMax;
    }

    public void setXAxisMax(double xAxisMax) {
        this.xAxisMax = xAxisMax;
    }

    public double getYAxisMin() {
        return yAxisMin;
    }

    public void setYAxisMin(double yAxisMin) {
        this.yAxisMin = yAxisMin;
    }

    public double getYAxisMax() {
        return yAxisMax;
    }

    public void setYAxisMax(double yAxisMax) {
        this.yAxisMax = yAxisMax;
    }

    /**
     * Shows text under the X value x; a second label for the same x replaces the first.
     */
    public void addXTextLabel(double x, String text) {
        xTextLabels.put(x, text);
    }

    /**
     * The text label at x, or null when there is none.
     */
    public String getXTextLabel(double x) {
        return xTextLabels.get(x);
    }

    public TreeMap<Double, String> getXTextLabels() {
        return xTextLabels;
    }

    public void clearXTextLabels() {
        xTextLabels.clear();
    }

    /**
     * Only horizontal panning is offered, so the Y flag is not used.
     */
    public void setPanEnabled(boolean enabledX, boolean enabledY) {
        setPanEnabled(enabledX);
    }

    public void setZoomEnabled(boolean enabledX, boolean enabledY) {
        setZoomEnabled(enabledX || enabledY);
    }

    public int getGridColor() {
        return gridColor;
    }

    public void setGridColor(int gridColor) {
        this.gridColor = gridColor;
    }

    public boolean isShowGrid() {
        return showGrid;
    }

    public void setShowGrid(boolean showGrid) {
        this.showGrid = showGrid;
    }

    public float getPointSize() {
        return pointSize;
    }

    public void setPointSize(float pointSize) {
        this.pointSize = pointSize;
    }

    /**
     * Number of steps between Y labels from the axis minimum to its maximum.
     */
    public int getYLabels() {
        return yLabels;
    }

    public void setYLabels(int yLabels) {
        this.yLabels = yLabels;
    }

    public Paint.Align getYLabelsAlign() {
        return yLabelsAlign;
    }

    public void setYLabelsAlign(Paint.Align yLabelsAlign) {
        this.yLabelsAlign = yLabelsAlign;
    }

    /**
     * Gap in pixels between the Y axis and its labels.
     */
    public float getYLabelsPadding() {
        return yLabelsPadding;
    }

    public void setYLabelsPadding(float yLabelsPadding) {
        this.yLabelsPadding = yLabelsPadding;
    }

    /**
     * Only text labels are drawn on X, so the count, rounding and padding of numeric X labels
     * change nothing here.
     */
    public void setXLabels(int xLabels) {
    }

    public void setXRoundedLabels(boolean xRoundedLabels) {
    }

    /**
     * Rotation of the X labels in degrees.
     */
    public float getXLabelsAngle() {
        return xLabelsAngle;
    }

    public void setXLabelsAngle(float xLabelsAngle) {
        this.xLabelsAngle = xLabelsAngle;
    }

    public void setXLabelsPadding(float xLabelsPadding) {
    }

    public Paint.Align getXLabelsAlign() {
        return xLabelsAlign;
    }

    public void setXLabelsAlign(Paint.Align xLabelsAlign) {
        this.xLabelsAlign = xLabelsAlign;
    }
}
