/*
 * Lets the user edit height, weight and stride on up to four scroll wheels, in metric or imperial
 * units, and saves them to shared preferences and, when connected, to the wearable over BLE.
 * onCreate loads the stored values, converts and clamps them to the current unit, labels the three
 * buttons and opens the wheels for the field named by phsicalType. A button click picks the field.
 * Each finished scroll reads the wheels back into heightNum, weightNum or strideNum, relabels the
 * button, and shortly after redraws the wheels, because each wheel's choices depend on the digits
 * already chosen. Save clamps, persists and may push a parameter packet to the device.
 */
package com.jaltatec.sportsapk.activity;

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
import com.jaltatec.sportsapk.R;
import com.jaltatec.sportsapk.util.ByteUtil;
import com.jaltatec.sportsapk.util.Constants;
import com.jaltatec.sportsapk.util.Formula;
import com.google.analytics.tracking.android.EasyTracker;

public class SetPhisicalActivity extends BaseWheelActivity implements
        ParameterChangeListener {
    /**
     * Log tag shared by every Log.d call in this activity.
     */
    private static final String TAG = SetPhisicalActivity.class.getSimpleName();

    /**
     * Shows the allowed ranges text, picked in setPhisicalScope from selectUnit.
     */
    private TextView phisical_scope;
    private Button heightBtn;
    private Button weightBtn;
    private Button strideBtn;
    /**
     * The four wheels are shared by all three fields: each group of WHEEL_INDEX_* constants below
     * numbers the same slots 0 to 3, so which meaning a slot has depends on setType and selectUnit
     * at the time.
     */
    private final WheelView[] wheels = new WheelView[WHEEL_COUNT];

    private static final int WHEEL_COUNT = 4;

    /**
     * Metric stride slots. Slot 0 is labelled as a decimal digit, but doStride only shows slots 3,
     * 2 and 1.
     */
    private static final int WHEEL_INDEX_STRIDE_CM_DIGIT = 0;
    private static final int WHEEL_INDEX_STRIDE_CM1 = 1;
    private static final int WHEEL_INDEX_STRIDE_CM10 = 2;
    private static final int WHEEL_INDEX_STRIDE_CM100 = 3;

    /**
     * Weight slots, the same layout for kilograms and pounds.
     */
    private static final int WHEEL_INDEX_WEIGHT_DIGIT = 0;
    private static final int WHEEL_INDEX_WEIGHT1 = 1;
    private static final int WHEEL_INDEX_WEIGHT10 = 2;
    private static final int WHEEL_INDEX_WEIGHT100 = 3;

    /**
     * Metric height uses three slots: hundreds, tens and ones of centimetres.
     */
    private static final int WHEEL_INDEX_HEIGHT_CM1 = 0;
    private static final int WHEEL_INDEX_HEIGHT_CM10 = 1;
    private static final int WHEEL_INDEX_HEIGHT_CM100 = 2;

    /**
     * Imperial height uses slot 0 for inches and slot 1 for feet, read back through
     * footInchToInch.
     */
    private static final int WHEEL_INDEX_HEIGHT_INCH = 0;
    private static final int WHEEL_INDEX_HEIGHT_FEET = 1;

    private static final int WHEEL_INDEX_STRIDE_INCH = 0;
    private static final int WHEEL_INDEX_STRIDE_FEET = 1;
    /**
     * setType values name the field the wheels are editing. phsicalType, read from preferences,
     * uses the same numbers to pick the field shown first.
     */
    private static final int SET_HEIGHT = 0;

    private static final int SET_STRIDE = 2;
    private static final int SET_WEIGHT = 1;

    private int setType;
    /**
     * The current values as decimal strings in the unit given by selectUnit. These are the values
     * that get saved, and the wheel choice lists are worked out from them.
     */
    private String heightNum, weightNum, strideNum;
    private static final String[] NUMBER_VALUES = new String[] { "0", "1", "2",
            "3", "4", "5", "6", "7", "8", "9" };
    private static final String[] FOOT_VALUES = new String[] { "1", "2", "3",
            "4", "5", "6", "7", "8" };
    private static final String[] INCH_VALUES = new String[] { "0", "1", "2",
            "3", "4", "5", "6", "7", "8", "9", "10", "11" };
    /**
     * Inch choices when height is at 1 foot: 8 to 11, so the lowest height is 1 ft 8 in = 20
     * inches, matching the imperial minimum in checkHeight.
     */
    private static final String[] INCH_VALUES1 = new String[] { "8", "9", "10",
            "11" };
    /**
     * Inch choices when height or stride is at 8 feet: 0 to 4, so the top is 8 ft 4 in = 100
     * inches, the imperial maximum in checkHeight and checkStride.
     */
    private static final String[] INCH_VALUES2 = new String[] { "0", "1", "2",
            "3", "4" };
    private static final String[] DIGIT_VALUES = new String[] { ".0", ".1",
            ".2", ".3", ".4", ".5", ".6", ".7", ".8", ".9" };

    private static final String[] HEIGHT100_VALUES = new String[] { "0", "1",
            "2" };
    private static final String[] HEIGHT10_VALUES = new String[] { "0", "1",
            "2", "3", "4", "5" };
    /**
     * Tens choices for metric height when the hundreds value is 0: 5 to 9, which keeps the lowest
     * height at 50 cm.
     */
    private static final String[] HEIGHT10_VALUES1 = new String[] { "5", "6",
            "7", "8", "9" };
    /**
     * A single "0" choice, used to pin the ones wheel at the upper boundary, for example 250 cm.
     */
    private static final String[] HEIGHT1_VALUES = new String[] { "0" };

    private static final String[] WEIGHT100_VALUES = new String[] { "0", "1",
            "2" };
    /**
     * Pound hundreds run from 0 to 5 so the wheels can reach the 500 lb maximum.
     */
    private static final String[] WEIGHT100_VALUES_POUND = new String[] { "0",
            "1", "2", "3", "4", "5" };
    private static final String[] WEIGHT10_VALUES = new String[] { "0", "1",
            "2", "3", "4", "5" };
    /**
     * Metric weight tens when hundreds is 0: 3 to 9, for the 30 kg minimum.
     */
    private static final String[] WEIGHT10_VALUES1 = new String[] { "3", "4",
            "5", "6", "7", "8", "9" };
    /**
     * Pound tens when hundreds is 0: 6 to 9, for the 60 lb minimum.
     */
    private static final String[] WEIGHT10_VALUES_POUND = new String[] { "6",
            "7", "8", "9" };
    private static final String[] WEIGHT1_VALUES = new String[] { "0" };

    private static final String[] STRIDE100_VALUES = new String[] { "0", "1",
            "2" };
    /**
     * Metric stride tens when hundreds is 0: 2 to 9, for the 20 cm minimum.
     */
    private static final String[] STRIDE10_VALUES = new String[] { "2", "3",
            "4", "5", "6", "7", "8", "9" };
    private static final String[] STRIDE1_VALUES = new String[] { "0" };

    private static final String[] STRIDE_FOOT_VALUES = new String[] { "0", "1",
            "2", "3", "4", "5", "6", "7", "8" };
    /**
     * Stride inches at 0 feet start at 5, so the shortest imperial stride is 5 inches.
     */
    private static final String[] STRIDE_INCH_VALUES1 = new String[] { "5",
            "6", "7", "8", "9", "10", "11" };
    private static final String[] STRIDE_INCH_VALUES2 = new String[] { "0", "1",
            "2", "3", "4" };

    /**
     * selectUnit is the unit the screen works in. saveUnit is the unit the stored body values were
     * written in. initSetting converts when these differ.
     */
    private int selectUnit; // 0 metric 1 imperial
    private int saveUnit;// 0 metric 1 imperial
    private int saveTargetUnit;// 0 metric 1 imperial

    /**
     * Read from preferences. setWheel uses it to choose which field is opened first.
     */
    private int phsicalType;
    private SharedPreferences setting;
    private String distanceSetting;
    private int targetType;
    private String caloriesSetting, minuteSetting, paceSetting;
    private int weightImperial;
    private int heightImperial;
    private int strideImperial;
    /**
     * Passed as the last argument to every setIntValue call. It is false while loading (onCreate,
     * onParameterChanged) and true once the user has clicked or scrolled.
     */
    private boolean scroll;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The view lookups in initView must come before init, because init writes button text and
        // fills the wheels.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_phisical);
        CrashHandler.getInstance().init(this);
        scroll = false;
        initView();
        init();
        setPhisicalScope();
    }

    /**
     * 初始化
     */
    private void init() {
        // initSetting is idempotent: each pass rereads every value from preferences, so repeating
        // it gives the same state.
        for (int i = 0; i < 2; i++) {
            initSetting();
        }
        // Button labels are set from the clamped values before the wheels are filled for the
        // starting field.
        setBtnText();
        setWheel();
    }

    private void testWheel() {
        setType = SET_HEIGHT;
        Handler h = new Handler();
        h.postDelayed(new Runnable() {

            @Override
            public void run() {
                showWheel(1, WHEEL_INDEX_HEIGHT_CM1);
            }
        }, 500);
    }

    private void setWheel() {
        // An unknown phsicalType leaves the wheels unfilled until a button is clicked.
        switch (phsicalType) {
            case SET_HEIGHT:
                doHeight();
                break;
            case SET_WEIGHT:
                doWeight();
                break;
            case SET_STRIDE:
                doStride();
                break;
            default:
                break;
        }
    }

    /**
     * 获取数据
     */
    private void initSetting() {
        // Defaults apply on a first run: 180 cm, 70 kg, 50 cm, metric, target type 3.
        setting = getSharedPreferences("setting", MODE_PRIVATE);
        heightNum = setting.getString("height", "180");
        weightNum = setting.getString("weight", "70");
        strideNum = setting.getString("stride", "50");
        selectUnit = setting.getInt("unit", 0);
        saveUnit = setting.getInt("saveUnit", 0);
        saveTargetUnit = setting.getInt("saveTargetUnit", 0);
        phsicalType = setting.getInt("phsicalType", 0);
        targetType = setting.getInt("targetType", 3);
        caloriesSetting = setting.getString("calories", "200");
        distanceSetting = setting.getString("distance", "3");
        minuteSetting = setting.getString("minute", "60");
        paceSetting = setting.getString("pace", "10000");

        Log.d(TAG, "init setting : height=" + heightNum + " ,weight="
                + weightNum + " ,stride=" + strideNum + ",phsicalType="
                + phsicalType);
        // The stored distance target is converted when the unit it was saved in (saveTargetUnit)
        // differs from the current display unit.
        if (selectUnit == Constants.UNIT_IMPERAL
                && saveTargetUnit == Constants.UNIT_METRIC) {
            distanceSetting = "" + UnitConverter.kmToMile(distanceSetting);
        } else if (selectUnit == Constants.UNIT_METRIC
                && saveTargetUnit == Constants.UNIT_IMPERAL) {
            distanceSetting = "" + UnitConverter.mileToKmNoRound(distanceSetting);
        }
        // Body values are converted when they were saved in the other unit. For example, with
        // imperial selected and saveUnit metric, a stored height of "180" cm becomes about 70.9
        // inches before cmToInchRound rounds it.
        if (selectUnit == Constants.UNIT_IMPERAL
                && saveUnit == Constants.UNIT_METRIC) {
            heightNum = "" + UnitConverter.cmToInchRound(heightNum);
            weightNum = "" + UnitConverter.kgToPoundRound(weightNum);
            strideNum = "" + UnitConverter.cmToInchRound(strideNum);
            Log.d(TAG, "init setting imperial: height,weight,stride="
                    + heightNum + "," + weightNum + "," + strideNum);
        } else if (selectUnit == Constants.UNIT_METRIC
                && saveUnit == Constants.UNIT_IMPERAL) {
            // The reverse conversion to metric uses the NoRound variants, so the strings may carry
            // decimals. The metric wheels split them into digits again.
            heightNum = "" + UnitConverter.inchToCmNoRound(heightNum);
            weightNum = "" + UnitConverter.poundToKgNoRound(weightNum);
            strideNum = "" + UnitConverter.inchToCmNoRound(strideNum);

            Log.d(TAG, "init setting metric: height,weight,stride=" + heightNum
                    + "," + weightNum + "," + strideNum);
        }
        // Clamping comes last, so the bounds are always checked in the unit now on screen.
        checkHeight();
        checkWeight();
        checkStride();
    }

    /**
     * 设置身高、体重、步幅按钮文字
     */
    private void setBtnText() {
        setHeightAndBtnText(heightNum);
        setWeightAndBtnText(weightNum);
        setStrideAndBtnText(strideNum);
    }

    /**
     * 视图初始化
     */
    private void initView() {
        heightBtn = (Button) findViewById(R.id.btn_height);
        weightBtn = (Button) findViewById(R.id.btn_weight);
        strideBtn = (Button) findViewById(R.id.btn_stride);
        wheels[WHEEL_INDEX_STRIDE_CM100] = (WheelView) findViewById(R.id.wheel_3);
        wheels[WHEEL_INDEX_STRIDE_CM10] = (WheelView) findViewById(R.id.wheel_2);
        wheels[WHEEL_INDEX_STRIDE_CM1] = (WheelView) findViewById(R.id.wheel_1);
        wheels[WHEEL_INDEX_STRIDE_CM_DIGIT] = (WheelView) findViewById(R.id.wheel_0);
        phisical_scope = (TextView) findViewById(R.id.phisical_scope);
    }

    /**
     * 设置身高按钮
     */
    private void setHeightAndBtnText(String cmOrInch) {
        // Imperial values are cut down to whole inches before splitting into feet and inches.
        // heightNum keeps the unrounded string.
        heightNum = cmOrInch;
        if (selectUnit == Constants.UNIT_IMPERAL) {
            // Example: "70.9" becomes 70 inches, which is shown as 5 feet 10 inches.
            setHeightBtnImperalString((int) Double.parseDouble(cmOrInch));
        } else {
            setHeightBtnMetricString(cmOrInch);
        }
    }

    /**
     * 设置步幅按钮
     */
    private void setStrideAndBtnText(String cmOrInch) {
        strideNum = cmOrInch;
        if (selectUnit == Constants.UNIT_IMPERAL) {
            setStrideBtnImperalString((int) Double.parseDouble(cmOrInch));
        } else {
            setStrideBtnMetricString(cmOrInch);
        }
    }

    /**
     * 设置体重按钮
     */
    private void setWeightAndBtnText(String kgOrPound) {
        // Unlike height and stride, weightNum is stored inside the two helpers called here.
        if (selectUnit == Constants.UNIT_IMPERAL) {
            setWeightBtnImerialString(kgOrPound);
        } else {
            setWeightBtnMetricString(kgOrPound);
        }
    }

    /**
     * 设置体重按钮,公制
     */
    private void setWeightBtnMetricString(String kg) {
        weightNum = kg;
        String unitString = getString(R.string.kg);
        double weight = Double.parseDouble(kg);
        // The weight is formatted as a double through the setting_weight resource, with the kg or
        // pound label.
        String str = getString(R.string.setting_weight, weight, unitString);
        weightBtn.setText(str);
    }

    /**
     * 设置体重按钮,英制
     */
    private void setWeightBtnImerialString(String pound) {
        weightNum = pound;
        String unitString = getString(R.string.pound);
        double weight = Double.parseDouble(pound);
        String str = getString(R.string.setting_weight, weight, unitString);
        weightBtn.setText(str);
    }

    /**
     * 设置身高按钮,英制
     */
    private void setHeightBtnImperalString(int inchValue) {
        // inchToFootInch returns feet in element 0 and inches in element 1. The same order is used
        // in the wheel setters and content builders below.
        int[] array = UnitConverter.inchToFootInch(inchValue);
        int foot = array[0];
        int inch = array[1];
        String str = getString(R.string.setting_height_imperial, foot,
                getString(R.string.feet), inch, getString(R.string.inch));
        heightBtn.setText(str);
    }

    /**
     * 设置步幅按钮,英制
     */
    private void setStrideBtnImperalString(int inchValue) {
        int[] array = UnitConverter.inchToFootInch(inchValue);
        int foot = array[0];
        int inch = array[1];
        String str = getString(R.string.setting_stride_imperial, foot,
                getString(R.string.feet), inch, getString(R.string.inch));
        strideBtn.setText(str);
    }

    /**
     * 设置身高按钮,公制
     */
    private void setHeightBtnMetricString(String cm) {
        // Double.parseDouble throws NumberFormatException on a non-numeric string, as it does
        // everywhere this class parses heightNum, weightNum or strideNum.
        String str = getString(R.string.setting_height,
                Double.parseDouble(cm), getString(R.string.cm));
        heightBtn.setText(str);
    }

    /**
     * 设置步幅按钮,公制
     */
    private void setStrideBtnMetricString(String cm) {
        String str = getString(R.string.setting_stride,
                Double.parseDouble(cm), getString(R.string.cm));
        strideBtn.setText(str);
    }

    private void setPhisicalScope() {
        if (selectUnit == Constants.UNIT_IMPERAL) {
            phisical_scope.setText(R.string.phisical_scope_imperal);
        } else {
            phisical_scope.setText(R.string.phisical_scope_metric);
        }
    }

    public void onClick(View v) {
        // From here on, setIntValue is called with true.
        scroll = true;
        // Takes this activity off every wheel's changing and scrolling listeners before any
        // handler below repositions or refills them.
        for (int i = 0; i < WHEEL_COUNT; i++) {
            wheels[i].removeChangingListener(this);
            wheels[i].removeScrollingListener(this);
        }
        switch (v.getId()) {
            case R.id.btn_phisical_cancel:
                doCancel();
                break;
            case R.id.btn_phisical_save:
                doSave();
                break;
            case R.id.btn_height:
                doHeight();
                break;
            case R.id.btn_stride:
                doStride();
                break;
            case R.id.btn_weight:
                doWeight();
                break;
            default:
                break;
        }
    }

    /**
     * Each do* method follows the same order: clamp, set setType, highlight the button, show the
     * wheels, then position them. setType must be set before showWheel, because the content
     * callbacks depend on it.
     */
    private void doStride() {
        checkStride();
        setType = SET_STRIDE;
        setSelected(strideBtn);
        if (selectUnit == Constants.UNIT_METRIC) {
            showWheel(WHEEL_INDEX_STRIDE_CM100, WHEEL_INDEX_STRIDE_CM10,
                    WHEEL_INDEX_STRIDE_CM1);
        } else {
            // Imperial stride shows only the feet and inch slots.
            showWheel(1, WHEEL_INDEX_STRIDE_INCH);
        }
        setStringValue(strideNum);
    }

    private void doWeight() {
        checkWeight();
        setType = SET_WEIGHT;
        setSelected(weightBtn);
        // Weight uses the same three slots in both units. Only the choice lists differ, in
        // getWeightContent.
        showWheel(WHEEL_INDEX_WEIGHT100, WHEEL_INDEX_WEIGHT10,
                WHEEL_INDEX_WEIGHT1);
        setStringValue(weightNum);
    }

    private void doHeight() {
        checkHeight();
        setType = SET_HEIGHT;
        setSelected(heightBtn);
        if (selectUnit == Constants.UNIT_METRIC) {
            showWheel(WHEEL_INDEX_HEIGHT_CM100, WHEEL_INDEX_HEIGHT_CM10,
                    WHEEL_INDEX_HEIGHT_CM1);
        } else {
            showWheel(1, WHEEL_INDEX_HEIGHT_INCH);
        }
        setStringValue(heightNum);
    }

    /**
     * 若高度体重步幅超出范围，直接设置为边界值
     */
    public void checkHeight() {
        // Imperial height is bounded to 20 to 100 inches, metric height to 50 to 250 cm. An
        // out-of-range value is replaced by the nearest bound, for example "30" cm becomes "50".
        if (selectUnit == Constants.UNIT_IMPERAL) {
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

    public void checkWeight() {
        // Weight is bounded to 60 to 500 pounds or 30 to 250 kg.
        if (selectUnit == Constants.UNIT_IMPERAL) {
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

    public void checkStride() {
        // Stride is bounded to 5 to 100 inches or 20 to 200 cm.
        if (selectUnit == Constants.UNIT_IMPERAL) {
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

    /**
     * Exactly one of the three buttons ends up in the selected state.
     */
    private void setSelected(View v) {
        heightBtn.setSelected(false);
        weightBtn.setSelected(false);
        strideBtn.setSelected(false);
        v.setSelected(true);
    }

    private void doCancel() {
        finish();
    }

    /**
     * Clamping before saving means out-of-range values never reach preferences or the device.
     */
    private void doSave() {
        checkHeight();
        checkWeight();
        checkStride();
        saveSetting();
        // The values are pushed to the device only when both BleActivity.mState equals 12 and
        // MainActivity.isHaveScreen is true. The packet is written twice.
        if (BleActivity.mState == 12
                && MainActivity.isHaveScreen) {
            for (int i = 0; i < 2; i++) {
                saveParameter2Device();
            }
        }

        // Reads back from preferences, so the log shows what was actually persisted.
        Log.d(TAG, "after doSave() height="
                + setting.getString("height", "180") + " ,weight="
                + setting.getString("weight", "70"));
        finish();
    }

    private void toMetric() {
        heightNum = "" + UnitConverter.inchToCmNoRound(heightNum);
        weightNum = "" + UnitConverter.poundToKgNoRound(weightNum);
        strideNum = "" + UnitConverter.inchToCmNoRound(strideNum);
    }

    /**
     * The three values are saved together with saveUnit set to the current display unit, which is
     * how the next initSetting knows whether to convert. The commit is tried up to ten times and
     * the method returns on the first success.
     */
    private void saveSetting() {
        boolean temp = false;
        for (int i = 0; i < 10; i++) {
            temp = setting.edit().putString("height", heightNum)
                    .putString("weight", weightNum)
                    .putString("stride", strideNum)
                    .putInt("saveUnit", selectUnit).commit();
            if (temp)
                return;
            else {
                for (int j = 0; j < 100; j++) {
                }
            }
        }
        // If every commit fails, all preferences are wiped and rewritten with the first-run
        // defaults, including the target settings and unit.
        if (!temp) {
            setting.edit().clear().commit();
            setting.edit().putString("height", "180").putString("weight", "70")
                    .putString("stride", "50").putString("calories", "200")
                    .putString("distance", "3").putString("minute", "60")
                    .putString("pace", "10000")
                    .putInt("targetType", 3)
                    .putInt("unit", 0).putInt("alert", 0)
                    .putBoolean("findme", false)
                    .putInt("saveTargetUnit", 0)
                    .putInt("saveUnit", 0).commit();
            // On the same BLE condition as doSave, the in-memory fields are reset to those
            // defaults and sent to the device, so it matches the rewritten preferences.
            if (BleActivity.mState == 12
                    && MainActivity.isHaveScreen) {
                selectUnit = 0;
                heightNum = "180";
                weightNum = "70";
                strideNum = "50";
                targetType = Constants.SET_DEF_TARGET_TYPE;
                caloriesSetting = "200";
                distanceSetting = "3";
                minuteSetting = "60";
                paceSetting = "10000";
                saveParameter2Device();
            }
        }
    }

    private void saveParameter2Device() {
        // The payload is built by ByteUtil from the unit, the three values parsed as doubles, the
        // target type and the target value that Formula derives from the stored target strings.
        byte[] data = ByteUtil.buildParameterData(selectUnit,
                Double.parseDouble(heightNum), Double.parseDouble(weightNum),
                Double.parseDouble(strideNum), targetType, Formula
                        .getTargetValue(targetType, selectUnit,
                                caloriesSetting, distanceSetting,
                                minuteSetting, paceSetting));
        // A device whose name equals DEVICE_NAME_SCREEN gets the packet on the OFS parameter
        // characteristic. Every other device gets it on the CS one.
        if (Constants.DEVICE_NAME_SCREEN.equals(BleService.deviceName)) {
            BleActivity.mService.writeCharacristic(BleActivity.mDevice, data,
                    BleService.OFS_SERVICE_UUID,
                    BleService.OFS_CHAR_PARAM_N_UUID);
        } else {
            BleActivity.mService.writeCharacristic(BleActivity.mDevice, data,
                    BleService.CS_SERVICE_UUID, BleService.CS_CHAR_PARAM_UUID);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this screen as MainActivity.topActivity while it is in the foreground. onPause
        // clears it again.
        MainActivity.topActivity = this;
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        MainActivity.topActivity = null;
        // Detaches the listeners just as onClick does, so no wheel callbacks reach this activity
        // while it is paused.
        for (int i = 0; i < WHEEL_COUNT; i++) {
            wheels[i].removeChangingListener(this);
            wheels[i].removeScrollingListener(this);
        }
    }

    /**
     * Reads the wheels for the field being edited and stores the result through the same setters
     * that relabel the button.
     */
    private void doChange() {
        String value = getStringValue();
        switch (setType) {
            case SET_HEIGHT:
                setHeightAndBtnText(value);
                break;
            case SET_WEIGHT:
                setWeightAndBtnText(value);
                break;
            case SET_STRIDE:
                setStrideAndBtnText(value);
                break;
            default:
                break;
        }
    }

    @Override
    public void onParameterChanged() {
        // Resets scroll and reloads everything from preferences, so values and unit changed
        // elsewhere are shown with the new clamps.
        scroll = false;
        init();
    }

    @Override
    protected String getStringValue() {
        String output = null;
        // Returns null when setType matches no field.
        switch (setType) {
            case SET_HEIGHT:
                output = getHeightStringValue();
                break;
            case SET_WEIGHT:
                output = getWeightStringValue();
                break;
            case SET_STRIDE:
                output = getStrideStringValue();
                break;
            default:
                break;
        }
        return output;
    }

    private String getHeightStringValue() {
        String value = null;
        switch (selectUnit) {
            case Constants.UNIT_METRIC:
                // The three wheel strings are joined as digits. For example "1", "7", "5" gives
                // "175".
                value = getStringValue(WHEEL_INDEX_HEIGHT_CM100)
                        + getStringValue(WHEEL_INDEX_HEIGHT_CM10)
                        + getStringValue(WHEEL_INDEX_HEIGHT_CM1);
                break;
            case Constants.UNIT_IMPERAL:
                // Feet and inches are combined into total inches. For example 5 ft 9 in gives
                // "69".
                value = ""
                        + UnitConverter.footInchToInch(
                                getIntValue(WHEEL_INDEX_HEIGHT_FEET),
                                getIntValue(WHEEL_INDEX_HEIGHT_INCH));
                break;
            default:
                break;
        }
        return value;
    }

    private String getWeightStringValue() {
        String value = null;
        switch (selectUnit) {
            case Constants.UNIT_METRIC:
                value = getWeightWheelStringValue();
                break;
            case Constants.UNIT_IMPERAL:
                value = getWeightWheelStringValue();
                break;
            default:
                break;
        }
        return value;
    }

    private String getWeightWheelStringValue() {
        return "" + getStringValue(WHEEL_INDEX_WEIGHT100)
                + getStringValue(WHEEL_INDEX_WEIGHT10)
                + getStringValue(WHEEL_INDEX_WEIGHT1);
    }

    private String getStrideStringValue() {
        String value = null;
        switch (selectUnit) {
            case Constants.UNIT_METRIC:
                value = getStringValue(WHEEL_INDEX_STRIDE_CM100)
                        + getStringValue(WHEEL_INDEX_STRIDE_CM10)
                        + getStringValue(WHEEL_INDEX_STRIDE_CM1);
                break;
            case Constants.UNIT_IMPERAL:
                value = ""
                        + UnitConverter.footInchToInch(
                                getIntValue(WHEEL_INDEX_STRIDE_FEET),
                                getIntValue(WHEEL_INDEX_STRIDE_INCH));
                break;
            default:
                break;
        }
        return value;
    }

    @Override
    protected void setStringValue(String value) {
        // Positions the wheels of the current field to show the given value. It is the inverse of
        // getStringValue.
        switch (setType) {
            case SET_HEIGHT:
                setHeightStringValue(value);
                break;
            case SET_WEIGHT:
                setWeightStringValue(value);
                break;
            case SET_STRIDE:
                setStrideStringValue(value);
                break;
            default:
                break;
        }
    }

    private void setHeightStringValue(String value) {
        switch (selectUnit) {
            case Constants.UNIT_METRIC:
                // Uses getBit1Rounded for the ones digit, where weight and stride use getBit1.
                setIntValue(NumberUtil.getBit100(value),
                        WHEEL_INDEX_HEIGHT_CM100, scroll);
                setIntValue(NumberUtil.getBit10(value),
                        WHEEL_INDEX_HEIGHT_CM10, scroll);
                setIntValue(NumberUtil.getBit1Rounded(value),
                        WHEEL_INDEX_HEIGHT_CM1, scroll);
                break;
            case Constants.UNIT_IMPERAL:
                // The value is cut to whole inches before splitting into the feet and inch wheels.
                int[] inch = UnitConverter.inchToFootInch((int) Double.parseDouble(value));
                setIntValue(inch[0],
                        WHEEL_INDEX_HEIGHT_FEET, scroll);
                setIntValue(inch[1],
                        WHEEL_INDEX_HEIGHT_INCH, scroll);
                break;
            default:
                break;
        }
    }

    private void setWeightStringValue(String value) {
        switch (selectUnit) {
            case Constants.UNIT_METRIC:
                setWeightWheelStringValue(value);
                break;
            case Constants.UNIT_IMPERAL:
                setWeightWheelStringValue(value);
                break;
            default:
                break;
        }
    }

    private void setWeightWheelStringValue(String value) {
        setIntValue(NumberUtil.getBit100(value), WHEEL_INDEX_WEIGHT100, scroll);
        setIntValue(NumberUtil.getBit10(value), WHEEL_INDEX_WEIGHT10, scroll);
        setIntValue(NumberUtil.getBit1(value), WHEEL_INDEX_WEIGHT1, scroll);
    }

    private void setStrideStringValue(String value) {
        switch (selectUnit) {
            case Constants.UNIT_METRIC:
                setIntValue(NumberUtil.getBit100(value),
                        WHEEL_INDEX_STRIDE_CM100, scroll);
                setIntValue(NumberUtil.getBit10(value),
                        WHEEL_INDEX_STRIDE_CM10, scroll);
                setIntValue(NumberUtil.getBit1(value),
                        WHEEL_INDEX_STRIDE_CM1, scroll);
                break;
            case Constants.UNIT_IMPERAL:
                int[] inch = UnitConverter.inchToFootInch((int) Double.parseDouble(value));
                setIntValue(inch[0],
                        WHEEL_INDEX_STRIDE_FEET, scroll);
                setIntValue(inch[1],
                        WHEEL_INDEX_STRIDE_INCH, scroll);
                break;
            default:
                break;
        }
    }

    @Override
    protected String[] getContent(int wheelIndex) {
        String[] str = null;
        switch (setType) {
            case SET_HEIGHT:
                str = getHeightContent(wheelIndex);
                break;
            case SET_WEIGHT:
                str = getWeightContent(wheelIndex);
                break;
            case SET_STRIDE:
                str = getStrideContent(wheelIndex);
                break;
            default:
                break;
        }
        return str;
    }

    private String[] getHeightMetricContent(int wheelIndex) {
        String[] str = null;
        switch (wheelIndex) {
            case WHEEL_INDEX_HEIGHT_CM1:
                // The ones wheel is pinned to "0" only when the hundreds value is 2 and the tens
                // value is 5, so metric height cannot go past 250.
                if (NumberUtil.getBit100(heightNum) == 2
                        && NumberUtil.getBit10(heightNum) == 5)
                    str = HEIGHT1_VALUES;
                else
                    str = NUMBER_VALUES;
                break;
            case WHEEL_INDEX_HEIGHT_CM10:
                // With hundreds at 2, tens are 0 to 5. With hundreds at 0, tens are 5 to 9, for
                // the 50 cm floor. Otherwise all ten digits are offered.
                if (NumberUtil.getBit100(heightNum) == 2)
                    str = HEIGHT10_VALUES;
                else if (NumberUtil.getBit100(heightNum) == 0)
                    str = HEIGHT10_VALUES1;
                else
                    str = NUMBER_VALUES;
                break;
            case WHEEL_INDEX_HEIGHT_CM100:
                str = HEIGHT100_VALUES;
                break;
            default:
                break;
        }
        return str;
    }

    private String[] getHeightContent(int wheelIndex) {
        String[] str = null;
        switch (selectUnit) {
            case Constants.UNIT_METRIC:
                str = getHeightMetricContent(wheelIndex);
                break;
            case Constants.UNIT_IMPERAL:
                str = getHeightImperialContent(wheelIndex);
                break;
            default:
                break;
        }
        return str;
    }

    private String[] getHeightImperialContent(int wheelIndex) {
        String[] str = null;
        switch (wheelIndex) {
            case WHEEL_INDEX_HEIGHT_INCH:
                int[] array = UnitConverter.inchToFootInch((int) Double.parseDouble(heightNum));
                // At 8 feet, inches stop at 4 (100 inches max). At 1 foot, inches start at 8 (20
                // inches min).
                if (array[0] == 8)
                    str = INCH_VALUES2;
                else if (array[0] == 1)
                    str = INCH_VALUES1;
                else
                    str = INCH_VALUES;
                break;
            case WHEEL_INDEX_HEIGHT_FEET:
                str = FOOT_VALUES;
                break;
        }
        return str;
    }

    private String[] getWeightContent(int wheelIndex) {
        String[] str = null;
        switch (wheelIndex) {
            case WHEEL_INDEX_WEIGHT1:
                if (selectUnit == Constants.UNIT_IMPERAL) {
                    // In pounds, hundreds at 5 pins both the ones and tens wheels to "0", giving
                    // the 500 lb maximum exactly.
                    if (NumberUtil.getBit100(weightNum) == 5)
                        str = WEIGHT1_VALUES;
                    else
                        str = NUMBER_VALUES;
                } else {
                    // In kilograms, ones are pinned only at hundreds 2 and tens 5, which caps the
                    // weight at 250.
                    if (NumberUtil.getBit100(weightNum) == 2
                            && NumberUtil.getBit10(weightNum) == 5)
                        str = WEIGHT1_VALUES;
                    else
                        str = NUMBER_VALUES;
                }
                break;
            case WHEEL_INDEX_WEIGHT10:
                if (selectUnit == Constants.UNIT_IMPERAL) {
                    if (NumberUtil.getBit100(weightNum) == 5)
                        str = WEIGHT1_VALUES;
                    else if (NumberUtil.getBit100(weightNum) == 0)
                        str = WEIGHT10_VALUES_POUND;
                    else
                        str = NUMBER_VALUES;
                } else {
                    // In kilograms, hundreds at 2 allow tens 0 to 5, and hundreds at 0 allow tens
                    // 3 to 9.
                    if (NumberUtil.getBit100(weightNum) == 2)
                        str = WEIGHT10_VALUES;
                    else if (NumberUtil.getBit100(weightNum) == 0)
                        str = WEIGHT10_VALUES1;
                    else
                        str = NUMBER_VALUES;
                }
                break;
            case WHEEL_INDEX_WEIGHT100:
                if (selectUnit == Constants.UNIT_IMPERAL)
                    str = WEIGHT100_VALUES_POUND;
                else
                    str = WEIGHT100_VALUES;
                break;
        }
        return str;
    }

    private String[] getStrideMetricContent(int wheelIndex) {
        String[] str = null;
        switch (wheelIndex) {
            case WHEEL_INDEX_STRIDE_CM1:
                // For metric stride, hundreds at 2 pins both lower wheels to "0", so 200 cm is the
                // only value in the 200s. Hundreds at 0 limits tens to 2 through 9.
                if (NumberUtil.getBit100(strideNum) == 2)
                    str = STRIDE1_VALUES;
                else
                    str = NUMBER_VALUES;
                break;
            case WHEEL_INDEX_STRIDE_CM10:
                if (NumberUtil.getBit100(strideNum) == 2)
                    str = STRIDE1_VALUES;
                else if (NumberUtil.getBit100(strideNum) == 0)
                    str = STRIDE10_VALUES;
                else
                    str = NUMBER_VALUES;
                break;
            case WHEEL_INDEX_STRIDE_CM100:
                str = STRIDE100_VALUES;
                break;
        }
        return str;
    }

    private String[] getStrideContent(int wheelIndex) {
        String[] str = null;
        switch (selectUnit) {
            case Constants.UNIT_METRIC:
                str = getStrideMetricContent(wheelIndex);
                break;
            case Constants.UNIT_IMPERAL:
                str = getStrideImperialContent(wheelIndex);
                break;
            default:
                break;
        }
        return str;
    }

    private String[] getStrideImperialContent(int wheelIndex) {
        String[] str = null;
        switch (wheelIndex) {
            case WHEEL_INDEX_STRIDE_INCH:
                int[] array = UnitConverter.inchToFootInch((int) Double.parseDouble(strideNum));
                // At 8 feet, stride inches run 0 to 4 (100 in max). At 0 feet they run 5 to 11 (5
                // in min).
                if (array[0] == 8)
                    str = STRIDE_INCH_VALUES2;
                else if (array[0] == 0)
                    str = STRIDE_INCH_VALUES1;
                else
                    str = INCH_VALUES;
                break;
            case WHEEL_INDEX_STRIDE_FEET:
                str = STRIDE_FOOT_VALUES;
                break;
            default:
                break;
        }
        return str;
    }

    @Override
    protected WheelView getWheel(int wheelIndex) {
        // Gives the base class direct access to the shared wheel slots.
        return wheels[wheelIndex];
    }

    @Override
    protected int getWheelCount() {
        return WHEEL_COUNT;
    }
    @Override
    public void onScrollingFinished(WheelView wheel) {
        // After the user scrolls, the wheel value is stored and the button relabelled at once. The
        // wheels are then redrawn on a short delay.
        scroll = true;
        doChange();
        setChange();
    }

    int runCount;
    /**
     * runCount and handler belong to the delayed redraw started by setChange.
     */
    final Handler handler = new Handler();
    protected void setChange() {
        int setType = this.setType;
        runCount = 0;
        // The redraw is posted 10 ms later and runCount is reset. The runnable acts only on its
        // first run after each reset.
        handler.postDelayed(runnable, 10);
    }

    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            runCount++;
            if (runCount == 1) {
                setChangePhisical();
                // Removes any further queued runs of this runnable, so at most one redraw runs per
                // posting.
                handler.removeCallbacks(this);
            }
        }
    };

    /**
     * Repeats the show-and-position steps of the do* methods without clamping. This rebuilds each
     * wheel's choice list from the value just chosen, so that, for example, picking hundreds 2 for
     * metric height narrows tens to 0 to 5.
     */
    protected void setChangePhisical() {
        switch (setType) {
            case SET_HEIGHT:
                if (selectUnit == Constants.UNIT_METRIC) {
                    showWheel(WHEEL_INDEX_HEIGHT_CM100,
                            WHEEL_INDEX_HEIGHT_CM10, WHEEL_INDEX_HEIGHT_CM1);
                } else {
                    showWheel(1, WHEEL_INDEX_HEIGHT_INCH);
                }
                setStringValue(heightNum);
                break;
            case SET_WEIGHT:
                showWheel(WHEEL_INDEX_WEIGHT100, WHEEL_INDEX_WEIGHT10,
                        WHEEL_INDEX_WEIGHT1);
                setStringValue(weightNum);
                break;
            case SET_STRIDE:
                if (selectUnit == Constants.UNIT_METRIC) {
                    showWheel(WHEEL_INDEX_STRIDE_CM100,
                            WHEEL_INDEX_STRIDE_CM10, WHEEL_INDEX_STRIDE_CM1);
                } else {
                    showWheel(1, WHEEL_INDEX_STRIDE_INCH);
                }
                setStringValue(strideNum);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Starts analytics tracking for this screen. onStop ends it, keeping the calls paired with
        // the visible lifetime.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }
}
