package com.jaltatec.library.view.wheel;

import android.app.Activity;
import android.view.View;

/**
 * Base screen for a row of digit wheels. A subclass names its wheels by index (getWheel), gives
 * each its items (getContent), and turns a value into wheel positions (setStringValue) and back
 * (getStringValue). It hears of a finished finger scroll through onScrollingFinished.
 */
public abstract class BaseWheelActivity extends Activity implements
		OnWheelChangedListener, OnWheelScrollListener {

	/**
	 * @return the items of that wheel for the value being edited
	 */
	protected abstract String[] getContent(int wheelIndex);

	protected abstract WheelView getWheel(int wheelIndex);

	protected abstract int getWheelCount();

	/**
	 * @return the value the shown wheels hold
	 */
	protected abstract String getStringValue();

	/**
	 * Puts value on the shown wheels.
	 */
	protected abstract void setStringValue(String value);

	/**
	 * Shows only the given wheels, each filled from getContent and listened to by this screen;
	 * every other wheel is hidden.
	 */
	protected void showWheel(int... wheelIndices) {
		for (int i = 0; i < getWheelCount(); i++) {
			getWheel(i).setVisibility(View.GONE);
		}
		for (int index : wheelIndices) {
			WheelView wheel = getWheel(index);
			wheel.setContent(getContent(index));
			wheel.setVisibility(View.VISIBLE);
			wheel.addChangingListener(this);
			wheel.addScrollingListener(this);
		}
	}

	/**
	 * Listens again to the shown wheels, which a subclass stops hearing while it is paused.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		for (int i = 0; i < getWheelCount(); i++) {
			if (getWheel(i).getVisibility() == View.VISIBLE) {
				getWheel(i).addChangingListener(this);
				getWheel(i).addScrollingListener(this);
			}
		}
	}

	/**
	 * Turns the wheel to the item showing value, rolling there when scroll is true.
	 */
	protected void setIntValue(int value, int wheelIndex, boolean scroll) {
		getWheel(wheelIndex).setValue(value, scroll);
	}

	protected String getStringValue(int wheelIndex) {
		return getWheel(wheelIndex).getValue();
	}

	protected int getIntValue(int wheelIndex) {
		return Integer.parseInt(getStringValue(wheelIndex));
	}

	/**
	 * Nothing to do per step: the value is read once the finger lets go, in onScrollingFinished.
	 */
	@Override
	public void onChanged(WheelView wheel, int oldItem, int newItem) {
	}
}
