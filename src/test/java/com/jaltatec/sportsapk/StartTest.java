/*
 * Drives the app under Robolectric the way a phone starts it, after Band.phone() in setUp prepares
 * the phone. The launch test follows the package's launcher intent to OpenActivity, taps through
 * to MainActivity and checks the day's stored totals on the main screen. The navigation test opens
 * every other screen only from the buttons of the screen before it. The last test lowers the
 * reported API level and clears BleActivity's service class, and expects a toast and a finishing
 * MainActivity. tap and start are chained: tap clicks a view and hands the intent that click
 * started to start, which builds, sets up and idles that screen.
 */
package com.jaltatec.sportsapk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import com.jaltatec.library.ble.BleActivity;
import com.jaltatec.sportsapk.activity.CalendarActivity;
import com.jaltatec.sportsapk.activity.HistoryActivity;
import com.jaltatec.sportsapk.activity.MainActivity;
import com.jaltatec.sportsapk.activity.OpenActivity;
import com.jaltatec.sportsapk.activity.SetFindMeActivity;
import com.jaltatec.sportsapk.activity.SetPhisicalActivity;
import com.jaltatec.sportsapk.activity.SetTargetActivity;
import com.jaltatec.sportsapk.activity.SettingActivity;
import com.jaltatec.sportsapk.activity.SleepHistoryActivity;
import com.jaltatec.sportsapk.db.DBHelper;
import com.jaltatec.sportsapk.db.SimpleSportsDAO;
import com.jaltatec.sportsapk.util.DateUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app the way the phone does: the launcher screen, then the main screen, then every
 * other screen from the app's own buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private Application app;

	@Before
	public void setUp() {
		Band.phone();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void startsTheApp() throws Exception {
		// Stores 600 seconds and 1234 steps for today before anything starts, so the main screen
		// must show them as "01234" (padded to five digits) and "00 : 10 : 00".
		new SimpleSportsDAO(new DBHelper(app)).insertOrUpdateData(DateUtil.getCurrentDateString(), 600, 1234);

		// The package manager resolves the manifest's launcher entry, so the first screen comes
		// from the manifest and not from the test.
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity open = start(launcher);
		assertTrue(open instanceof OpenActivity);
		Activity main = tap(open, R.id.open_ui);

		assertTrue(main instanceof MainActivity);
		assertFalse(main.isFinishing());
		assertNotNull(BleActivity.mService);
		// Before any band is activated only the activate layout shows; the dial and the button row
		// stay hidden.
		assertEquals(View.VISIBLE, main.findViewById(R.id.layout_activate).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.layout_dial).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.layout_button).getVisibility());
		assertEquals("01234", text(main, R.id.tv_total_step_num));
		assertEquals("00 : 10 : 00", text(main, R.id.tv_total_time_num));
		// The expected line is built from the same string resource, with a 10000 target and the
		// pace label.
		assertEquals(main.getString(R.string.today_target, 10000, main.getString(R.string.pace)),
				text(main, R.id.tv_today));
	}

	@Test
	public void everyScreenOpensFromTheAppsButtons() throws Exception {
		// Starts the main screen from an explicit intent, skipping the launcher screen.
		Activity main = start(new Intent(app, MainActivity.class));

		Activity setting = tap(main, R.id.btn_setting);
		assertTrue(setting instanceof SettingActivity);
		// tap never finishes the screen it taps, so the same settings screen can open both
		// sub-screens one after the other.
		assertTrue(tap(setting, R.id.btn_setting_phisical) instanceof SetPhisicalActivity);
		assertTrue(tap(setting, R.id.btn_setting_taget) instanceof SetTargetActivity);

		Activity history = tap(main, R.id.btn_history);
		assertTrue(history instanceof HistoryActivity);
		assertTrue(tap(history, R.id.btn_set_date) instanceof CalendarActivity);
		// On the history screen the btn_pedo_history button leads to the sleep history screen.
		Activity sleep = tap(history, R.id.btn_pedo_history);
		assertTrue(sleep instanceof SleepHistoryActivity);
		assertTrue(tap(sleep, R.id.btn_set_date) instanceof CalendarActivity);

		// The find-me screen has a launcher entry of its own.
		Activity findMeScreen = start(Band.launcherEntry(SetFindMeActivity.class));
		assertTrue(findMeScreen instanceof SetFindMeActivity);
		assertFalse(findMeScreen.isFinishing());
	}

	@Test
	public void aPhoneWithoutBluetoothLowEnergyIsToldAndTheScreenCloses() {
		// SDK_INT is a static field, so its real value is saved here and put back in finally for
		// the tests that follow.
		int sdk = Build.VERSION.SDK_INT;
		// The test expects this pair of changes to make MainActivity report the libble_not_support
		// toast and finish.
		ReflectionHelpers.setStaticField(BleActivity.class, "bleServiceClass", null);
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 16);
		try {
			// The system destroys a screen that finishes in onCreate without resuming it.
			ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).create();
			assertTrue(main.get().isFinishing());
			assertEquals(app.getString(R.string.libble_not_support), ShadowToast.getTextOfLatestToast());
			// Destroys the screen straight after create, as the system does with a screen that
			// finished before resuming.
			main.destroy();
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
	}

	/** Taps a button and opens the screen it starts. */
	private Activity tap(Activity screen, int buttonId) throws Exception {
		// performClick returns true only when a click listener ran, so this also checks that the
		// button has a handler.
		assertTrue(screen.findViewById(buttonId).performClick());
		// getNextStartedActivity gives the intent the click started; with none it is null and
		// start fails on it.
		return start(shadowOf(screen).getNextStartedActivity());
	}

	/** Opens the screen an intent names, as the system would. */
	private Activity start(Intent intent) throws Exception {
		// The intent must name an explicit component; asSubclass throws if that class is not an
		// Activity.
		Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		// setup runs the screen through create, start, resume and making it visible.
		Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
		// Running the main looper lets messages posted during setup take effect before the test
		// reads the screen.
		shadowOf(activity.getMainLooper()).idle();
		return activity;
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
