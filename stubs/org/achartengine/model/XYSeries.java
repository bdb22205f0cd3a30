/*
 * Part of a small replacement for the achartengine chart library (not on Maven Central), written
 * for the history screens: points kept in X order, one Y per X.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class XYSeries {

    /** Names the series; this replacement draws no legend to show it. */
    private final String title;
    private final List<Double> xs = new ArrayList<Double>();
    private final List<Double> ys = new ArrayList<Double>();

    public XYSeries(String title) {
        this.title = title;
    }

    /**
     * Inserts the point in X order; an X already present gets the new Y.
     */
    public void add(double x, double y) {
        int index = Collections.binarySearch(xs, x);
        if (index >= 0) {
            ys.set(index, y);
        } else {
            xs.add(-index - 1, x);
            ys.add(-index - 1, y);
        }
    }

    public void clear() {
        xs.clear();
        ys.clear();
    }

    public int getItemCount() {
        return xs.size();
    }

    public double getX(int index) {
        return xs.get(index);
    }

    public double getY(int index) {
        return ys.get(index);
    }

    /**
     * The X values in order.
     */
    public List<Double> getIndexList() {
        return xs;
    }

    /**
     * Position of the point at X == key, or -1 when there is none.
     */
    public int getIndexForKeyLong(long key) {
        int index = Collections.binarySearch(xs, (double) key);
        return index >= 0 ? index : -1;
    }

    /**
     * The highest Y, or -Double.MAX_VALUE when the series is empty.
     */
    public double getMaxY() {
        double max = -Double.MAX_VALUE;
        for (double y : ys) {
            max = Math.max(max, y);
        }
        return max;
    }
}
