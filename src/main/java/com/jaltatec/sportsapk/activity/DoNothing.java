package com.jaltatec.sportsapk.activity;

/**
 * A class to initially assign {@link ParameterChangeListener}.
 */
class DoNothing implements ParameterChangeListener {

	/**
	 * Intentionally empty, so a listener can always be invoked safely.
	 */
	@Override
	public void onParameterChanged() {
		// do nothing
	}

}
