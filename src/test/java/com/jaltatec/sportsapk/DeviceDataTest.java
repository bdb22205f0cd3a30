package com.jaltatec.sportsapk;

import static com.jaltatec.library.ble.BleService.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.jaltatec.library.ble.BleService;
import com.jaltatec.sportsapk.db.DBHelper;
import com.jaltatec.sportsapk.db.DatabaseHelper;
import com.jaltatec.sportsapk.db.SimpleSportsDAO;
import com.jaltatec.sportsapk.db.SleepData;
import com.jaltatec.sportsapk.util.ByteUtil;
import com.jaltatec.sportsapk.util.DateUtil;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;

/**
 * Data from the band through the real MainActivity + GoogleService: offline records of both
 * formats, parameters and live (transparent) data.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceDataTest {

	private static final int UNIX_2000 = 946684800;
	private static final int STEP = 0x34567890, SLEEP = 0x45678901;

	private final int now = (int) DateUtil.getCurrentSecondOverY2k();
	private final int yesterday = now - 86400;
	private final String today = DateUtil.getDateStringFromSecondOverY2k(now);
	private final String yDate = DateUtil.getDateStringFromSecondOverY2k(yesterday);

	@Before
	public void freshSleepHelper() {
		// The app's ORMLite helper is static: drop the one opened on an earlier test's files.
		OpenHelperManager.setHelper(null);
	}

	@Test
	public void itonpeRecordsLandInStoresInBatchesOfSevenUpToThirtyFive() {
		Band band = new Band("ITONPe01").activate();
		band.notify(OFS_CHAR_DATA_UUID, le(yesterday, 600, 1000));
		band.notify(OFS_CHAR_DATA_UUID, le(yesterday, 60, 10));
		band.notify(OFS_CHAR_DATA_UUID, le(now, 300, 500));
		band.notify(OFS_CHAR_DATA_UUID, le(now, 100, 0));
		// Byte 7 of an end time (seconds since 2000) is non-zero: a sleep record, 20 wake and 60
		// bad minutes.
		band.notify(OFS_CHAR_DATA_UUID, le(yesterday, yesterday + 8 * 3600, 20 | 60 << 16));
		band.notify(OFS_CHAR_DATA_UUID, le(now, 0, 0));

		// Past days add up (no-screen biz), today's record joins today's totals.
		assertArrayEquals(new int[] {1010, 660}, stored(band, yDate));
		assertArrayEquals(new int[] {500, 300}, stored(band, today));
		assertEquals("00500", text(band, R.id.tv_total_step_num));
		SleepData sleep = new DatabaseHelper(band.activity).getSleepDataDao().queryForId(yesterday);
		assertEquals(yesterday + 8 * 3600, sleep.getEndSleepSecond());
		assertEquals(yDate, sleep.getStartTime());
		assertEquals(20, sleep.getWakeMinute());
		assertEquals(60, sleep.getBadMinute());
		assertEquals(400, sleep.getGoodMinute());

		// The 7th record clears the band's batch a second later; the 35th ends the transfer.
		Band.idle(1000);
		assertNull(band.written(OFS_CHAR_CLEAR_UUID));
		band.notify(OFS_CHAR_DATA_UUID, le(now, 0, 0));
		Band.idle(1000);
		assertEquals("ffc1=ee", band.log.get(band.log.size() - 1));
		for (int i = 8; i < 35; i++) {
			band.notify(OFS_CHAR_DATA_UUID, le(now, 0, 0));
		}
		Band.idle(1000);
		assertFalse(band.log.contains("ffc2.2902=0000"));
		band.notify(OFS_CHAR_DATA_UUID, le(now, 0, 0));
		Band.idle(1000);
		assertEquals(4, Collections.frequency(band.log, "ffc1=ee"));
		assertTrue(band.log.contains("ffc2.2902=0000"));
	}

	@Test
	public void pd198nGroupsLandByTagAndEndAtCapOrUnknownTagAfterSleep() {
		Band band = new Band("PD198N01").activate();
		sendGroup(band, yesterday + UNIX_2000, 900, 2000, STEP);
		sendGroup(band, yesterday + UNIX_2000, 0, 0, 0x11111111);
		sendGroup(band, yesterday + UNIX_2000, yesterday + 8 * 3600 + UNIX_2000, 20 | 60 << 16, SLEEP);
		assertArrayEquals(new int[] {2000, 900}, stored(band, yDate));
		SleepData sleep = new DatabaseHelper(band.activity).getSleepDataDao().queryForId(yesterday);
		assertEquals(yesterday + 8 * 3600, sleep.getEndSleepSecond());
		assertEquals(400, sleep.getGoodMinute());
		// An unknown tag after a step group goes on; after a sleep group it ends the transfer.
		assertFalse(band.log.contains("ff21.2902=0000"));
		sendGroup(band, 0, 0, 0, 0x11111111);
		assertTrue(band.log.contains("ff21.2902=0000"));

		band = new Band("PD198N01").activate();
		for (int i = 1; i < 240; i++) {
			band.notify(OFS_CHAR_DATA_N_UUID, new byte[20]);
		}
		assertFalse(band.log.contains("ff21.2902=0000"));
		band.notify(OFS_CHAR_DATA_N_UUID, new byte[20]);
		assertTrue(band.log.contains("ff21.2902=0000"));
	}

	@Test
	public void deviceParametersAreKeptOrOverwrittenAndLaterSavedWithoutAsking() {
		// The band's values differ: the dialog's "pedometer's" button keeps them on the phone.
		Band band = new Band("PD198N01");
		BleService.deviceName = "PD198N"; // the band's bytes in their 20-byte form
		band.charac(OFS_CHAR_PARAM_N_UUID).setValue(ByteUtil.buildParameterData(0, 170, 65.5, 60, 4, 45));
		band.activate();
		answer(AlertDialog.BUTTON_POSITIVE);
		SharedPreferences setting = band.activity.getSharedPreferences("setting", Context.MODE_PRIVATE);
		assertEquals("170.0", setting.getString("height", null));
		assertEquals("65.5", setting.getString("weight", null));
		assertEquals("60.0", setting.getString("stride", null));
		assertEquals(4, setting.getInt("targetType", 0));
		assertEquals("45", setting.getString("minute", null));
		band.activity.finish();

		// The "phone's" button writes the phone's values to the band's parameter characteristic.
		band = new Band("ITONPe01").activate();
		band.notify(CS_CHAR_PARAM_UUID, ByteUtil.buildParameterData(0, 180, 70, 50, 3, 10000));
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertArrayEquals(ByteUtil.buildParameterData(0, 170, 65.5, 60, 4, 45), band.written(CS_CHAR_PARAM_UUID));
		assertEquals("170.0", setting.getString("height", null));

		// After 5 s the band's values are saved without asking.
		Band.idle(5000);
		AlertDialog asked = (AlertDialog) ShadowDialog.getLatestDialog();
		band.notify(CS_CHAR_PARAM_UUID, ByteUtil.buildParameterData(1, 70, 150.5, 28.5, 2, 3));
		assertSame(asked, ShadowDialog.getLatestDialog());
		assertEquals(1, setting.getInt("unit", 0));
		assertEquals("70.0", setting.getString("height", null));
		assertEquals("150.5", setting.getString("weight", null));
		assertEquals("28.5", setting.getString("stride", null));
		assertEquals("3", setting.getString("distance", null));

		// In imperial the phone's values go to the band in inches and pounds.
		setting.edit().putString("height", "69").putString("weight", "180").putString("stride", "26").commit();
		band = new Band("ITONPe01").activate();
		band.notify(CS_CHAR_PARAM_UUID, ByteUtil.buildParameterData(0, 180, 70, 50, 3, 10000));
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("014508070401", Band.hex(band.written(CS_CHAR_PARAM_UUID)).substring(0, 12));
	}

	@Test
	public void liveDataShowsTodayAndFollowsTheDeviceState() {
		Band band = new Band("ITONPe01").activate();
		band.notify(OFS_CHAR_TRANSPARENT_UUID, live(0, 1, 65, 1234, 3723));
		assertEquals("01234", text(band, R.id.tv_total_step_num));
		assertEquals(DateUtil.formatTimeFromSecond(3723), text(band, R.id.tv_total_time_num));
		assertEquals(DateUtil.formatTimeFromSecond(65), text(band, R.id.tv_time));
		assertEquals(band.activity.getString(R.string.stop), text(band, R.id.btn_start));
		assertArrayEquals(new byte[] {1}, band.written(RSC_CHAR_ENABLE_UUID));

		Band.idle(5000);
		band.notify(OFS_CHAR_TRANSPARENT_UUID, live(0, 0, 70, 1300, 3800));
		assertEquals(band.activity.getString(R.string.start), text(band, R.id.btn_start));
		assertArrayEquals(new byte[] {0}, band.written(RSC_CHAR_ENABLE_UUID));
		assertArrayEquals(new int[] {1300, 3800}, stored(band, today));

		// PD198N live data carries four leading bytes (its step count) before the same layout.
		band.activity.finish();
		band = new Band("PD198N01").activate();
		Band.idle(5000);
		band.notify(OFS_CHAR_TRANSPARENT_N_UUID, live(4, 1, 10, 4321, 600));
		assertEquals("04321", text(band, R.id.tv_total_step_num));
		assertEquals(DateUtil.formatTimeFromSecond(600), text(band, R.id.tv_total_time_num));
		assertEquals(band.activity.getString(R.string.stop), text(band, R.id.btn_start));
	}

	/**
	 * Live record after pad bytes: [1] state, [2..5] session seconds, [6..9] today's steps,
	 * [10..13] today's seconds; the pad holds the step count.
	 */
	private static byte[] live(int pad, int state, int second, int todayStep, int todaySecond) {
		ByteBuffer b = ByteBuffer.allocate(pad + 20).order(ByteOrder.LITTLE_ENDIAN);
		b.position(pad + 1);
		b.put((byte) state).putInt(second).putInt(todayStep).putInt(todaySecond);
		if (pad > 0) {
			b.putInt(0, todayStep);
		}
		return b.array();
	}

	private static byte[] le(int... values) {
		ByteBuffer b = ByteBuffer.allocate(4 * values.length).order(ByteOrder.LITTLE_ENDIAN);
		for (int v : values) {
			b.putInt(v);
		}
		return b.array();
	}

	/** One 64-byte record (tag in its last four bytes) as four data_N packets indexed 1..4. */
	private static void sendGroup(Band band, int first, int second, int third, int tag) {
		ByteBuffer group = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
		group.putInt(first).putInt(second).putInt(third).putInt(60, tag);
		for (int i = 1; i <= 4; i++) {
			byte[] packet = new byte[20];
			packet[2] = (byte) i;
			System.arraycopy(group.array(), (i - 1) * 16, packet, 4, 16);
			band.notify(OFS_CHAR_DATA_N_UUID, packet);
		}
	}

	private static void answer(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		Band.idle(0);
	}

	private static int[] stored(Band band, String date) {
		return new SimpleSportsDAO(new DBHelper(band.activity)).getStepAndSecondByDate(date);
	}

	private static String text(Band band, int id) {
		return ((TextView) band.activity.findViewById(id)).getText().toString();
	}
}
