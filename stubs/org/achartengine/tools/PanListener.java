/*
 * Part of a small replacement for the achartengine chart library (not on Maven Central), written
 * for the history screens: told after the chart was panned.
 */
package org.achartengine.tools;

public interface PanListener {

    void panApplied();
}
