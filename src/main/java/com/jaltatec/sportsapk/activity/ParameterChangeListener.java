package com.jaltatec.sportsapk.activity;

/**
 * Listen to change of parameters like target set/stop.
 */
public interface ParameterChangeListener {

	/**
	 * Be invoked when parameters changed.
	 */
	public void onParameterChanged();
}
