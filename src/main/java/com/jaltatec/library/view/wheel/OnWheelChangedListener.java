package com.jaltatec.library.view.wheel;

/**
 * Told each time a finger drag moves a wheel onto another item.
 */
public interface OnWheelChangedListener {

	void onChanged(WheelView wheel, int oldItem, int newItem);
}
