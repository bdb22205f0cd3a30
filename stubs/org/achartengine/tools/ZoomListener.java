/*
 * Part of a small replacement for the achartengine chart library (not on Maven Central), written
 * for the history screens: the zoom callbacks. This replacement does not zoom, so
 * they are never called.
 */
package org.achartengine.tools;

public interface ZoomListener {

    void zoomApplied(ZoomEvent e);

    void zoomReset();
}
