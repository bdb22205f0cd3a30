/*
 * Part of a small replacement for the achartengine chart library (not on Maven Central), written
 * for the history screens: how the points of a line are drawn.
 */
package org.achartengine.chart;

public enum PointStyle {
    CIRCLE
}
