/*
 * Settings screen for a pedometer app. It shows and toggles preferences kept in the "setting"
 * SharedPreferences (unit, alert, find-me, music) and pushes body and target parameters to a
 * connected BLE device. onClick routes taps to handlers; each toggle flips a field, shows one of a
 * pair of TextViews by visibility, and commits the new value. Switching unit converts the stored
 * height, weight, stride and distance when their saved unit differs, clamps them, and writes a
 * parameter packet through BleActivity.mService. The service and characteristic are chosen by
 * device name. initUnit re-reads the preferences on create, resume and parameter change, so the
 * views follow the last committed values.
 */
package com.jaltatec.sportsapk.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jaltatec.library.ble.BleActivity;
import com.jaltatec.library.ble.BleService;
import com.jaltatec.library.utils.CrashHandler;
import com.jaltatec.library.utils.UnitConverter;
import com.jaltatec.sportsapk.R;
import com.jaltatec.sportsapk.db.DBHelper;
import com.jaltatec.sportsapk.util.ByteUtil;
import com.jaltatec.sportsapk.util.Constants;
import com.jaltatec.sportsapk.util.Formula;
import com.google.analytics.tracking.android.EasyTracker;

public class SettingActivity extends Activity implements
		ParameterChangeListener {

	private static final String TAG = "SettingActivity ";

	private TextView findMetv;

	private TextView metricTV;
	private TextView imperalTV;

	private TextView musicOnTv;
	private TextView musicOffTv;

	private TextView alertOnTV;
	private TextView alertOffTV;

	/**
	 * Mirrors the "unit" preference; setSelectedUnit toggles it between the literal values 1 and
	 * 0, and it picks the unit for conversion, clamping and the device packet.
	 */
	private int selectedUnit;
	private int musicState;
	private boolean findMeState;
	/**
	 * Unit that the stored height, weight and stride were saved in, read from "saveUnit";
	 * doSystemSetting compares it with selectedUnit to decide whether to convert.
	 */
	private int saveUnit;

	private SharedPreferences setting;
	private int targetType;
	private String caloriesSetting;
	private String distanceSetting;
	private String minuteSetting;
	private String paceSetting;

	/**
	 * Kept as strings because the preferences store them that way; they are parsed with
	 * Double.parseDouble, so a non-numeric value throws NumberFormatException.
	 */
	private String heightNum;
	private String weightNum;
	private String strideNum;
	private int AlertOn;
	/**
	 * Unit the stored distance target was saved in, tracked apart from saveUnit so the target and
	 * the body values convert independently.
	 */
	private int saveTargetUnit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);

		CrashHandler.getInstance().init(this);

		// Must follow setContentView, because initUnit looks up views that exist only once the
		// layout is inflated.
		initUnit();

	}
	/**
	 * Puts the settings icon above its button and the pedometer and history icons left of theirs,
	 * then loads the preference views.
	 */
	private void init() {
		Button settingBtn = (Button) findViewById(R.id.btn_setting);
		Button pedometerBtn = (Button) findViewById(R.id.btn_pedometer);
		Button historyBtn = (Button) findViewById(R.id.btn_history);

		settingBtn.setCompoundDrawablesWithIntrinsicBounds(0,
				R.drawable.setting, 0, 0);
		pedometerBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.pedometer,
				0, 0, 0);
		historyBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.history_grey,
				0, 0, 0);

		initUnit();
	}

	private void initUnit() {

		findMetv = (TextView) findViewById(R.id.findme);
		metricTV = (TextView) findViewById(R.id.tv_metric);
		imperalTV = (TextView) findViewById(R.id.tv_imperal);
		alertOffTV = (TextView) findViewById(R.id.alert_off);
		alertOnTV = (TextView) findViewById(R.id.alert_on);

		// Missing keys fall back to unit 0, alert 0 and find-me off, the same values
		// resetParameter writes.
		setting = getSharedPreferences("setting", MODE_PRIVATE);
		selectedUnit = setting.getInt("unit", 0);
		AlertOn = setting.getInt("alert", 0);
		findMeState = setting.getBoolean("findme", false);
		Log.d(TAG, "initUnit(): selectedUnit=" + selectedUnit);

		setUnitView(selectedUnit);
		setAlert(AlertOn);
		setfindMeTv(findMeState);
	}

	private void initMusic() {
		// Music defaults to 1 when the key is absent, unlike the other toggles, which default to 0
		// or false.
		musicState = setting.getInt("music", 1);
		setMusicView(musicState);

	}

	private void setMusicView(int musicState) {
		// A value matching neither constant leaves both views as they were; setUnitView and
		// setAlert behave the same way.
		switch (musicState) {
		case Constants.MUSIC_OFF:
			musicOffTv.setVisibility(View.VISIBLE);
			musicOnTv.setVisibility(View.GONE);
			break;
		case Constants.MUSIC_ON:
			musicOffTv.setVisibility(View.GONE);
			musicOnTv.setVisibility(View.VISIBLE);
			break;
		}
	}

	private void setUnitView(int unit) {
		switch (unit) {
		case Constants.UNIT_METRIC:
			metricTV.setVisibility(View.VISIBLE);
			imperalTV.setVisibility(View.GONE);
			break;
		case Constants.UNIT_IMPERAL:
			metricTV.setVisibility(View.GONE);
			imperalTV.setVisibility(View.VISIBLE);
			break;
		}
	}

	public void onClick(View v) {
		// Dispatches on the tapped view's id; ids not listed fall through and do nothing.
		int id = v.getId();
		switch (id) {
		case R.id.btn_pedometer:
			doPedometer();
			break;
		case R.id.btn_history:
			doHistory();
			break;
		case R.id.btn_setting_reset:
			doReset();
			break;
		case R.id.btn_setting_phisical:
			doPhisicalSetting();
			break;
		case R.id.btn_setting_taget:
			doTagetSetting();
			break;
		case R.id.btn_setting_findme:
			doFindMe();
			break;
		case R.id.btn_setting_system:
			doSystemSetting();
			break;
		case R.id.btn_setting_juicer_alert:
			doJuicerAlert();
			break;
		}
	}

	private void doFindMe() {

		// The on or off command goes to the device before the flag flips; the flag is then
		// committed so initUnit restores the label later.
		if (findMeState == true) {
			doStopAlarmPedometer();
			findMeState = false;
		} else {
			doStartAlarmPedometer();
			findMeState = true;
		}
		setfindMeTv(findMeState);
		setting.edit().putBoolean("findme", findMeState).commit();
	}

	private void setfindMeTv(boolean state) {

		if (state == true) {
			findMetv.setText(getString(R.string.findme_run));
		} else {
			findMetv.setText("");
		}
	}

	private void doStartAlarmPedometer() {
		byte[] data = new byte[1];
		// Devices named DEVICE_NAME_SCREEN use the IA find-me characteristic with byte 2 to start.
		// All others use the CS characteristic with byte 1.
		if (Constants.DEVICE_NAME_SCREEN.equals(BleService.deviceName)) {
			data[0] = 2;
			BleActivity.mService.writeCharacristic(BleActivity.mDevice, data,
					BleService.IA_SERVICE_UUID,
					BleService.IA_CHAR_FINDME_N_UUID);
		} else {
			data[0] = 1;
			BleActivity.mService.writeCharacristic(BleActivity.mDevice, data,
					BleService.CS_SERVICE_UUID, BleService.CS_CHAR_FINDME_UUID);
		}
	}

	private void doStopAlarmPedometer() {
		byte[] data = new byte[1];
		// To stop, the screen device gets byte 0 and the CS device gets byte 2, so the start and
		// stop bytes differ per device type.
		if (Constants.DEVICE_NAME_SCREEN.equals(BleService.deviceName)) {
			data[0] = 0;
			BleActivity.mService.writeCharacristic(BleActivity.mDevice, data,
					BleService.IA_SERVICE_UUID,
					BleService.IA_CHAR_FINDME_N_UUID);
		} else {
			data[0] = 2;
			BleActivity.mService.writeCharacristic(BleActivity.mDevice, data,
					BleService.CS_SERVICE_UUID, BleService.CS_CHAR_FINDME_UUID);
		}

		// Besides the device write, the service is told to stop its alarm.
		BleActivity.mService.stopAlarm();

	}

	private void doJuicerAlert() {
		// Any value other than ALERT_OFF, including an unexpected stored one, toggles to
		// ALERT_OFF.
		if (AlertOn == Constants.ALERT_OFF) {
			AlertOn = Constants.ALERT_ON;
		} else {
			AlertOn = Constants.ALERT_OFF;
		}
		setAlert(AlertOn);
		setting.edit().putInt("alert", AlertOn).commit();
	}

	private void setAlert(int state) {

		switch (state) {
		case Constants.ALERT_OFF:
			alertOffTV.setVisibility(View.VISIBLE);
			alertOnTV.setVisibility(View.GONE);
			break;
		case Constants.ALERT_ON:
			alertOffTV.setVisibility(View.GONE);
			alertOnTV.setVisibility(View.VISIBLE);
			break;
		}

	}
	private void doPedometer() {
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		// Finishing replaces this screen with the main one instead of stacking it; doHistory does
		// the same, while the target and physical screens open on top.
		this.finish();
	}

	private void doHistory() {
		Intent intent = new Intent(this, HistoryActivity.class);
		startActivity(intent);
		this.finish();
	}

	private void doTagetSetting() {
		Intent intent = new Intent(this, SetTargetActivity.class);
		startActivity(intent);
	}

	private void doSystemSetting() {
		// Unit is flipped, shown and saved first, so the choice persists even when no device is
		// ready and the method returns early.
		setSelectedUnit();

		setUnitView(selectedUnit);
		saveUnitSetting();


		// Only a ready connection to a device with a screen receives the converted parameters;
		// otherwise the change stays local.
		if ((BleActivity.mState != BleActivity.STATE_READY) || !MainActivity.isHaveScreen) return;

		saveUnit = setting.getInt("saveUnit", 0);
		saveTargetUnit = setting.getInt("saveTargetUnit", 0);
		heightNum = setting.getString("height", "180");
		weightNum = setting.getString("weight", "70");
		strideNum = setting.getString("stride", "50");
		targetType = setting.getInt("targetType", 3);
		caloriesSetting = setting.getString("calories", "200");
		distanceSetting = setting.getString("distance", "3");
		minuteSetting = setting.getString("minute", "60");

		paceSetting = setting.getString("pace", "10000");
		// Converted values live only in the fields; the preferences keep the stored numbers and
		// their saveUnit and saveTargetUnit.
		if (selectedUnit == Constants.UNIT_IMPERAL && saveTargetUnit == Constants.UNIT_METRIC) {
			distanceSetting = "" + UnitConverter.kmToMile(distanceSetting);
		} else if (selectedUnit == Constants.UNIT_METRIC && saveTargetUnit == Constants.UNIT_IMPERAL) {
			distanceSetting = "" + UnitConverter.mileToKmNoRound(distanceSetting);
		}


		// Example: switching to imperial with saveUnit metric turns a stored height of 180 cm into
		// about 71 inches, inside the imperial range of 20 to 100, so checkHeight keeps it.
		if (selectedUnit == Constants.UNIT_IMPERAL && saveUnit == Constants.UNIT_METRIC) {
			heightNum = "" + UnitConverter.cmToInchRound(heightNum);
			weightNum = "" + UnitConverter.kgToPoundRound(weightNum);
			strideNum = "" + UnitConverter.cmToInchRound(strideNum);

		} else if (selectedUnit == Constants.UNIT_METRIC && saveUnit == Constants.UNIT_IMPERAL) {
			heightNum = "" + UnitConverter.inchToCmNoRound(heightNum);
			weightNum = "" + UnitConverter.poundToKgNoRound(weightNum);
			strideNum = "" + UnitConverter.inchToCmNoRound(strideNum);

		}
		Log.e(TAG, "doSystemSetting init setting : unit,height,weight,stride="
				+ selectedUnit + "," + heightNum + "," + weightNum + ","
				+ strideNum);
		// Clamping happens after conversion, so the bounds apply in the unit being sent.
		checkHeight();
		checkWeight();
		checkStride();


		for (int i = 0; i < 2; i++) {
			saveParameter2Device();
		}
		System.gc();

	}

	/**
	 * Clamps heightNum to 20–100 in imperial or 50–250 otherwise by replacing it with the bound as
	 * a string; an in-range value keeps its original text.
	 */
	public void checkHeight() {
		if (selectedUnit == Constants.UNIT_IMPERAL) {
			if (Double.parseDouble(heightNum) < 20) {
				heightNum = "20";
			} else if (Double.parseDouble(heightNum) > 100) {
				heightNum = "100";
			}
		} else {
			if (Double.parseDouble(heightNum) < 50) {
				heightNum = "50";
			} else if (Double.parseDouble(heightNum) > 250) {
				heightNum = "250";
			}
		}

	}

	/**
	 * Clamps weightNum to 60–500 in imperial or 30–250 otherwise; for example, an imperial "50"
	 * becomes "60".
	 */
	public void checkWeight() {
		if (selectedUnit == Constants.UNIT_IMPERAL) {
			if (Double.parseDouble(weightNum) < 60) {
				weightNum = "60";
			} else if (Double.parseDouble(weightNum) > 500) {
				weightNum = "500";
			}
		} else {
			if (Double.parseDouble(weightNum) < 30) {
				weightNum = "30";
			} else if (Double.parseDouble(weightNum) > 250) {
				weightNum = "250";
			}
		}

	}

	/**
	 * Clamps strideNum to 5–100 in imperial or 20–200 otherwise.
	 */
	public void checkStride() {
		if (selectedUnit == Constants.UNIT_IMPERAL) {
			if (Double.parseDouble(strideNum) < 5) {
				strideNum = "5";
			} else if (Double.parseDouble(strideNum) > 100) {
				strideNum = "100";
			}
		} else {
			if (Double.parseDouble(strideNum) < 20) {
				strideNum = "20";
			} else if (Double.parseDouble(strideNum) > 200) {
				strideNum = "200";
			}
		}

	}

	

	// Retries saving the unit; if every commit fails, the preferences are reset to defaults
	private void saveUnitSetting() {
		boolean temp = false;
		for (int i = 0; i < 10; i++) {
			temp = setting.edit().putInt("unit", selectedUnit).commit();
			if (temp == true)
				return;
			for (int j = 0; j < 100; j++) {
				;
			}
		}
		if (temp == false) {
			// Clearing first drops every key, including music, which the defaults below do not
			// restore, so it falls back to its read default.
			setting.edit().clear().commit();
			setting.edit().putString("height", "180").putString("weight", "70")
					.putString("stride", "50").putString("calories", "200")
					.putString("distance", "3").putString("minute", "60")
					.putString("pace", "10000").putInt("targetType", 3)
					.putInt("unit", 0).putInt("alert", 0)
					.putBoolean("findme", false).putInt("saveTargetUnit", 0)
					.putInt("saveUnit", 0).commit();
			// The view shows unit 0 to match the default just written, while selectedUnit keeps
			// its previous value.
			setUnitView(0);
			setAlert(AlertOn);
		}

	}

	/**
	 * Builds the packet from the current fields, so they must already hold parseable numbers, set
	 * by doSystemSetting or resetParameter. The target value comes from Formula in the selected
	 * unit.
	 */
	private void saveParameter2Device() {


		byte[] data = ByteUtil.buildParameterData(selectedUnit,
				Double.parseDouble(heightNum), Double.parseDouble(weightNum),
				Double.parseDouble(strideNum), targetType,
				Formula.getTargetValue(targetType, selectedUnit,
						caloriesSetting, distanceSetting, minuteSetting,
						paceSetting));

		// Like find-me, the screen device takes the OFS parameter characteristic and every other
		// device takes the CS one.
		if (Constants.DEVICE_NAME_SCREEN.equals(BleService.deviceName)) {
			BleActivity.mService.writeCharacristic(BleActivity.mDevice, data,
					BleService.OFS_SERVICE_UUID,
					BleService.OFS_CHAR_PARAM_N_UUID);
		} else {
			BleActivity.mService.writeCharacristic(BleActivity.mDevice, data,
					BleService.CS_SERVICE_UUID, BleService.CS_CHAR_PARAM_UUID);
		}

	}

	private void setSelectedUnit() {
		if (selectedUnit == Constants.UNIT_METRIC) {
			selectedUnit = 1;
		} else {
			selectedUnit = 0;
		}
	}
	private void setMusicState() {
		// Besides flipping the state, mutes the shared music stream whenever music ends up off and
		// unmutes it otherwise.
		if (musicState == Constants.MUSIC_OFF) {
			musicState = Constants.MUSIC_ON;
		} else {
			musicState = Constants.MUSIC_OFF;
		}
		MainActivity.audioManager.setStreamMute(AudioManager.STREAM_MUSIC,
				musicState == Constants.MUSIC_OFF);
	}

	// 参数重置
	private void doReset() {
		// Nothing is reset until the user confirms; the null negative listener just dismisses the
		// dialog.
		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.popup_title)
				.setMessage(R.string.msg_confirm_reset)
				.setPositiveButton(R.string.popup_yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								resetParameter();
							}
						}).setNegativeButton(R.string.popup_no, null).show();

	}

	// 重置参数
	private void resetParameter() {

		// These defaults match the fallbacks in initUnit and saveUnitSetting; initUnit then
		// redraws the views from them.
		setting.edit().putString("height", "180").putString("weight", "70")
				.putString("stride", "50").putString("calories", "200")
				.putString("distance", "3").putString("minute", "60")
				.putString("pace", "10000").putInt("targetType", 3)
				.putInt("unit", 0).putInt("alert", 0).putBoolean("findme", false).putInt("saveTargetUnit", 0)
					.putInt("saveUnit", 0).commit();
			initUnit();

		// When connected to a screen device, the same defaults are copied into the fields and sent
		// once, with no unit conversion needed because both saved units are reset to 0.
		if (BleActivity.mState == 12 && MainActivity.isHaveScreen) {
			selectedUnit = 0;
			heightNum = "180";
			weightNum = "70";
			strideNum = "50";

			targetType = Constants.SET_DEF_TARGET_TYPE;
			caloriesSetting = "200";
			distanceSetting = "3";
			minuteSetting = "60";
			paceSetting="10000";

			saveParameter2Device();
		}

	}

	// 从SQLite中删除所有数据
	private void deleteAllData() {
		DBHelper dbHelper = new DBHelper(this);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// 删除simple_sports_data中所有数据
		db.delete("simple_sports_data", null, null);
		db.close();
	}

	private void doMusicSetting() {
		setMusicState();
		setMusicView(musicState);
		saveMusicSetting();
	}

	private void saveMusicSetting() {
		setting.edit().putInt("music", musicState).commit();
	}

	private void doPhisicalSetting() {
		Intent intent = new Intent(this, SetPhisicalActivity.class);
		startActivity(intent);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registers this screen as MainActivity.topActivity only while it is in the foreground;
		// onPause clears it.
		MainActivity.topActivity = this;
		initUnit();
		Log.d(TAG, "onResume.topActivity= " + MainActivity.topActivity);
	};

	@Override
	protected void onPause() {
		super.onPause();
		MainActivity.topActivity = null;
	}

	@Override
	public void onParameterChanged() {

		initUnit();

	};

	@Override
	public void onStart() {
		super.onStart();
		// Google Analytics tracking is started here and stopped in onStop, pairing with the
		// visible lifetime.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	public void onDestroy() {
		Log.e(TAG, "onDestroy");
		super.onDestroy();
	}

}
