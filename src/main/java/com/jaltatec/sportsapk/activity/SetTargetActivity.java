/*
 * Lets the user pick one training target (calories, distance, pace or minutes) on a row of up to
 * five digit wheels. The target is stored in the "setting" preferences and, under a connection
 * condition, sent to the BLE device together with height, weight and stride. onCreate and
 * onParameterChanged both run init, which loads and clamps the values, labels the four buttons and
 * shows the wheels for the saved target type. Button clicks switch the active target and reload
 * its wheels, and a finished scroll copies the wheel digits back through doChange. doSave clamps,
 * persists and writes, then closes the screen.
 */
package com.jaltatec.sportsapk.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jaltatec.library.ble.BleActivity;
import com.jaltatec.library.ble.BleService;
import com.jaltatec.library.utils.CrashHandler;
import com.jaltatec.library.utils.NumberUtil;
import com.jaltatec.library.utils.UnitConverter;
import com.jaltatec.library.view.wheel.BaseWheelActivity;
import com.jaltatec.library.view.wheel.WheelView;
import com.jaltatec.sportsapk.BuildConfig;
import com.jaltatec.sportsapk.R;
import com.jaltatec.sportsapk.util.ByteUtil;
import com.jaltatec.sportsapk.util.Constants;
import com.jaltatec.sportsapk.util.Formula;
import com.google.analytics.tracking.android.EasyTracker;

/**
 * Set target.
 * 
 */
public class SetTargetActivity extends BaseWheelActivity implements
		ParameterChangeListener {

	private static final String TAG = "SetTargetActivity";
	/**
	 * Digits 0 to 9 are the default content of every wheel. getContent swaps in the shorter arrays
	 * below only for specific wheels of specific targets.
	 */
	private static final String[] values = new String[] { "0", "1", "2", "3",
			"4", "5", "6", "7", "8", "9" };
	/**
	 * Top-digit choices for pace and calories on any device other than the screen model, so those
	 * wheels reach at most 59999. checkPace and checkCalories apply that cap only to the no-screen
	 * name.
	 */
	private static final String[] pacevalues = new String[] { "0", "1", "2",
			"3", "4", "5" };
	private static final String[] caloriesvalues = new String[] { "0", "1", "2",
			"3", "4", "5" };
	/**
	 * These limits keep the minute wheels at or below 1439. The thousands wheel offers 0 or 1. The
	 * hundreds wheel offers 0 to 4 once thousands is 1. The tens wheel offers 0 to 3 once
	 * thousands is 1 and hundreds is above 3.
	 */
	private static final String[] minutevalues1000 = new String[] { "0", "1" };
	private static final String[] minutevalues100 = new String[] { "0", "1",
			"2", "3", "4" };
	private static final String[] minutevalues10 = new String[] { "0", "1",
			"2", "3" };

	/**
	 * Pace and calories use all five wheel slots, minutes the lowest four and distance the lowest
	 * two. Index 0 is the units digit for every target.
	 */
	private static final int WHEEL_COUNT = 5;

	private static final int WHEEL_INDEX_PACE10000 = 4;
	private static final int WHEEL_INDEX_PACE1000 = 3;
	private static final int WHEEL_INDEX_PACE100 = 2;
	private static final int WHEEL_INDEX_PACE10 = 1;
	private static final int WHEEL_INDEX_PACE1 = 0;

	private static final int WHEEL_INDEX_CALORIES10000 = 4;
	private static final int WHEEL_INDEX_CALORIES1000 = 3;
	private static final int WHEEL_INDEX_CALORIES100 = 2;
	private static final int WHEEL_INDEX_CALORIES10 = 1;
	private static final int WHEEL_INDEX_CALORIES1 = 0;
	private static final int WHEEL_INDEX_DISTANCE10 = 1;
	private static final int WHEEL_INDEX_DISTANCE1 = 0;
	private static final int WHEEL_INDEX_MINUTE1000 = 3;
	private static final int WHEEL_INDEX_MINUTE100 = 2;
	private static final int WHEEL_INDEX_MINUTE10 = 1;
	private static final int WHEEL_INDEX_MINUTE1 = 0;

	/**
	 * findView fills this array from wheel_0 to wheel_4, so the array index equals the digit
	 * position. Every target shares these same five views.
	 */
	WheelView wheels[] = new WheelView[WHEEL_COUNT];

	private SharedPreferences setting;
	private TextView promptTv;
	private Button distanceBtn, paceBtn, caloriesBtn, minuteBtn;
	private String distanceNum, caloriesNum, paceNum, minuteNum, heightNum,
			weightNum, strideNum;
	private int targetType;
	private int saveTargetUnit, selectUnit, saveUnit;
	/**
	 * Passed to every setIntValue call. It is false after onCreate and onParameterChanged, and
	 * true once a button is clicked or a scroll ends.
	 */
	private boolean scroll;

	/**
	 * setChange resets runCount and posts runnable after 10 ms. runnable calls setChangeTarget
	 * only on its first run and then removes itself from the handler.
	 */
	final Handler handler = new Handler();
	int runCount;
	Runnable runnable = new Runnable() {
		public void run() {
			runCount = runCount + 1;
			if (runCount == 1) {
				setChangeTarget();
				handler.removeCallbacks(this);
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_target);
		CrashHandler.getInstance().init(this);
		System.gc();
		scroll = false;
		init();
	}

	/**
	 * Order matters here. findView must supply the views that initBtnText labels, and initSetting
	 * must load targetType before initWheel picks which wheels to show.
	 */
	private void init() {
		findView();
		initSetting();
		initBtnText();
		initWheel();
	}

	/**
	 * Shows the wheels of the loaded target type. An unknown type leaves the wheels as they are.
	 */
	private void initWheel() {
		switch (targetType) {
		case Constants.TARGET_CALORIES:
			doCalories();
			break;
		case Constants.TARGET__DISTANCE:
			doDistance();
			break;
		case Constants.TARGET_PACE:
			doPace();
			break;
		case Constants.TARGET_MINUTE:
			doMinute();
			break;
		default:
			break;
		}
	}

	/**
	 * Loads the saved target values and body measures. It converts them when the display unit
	 * differs from the unit they were stored in, then clamps the four target values.
	 */
	private void initSetting() {
		setting = getSharedPreferences("setting",
				Context.MODE_PRIVATE);

		selectUnit = setting.getInt("unit", 0);
		saveUnit = setting.getInt("saveUnit", 0);
		saveTargetUnit = setting.getInt("saveTargetUnit", 0);
		targetType = setting.getInt("targetType", 3);
		caloriesNum = setting.getString("calories", "200");
		distanceNum = setting.getString("distance", "3");
		minuteNum = setting.getString("minute", "60");
		paceNum = setting.getString("pace", "10000");
		heightNum = setting.getString("height", "180");
		weightNum = setting.getString("weight", "70");
		strideNum = setting.getString("stride", "50");
		if (BuildConfig.DEBUG)
			Log.d(TAG, String.format(
					"debug: selectUnit=%d, saveUnit=%d, saveTargetUnit=%d",
					selectUnit, saveUnit, saveTargetUnit));
		// A stored type beyond TARGET_MINUTE falls back to the default type.
		if (targetType > Constants.TARGET_MINUTE) {
			targetType = Constants.SET_DEF_TARGET_TYPE;
		}
		// unit 1 is imperial, 0 is metric
		if (selectUnit == Constants.UNIT_IMPERAL
				&& saveTargetUnit == Constants.UNIT_METRIC) {
			// Distance carries its own stored unit, saveTargetUnit, and is converted only when
			// that differs from selectUnit. saveSetting later stores selectUnit as the new
			// saveTargetUnit.
			distanceNum = "" + UnitConverter.kmToMile(distanceNum);
		} else if (selectUnit == Constants.UNIT_METRIC
				&& saveTargetUnit == Constants.UNIT_IMPERAL) {
			distanceNum = "" + UnitConverter.mileToKmNoRound(distanceNum);
		}
		// Height, weight and stride follow saveUnit instead, which this screen only reads.
		// Converting to imperial rounds, while converting to metric keeps the fraction.
		if (selectUnit == Constants.UNIT_IMPERAL
				&& saveUnit == Constants.UNIT_METRIC) {
			heightNum = "" + UnitConverter.cmToInchRound(heightNum);
			weightNum = "" + UnitConverter.kgToPoundRound(weightNum);
			strideNum = "" + UnitConverter.cmToInchRound(strideNum);
			if (BuildConfig.DEBUG)
				Log.d(TAG, "init setting imperial: height,weight,stride="
						+ heightNum + "," + weightNum + "," + strideNum);
		} else if (selectUnit == Constants.UNIT_METRIC
				&& saveUnit == Constants.UNIT_IMPERAL) {
			heightNum = "" + UnitConverter.inchToCmNoRound(heightNum);
			weightNum = "" + UnitConverter.poundToKgNoRound(weightNum);
			strideNum = "" + UnitConverter.inchToCmNoRound(strideNum);
			if (BuildConfig.DEBUG)
				Log.d(TAG, "init setting metric: height,weight,stride="
						+ heightNum + "," + weightNum + "," + strideNum);
		}
		if (BuildConfig.DEBUG)
			Log.d(TAG,
					String.format(
							"initSetting: selectUnit=%d, targetType=%d, caloriesNum=%s, distanceNum=%s, minuteNum=%s, paceNum=%s, heightNum=%s, weightNum=%s, strideNum=%s",
							selectUnit, targetType, caloriesNum, distanceNum,
							minuteNum, paceNum, heightNum, weightNum, strideNum));

		// Clamping runs after the unit conversion, so a converted distance is also held to 0..99.
		// For example, a stored minute of "2000" becomes "1439".
		checkPace();
		checkDistance();
		checkCalories();
		checkMinute();
	}

	/**
	 * Labels all four buttons from the loaded values and marks the one for targetType. The prompt
	 * text depends on which device name was detected.
	 */
	private void initBtnText() {
		setpromptText();

		setDistenceBtnText(distanceNum);
		setCaloriesBtnText(caloriesNum);
		setPaceBtnText(paceNum);
		setMinuteBtnText(minuteNum);

		setSelected(getViewByTargetType(targetType));
	}

	private void findView() {
		promptTv = (TextView) findViewById(R.id.target_scope);
		distanceBtn = (Button) findViewById(R.id.btn_distance);
		caloriesBtn = (Button) findViewById(R.id.btn_calories);
		paceBtn = (Button) findViewById(R.id.btn_pace);
		minuteBtn = (Button) findViewById(R.id.btn_minute);

		wheels[WHEEL_INDEX_PACE10000] = (WheelView) findViewById(R.id.wheel_4);
		wheels[WHEEL_INDEX_PACE1000] = (WheelView) findViewById(R.id.wheel_3);
		wheels[WHEEL_INDEX_PACE100] = (WheelView) findViewById(R.id.wheel_2);
		wheels[WHEEL_INDEX_PACE10] = (WheelView) findViewById(R.id.wheel_1);
		wheels[WHEEL_INDEX_PACE1] = (WheelView) findViewById(R.id.wheel_0);
	}

	/**
	 * Maps a target type to its button. Any unknown type selects the pace button.
	 */
	private Button getViewByTargetType(int targetType) {
		Button v;
		switch (targetType) {
		case Constants.TARGET_CALORIES:
			v = caloriesBtn;
			break;
		case Constants.TARGET__DISTANCE:
			v = distanceBtn;
			break;
		case Constants.TARGET_PACE:
			v = paceBtn;
			break;
		case Constants.TARGET_MINUTE:
			v = minuteBtn;
			break;
		default:
			v = paceBtn;
			break;
		}
		return v;
	}

	private void setpromptText() {
		if (Constants.DEVICE_NAME_SCREEN.equals(BleService.deviceName)) {
			promptTv.setText(R.string.target_scope_string_1);
		} else {
			promptTv.setText(R.string.target_scope_string);
		}
	}

	/**
	 * The unit label is miles or kilometres according to selectUnit. The value must parse as an
	 * int; wheel strings with leading zeros such as "05" do.
	 */
	private void setDistenceBtnText(String value) {
		String unit;
		if (selectUnit == Constants.UNIT_IMPERAL) {
			unit = getString(R.string.mi);
		} else {
			unit = getString(R.string.km);
		}
		String str = getString(R.string.setting_distance,
				Integer.parseInt(value), unit);
		distanceBtn.setText(str);
	}

	private void setCaloriesBtnText(String value) {
		String str = getString(R.string.setting_calories,
				Integer.parseInt(value));
		caloriesBtn.setText(str);
	}

	/**
	 * When the value does not parse as an int, the label falls back to showing 1000 and the error
	 * is logged.
	 */
	private void setPaceBtnText(String value) {
		String str = getString(R.string.setting_pace, 1000);
		try {
			str = getString(R.string.setting_pace, Integer.parseInt(value));
		} catch (Exception e) {
			Log.e(TAG, "setPaceBtnText", e);
		}
		paceBtn.setText(str);
	}

	private void setMinuteBtnText(String value) {
		String str = getString(R.string.setting_minute, Integer.parseInt(value));
		minuteBtn.setText(str);
	}

	/**
	 * Handles clicks on the target screen buttons.
	 */
	public void onClick(View v) {
		// After any button click, later setIntValue calls receive scroll as true.
		scroll = true;
		// detach wheel listeners before the wheels are changed
		for (int i = 0; i < WHEEL_COUNT; i++) {
			wheels[i].removeChangingListener(this);
			wheels[i].removeScrollingListener(this);
		}
		switch (v.getId()) {
		case R.id.btn_target_cancel:
			// Cancel only finishes the screen. Edits live in the fields and reach the preferences
			// only through doSave.
			doCancel();
			break;
		case R.id.btn_target_save:
			doSave();
			break;
		case R.id.btn_pace:
			doPace();
			break;
		case R.id.btn_distance:
			doDistance();
			break;
		case R.id.btn_calories:
			doCalories();
			break;
		case R.id.btn_minute:
			doMinute();
			break;
		default:
			break;
		}
	}

	/**
	 * Clamps before showing the five pace wheels, so the digits spread over them stay within the
	 * device's cap.
	 */
	private void doPace() {
		checkPace();
		targetType = Constants.TARGET_PACE;
		setSelected(paceBtn);
		showWheel(WHEEL_INDEX_PACE10000, WHEEL_INDEX_PACE1000,
				WHEEL_INDEX_PACE100, WHEEL_INDEX_PACE10, WHEEL_INDEX_PACE1);
		setStringValue(paceNum);
	}

	/**
	 * Clamps paceNum to 0..99999 for the screen device or 0..59999 for the no-screen device. Other
	 * names get only the lower bound. For example, "70000" on the no-screen device becomes
	 * "59999". A non-numeric value makes Double.parseDouble throw.
	 */
	public void checkPace() {
		if (Double.parseDouble(paceNum) < 0) {
			paceNum = "0";
		} else if (Constants.DEVICE_NAME_SCREEN.equals(BleService.deviceName)) {
			if (Double.parseDouble(paceNum) > 99999) {
				paceNum = "99999";
			}
		} else if (Constants.DEVICE_NAME_NO_SCREEN.equals(BleService.deviceName)) {
			if (Double.parseDouble(paceNum) > 59999) {
				paceNum = "59999";
			}
		}
	}

	/**
	 * Clamps distance to 0..99, the largest value two digit wheels can show.
	 */
	public void checkDistance() {
		if (Double.parseDouble(distanceNum) < 0) {
			distanceNum = "0";
		} else if (Double.parseDouble(distanceNum) > 99) {
			distanceNum = "99";
		}
	}

	/**
	 * Applies the same bounds as checkPace to caloriesNum.
	 */
	public void checkCalories() {
		if (Double.parseDouble(caloriesNum) < 0) {
			caloriesNum = "0";
		} else if (Constants.DEVICE_NAME_SCREEN.equals(BleService.deviceName)) {
			if (Double.parseDouble(caloriesNum) > 99999) {
				caloriesNum = "99999";
			}
		} else if (Constants.DEVICE_NAME_NO_SCREEN.equals(BleService.deviceName)) {
			if (Double.parseDouble(caloriesNum) > 59999) {
				caloriesNum = "59999";
			}
		}
	}

	/**
	 * Clamps minutes to 0..1439, the largest value the minute wheel limits in getContent allow.
	 */
	public void checkMinute() {
		if (Double.parseDouble(minuteNum) < 0) {
			minuteNum = "0";
		} else if (Double.parseDouble(minuteNum) > 1439) {
			minuteNum = "1439";
		}
	}

	/**
	 * Clears the selected state and the left check icon on all four buttons, then sets both only
	 * on v.
	 */
	private void setSelected(Button v) {
		paceBtn.setSelected(false);
		paceBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		caloriesBtn.setSelected(false);
		caloriesBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		distanceBtn.setSelected(false);
		distanceBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		minuteBtn.setSelected(false);
		minuteBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		v.setSelected(true);
		v.setCompoundDrawablesWithIntrinsicBounds(R.drawable.check, 0, 0, 0);
	}

	/**
	 * Follows the same flow as doPace over the same five wheel slots.
	 */
	private void doCalories() {
		checkCalories();
		targetType = Constants.TARGET_CALORIES;
		setSelected(caloriesBtn);
		showWheel(WHEEL_INDEX_CALORIES10000, WHEEL_INDEX_CALORIES1000,
				WHEEL_INDEX_CALORIES100, WHEEL_INDEX_CALORIES10,
				WHEEL_INDEX_CALORIES1);
		setStringValue(caloriesNum);
	}

	/**
	 * Shows only the lowest four wheels. Their choices come from getContent, which reads
	 * minuteNum.
	 */
	private void doMinute() {
		checkMinute();
		targetType = Constants.TARGET_MINUTE;
		setSelected(minuteBtn);
		showWheel(WHEEL_INDEX_MINUTE1000, WHEEL_INDEX_MINUTE100,
				WHEEL_INDEX_MINUTE10, WHEEL_INDEX_MINUTE1);
		setStringValue(minuteNum);
	}

	/**
	 * Only the units and tens wheels are shown.
	 */
	private void doDistance() {
		checkDistance();
		targetType = Constants.TARGET__DISTANCE;
		setSelected(distanceBtn);
		showWheel(WHEEL_INDEX_DISTANCE10, WHEEL_INDEX_DISTANCE1);
		setStringValue(distanceNum);
	}

	private void doCancel() {
		finish();
	}

	/**
	 * Every target is clamped, not just the active one, because all four are stored. Preferences
	 * are written twice. Device parameters are also written twice, but only when
	 * BleActivity.mState is 12 and MainActivity.isHaveScreen is true, and before the screen
	 * closes.
	 */
	private void doSave() {
		checkPace();
		checkCalories();
		checkMinute();
		checkDistance();
		for (int i = 0; i < 2; i++) {
			saveSetting();
		}
		if (BleActivity.mState == 12 && MainActivity.isHaveScreen) {
			for (int i = 0; i < 2; i++) {
				saveParameter2Device();
			}
		}
		finish();
	}

	/**
	 * Stores all four target values and the type. saveTargetUnit records which unit the distance
	 * is in, for the conversion in initSetting on the next load. Height, weight and stride are not
	 * stored here.
	 */
	private void saveSetting() {
		setting.edit()
				.putString("distance", distanceNum)
				.putString("calories", caloriesNum)
				.putString("pace", paceNum)
				.putString("minute", minuteNum)
				.putInt("targetType", targetType)
				.putInt("saveTargetUnit", selectUnit)
				.commit();
	}

	/**
	 * Packs unit, height, weight, stride, target type and the target value from
	 * Formula.getTargetValue into one payload. Height, weight and stride must parse as doubles.
	 */
	private void saveParameter2Device() {
		byte[] data = ByteUtil.buildParameterData(selectUnit,
				Double.parseDouble(heightNum), Double.parseDouble(weightNum),
				Double.parseDouble(strideNum), targetType,
				Formula.getTargetValue(targetType, selectUnit, caloriesNum,
						distanceNum, minuteNum, paceNum));
		Log.e(TAG,
				String.format(
						"saveParameter2Device:targetType=%d,selectUnit=%d,caloriesNum=%s,distanceNum=%s,minuteNum=%s,paceNum=%s",
						targetType, selectUnit, caloriesNum, distanceNum,
						minuteNum, paceNum));
		// The screen device takes parameters on the OFS characteristic. Every other name uses the
		// CS characteristic.
		if (Constants.DEVICE_NAME_SCREEN.equals(BleService.deviceName)) {
			BleActivity.mService.writeCharacristic(BleActivity.mDevice, data,
					BleService.OFS_SERVICE_UUID,
					BleService.OFS_CHAR_PARAM_N_UUID);
		} else {
			BleActivity.mService.writeCharacristic(BleActivity.mDevice, data,
					BleService.CS_SERVICE_UUID, BleService.CS_CHAR_PARAM_UUID);
		}
	}

	/**
	 * Copies the current wheel digits into the string of the active target and relabels its
	 * button. It is called each time a scroll finishes.
	 */
	private void doChange() {
		switch (targetType) {
		case Constants.TARGET_CALORIES:
			caloriesNum = getStringValue();
			setCaloriesBtnText(caloriesNum);
			break;
		case Constants.TARGET__DISTANCE:
			distanceNum = getStringValue();
			setDistenceBtnText(distanceNum);
			break;
		case Constants.TARGET_PACE:
			paceNum = getStringValue();
			setPaceBtnText(paceNum);
			break;
		case Constants.TARGET_MINUTE:
			minuteNum = getStringValue();
			setMinuteBtnText(minuteNum);
		default:
			break;
		}
	}

	@Override
	public void onParameterChanged() {
		scroll = false;
		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// MainActivity's static topActivity points at this screen only between onResume and
		// onPause.
		MainActivity.topActivity = this;
	};

	@Override
	protected void onPause() {
		Log.d(TAG, "onPause");
		super.onPause();
		MainActivity.topActivity = null;
		// Detaches this activity from all five wheels when the screen is left.
		for (int i = 0; i < WHEEL_COUNT; i++) {
			wheels[i].removeChangingListener(this);
			wheels[i].removeScrollingListener(this);
		}
	}

	@Override
	protected String getStringValue() {
		StringBuffer sb = new StringBuffer();
		// cases fall through: digits are appended from the highest wheel down
		switch (targetType) {
		case Constants.TARGET_CALORIES:
		case Constants.TARGET_PACE:
			sb.append(getStringValue(WHEEL_INDEX_PACE10000));
		case Constants.TARGET_MINUTE:
			sb.append(getStringValue(WHEEL_INDEX_MINUTE1000));
			sb.append(getStringValue(WHEEL_INDEX_MINUTE100));
		case Constants.TARGET__DISTANCE:
			sb.append(getStringValue(WHEEL_INDEX_DISTANCE10));
			sb.append(getStringValue(WHEEL_INDEX_DISTANCE1));
			break;
		default:
			break;
		}
		return sb.toString();
	}

	@Override
	protected void setStringValue(String value) {
		switch (targetType) {
		case Constants.TARGET_CALORIES:
			setCaloriesWheelValue(value);
			break;
		case Constants.TARGET__DISTANCE:
			setDistanceWheelValue(value);
			break;
		case Constants.TARGET_PACE:
			setPaceWheelValue(value);
			break;
		case Constants.TARGET_MINUTE:
			setMinuteWheelValue(value);
		default:
			break;
		}
	}

	private void setCaloriesWheelValue(String value) {
		setIntValue(NumberUtil.getBit10000(value), WHEEL_INDEX_CALORIES10000, scroll);
		setIntValue(NumberUtil.getBit1000(value), WHEEL_INDEX_CALORIES1000, scroll);
		setIntValue(NumberUtil.getBit100(value), WHEEL_INDEX_CALORIES100, scroll);
		setIntValue(NumberUtil.getBit10(value), WHEEL_INDEX_CALORIES10, scroll);
		setIntValue(NumberUtil.getBit1(value), WHEEL_INDEX_CALORIES1, scroll);
	}

	private void setMinuteWheelValue(String value) {
		setIntValue(NumberUtil.getBit1000(value), WHEEL_INDEX_MINUTE1000, scroll);
		setIntValue(NumberUtil.getBit100(value), WHEEL_INDEX_MINUTE100, scroll);
		setIntValue(NumberUtil.getBit10(value), WHEEL_INDEX_MINUTE10, scroll);
		setIntValue(NumberUtil.getBit1(value), WHEEL_INDEX_MINUTE1, scroll);
	}

	private void setPaceWheelValue(String value) {
		setIntValue(NumberUtil.getBit10000(value), WHEEL_INDEX_PACE10000, scroll);
		setIntValue(NumberUtil.getBit1000(value), WHEEL_INDEX_PACE1000, scroll);
		setIntValue(NumberUtil.getBit100(value), WHEEL_INDEX_PACE100, scroll);
		setIntValue(NumberUtil.getBit10(value), WHEEL_INDEX_PACE10, scroll);
		setIntValue(NumberUtil.getBit1(value), WHEEL_INDEX_PACE1, scroll);
	}

	private void setDistanceWheelValue(String value) {
		setIntValue(NumberUtil.getBit10(value), WHEEL_INDEX_DISTANCE10, scroll);
		setIntValue(NumberUtil.getBit1(value), WHEEL_INDEX_DISTANCE1, scroll);
	}

	@Override
	protected String[] getContent(int wheelIndex) {
		String[] str = values;
		switch (targetType) {
		case Constants.TARGET_CALORIES:
			switch (wheelIndex) {
			case WHEEL_INDEX_CALORIES10000:
				if (Constants.DEVICE_NAME_SCREEN.equals(BleService.deviceName)) {
					str = values;
				}else {
					str = caloriesvalues;
				}
				break;
			}
			break;
		case Constants.TARGET_PACE:
			switch (wheelIndex) {
			case WHEEL_INDEX_PACE10000:
				if (Constants.DEVICE_NAME_SCREEN.equals(BleService.deviceName)) {
					str = values;
				}else {
					str = pacevalues;
				}
				break;
			}
			break;
		case Constants.TARGET_MINUTE:
			switch (wheelIndex) {
			// The tens wheel narrows to 0..3 only when minuteNum's thousands digit is 1 and its
			// hundreds digit is above 3.
			case WHEEL_INDEX_MINUTE10:
				if (NumberUtil.getBit1000(minuteNum) == 1 && NumberUtil.getBit100(minuteNum) > 3)
					str = minutevalues10;
				break;
			case WHEEL_INDEX_MINUTE100:
				if (NumberUtil.getBit1000(minuteNum) == 1)
					str = minutevalues100;
				break;
			case WHEEL_INDEX_MINUTE1000:
				// The thousands wheel always offers only 0 or 1.
				str = minutevalues1000;
				break;
			}
		}
		return str;
	}

	@Override
	protected WheelView getWheel(int wheelIndex) {
		return wheels[wheelIndex];
	}

	@Override
	protected int getWheelCount() {
		return WHEEL_COUNT;
	}

	@Override
	public void onScrollingFinished(WheelView wheel) {
		scroll = true;
		doChange();
		setChange();
	}

	/**
	 * The 10 ms post lets the current scroll callback return before the wheels are shown again.
	 * runCount is reset so the runnable acts exactly once.
	 */
	protected void setChange() {
		int index = targetType;
		runCount = 0;
		handler.postDelayed(runnable, 10);

	}

	/**
	 * Only the minute target is redrawn, because only its wheel choices depend on its own value.
	 */
	protected void setChangeTarget() {
		switch (targetType) {
		case Constants.TARGET_MINUTE:
			showWheel(WHEEL_INDEX_MINUTE1000, WHEEL_INDEX_MINUTE100,
					WHEEL_INDEX_MINUTE10, WHEEL_INDEX_MINUTE1);
			setStringValue(minuteNum);
			break;

		default:
			break;
		}

	}

	/**
	 * Reports the screen's start and stop to EasyTracker for analytics.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

}
