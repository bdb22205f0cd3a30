package com.jaltatec.library.view.wheel;

/**
 * Told when the finger that scrolled a wheel is lifted; never for an item set from code.
 */
public interface OnWheelScrollListener {

	void onScrollingFinished(WheelView wheel);
}
