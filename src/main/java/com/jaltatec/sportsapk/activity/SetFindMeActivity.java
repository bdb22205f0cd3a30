/*
 * Sends one-byte find-me commands to the connected BLE device from three buttons. It accepts only
 * devices whose name begins with one of two known six-character names. The command byte and the
 * target characteristic both depend on BleService.deviceName, which getDeviceName sets from the
 * first six characters of the device name.
 */
package com.jaltatec.sportsapk.activity;

import android.os.Bundle;
import android.view.View;

import com.jaltatec.library.ble.BleInitialActivity;
import com.jaltatec.library.ble.BleService;
import com.jaltatec.sportsapk.R;
import com.jaltatec.sportsapk.util.Constants;

/**
 * Alarm pedometer
 * 
 */
public class SetFindMeActivity extends BleInitialActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.findme);
	}


	/**
	 * Handles clicks on the find-me screen buttons.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_target_cancel:
			finish();
			break;
		case R.id.btn_alarm_pedometer:
			doStartAlarmPedometer();
			break;
		case R.id.btn_stop_alarm:
			doStopAlarmPedometer();
			break;
		}
	}

	/**
	 * The screen device gets byte 2 on the IA find-me characteristic. Any other name gets byte 1
	 * on the CS find-me characteristic.
	 */
	private void doStartAlarmPedometer(){
		byte[] data = new byte[1];
		if (Constants.DEVICE_NAME_SCREEN.equals(BleService.deviceName)) {
			data[0] = 2;
			mService.writeCharacristic(mDevice,data, BleService.IA_SERVICE_UUID, BleService.IA_CHAR_FINDME_N_UUID);
		}else {
			data[0] = 1;
			mService.writeCharacristic(mDevice,data, BleService.CS_SERVICE_UUID, BleService.CS_CHAR_FINDME_UUID);
		}
	}

	/**
	 * Stopping writes byte 0 for the screen device and byte 2 otherwise, then also calls stopAlarm
	 * on the service.
	 */
	private void doStopAlarmPedometer(){
		byte[] data = new byte[1];
		if (Constants.DEVICE_NAME_SCREEN.equals(BleService.deviceName)) {
			data[0] = 0;
			mService.writeCharacristic(mDevice,data, BleService.IA_SERVICE_UUID, BleService.IA_CHAR_FINDME_N_UUID);
		}else {
			data[0] = 2;
			mService.writeCharacristic(mDevice,data, BleService.CS_SERVICE_UUID, BleService.CS_CHAR_FINDME_UUID);
		}
		mService.stopAlarm();
	}

	@Override
	protected boolean getDeviceName() {
		try {
			// BleService.deviceName is a shared static that SetTargetActivity also reads to choose
			// limits and write targets. This method returns true only for the two known names.
			BleService.deviceName = mDevice.getName().substring(0, 6);
		} catch (Exception e) {
			// A null or shorter name matches no device.
			BleService.deviceName = null;
		}
		return (Constants.DEVICE_NAME_NO_SCREEN.equals(BleService.deviceName) || Constants.DEVICE_NAME_SCREEN.equals(BleService.deviceName));
	}




}
