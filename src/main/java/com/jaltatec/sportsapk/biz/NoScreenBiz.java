/*
 * No-screen variant: totals are built on the phone by adding app-side and device values, and the
 * pedometer is started and stopped with explicit BleService commands. On the ready message it
 * syncs the time and enables the online and offline notifications in one pass. Past days' offline
 * data goes through the DAO's incremental insert.
 */
package com.jaltatec.sportsapk.biz;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.util.Log;

import com.jaltatec.library.ble.BleService;
import com.jaltatec.sportsapk.db.SimpleSportsDAO;

public class NoScreenBiz extends BaseBiz {

	protected static final String TAG = "NoScreenBiz";

	public NoScreenBiz(BleService service, BluetoothDevice device,
			Handler mHandler, SimpleSportsDAO dao) {
		super(service, device, mHandler, dao);

	}

	@Override
	public void startPedometer() {

		mService.startPedometer(mDevice);
	}

	public int getSportsTime(int appSecond, int pedometerSecond) {

		return appSecond;
	}

	public void handleMsgReady() {

		// The three calls run back to back, with no delay, in this order.
		syncTime();

		enableOnlineNotify();

		enableOfflineNotify();
	}

	@Override
	public void clearOfflineData() {
		// Posted with a fixed 1000 ms delay; the one-byte command goes to the OFS clear
		// characteristic.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				Log.i(TAG, "clearOfflineData()");

				mService.writeCharacristic(mDevice, new byte[] { (byte) 0xee },
						BleService.OFS_SERVICE_UUID,
						BleService.OFS_CHAR_CLEAR_UUID);
			}
		}, 1000);
	}

	@Override
	public int getTodaySecondOnInitial(int todaySecondOfAppDb,
			int todaySecondOfPedoHistory) {

		// Example: 300 seconds from the app database plus 420 from device history gives 720.
		return todaySecondOfAppDb + todaySecondOfPedoHistory;
	}

	@Override
	public int getTodayStepOnInitial(int todayStepOfAppDb,
			int todayStepOfPedoHistory) {

		return todayStepOfAppDb + todayStepOfPedoHistory;
	}

	@Override
	public void stopPedometer() {
		mService.stopPedometer(mDevice);
	}

	@Override
	public int getTodayStepOnNotify(int initialTodayStep, int stepCount,
			int initialStepCount, int devicePedoTodayStep) {

		// Example: an initialTodayStep of 1200 and a stepCount of 35 give 1235; initialStepCount
		// and devicePedoTodayStep are ignored.
		return initialTodayStep + stepCount;
	}

	@Override
	public int getTodaySecondOnNotify(int initialTodaySecond, int stepSecond,
			int initialStepSecond, int devicePedoTodaySecond) {

		return initialTodaySecond + stepSecond;
	}

	@Override
	public int getTodaySecondOnReset(int todaySecondOnStop,
			int todaySecondTvValue, int devicePedoTodaySecond) {

		// Reset uses the device value here as well, the same as HaveScreenBiz.
		return devicePedoTodaySecond;
	}

	@Override
	public int getTodayStepOnReset(int todayStepOnStop, int todayStepTvValue,
			int devicePedoTodayStep) {
		return devicePedoTodayStep;
	}

	@Override
	public void saveOfflineDataNotToday(String dateString,
			int offline_sports_time, int offline_sports_step) {
		dao.insertOrUpdateDataIncremental(dateString, offline_sports_time,
				offline_sports_step);
	}

	@Override
	public int getTodaySecondOnNotify2(int devicePedoTodaySecond,
			int stepSecond, int initialTodaySecond) {
		// Same sum as getTodaySecondOnNotify; the device value is ignored.
		return initialTodaySecond + stepSecond;
	}

	@Override
	public int getTodayStepOnNotify2(int devicePedoTodayStep, int stepCount,
			int initialTodayStep) {
		return initialTodayStep + stepCount;
	}

}
