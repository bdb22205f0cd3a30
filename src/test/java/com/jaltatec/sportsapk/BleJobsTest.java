/*
 * Runs the real main screen against a Band through Robolectric. The tests check that Activate
 * connects to an ITONPe or PD198N band but not to one with another name or no readable name, and
 * that both kinds of band receive their handshake writes in a fixed order. They also check that a
 * session updates the counters and saves a row, that lock and reset gate the buttons and zero the
 * band's count, and that leaving or losing the link closes the screen. Each Band resets the static
 * BLE state in its constructor. Time only moves through Band.idle, so every delayed step runs at a
 * known point.
 */
package com.jaltatec.sportsapk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jaltatec.library.ble.BleActivity;
import com.jaltatec.library.ble.BleService;
import com.jaltatec.sportsapk.activity.MainActivity;
import com.jaltatec.sportsapk.db.DBHelper;
import com.jaltatec.sportsapk.db.SimpleSportsDAO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.LocalDate;
import java.time.ZoneId;

/** Jobs 2, 3, 4 and 9: activate, handshake, sessions with lock and reset, leaving. */
@RunWith(RobolectricTestRunner.class)
public class BleJobsTest {

	@Test
	public void activateConnectsTheFirstBandAndWarnsWithoutReady() {
		Band b = new Band("ITONPe01").activate();
		assertSame(b.device, BleActivity.mDevice);
		assertTrue(shadowOf(b.gatt).isConnected());
		assertEquals(12, BleActivity.mState);
		assertEquals(View.VISIBLE, b.activity.findViewById(R.id.layout_button).getVisibility());
		assertEquals(View.GONE, b.activity.findViewById(R.id.layout_activate).getVisibility());
		assertTrue(b.activity.findViewById(R.id.btn_start).isEnabled());
		// Twenty seconds pass with no dialog because this band reached ready; compare the 20 s
		// warning later in the test when no band comes up.
		Band.idle(20000);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		Band o = new Band("Other001").activate();
		// A null gatt means connectGatt was never called for this name.
		assertNull(o.gatt);
		assertFalse(o.activity.findViewById(R.id.btn_start).isEnabled());
		// Scanning goes on: the next band found is the one connected.
		BluetoothDevice next = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
		shadowOf(next).setName("PD198N02");
		for (BluetoothAdapter.LeScanCallback cb : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
			cb.onLeScan(next, -60, new byte[0]);
		}
		Band.idle(20000);
		// Exactly one connection attempt. No notifyConnection follows, so the link never comes up.
		assertEquals(1, shadowOf(next).getBluetoothGatts().size());
		// It never came up, so there is no ready state after 20 s.
		assertEquals(o.activity.getString(R.string.libble_popup_connect_unstable),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// The next main screen: a device whose name can't be read matches none, though the band
		// used before was a PD198N.
		o.activity.finish();
		BluetoothDevice nameless = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:77");
		Robolectric.setupActivity(MainActivity.class).findViewById(R.id.btn_activate).performClick();
		for (BluetoothAdapter.LeScanCallback cb : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
			cb.onLeScan(nameless, -40, new byte[0]);
		}
		Band.idle(0);
		// No connection is attempted for the nameless device.
		assertTrue(shadowOf(nameless).getBluetoothGatts().isEmpty());
	}

	@Test
	public void handshakeOfBothKinds() {
		Band i = new Band("ITONPe01").activate();
		// An ITONPe band lacks the version characteristic, so isHaveScreen stays false.
		assertFalse(MainActivity.isHaveScreen);
		// Two current-time writes bracket the descriptor enables. log() masks the time bytes as T
		// because they change on each run.
		assertEquals("[2a2b=T, ffa6.2902=0100, ffc2.2902=0100, ffd1.2902=0100, ffc3.2902=0100, 2a2b=T,"
				+ " ffc2.2902=0100]", log(i));
		assertNearNow(i.written(BleService.CTS_CHAR_CURRENT_TIME_UUID));
		Band.idle(5000);
		// The delayed notifies enable two more descriptors 5 s later.
		assertTrue(log(i).endsWith("ffc2.2902=0100, ffd2.2902=0100, ffd3.2902=0100]"));

		Band p = new Band("PD198N01").activate();
		assertTrue(MainActivity.isHaveScreen);
		// The model-name read fills the static ModelName.
		assertEquals("PD198N", BleService.ModelName);
		// The read-request command must reach the band, though a start command for the same
		// characteristic follows before it is sent.
		assertEquals("[read 2a24, ff14.2902=0100, ff11.2902=0100, ff15=T, ff21.2902=0100, read ff14, read ff11, "
				+ cmd(0x20) + ", " + cmd(0x11) + "]", log(p));
		// The PD198N band gets the time on its own characteristic, in the format checked by
		// assertNearNow.
		assertNearNow(p.written(BleService.OFS_CHAR_CURRENT_TIME_N_UUID));
		Band.idle(5000);
		// The stopped band's first record starts a session and stops it 500 ms later; no ring or
		// find-me notify for PD198N.
		assertTrue(log(p).endsWith(cmd(0x11) + ", " + cmd(0x12) + "]"));
	}

	@Test
	public void startStopCountsTicksAndSavesToday() {
		Band b = new Band("ITONPe01").activate();
		Band.idle(5000);
		click(b, R.id.btn_start);
		// "01" to the enable characteristic starts counting, and "00" later stops it.
		assertEquals("01", Band.hex(b.written(BleService.RSC_CHAR_ENABLE_UUID)));
		// The count is read as a 4-byte little-endian value, so {100, 0, 0, 0} is 100 steps.
		b.notify(BleService.RSC_CHAR_ACCUMULATION_UUID, new byte[] { 100, 0, 0, 0 });
		assertEquals("00100", text(b, R.id.tv_count_num));
		assertEquals("7", text(b, R.id.tv_kcal_num));
		// 100 steps at the default 50.0 cm stride: 100 × 0.5 m = 50 m.
		assertEquals("50", text(b, R.id.tv_km_num));
		assertEquals("00100", text(b, R.id.tv_total_step_num));
		assertEquals("7 kcal", text(b, R.id.tv_total_kcal_num));
		assertEquals("50 m", text(b, R.id.tv_total_distance_num));
		// 100 steps out of the default 10000-step target is 0.01.
		assertEquals(0.01, (Double) ReflectionHelpers.getField(b.activity.findViewById(R.id.my_target), "percent"), 1e-9);
		Band.idle(1000);
		assertEquals("00 : 00 : 01", text(b, R.id.tv_time));
		assertEquals("00 : 00 : 01", text(b, R.id.tv_total_time_num));
		// 50 m in 1 s is 0.05 km per 1/3600 h, which is 180 km/h.
		assertEquals("180.00 km/h", text(b, R.id.tv_total_speed_num));
		// A running session locks Start, as lockAndReset shows; this click unlocks it so the next
		// click stops the session.
		click(b, R.id.btn_lock);
		click(b, R.id.btn_start);
		assertEquals("00", Band.hex(b.written(BleService.RSC_CHAR_ENABLE_UUID)));
		Object[][] rows = new SimpleSportsDAO(new DBHelper(b.activity)).getAllData();
		// One saved row; its step count of 100 is in the second column array.
		assertEquals(1, rows[0].length);
		assertEquals(100, rows[1][0]);
		assertEquals(1, rows[2][0]);

		// Imperial shown, body values still saved in metric: the same kcal, the distance in yards.
		RuntimeEnvironment.getApplication().getSharedPreferences("setting", 0).edit().putInt("unit", 1).commit();
		Band i = new Band("ITONPe01").activate();
		Band.idle(5000);
		click(i, R.id.btn_start);
		i.notify(BleService.RSC_CHAR_ACCUMULATION_UUID, new byte[] { 100, 0, 0, 0 });
		assertEquals("7", text(i, R.id.tv_kcal_num));
		// 50 m is about 54.7 yards, shown as 54, so the fraction is dropped.
		assertEquals("54", text(i, R.id.tv_km_num));
	}

	@Test
	public void lockAndReset() {
		Band b = new Band("ITONPe01").activate();
		Band.idle(5000);
		View start = b.activity.findViewById(R.id.btn_start);
		View lock = b.activity.findViewById(R.id.btn_lock);
		View reset = b.activity.findViewById(R.id.btn_reset);
		// Lock stays disabled until a session has started.
		assertFalse(lock.isEnabled());
		click(b, R.id.btn_start);
		b.notify(BleService.RSC_CHAR_ACCUMULATION_UUID, new byte[] { 100, 0, 0, 0 });
		// Once counts arrive the session locks: Start and Reset are both disabled.
		assertFalse(start.isEnabled());
		assertFalse(reset.isEnabled());
		// A finger on the button's word unlocks: the tap reaches the button beneath.
		TextView word = (TextView) ((ViewGroup) lock.getParent()).getChildAt(1);
		assertEquals("Lock", word.getText().toString());
		int[] at = new int[2];
		word.getLocationInWindow(at);
		long t = SystemClock.uptimeMillis();
		// DOWN then UP goes through the window's real touch dispatch rather than performClick, so
		// it tests what actually receives the tap.
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			b.activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, action,
					at[0] + word.getWidth() / 2f, at[1] + word.getHeight() / 2f, 0));
		}
		Band.idle(0);
		assertTrue(start.isEnabled());
		assertTrue(reset.isEnabled());
		// Lock toggles: this click locks again, and the next unlocks before Start stops the
		// session.
		click(b, R.id.btn_lock);
		assertFalse(start.isEnabled());
		click(b, R.id.btn_lock);
		click(b, R.id.btn_start);
		click(b, R.id.btn_reset);
		// Reset writes four zero bytes to the band's accumulation characteristic.
		assertEquals("00000000", Band.hex(b.written(BleService.RSC_CHAR_ACCUMULATION_UUID)));
		assertEquals("00000", text(b, R.id.tv_count_num));
		assertEquals(b.activity.getString(R.string.init_time), text(b, R.id.tv_time));
		// The notify still carrying the count from before the reset is dropped.
		b.notify(BleService.RSC_CHAR_ACCUMULATION_UUID, new byte[] { 100, 0, 0, 0 });
		assertEquals("00000", text(b, R.id.tv_count_num));
		// Counts after the reset start afresh and are zero-padded to five digits.
		b.notify(BleService.RSC_CHAR_ACCUMULATION_UUID, new byte[] { 5, 0, 0, 0 });
		assertEquals("00005", text(b, R.id.tv_count_num));
	}

	@Test
	public void leavingAsksFirstAndALostLinkCloses() {
		Band b = new Band("ITONPe01").activate();
		// Back asks first: the negative button keeps the screen and the positive one finishes it.
		b.activity.onBackPressed();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(b.activity.getString(R.string.popup_message), shadowOf(d).getMessage());
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Band.idle(0);
		assertFalse(b.activity.isFinishing());
		b.activity.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Band.idle(0);
		assertTrue(b.activity.isFinishing());
		b.disconnect();
		// No lost-link toast, because the link dropped after the user chose to leave.
		assertNull(ShadowToast.getLatestToast());

		Band p = new Band("PD198N01").activate();
		p.disconnect();
		// An unplanned drop shows the lost-link toast and finishes the screen.
		assertEquals(p.activity.getString(R.string.toast_connect_lost), ShadowToast.getTextOfLatestToast());
		assertTrue(p.activity.isFinishing());
		// The link is gone: Activate on the next main screen finds no band and warns after 20 s.
		Robolectric.setupActivity(MainActivity.class).findViewById(R.id.btn_activate).performClick();
		// No band answers the scan, so after 20 s the unstable-connection dialog appears.
		Band.idle(20000);
		assertEquals(p.activity.getString(R.string.libble_popup_connect_unstable),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		// Bluetooth switched off: the main screen closes and starts again.
		Band r = new Band("ITONPe02").activate();
		r.activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
		Band.idle(0);
		assertTrue(r.activity.isFinishing());
		// The screen restarts itself as a new MainActivity.
		assertEquals(MainActivity.class.getName(),
				shadowOf(r.activity).getNextStartedActivity().getComponent().getClassName());
	}

	private static void click(Band b, int id) {
		b.activity.findViewById(id).performClick();
		// Idles so work posted by the click runs before the caller asserts.
		Band.idle(0);
	}

	private static String text(Band b, int id) {
		return ((TextView) b.activity.findViewById(id)).getText().toString();
	}

	/** The band's log with the time values replaced by T. */
	private static String log(Band b) {
		// Masks the eight hex digits written to 2a2b or ff15, because they hold the current time.
		return b.log.toString().replaceAll("(2a2b|ff15)=[0-9a-f]{8}", "$1=T");
	}

	/** A 20-byte command {1, 2, code, 0...} as hex, written to the common characteristic. */
	private static String cmd(int code) {
		// The three header bytes plus 17 zero bytes make 20.
		return String.format("ff12=0102%02x", code) + "00".repeat(17);
	}

	/** The value is the seconds since 2000-01-01 00:00 local time, little-endian. */
	private static void assertNearNow(byte[] value) {
		assertNotNull(value);
		// The epoch is taken in the default zone to match the local time the app encodes.
		long y2k = LocalDate.of(2000, 1, 1).atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
		long sent = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getInt();
		// A 2 s tolerance covers time passing between the write and this check.
		assertEquals(System.currentTimeMillis() / 1000 - y2k, sent, 2.0);
	}
}
