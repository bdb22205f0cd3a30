/*
 * Part of a small replacement for the achartengine chart library (not on Maven Central), written
 * for the history screens: the settings of a whole chart and its series
 * renderers, in order.
 */
package org.achartengine.renderer;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class DefaultRenderer {

    private final List<SimpleSeriesRenderer> renderers = new ArrayList<SimpleSeriesRenderer>();
    private float labelsTextSize = 10;
    private int labelsColor = Color.LTGRAY;
    private boolean showLabels = true;
    /** top, left, bottom, right, in pixels */
    private int[] margins = {20, 30, 10, 20};
    private boolean panEnabled = true;
    private boolean displayValues;
    private int displayValuesColor = Color.BLACK;

    public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
        renderers.add(renderer);
    }

    public SimpleSeriesRenderer getSeriesRendererAt(int index) {
        return renderers.get(index);
    }

    public int getSeriesRendererCount() {
        return renderers.size();
    }

    public float getLabelsTextSize() {
        return labelsTextSize;
    }

    public void setLabelsTextSize(float labelsTextSize) {
        this.labelsTextSize = labelsTextSize;
    }

    public int getLabelsColor() {
        return labelsColor;
    }

    public void setLabelsColor(int labelsColor) {
        this.labelsColor = labelsColor;
    }

    public boolean isShowLabels() {
        return showLabels;
    }

    public void setShowLabels(boolean showLabels) {
        this.showLabels = showLabels;
    }

    /**
     * This replacement draws no legend, so the flag changes nothing.
     */
    public void setShowLegend(boolean showLegend) {
    }

    public int[] getMargins() {
        return margins;
    }

    public void setMargins(int[] margins) {
        this.margins = margins;
    }

    /**
     * Whether a finger drag pans the X axis; a pie has none to pan.
     */
    public boolean isPanEnabled() {
        return panEnabled;
    }

    public void setPanEnabled(boolean panEnabled) {
        this.panEnabled = panEnabled;
    }

    /**
     * This replacement does not zoom, so the flag changes nothing.
     */
    public void setZoomEnabled(boolean zoomEnabled) {
    }

    /**
     * The zoom scale; this replacement does not zoom, so it changes nothing.
     */
    public void setScale(float scale) {
    }

    public boolean isDisplayValues() {
        return displayValues;
    }

    public void setDisplayValues(boolean displayValues) {
        this.displayValues = displayValues;
    }

    public int getDisplayValuesColor() {
        return displayValuesColor;
    }

    public void setDisplayValuesColor(int displayValuesColor) {
        this.displayValuesColor = displayValuesColor;
    }
}
