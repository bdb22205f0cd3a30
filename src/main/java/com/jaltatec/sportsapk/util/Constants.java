/*
 * Holds shared constant values for the app: the device name that sets the parameter packet size,
 * unit and target-type codes, preference keys with their string defaults, scale factors and unit
 * conversion ratios. ByteUtil.buildParameterData compares the connected device name with
 * DEVICE_NAME_SCREEN and encodes values with these scales, and Formula's switches and unit checks
 * rely on these codes.
 */
package com.jaltatec.sportsapk.util;

public class Constants {

	// BLE
	public static final boolean IS_RUN_ON_PHONE = false;
	public static final String DEBUG_DEVICE_ADDRESS = null;

	// Device Name 
	public static final String DEVICE_NAME_SCREEN = "PD198N";
	public static final String DEVICE_NAME_NO_SCREEN = "ITONPe";

	// UNIT
    public static final int UNIT_METRIC = 0;
    /**
     * Formula converts only when the unit equals 1; any other value, including 0, takes the metric
     * path.
     */
    public static final int UNIT_IMPERAL = 1;


	// ANDROID
	public static final int ANDROID_17 = 17; // ANDROID 4.2.2
	public static final int ANDROID_18 = 18; // ANDROID 4.3

	// PAGE
	public static final int PAGE_SIZE = 8;

	// GATT TIME INTERVAL
	public static final long GATT_TIME_INTERVAL = 300; // msec

	/** Sharedpreferences Setting File: setting */
	public static final String SETTING_FILE_NAME = "setting";
	/**
	 * These are keys in the preference file named by SETTING_FILE_NAME, so renaming one leaves
	 * values saved under the old key unread.
	 */
	public static final String SET_STATE = "state";
	public static final String SET_TARGET_TYPE = "targetType";
	public static final String SET_SAVE_UNIT = "saveUnit";
	public static final String SET_PHSICAL_TYPE = "phsicalType";
	
	public static final String SET_FINDME = "findme";
	
	public static final String SET_UNIT = "unit";
	/** Target UNIT */
	public static final String SET_SAVE_TARGET_UNIT = "saveTargetUnit";
	
	public static final String SET_CALORIES = "calories";
	public static final String SET_DISTANCE = "distance";
	public static final String SET_PACE = "pace";
	public static final String SET_MINUTE = "minute"; // minute

	public static final String SET_HEIGHT = "height";
	public static final String SET_WEIGHT = "weight";
	public static final String SET_STRIDE = "stride";

	public static final String SET_ALERT = "alert";
	public static final String SET_MUSIC = "music";

	// DEFAULT MUSIC ON
	public final static int SET_DFT_MUSIC = 1;
	
	// DEFAULT FINDME OFF
	public final static boolean SET_DFT_FINDME = false;
	/**
	 * Defaults are strings because Formula parses them; getTargetValue uses Integer.parseInt, so a
	 * default like "3.5" would throw there.
	 */
	public static final String SET_DFT_HEIGHT = "180";
	public static final String SET_DFT_WEIGHT = "70";
	public static final String SET_DFT_STRIDE = "50";
	public static final int SET_DEF_TARGET_TYPE = Constants.TARGET_PACE;
	public static final String SET_DFT_CALORIES = "200";
	public static final String SET_DFT_DISTANCE = "3";
	public static final String SET_DFT_PACE = "10000";
	public static final String SET_DFT_MINUTE = "60";
	public static final int SET_DFT_UNIT = UNIT_METRIC;

	// target type
	public static final int TARGET_CALORIES = 1;
	/**
	 * A target code is written into byte 6 of the parameter packet and selects a Formula case;
	 * TARGET_PACE compares the step count, e.g. 5000 of "10000" gives 0.5.
	 */
	public static final int TARGET__DISTANCE = 2;
	public static final int TARGET_PACE = 3;
	public static final int TARGET_MINUTE = 4;

	// pedometer type
	public static final int TYPE_HEIGHT = 0;
	public static final int TYPE_WEIGHT = 1;
	public static final int TYPE_STRIDE = 2;
	
	// historical record
	public static final int HISTORY_RECORD_MAX = 35;
	public static final int HISTORY_RECORD_N_MAX = 240;
	
	// parameter scale
	public final static int PARAMETER_STRIDE_SCALE = 10;
	/**
	 * A weight of 70.5 kg becomes 705, sent little-endian as 0xC1, 0x02; values above 6553.5
	 * overflow the 16-bit field.
	 */
	public final static int PARAMETER_WEIGHT_SCALE = 10;
	
	// PATTERN
	public static final String STRING_PATTERN = "{0}:  {1}  {2}";
	
	// unit transition
	public final static double KM_TO_MILE = 0.62137119223733;
	/**
	 * getDistanceKmOrMi multiplies by KM_TO_MILE, e.g. 5 km gives about 3.107 mi.
	 */
	public final static double M_TO_FOOT = 3.2808398950131;
	public final static double M_TO_INCH = 39.370078740157474;
	public final static double KG_TO_POUND = 2.2046226218488;
	public final static double CM_TO_INCH = 0.39370078740157477;
	public final static int FOOT_TO_INCH = 12;
	
	public final static int ALERT_OFF = 0;
	public final static int ALERT_ON = 1;
	
	public final static int MUSIC_OFF = 0;
	public final static int MUSIC_ON = 1;
}
