/*
 * Entry screen that installs the crash handler and shows the open layout. Clicking the view with
 * id open_ui starts MainActivity on top of it. This screen is not finished, so it stays in the
 * back stack.
 */
package com.jaltatec.sportsapk.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.jaltatec.library.utils.CrashHandler;
import com.jaltatec.sportsapk.R;

/**
 * Entry screen that opens {@link MainActivity}.
 * 
 */
public class OpenActivity extends Activity {
	public static final String TAG = "OpenActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.e(TAG, "onCreate called");
		Log.d(TAG, "Thread id===" + Thread.currentThread().getId());
		super.onCreate(savedInstanceState);

		CrashHandler.getInstance().init(this);

		setContentView(R.layout.open);
	}

	/**
	 * This method is invoked after click on start button
	 */
	public void onClick(View v) {
		// Only the open_ui view reacts. Any other id passed here does nothing.
		switch (v.getId()) {
		case R.id.open_ui:
			doPedometer();
			break;
		}
	}

	private void doPedometer() {
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
	}

}
