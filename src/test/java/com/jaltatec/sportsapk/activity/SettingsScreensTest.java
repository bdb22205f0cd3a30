/*
 * Checks the settings, body, target and find-me screens, both without a band and with one
 * connected through the Band helper. setUp clears the "setting" preferences and sets
 * BleActivity.mState, MainActivity.isHaveScreen and BleService.deviceName, statics the screens
 * read. Screens are driven by clicks and finger drags on their wheels, each followed by a second
 * of main looper time so delayed work has run. The results are read back from views, from the
 * preferences and, with a band, from the bytes last written to its characteristics as hex. KINDS
 * pairs with the tests' per-kind tables: index 0 is a PD198N band and index 1 an ITONPe band.
 */
package com.jaltatec.sportsapk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.jaltatec.library.ble.BleActivity;
import com.jaltatec.library.ble.BleService;
import com.jaltatec.library.view.wheel.WheelView;
import com.jaltatec.sportsapk.Band;
import com.jaltatec.sportsapk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.UUID;

/** Settings, body settings, target settings and find-me screens, with their wheels. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

	private SharedPreferences setting;

	@Before
	public void setUp() {
		// Clears the preferences so each test starts from the screens' defaults.
		setting = RuntimeEnvironment.getApplication().getSharedPreferences("setting", 0);
		setting.edit().clear().commit();
		// These three are static, so each test sets them itself rather than inheriting an earlier
		// test's values.
		BleActivity.mState = 21;
		MainActivity.isHaveScreen = false;
		BleService.deviceName = null;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		// A second of looper time lets delayed work posted by the click run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** The values of the given wheels, joined, each wheel by its view id. */
	private static String wheels(Activity a, int... ids) {
		// Values are joined in the order given, so passing the highest wheel first reads as a
		// number.
		StringBuilder sb = new StringBuilder();
		for (int id : ids) {
			sb.append(((WheelView) a.findViewById(id)).getValue());
		}
		return sb.toString();
	}

	/** A finger drag moving the wheel up by the given number of items (down where negative). */
	private static void drag(WheelView w, int items) {
		// The row height the drag assumes: 24 sp scaled by 1.6.
		float h = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24,
				w.getResources().getDisplayMetrics()) * 1.6f;
		long t = SystemClock.uptimeMillis();
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		// Down at y 200, then up by items rows, released where the move ended.
		float[] ys = { 200, 200 - items * h, 200 - items * h };
		for (int i = 0; i < 3; i++) {
			w.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, actions[i], 10, ys[i], 0));
		}
		// A second of looper time lets the wheel finish scrolling and settle on an item.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void unitsToggleAndAreSavedWithoutDevice() {
		SettingActivity a = Robolectric.setupActivity(SettingActivity.class);
		click(a, R.id.btn_setting_system);
		// Unit 1 is imperial; the first tap switches to it and stores it at once.
		assertTrue(shown(a, R.id.tv_imperal) && !shown(a, R.id.tv_metric));
		assertEquals(1, setting.getInt("unit", 0));
		click(a, R.id.btn_setting_system);
		assertTrue(shown(a, R.id.tv_metric) && !shown(a, R.id.tv_imperal));
		assertEquals(0, setting.getInt("unit", 1));
	}

	@Test
	public void resetAsksThenRestoresDefaults() {
		setting.edit().putInt("unit", 1).putInt("alert", 1).putString("height", "70")
				.putInt("targetType", 1).putInt("saveUnit", 1).commit();
		SettingActivity a = Robolectric.setupActivity(SettingActivity.class);
		assertTrue(shown(a, R.id.tv_imperal) && shown(a, R.id.alert_on));
		click(a, R.id.btn_setting_reset);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The unit is still 1 while the dialog waits, so nothing is reset before the answer.
		assertEquals(1, setting.getInt("unit", 0));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The defaults after reset: height 180, metric units, alert off, target type 3 and body
		// values saved in metric.
		assertEquals("180|0|0|3|0", setting.getString("height", "") + "|" + setting.getInt("unit", 9)
				+ "|" + setting.getInt("alert", 9) + "|" + setting.getInt("targetType", 9) + "|"
				+ setting.getInt("saveUnit", 9));
		assertTrue(shown(a, R.id.tv_metric) && shown(a, R.id.alert_off));
		click(a, R.id.btn_setting_system);
		// The toggle still works after a reset.
		assertTrue(shown(a, R.id.tv_imperal));
	}

	@Test
	public void bodyWheelsShowBothUnitsAndFingerScrollNarrowsClampsAndSaves() {
		SetPhisicalActivity a = Robolectric.setupActivity(SetPhisicalActivity.class);
		assertEquals("Height: 180.0 cm", text(a, R.id.btn_height));
		// Hundreds, tens and ones of 180 cm.
		assertEquals("180", wheels(a, R.id.wheel_2, R.id.wheel_1, R.id.wheel_0));
		click(a, R.id.btn_weight);
		// The weight wheels show 70 kg with a leading zero.
		assertEquals("070", wheels(a, R.id.wheel_3, R.id.wheel_2, R.id.wheel_1));
		click(a, R.id.btn_height);
		WheelView hundreds = a.findViewById(R.id.wheel_2);
		int[] scrolls = { 0 };
		hundreds.addScrollingListener(w -> scrolls[0]++);
		// One row up on the hundreds wheel makes 280 cm on the button.
		drag(hundreds, 1);
		assertEquals("Height: 280.0 cm", text(a, R.id.btn_height));
		// the refresh after the scroll sets the wheels from code: tens narrow to 0-5, no new scroll
		assertEquals("250", wheels(a, R.id.wheel_2, R.id.wheel_1, R.id.wheel_0));
		// Only the finger drag counted as a scroll; setting the wheels from code did not.
		assertEquals(1, scrolls[0]);
		click(a, R.id.btn_phisical_save);
		// Saves the clamped 250, marked as metric.
		assertEquals("250|0", setting.getString("height", "") + "|" + setting.getInt("saveUnit", 9));

		// 59 in saved in imperial, shown in metric: the wheels show the button's height rounded.
		setting.edit().putString("height", "59").putInt("saveUnit", 1).commit();
		a = Robolectric.setupActivity(SetPhisicalActivity.class);
		// 59 in × 2.54 = 149.86 cm, shown to one decimal as 149.9 and on the wheels as 150.
		assertEquals("Height: 149.9 cm", text(a, R.id.btn_height));
		assertEquals("150", wheels(a, R.id.wheel_2, R.id.wheel_1, R.id.wheel_0));
	}

	@Test
	public void bodyImperialShowsFeetAndInchesAndSavesInInches() {
		setting.edit().putInt("unit", 1).commit();
		// a pause detaches the wheels: back in front, a finger scroll must count again
		SetPhisicalActivity a = Robolectric.buildActivity(SetPhisicalActivity.class).setup().pause()
				.resume().get();
		// 180 cm is 70.87 in, shown as 5 ft 10 in; 70 kg is 154.3 lb; the 50 cm stride, 19.69 in,
		// shows as 1 ft 7 in.
		assertEquals("Height: 5 ft 10 in", text(a, R.id.btn_height));
		assertEquals("Weight: 154.3 lb", text(a, R.id.btn_weight));
		assertEquals("Stride: 1 ft 7 in", text(a, R.id.btn_stride));
		// Feet wheel 5, inches wheel 10.
		assertEquals("510", wheels(a, R.id.wheel_1, R.id.wheel_0));
		drag(a.findViewById(R.id.wheel_1), 3);
		// Three rows up on the feet wheel give 8 ft 10 in on the button.
		assertEquals("Height: 8 ft 10 in", text(a, R.id.btn_height));
		// At 8 ft the inches wheel stops at 4, since 8 ft 4 in is 100 in.
		assertEquals("84", wheels(a, R.id.wheel_1, R.id.wheel_0));
		click(a, R.id.btn_phisical_save);
		// Height is saved as 100 inches, with saveUnit 1 marking the values as imperial.
		assertEquals("100|154.3|1", setting.getString("height", "") + "|"
				+ setting.getString("weight", "") + "|" + setting.getInt("saveUnit", 9));
	}

	@Test
	public void targetTypesShowTheirWheelsAndSave() {
		setting.edit().putInt("unit", 1).putString("minute", "600").commit();
		SetTargetActivity a = Robolectric.setupActivity(SetTargetActivity.class);
		int[] all = { R.id.wheel_4, R.id.wheel_3, R.id.wheel_2, R.id.wheel_1, R.id.wheel_0 };
		// The pace target defaults to 10000 steps.
		assertEquals("10000|Steps: 10000", wheels(a, all) + "|" + text(a, R.id.btn_pace));
		click(a, R.id.btn_calories);
		assertEquals("00200|Calories: 200 kcal", wheels(a, all) + "|" + text(a, R.id.btn_calories));
		click(a, R.id.btn_distance);
		// In imperial the distance target shows in miles on two wheels.
		assertEquals("02|Distance: 2 mi", wheels(a, R.id.wheel_1, R.id.wheel_0) + "|"
				+ text(a, R.id.btn_distance));
		click(a, R.id.btn_minute);
		// The stored 600 minutes on four wheels.
		assertEquals("0600", wheels(a, R.id.wheel_3, R.id.wheel_2, R.id.wheel_1, R.id.wheel_0));
		drag(a.findViewById(R.id.wheel_3), 1);
		// 1 on the thousands wheel narrows hundreds to 0-4 and, at 14xx, tens to 0-3
		assertEquals("1400|Time: 1600 min", wheels(a, R.id.wheel_3, R.id.wheel_2, R.id.wheel_1,
				R.id.wheel_0) + "|" + text(a, R.id.btn_minute));
		click(a, R.id.btn_target_save);
		// The saved time is the ceiling 1439; target type 4 is time, and saveTargetUnit 1 records
		// imperial.
		assertEquals("4|1439|2|1", setting.getInt("targetType", 0) + "|" + setting.getString("minute", "")
				+ "|" + setting.getString("distance", "") + "|" + setting.getInt("saveTargetUnit", 9));
	}

	@Test
	public void targetCeilingsDependOnTheDevice() {
		// Stored targets above the ITONPe ceiling, to see whether the screen clamps them.
		setting.edit().putString("pace", "99999").putString("calories", "70000").commit();
		int[] all = { R.id.wheel_4, R.id.wheel_3, R.id.wheel_2, R.id.wheel_1, R.id.wheel_0 };
		BleService.deviceName = "ITONPe";
		SetTargetActivity a = Robolectric.setupActivity(SetTargetActivity.class);
		// Nine rows up on the ten-thousands wheel still end at 59999, the ceiling for this device.
		drag(a.findViewById(R.id.wheel_4), 9);
		assertEquals("59999|Steps: 59999", wheels(a, all) + "|" + text(a, R.id.btn_pace));
		click(a, R.id.btn_calories);
		assertEquals("59999", wheels(a, all));
		BleService.deviceName = "PD198N";
		a = Robolectric.setupActivity(SetTargetActivity.class);
		// For the PD198N both stored values show unchanged.
		assertEquals("99999", wheels(a, all));
		click(a, R.id.btn_calories);
		assertEquals("70000", wheels(a, all));
	}

	private static final String[] KINDS = { "PD198N01", "ITONPe01" };

	/**
	 * Pads a hex string with zeros to 40 digits, a 20-byte frame.
	 */
	private static String frame(String head) {
		return head + "0".repeat(40 - head.length());
	}

	private static Band connect(String name) {
		Band b = new Band(name).activate();
		// Six seconds of idle let the work scheduled after activation run before the test acts.
		Band.idle(6000);
		return b;
	}

	@Test
	public void findMeTogglesAndWritesEachDeviceKind() {
		// Hex of the bytes written when find-me turns on and when it turns off, per kind.
		String[] bytes = { "02|00", "01|02" };
		for (int k = 0; k < 2; k++) {
			Band b = connect(KINDS[k]);
			UUID findMe = k == 0 ? BleService.IA_CHAR_FINDME_N_UUID : BleService.CS_CHAR_FINDME_UUID;
			SettingActivity a = Robolectric.setupActivity(SettingActivity.class);
			click(a, R.id.btn_setting_findme);
			String on = Band.hex(b.written(findMe)) + text(a, R.id.findme) + setting.getBoolean("findme", false);
			click(a, R.id.btn_setting_findme);
			// For the PD198N the expected text is "02Ontrue|00false": on writes 02, shows "On" and
			// stores true; off writes 00, leaves the label empty and stores false.
			assertEquals(bytes[k].replace("|", "Ontrue|") + "false", on + "|" + Band.hex(b.written(findMe))
					+ text(a, R.id.findme) + setting.getBoolean("findme", true));
		}
	}

	@Test
	public void alertMakesTheMainScreenPollRssi() {
		Band b = connect(KINDS[0]);
		click(b.activity, R.id.btn_start);
		// Keeps the band's own callback so the wrapper can count RSSI reads and still forward
		// them.
		BluetoothGattCallback band = shadowOf(b.gatt).getGattCallback();
		int[] rssi = { 0 };
		shadowOf(b.gatt).setGattCallback(new BluetoothGattCallback() {
			public void onReadRemoteRssi(BluetoothGatt g, int r, int status) {
				rssi[0]++;
				band.onReadRemoteRssi(g, r, status);
			}
		});
		SettingActivity a = Robolectric.setupActivity(SettingActivity.class);
		Band.idle(1000);
		// Without the alert the main screen reads no RSSI.
		assertEquals(0, rssi[0]);
		click(a, R.id.btn_setting_juicer_alert);
		assertTrue(shown(a, R.id.alert_on) && setting.getInt("alert", 0) == 1);
		// With the alert on, at least two reads happen within the second click idles.
		assertTrue(rssi[0] >= 2);
		click(a, R.id.btn_setting_juicer_alert);
		rssi[0] = 0;
		Band.idle(1000);
		// After the alert is turned off, a second passes with no reads.
		assertEquals(0, rssi[0]);
	}

	@Test
	public void screenDeviceGetsParametersFromUnitsAndReset() {
		Band b = connect(KINDS[0]);
		SettingActivity a = Robolectric.setupActivity(SettingActivity.class);
		click(a, R.id.btn_setting_system);
		String imperial = Band.hex(b.written(BleService.OFS_CHAR_PARAM_N_UUID));
		click(a, R.id.btn_setting_reset);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Band.idle(0);
		// unit, height, weight x10, stride x10, target type, target value, padded to 20 bytes
		assertEquals(frame("01460706c500031027") + frame("00b4bc02f401031027"),
				imperial + Band.hex(b.written(BleService.OFS_CHAR_PARAM_N_UUID)));
	}

	@Test
	public void bodyAndTargetSaveWriteToScreenDevice() {
		Band b = connect(KINDS[0]);
		SetPhisicalActivity body = Robolectric.setupActivity(SetPhisicalActivity.class);
		click(body, R.id.btn_weight);
		// One row up on the tens wheel makes the weight 80 kg.
		drag(body.findViewById(R.id.wheel_2), 1);
		click(body, R.id.btn_phisical_save);
		String weight = Band.hex(b.written(BleService.OFS_CHAR_PARAM_N_UUID));
		SetTargetActivity target = Robolectric.setupActivity(SetTargetActivity.class);
		click(target, R.id.btn_distance);
		// Two rows up on the ones wheel of the distance target.
		drag(target.findViewById(R.id.wheel_0), 2);
		click(target, R.id.btn_target_save);
		// Both frames carry weight 2003 = 800, 80.0 kg × 10; the second, after the target save,
		// carries target type 02, distance.
		assertEquals(frame("00b42003f401031027") + frame("00b42003f4010205"),
				weight + Band.hex(b.written(BleService.OFS_CHAR_PARAM_N_UUID)));
	}

	@Test
	public void findMeScreenWritesAlarmBytesOfEachKind() {
		String[] bytes = { "02|00", "01|02" };
		for (int k = 0; k < 2; k++) {
			Band b = connect(KINDS[k]);
			UUID findMe = k == 0 ? BleService.IA_CHAR_FINDME_N_UUID : BleService.CS_CHAR_FINDME_UUID;
			Activity a = Robolectric.buildActivity(SetFindMeActivity.class,
					Band.launcherEntry(SetFindMeActivity.class)).setup().get();
			// The alarm button writes the same on bytes as the settings toggle, and stop the off
			// bytes.
			click(a, R.id.btn_alarm_pedometer);
			String start = Band.hex(b.written(findMe));
			click(a, R.id.btn_stop_alarm);
			assertEquals(bytes[k], start + "|" + Band.hex(b.written(findMe)));
		}
		// The main screen scans; the find-me screen, shown over it, passes over a nameless device.
		Robolectric.setupActivity(MainActivity.class).findViewById(R.id.btn_activate).performClick();
		Activity a = Robolectric.buildActivity(SetFindMeActivity.class, Band.launcherEntry(SetFindMeActivity.class)).setup().get();
		// A device reported with no name, offered to every scan callback the adapter holds.
		BluetoothDevice nameless = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:77");
		for (BluetoothAdapter.LeScanCallback cb : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
			cb.onLeScan(nameless, -40, new byte[0]);
		}
		Band.idle(0);
		// No GATT connection was opened to the nameless device, and the find-me screen stayed
		// open.
		assertTrue(shadowOf(nameless).getBluetoothGatts().isEmpty());
		assertFalse(a.isFinishing());
	}
}
