/*
 * Part of a small replacement for the achartengine chart library (not on Maven Central), written
 * for the history screens: the type ZoomListener takes. This replacement does not
 * zoom, so no event is ever made.
 */
package org.achartengine.tools;

public class ZoomEvent {
}
