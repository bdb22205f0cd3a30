/*
 * Checks the history screens against rows written with the app's own DAOs: the pedometer history's
 * three charts, its panning and date jumps, the sleep history's daily pie and swipes, the
 * calendar's result and two data helpers. setUp clears MainActivity.topActivity and ORMLite's
 * static helper, then opens a SimpleSportsDAO that the tests use to store days before building a
 * screen. The screens are driven through touch events, tab switches and the calendar's
 * accessibility provider, then read back through their chart objects, taken from private fields by
 * reflection. pick connects two screens: it catches the history screen's start-for-result request,
 * answers it from a real CalendarActivity and feeds the result back to the history screen.
 */
package com.jaltatec.sportsapk.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;
import android.widget.CalendarView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.jaltatec.sportsapk.R;
import com.jaltatec.sportsapk.db.DBHelper;
import com.jaltatec.sportsapk.db.DatabaseHelper;
import com.jaltatec.sportsapk.db.SimpleSportsDAO;
import com.jaltatec.sportsapk.db.SleepData;
import com.jaltatec.sportsapk.util.DateUtil;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

import org.achartengine.GraphicalView;
import org.achartengine.chart.XYChart;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Pedometer history, sleep history and the calendar screen, driven through the real screens on
 * data stored with the app's own DAOs.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryScreensTest {
	/**
	 * Writes steps and seconds per date; insertOrUpdateData takes the date, the seconds and then
	 * the steps.
	 */
	private SimpleSportsDAO dao;

	@Before
	public void setUp() {
		// Cleared so the later assertSame can only pass through the history screen this test
		// creates.
		MainActivity.topActivity = null;
		// ORMLite keeps its helper in a static field; one left from an earlier test holds a closed database.
		OpenHelperManager.setHelper(null);
		dao = new SimpleSportsDAO(new DBHelper(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void historyShowsNineDaysOnEachTabAndRedrawsOnNewBodyParameters() {
		// Unit 1 shows distances in miles, as the "mi" label checked below confirms.
		prefs().edit().putInt("unit", 1).commit();
		dao.insertOrUpdateData(day(0), 600, 10000);
		dao.insertOrUpdateData(day(-3), 1800, 2000);
		// Nine days back falls outside the nine days shown (offsets -8 to 0), so this row must not
		// appear.
		dao.insertOrUpdateData(day(-9), 6000, 9000);
		HistoryActivity a = Robolectric.buildActivity(HistoryActivity.class).setup().get();

		XYChart time = chart(a, R.id.tab_time);
		// X index 0 is the date eight days back and index 8 is today: the index is the day offset
		// plus 8.
		assertEquals(day(-8), time.getRenderer().getXTextLabel(0));
		assertEquals(day(0), time.getRenderer().getXTextLabel(8));
		// Minutes per day: 1800 s three days back is 30 at index 5, and 600 s today is 10 at index
		// 8.
		assertDays(time, 0, 0, 0, 0, 0, 30, 0, 0, 10);
		assertEquals(0, time.getRenderer().getYAxisMin(), 0);
		// 32 is the visible maximum of 30 with one fifteenth of headroom, 30 × 16 / 15.
		assertEquals(32, time.getRenderer().getYAxisMax(), 1e-9);
		tab(a, 1);
		// Calories for 2000 and 10000 steps: 764.82 is five times 152.964, so they follow the step
		// count.
		assertDays(chart(a, R.id.tab_calories), 0, 0, 0, 0, 0, 152.964, 0, 0, 764.82);
		tab(a, 2);
		// These are the figures for a 50 cm stride: 2000 × 50 cm = 1 km = 0.62137 mi, and 10000
		// steps give 5 km.
		assertDays(chart(a, R.id.tab_distance), 0, 0, 0, 0, 0, 0.62137, 0, 0, 3.10686);
		// The chart view is the time tab's first child.
		View v = ((ViewGroup) a.findViewById(R.id.tab_time)).getChildAt(0);
		// The first date: its end point and width. Drawn right-aligned at -45 degrees, it reaches
		// width * cos 45 to the left of and below its end, all inside the view.
		final float[] first = {-1, -1, 0};
		// A Canvas subclass records, instead of drawing, where the date eight days back is drawn
		// and how wide it is in its own paint.
		v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				if (text.equals(day(-8))) {
					first[0] = x;
					first[1] = y;
					// The label width times sqrt(0.5) (cos 45°) is how far the rotated label
					// reaches left and down from its end point.
					first[2] = paint.measureText(text) * (float) Math.sqrt(0.5);
				}
			}
		});
		// The label's left reach must stay at or right of 0 and its lower reach at or above the
		// view's bottom.
		assertTrue("date label from " + first[0] + "," + first[1], first[0] - first[2] >= 0
				&& first[1] + first[2] <= v.getHeight());
		TextView unitTv = a.findViewById(R.id.tv_distance_unit);
		assertEquals("mi", unitTv.getText().toString());
		// The unit shows with the distance chart alone.
		assertSame(a.findViewById(R.id.tab_distance), unitTv.getParent());

		// New body parameters reach the top screen as MainActivity passes them on.
		prefs().edit().putString("weight", "100").putInt("unit", 0).commit();
		// The history screen made itself the top screen while it was set up.
		assertSame(a, MainActivity.topActivity);
		// Calls the hook as MainActivity would after new parameters, so the charts are rebuilt
		// from the edited prefs.
		MainActivity.topActivity.onParameterChanged();
		XYChart distance = chart(a, R.id.tab_distance);
		// Metric now: the same 2000 and 10000 steps read 1 and 5 km.
		assertDays(distance, 0, 0, 0, 0, 0, 1, 0, 0, 5);
		assertYAxis(distance, 5);
		assertEquals("km", ((TextView) a.findViewById(R.id.tv_distance_unit)).getText().toString());
		tab(a, 1);
		// Weight went from 70 to 100 kg: 152.964 × 100 / 70 = 218.52, and 764.82 × 100 / 70 =
		// 1092.6.
		assertDays(chart(a, R.id.tab_calories), 0, 0, 0, 0, 0, 218.52, 0, 0, 1092.6);
		// Renders the calories chart to a bitmap so drawing with the new values runs once.
		draw(a.findViewById(R.id.tab_calories));
		// Body values saved in imperial are inches and pounds: a 20 in stride is 50.8 cm.
		prefs().edit().putString("stride", "20").putInt("saveUnit", 1).commit();
		MainActivity.topActivity.onParameterChanged();
		tab(a, 2);
		// 2000 × 50.8 cm = 1016 m, shown as 1.016 km; 10000 steps give 5.08 km.
		assertDays(chart(a, R.id.tab_distance), 0, 0, 0, 0, 0, 1.016, 0, 0, 5.08);
	}

	@Test
	public void historyPansToEarlierAndLaterDaysAndMovesToAPickedDate() {
		// Seconds 3000, 1800 and 60 chart as 50, 30 and 1 minutes; none falls in the first nine
		// days shown.
		dao.insertOrUpdateData(day(-12), 3000, 0);
		dao.insertOrUpdateData(day(-20), 1800, 0);
		dao.insertOrUpdateData(day(-30), 60, 0);
		HistoryActivity a = Robolectric.buildActivity(HistoryActivity.class).setup().get();
		XYChart time = chart(a, R.id.tab_time);
		XYSeries series = time.getDataset().getSeriesAt(0);
		// At first the series holds only x 0 to 8, so x -4 (twelve days back) has no point yet.
		assertEquals(-1, series.getIndexForKeyLong(-4));

		// Dragging right by eight days moves the window to earlier days and loads them: x -4 now
		// carries the 3000 s day as 50 minutes.
		drag(a, 8);
		assertEquals(-8, time.getRenderer().getXAxisMin(), 1e-6);
		assertEquals(day(-12), time.getRenderer().getXTextLabel(-4));
		assertEquals(50, series.getY(series.getIndexForKeyLong(-4)), 1e-9);
		// The y axis is rescaled to the new visible maximum of 50.
		assertYAxis(time, 50);

		// Thirty days back is x -22; the window becomes x -22 to -14, with the 60 s day as 1
		// minute.
		pick(a, day(-30));
		assertEquals(-22, time.getRenderer().getXAxisMin(), 0);
		assertEquals(-14, time.getRenderer().getXAxisMax(), 0);
		assertEquals(1, series.getY(series.getIndexForKeyLong(-22)), 1e-9);
		// Twenty days back (x -12) is not in the series after the jump, so the jump replaced the
		// loaded days instead of adding to them.
		assertEquals(-1, series.getIndexForKeyLong(-12));

		// Dragging left by eight days brings x -12 into view, its 1800 s as 30 minutes, and the
		// axis follows it.
		drag(a, -8);
		assertEquals(-6, time.getRenderer().getXAxisMax(), 1e-6);
		assertEquals(30, series.getY(series.getIndexForKeyLong(-12)), 1e-9);
		assertYAxis(time, 30);
		draw(a.findViewById(R.id.tab_time));
	}

	@Test
	public void sleepHistoryShowsTheDaysPieSwipesAndPicksADate() {
		// Today holds two records: 30 awake, 60 poor and 100 + 110 = 210 good minutes, 300 in all.
		sleep(day(0), 1, 30, 60, 100);
		sleep(day(0), 2, 0, 0, 110);
		sleep(day(1), 3, 0, 0, 60);
		sleep(day(-10), 4, 45, 0, 45);
		SleepHistoryActivity a = Robolectric.buildActivity(SleepHistoryActivity.class).setup().get();
		// Five hours is the 300 minutes; the pie is 30/300 = 10, 60/300 = 20 and 210/300 = 70
		// percent.
		assertPage(a, day(0), "05 : 00 : 00", 10, 20, 70);

		// A swipe to the right shows the day before; with no record the page reads no_data and its
		// pie holds 1, 0, 0.
		swipe(a, 200);
		assertPage(a, day(-1), a.getString(R.string.no_data), 1, 0, 0);
		swipe(a, -200);
		assertPage(a, day(0), "05 : 00 : 00", 10, 20, 70);
		swipe(a, -200);
		// Tomorrow's 60 good minutes make one hour and a pie of 0, 0, 100.
		assertPage(a, day(1), "01 : 00 : 00", 0, 0, 100);

		pick(a, day(-10));
		// 45 awake and 45 good minutes make 1 h 30 min, split 50 and 50.
		assertPage(a, day(-10), "01 : 30 : 00", 50, 0, 50);
		// After a date is picked the flipper holds that date's page alone.
		assertEquals(1, ((ViewFlipper) a.findViewById(R.id.viewFlipper)).getChildCount());
	}

	@Test
	public void calendarReturnsTheTappedDateAndCancelReturnsNothing() {
		CalendarActivity done = Robolectric.buildActivity(CalendarActivity.class).setup().get();
		// A leap day, so the result must carry a date that exists only in leap years.
		choose(done, "2024-02-29");
		done.findViewById(R.id.btn_done).performClick();
		assertTrue(done.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(done).getResultCode());
		// The result carries the picked date as the millisecond value DateUtil.parse gives for it.
		assertEquals(DateUtil.parse("2024-02-29").getTime(),
				shadowOf(done).getResultIntent().getLongExtra(HistoryActivity.EXTRA_MILLIS, 0));

		CalendarActivity cancel = Robolectric.buildActivity(CalendarActivity.class).setup().get();
		cancel.findViewById(R.id.btn_cancel).performClick();
		assertTrue(cancel.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cancel).getResultCode());
		// Cancel finishes with RESULT_CANCELED and sets no result intent.
		assertNull(shadowOf(cancel).getResultIntent());
	}

	@Test
	public void sportsDaoMapsOneRowPerDayWithBothEndsIncluded() {
		dao.insertOrUpdateData("2024-01-31", 100, 1000);
		// The second write for the same date replaces the first: its 500 steps are read back, not
		// 1500.
		dao.insertOrUpdateData("2024-01-31", 50, 500);
		dao.insertOrUpdateData("2024-02-02", 10, 20);
		dao.insertOrUpdateData("2024-02-03", 1, 1);
		// Both ends of the range are included, the day after it is not, and a date with no row
		// gets no entry, so two entries come back.
		HashMap<String, Object[]> days = dao.getDataMap("2024-01-31", "2024-02-02");
		assertEquals(2, days.size());
		// In a day's array index 1 holds the steps and index 2 the seconds.
		assertEquals(500, days.get("2024-01-31")[1]);
		assertEquals(10, days.get("2024-02-02")[2]);
	}

	@Test
	public void dateUtilCountsCalendarDaysAcrossMonthsAndClockChanges() {
		TimeZone zone = TimeZone.getDefault();
		// New York moves its clocks on 2024-03-10 and 2024-11-03, so days there can have 23 or 25
		// hours.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		try {
			// Adding a day to 2024-02-29 crosses into March; eight days back from 2024-01-08
			// crosses into the previous year.
			assertEquals("2024-03-01", DateUtil.addDay("2024-02-29", 1));
			assertEquals("2023-12-31", DateUtil.addDay("2024-01-08", -8));
			// The spring-forward day has 23 hours, the autumn one 25.
			assertEquals(-31, DateUtil.subtractDay("2024-03-01", "2024-04-01"));
			assertEquals(1, DateUtil.subtractDay("2024-03-11", "2024-03-10"));
			assertEquals(-1, DateUtil.subtractDay("2024-11-03", "2024-11-04"));
		} finally {
			// The default zone is restored even on failure, since TimeZone.setDefault changes it
			// for the whole process.
			TimeZone.setDefault(zone);
		}
		// 90005 s is 25 h 0 min 5 s: hours keep counting past 24.
		assertEquals("25 : 00 : 05", DateUtil.formatTimeFromSecond(90005));
	}

	private static String day(int offset) {
		// A date relative to today, in the app's own date string format.
		return DateUtil.addDay(DateUtil.getCurrentDateString(), offset);
	}

	private static SharedPreferences prefs() {
		// Mode 0 is MODE_PRIVATE, the same "setting" file the screens read.
		return RuntimeEnvironment.getApplication().getSharedPreferences("setting", 0);
	}

	private static void sleep(String date, int start, int wake, int bad, int good) {
		SleepData data = new SleepData();
		data.setStartTime(date);
		data.setStartSleepSecond(start);
		data.setWakeMinute(wake);
		data.setBadMinute(bad);
		data.setGoodMinute(good);
		// Writes through ORMLite's shared helper; releaseHelper afterwards balances getHelper's
		// use count.
		OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class)
				.getSleepDataDao().create(data);
		OpenHelperManager.releaseHelper();
	}

	private static Object field(Object o, String name) {
		try {
			// getDeclaredField looks only in the object's own class, not in its superclasses.
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** The chart of a tab: its layout's last view, added after any view of the layout's own. */
	private static XYChart chart(Activity a, int tabId) {
		ViewGroup tab = a.findViewById(tabId);
		// Takes the tab's last child because the tab may hold views of its own, such as the
		// distance unit label, ahead of the chart view.
		return (XYChart) field(tab.getChildAt(tab.getChildCount() - 1), "chart");
	}

	private static void assertDays(XYChart chart, double... values) {
		XYSeries series = chart.getDataset().getSeriesAt(0);
		// Checking the item count also proves no day outside the expected ones was loaded.
		assertEquals(values.length, series.getItemCount());
		for (int x = 0; x < values.length; x++) {
			// Days are looked up by their x key, not by position in the series.
			assertEquals("day " + x, values[x], series.getY(series.getIndexForKeyLong(x)), 1e-4);
		}
	}

	/** Y starts at 0 and reaches the visible maximum with at most one label step of headroom. */
	private static void assertYAxis(XYChart chart, double max) {
		XYMultipleSeriesRenderer r = chart.getRenderer();
		assertEquals(0, r.getYAxisMin(), 0);
		// The axis top may be the maximum itself or up to one fifteenth above it.
		assertTrue(r.getYAxisMax() >= max && r.getYAxisMax() <= max * 16 / 15 + 1e-9);
	}

	private static void tab(HistoryActivity a, int index) {
		a.getTabHost().setCurrentTab(index);
		// Idling lets the newly shown tab build its content before it is read.
		shadowOf(getMainLooper()).idle();
	}

	private static void draw(View chartLayout) {
		View v = ((ViewGroup) chartLayout).getChildAt(0);
		// Draws into a fixed 320 by 400 bitmap, enough to run the chart's drawing code.
		v.draw(new Canvas(Bitmap.createBitmap(320, 400, Bitmap.Config.ARGB_8888)));
	}

	/** A finger drag over the time chart, a quarter day per move; positive days drag right. */
	private static void drag(HistoryActivity a, int days) {
		GraphicalView v = (GraphicalView) ((ViewGroup) a.findViewById(R.id.tab_time)).getChildAt(0);
		int[] m = chart(a, R.id.tab_time).getRenderer().getMargins();
		// The plot width between the margins divided by 32 is a quarter day when eight day
		// intervals are shown, since 8 × 4 = 32.
		float step = Math.signum(days) * (v.getWidth() - m[1] - m[3]) / 32f, x = 160;
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 100, 0));
		// Four moves per day, each one step further, starting from x 160.
		for (int i = 0; i < Math.abs(days) * 4; i++) {
			x += step;
			v.dispatchTouchEvent(MotionEvent.obtain(0, i, MotionEvent.ACTION_MOVE, x, 100, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(0, 99, MotionEvent.ACTION_UP, x, 100, 0));
	}

	/** A quick horizontal fling over the screen; positive dx swipes to the right. */
	private static void swipe(Activity a, float dx) {
		// Down and up lie dx apart around x 160 and 40 ms apart, quick enough to count as a fling.
		a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 160 - dx / 2, 250, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 160, 250, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, 160 + dx / 2, 250, 0));
		shadowOf(getMainLooper()).idle();
	}

	private static void assertPage(SleepHistoryActivity a, String date, String time, int awake,
			int poor, int good) {
		ViewFlipper flipper = (ViewFlipper) a.findViewById(R.id.viewFlipper);
		// Robolectric's flipper keeps its shown index through removeAllViews, unlike Android's.
		LinearLayout page = (LinearLayout) (flipper.getChildCount() == 1 ? flipper.getChildAt(0)
				: flipper.getCurrentView());
		// Page children: 0 is the quality title, 1 the sleep time and 2 the pie view.
		assertEquals(a.getString(R.string.sleep_quality, date), ((TextView) page.getChildAt(0)).getText().toString());
		assertEquals(a.getString(R.string.sleep_time, time), ((TextView) page.getChildAt(1)).getText().toString());
		CategorySeries pie = (CategorySeries) field(page.getChildAt(2), "pieSeries");
		assertEquals(awake, pie.getValue(0), 0);
		assertEquals(poor, pie.getValue(1), 0);
		assertEquals(good, pie.getValue(2), 0);
		draw(page);
	}

	/** Opens the calendar from the screen's button, taps the date, and hands its result back. */
	private static void pick(Activity from, String date) {
		from.findViewById(R.id.btn_set_date).performClick();
		// The click starts the calendar for a result; the request holds the intent the history
		// screen sent.
		ShadowActivity.IntentForResult request = shadowOf(from).getNextStartedActivityForResult();
		CalendarActivity calendar = Robolectric.buildActivity(CalendarActivity.class, request.intent).setup().get();
		choose(calendar, date);
		calendar.findViewById(R.id.btn_done).performClick();
		// Hands the calendar's code and intent back as the history screen's activity result.
		shadowOf(from).receiveResult(request.intent, shadowOf(calendar).getResultCode(),
				shadowOf(calendar).getResultIntent());
	}

	/** Shows the date's month at another day, then taps the date as accessibility services do. */
	private static void choose(CalendarActivity calendar, String date) {
		CalendarView view = (CalendarView) calendar.findViewById(R.id.calendar);
		Calendar cal = Calendar.getInstance();
		cal.setTime(DateUtil.parse(date));
		int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
		String spoken = DateFormat.format("dd MMMM yyyy", cal).toString();
		// Moves the calendar to another day of the same month (day 2 when the date is the 1st), so
		// the tap below changes the date.
		cal.set(Calendar.DAY_OF_MONTH, dayOfMonth == 1 ? 2 : 1);
		view.setDate(cal.getTimeInMillis());
		shadowOf(getMainLooper()).idle();
		// Clicks the day through the month view's accessibility provider, whose virtual view ids
		// are the days of the month.
		month(view, dayOfMonth, spoken).getAccessibilityNodeProvider().performAction(dayOfMonth,
				AccessibilityNodeInfo.ACTION_CLICK, null);
	}

	/** The month page whose day reads as spoken. */
	private static View month(View v, int dayOfMonth, String spoken) {
		// The first view with a node provider decides: it is returned when its node for the day
		// reads as spoken, and its children are never searched.
		AccessibilityNodeProvider days = v.getAccessibilityNodeProvider();
		if (days != null) {
			AccessibilityNodeInfo day = days.createAccessibilityNodeInfo(dayOfMonth);
			return day != null && spoken.equals(String.valueOf(day.getContentDescription())) ? v : null;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			// Searches children depth first; the CalendarView may hold several month pages and
			// only one reads the date as spoken.
			View month = month(((ViewGroup) v).getChildAt(i), dayOfMonth, spoken);
			if (month != null) {
				return month;
			}
		}
		return null;
	}
}
