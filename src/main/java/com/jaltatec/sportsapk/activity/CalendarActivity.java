package com.jaltatec.sportsapk.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CalendarView;

import com.jaltatec.library.utils.CrashHandler;
import com.jaltatec.sportsapk.R;

import java.util.Calendar;

/**
 * Date picker for the history screens. Done returns RESULT_OK with the chosen day in the
 * "selectedDate" extra (millis); cancel returns RESULT_CANCELED.
 */
public class CalendarActivity extends Activity {

	private CalendarView calendarView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calendar);
		CrashHandler.getInstance().init(this);

		calendarView = (CalendarView) findViewById(R.id.calendar);
		calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
			public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
				// getDate() does not follow a tapped day by itself, so the tap is written back.
				Calendar cal = Calendar.getInstance();
				cal.clear();
				cal.set(year, month, dayOfMonth);
				view.setDate(cal.getTimeInMillis());
			}
		});
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_done:
			Intent data = new Intent();
			data.putExtra(HistoryActivity.EXTRA_MILLIS, calendarView.getDate());
			setResult(RESULT_OK, data);
			finish();
			break;
		case R.id.btn_cancel:
			setResult(RESULT_CANCELED);
			finish();
			break;
		}
	}
}
