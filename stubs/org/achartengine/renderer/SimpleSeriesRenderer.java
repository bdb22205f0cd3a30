/*
 * Part of a small replacement for the achartengine chart library (not on Maven Central), written
 * for the history screens: how one series or pie slice is drawn.
 */
package org.achartengine.renderer;

import android.graphics.Color;

public class SimpleSeriesRenderer {

    private int color = Color.BLUE;

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
