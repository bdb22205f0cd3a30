/*
 * Runs the pedometer's main screen: it loads the saved settings, reaches the device through the
 * inherited BLE activity, and once the device is ready picks HaveScreenBiz or NoScreenBiz and
 * turns on its notifications. Incoming characteristic messages are routed by UUID into live step
 * updates, device state packets, offline history records (stored as daily sports totals or sleep
 * rows) and parameter packets, which are either adopted or compared with the phone's settings.
 * Start, stop and reset change shared counters that the one-second timer and the today views read
 * back: session steps and seconds, today's starting totals, and the totals frozen at the last
 * stop. biz stays null until handleMsgReady runs, and only initTodayAndTargetViewOnResume checks
 * for that. A background task also compares the app version with a server file and can download a
 * newer package, installing it only if its signature matches the installed app.
 */
package com.jaltatec.sportsapk.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jaltatec.library.ble.BleInitialActivity;
import com.jaltatec.library.ble.BleService;
import com.jaltatec.library.utils.CrashHandler;
import com.jaltatec.library.utils.UnitConverter;
import com.jaltatec.sportsapk.R;
import com.jaltatec.sportsapk.biz.BaseBiz;
import com.jaltatec.sportsapk.biz.DownLoadManager;
import com.jaltatec.sportsapk.biz.HaveScreenBiz;
import com.jaltatec.sportsapk.biz.NoScreenBiz;
import com.jaltatec.sportsapk.biz.UpdataInfo;
import com.jaltatec.sportsapk.biz.UpdataInfoParser;
import com.jaltatec.sportsapk.db.DBHelper;
import com.jaltatec.sportsapk.db.DatabaseHelper;
import com.jaltatec.sportsapk.db.SimpleSportsDAO;
import com.jaltatec.sportsapk.db.SleepData;
import com.jaltatec.sportsapk.util.ByteUtil;
import com.jaltatec.sportsapk.util.Constants;
import com.jaltatec.sportsapk.util.DateUtil;
import com.jaltatec.sportsapk.util.Formula;
import com.jaltatec.sportsapk.util.StringUtil;
import com.jaltatec.sportsapk.view.TargetView;
import com.google.analytics.tracking.android.EasyTracker;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/**
 * ParameterChangeListener lets the message handlers refresh whichever screen is stored in
 * topActivity after the device's parameters have been saved to the phone.
 */
public class MainActivity extends BleInitialActivity implements ParameterChangeListener {
    public static final String TAG = MainActivity.class.getSimpleName();

    public static AudioManager audioManager;

    /**
     * True while a session runs. doStartOrStop flips it, and it drives the button states and
     * whether the home key disconnects the device.
     */
    private boolean isOnline = false;
    /**
     * While true, reset is disabled and a running session's stop button is disabled. Starting a
     * session sets it, and the lock button toggles it.
     */
    private boolean isLocked;
    /**
     * False for the first five seconds after the device is ready. During that window, parameters
     * that differ from the phone's raise a choice dialog, and only the first state packet syncs
     * start or stop. After the window, device parameters overwrite the phone's settings directly
     * and every state packet is mirrored.
     */
    private boolean isParameterChangedByManual;
    private boolean isDuplicateMsgReady;
    /**
     * Makes the one-time start/stop sync in changeStateIfNeeded happen for the first state packet
     * only.
     */
    private boolean isDuplicateTransparent;
    /**
     * Today's totals frozen at the last stop, at the database read or at an offline record for
     * today. Reset uses them as its base.
     */
    private int todayStepsOnStop;
    private int todaySecondsOnStop;
    /**
     * Ensures the database's totals for today are read only once per instance of this screen, so
     * the counts kept in memory are not overwritten on each resume.
     */
    private boolean haveReadedDataFromDb;
    protected Bundle mSavedInstanceState;
    
	/**
	 * Read from the "unit" preference on every resume. Only Constants.UNIT_IMPERAL selects
	 * imperial labels and conversions; any other value is treated as metric.
	 */
	private int selectedUnit;
    /**
     * The unit in which the body values were stored. initPhisicalSetting converts from it so that
     * height, weight and stride are held in metric.
     */
    private int saveUnit;
    private String weight;
    private String stride;
    private String height;
    /**
     * Accumulated session steps from the latest notification. setCountTvValue replaces -1 with 0.
     */
    private int stepCount;
    /**
     * The step count at the previous timer tick. Subtracting it from stepCount gives the steps
     * taken in the last second, which becomes the live speed.
     */
    private int oldStepCount;
    /**
     * Today's totals before the current session. They start from the database and are raised by
     * offline records dated today and by reset.
     */
    private int initialTodaySteps;
    private int initialTodaySeconds;
    private String calTaget;
    private String distanceTaget;
    private String minuteTaget;
    private String paceTaget;
    /**
     * Selects which of the four target strings applies. Any value above TARGET_MINUTE is replaced
     * by the default in initTargetSetting.
     */
    private int targetType;
    private TextView countTV;
    private TextView timeTV;
    private TextView kcalTV;
    private TextView kmTv;
    private TextView todayStepsTv;
    private TextView todayTimesTv;
    private TextView todayDistanceTv;
    private TextView todaySpeedTv;
    private TextView todayKcalTv;
    private TextView metreTv;
    private TextView speedTv;
    private TextView distanceUnitTv;
    private TextView speedUnitTv;
    /**
     * Stores the daily step and second totals. It is opened in onCreate and closed in onDestroy.
     */
    private SimpleSportsDAO dao;
    private TextView todayTv;
    private ImageButton lockImgBtn;
    private Button startBtn;
    private Button resetBtn;
    private TextView rssiTv;
    private SharedPreferences setting;
    private ImageView openUiTv;
    private TargetView targetView;
    /**
     * The state byte from the device's state packet, or -1 before the first one arrives.
     * changeStateIfNeeded treats 1 as a running device and 0 as a stopped one.
     */
    private int devicePedoState=-1;
    private int devicePedoSecond;
    private int devicePedoTodayStep;
    private int devicePedoTodaySecond;
    /**
     * Seconds counted by the one-second timer since the session started. Reset sets it back to 0.
     */
    private int stepSecond;
    private int initialStepSecond = -1;
    /**
     * HaveScreenBiz or NoScreenBiz, created in checkPedometerVersion. It is null before that, so
     * reset, start and the notification paths depend on the device being ready.
     */
    private BaseBiz biz;
    /**
     * The old offline format clears and refills the device batch after every seventh record. The
     * newer format only wraps its counter after four packets.
     */
    private static final int MAX_OFFLINE_RECORD = 7;
    private static final int MAX_OFFLINE_N_RECORD = 4;
    /**
     * Offline items received during this visit. onPause resets it, and reaching the history
     * maximum turns offline notification off.
     */
    private int offlineCount;
    private int transparentOfflineCount;
    private int offlineRecord = 0;
    /**
     * ORMLite helper for sleep data. It is opened lazily by getHelper and released in onDestroy.
     */
    private DatabaseHelper databaseHelper;
    /**
     * Set in onResume and cleared in onPause, so a parameter change only refreshes a screen that
     * is in the foreground.
     */
    public static ParameterChangeListener topActivity;
    /**
     * Set by reset so that the next step notification, which may still carry the old device count,
     * is dropped instead of shown.
     */
    private boolean isReset = false;
    public static boolean isHaveScreen;
    /**
     * After the first parameter packet has been handled, later ones are ignored until
     * isParameterChangedByManual becomes true.
     */
    private boolean isDuplicateParameterNotify;
    // 存放离线数据
    ArrayList<Byte> OffNlineData = new ArrayList<Byte>();
    // 记录上次的magic值
    int magicOld = -1;	
    /**
     * The step count from the first notification of a session, or -1 until one arrives. Reset sets
     * it to 0.
     */
    private int initialStepCount = -1;
	private int AlertOn;
    /**
     * The one-second tick created in startOnlineSync. removeTimer removes it.
     */
    private Runnable timer;
    // polls the RSSI while the alert is switched on
    private final Runnable timerRssi = new Runnable() {
        @Override
        public void run() {
            // The preference is read again on every tick, so switching the alert in the settings
            // takes effect without restarting the timer.
            AlertOn = setting.getInt("alert", 0);
            if (AlertOn == Constants.ALERT_ON) {
                mService.readRssi(mDevice);
            }
            // Reposts itself every 400 ms whether or not the alert is on. Only removeTimer stops
            // it.
            mHandler.postDelayed(this, 400);
        }
    };

    @Override
    protected boolean getDeviceName() {
        try {
            // Uses the first six characters of the device name. A null or shorter name throws, is
            // printed, and matches no device.
            BleService.deviceName = mDevice.getName().substring(0,6);          
        } catch (Exception e) {
            BleService.deviceName = null;
            e.printStackTrace();
        }
        Log.i(TAG,"BleService.deviceName="+BleService.deviceName);
        // The constants come first in the comparison, so a null deviceName yields false rather
        // than an exception. Only the two known prefixes are accepted.
        return Constants.DEVICE_NAME_NO_SCREEN.equals(BleService.deviceName)||Constants.DEVICE_NAME_SCREEN.equals(BleService.deviceName);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.e(TAG, "onCreate called");
        Log.d(TAG, "Thread id===" + Thread.currentThread().getId());
        super.onCreate(savedInstanceState);

        // The crash handler is installed before the layout and views are set up, so failures
        // during setup are also handled by it.
        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(this);
        setContentView(R.layout.main);

        // Must run before onResume, which reads the setting preferences and writes to the views
        // that init looks up.
        init();
        // Once per start of the app: LoginMain and the restarts create further main screens.
        if (!versionChecked) {
            versionChecked = true;
            new Thread(new CheckVersionTask()).start();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Keeps a reference to the bundle the system is about to save.
        mSavedInstanceState = savedInstanceState;
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void doBluetoothStateOff() {
        // Bluetooth turning off replaces this screen with a new instance, which starts the
        // connection again from the beginning.
        doRestart();
    }

    @Override
    protected void doHomeKeyLongPressed() {
        // A long press on the home key disconnects the device only when no session is running.
        disconnectWhenOffline();
    }

    @Override
    protected void doHomeKeyPressed() {
        disconnectWhenOffline();
    }

    /**
     * Shows the dial, buttons and counter and hides the activate panel. The lock button stays
     * disabled until a session starts.
     */
    private void updateViewVisbilityForActivate() {
        RelativeLayout dialLayout = (RelativeLayout) findViewById(R.id.layout_dial);
        LinearLayout buttonLayout = (LinearLayout) findViewById(R.id.layout_button);
        LinearLayout activateLayout = (LinearLayout) findViewById(R.id.layout_activate);
        RelativeLayout countLayout = (RelativeLayout) findViewById(R.id.layout_step_count);
        dialLayout.setVisibility(View.VISIBLE);
        buttonLayout.setVisibility(View.VISIBLE);
        countLayout.setVisibility(View.VISIBLE);
        activateLayout.setVisibility(View.GONE);
        lockImgBtn.setEnabled(false);
    }

    /**
     * Both counters are incremented before the record is saved, so the first record logs 1.
     * Reaching HISTORY_RECORD_MAX turns notification off. Otherwise, every seventh record clears
     * the device batch, restarts the batch count and asks for more.
     */
    private void syncOfflineData(Bundle data) {
        Log.d(TAG, "offlineRecord=" + (++offlineRecord));
        Log.d(TAG, "offlineCount=" + (++offlineCount));
        saveOfflineData(data);

        if (offlineCount >= Constants.HISTORY_RECORD_MAX) {
            biz.disableOfflineNotify(0);
        } else if (offlineRecord == MAX_OFFLINE_RECORD) {
            biz.clearOfflineData();
            offlineRecord = 0;
            biz.getMoreOfflineData();
        }
    }

    /**
     * Field layout is four 4-byte values read with ByteUtil.getIntLessEndian. Bytes 8 to 11 are
     * read both as one step count and as two 2-byte minute counts, and which reading applies
     * depends on bytes[7].
     */
    private void saveOfflineData(Bundle data) {
		byte[] bytes=data.getByteArray(BleService.EXTRA_OFS_BYTES);    	            
		int startSleepSecond = ByteUtil.getIntLessEndian(bytes[0],bytes[1],bytes[2],bytes[3]); 
		String date=DateUtil.getDateStringFromSecondOverY2k(startSleepSecond);
		int runningSecond = ByteUtil.getIntLessEndian(bytes[4],bytes[5],bytes[6],bytes[7]);
		int endSleepSecond = runningSecond;
		int step = ByteUtil.getIntLessEndian(bytes[8],bytes[9],bytes[10],bytes[11]);
		int wakeMinute=ByteUtil.getIntLessEndian(bytes[8],bytes[9]);
		int badMinute=ByteUtil.getIntLessEndian(bytes[10],bytes[11]);
		Log.d(TAG, "saveOfflineData: offlineCount=" + offlineCount + ", date=" + date + " ,second=" + runningSecond + " ,step=" + step +",wakeMinute="+ wakeMinute+", badMinute="+badMinute+",bytes[7]="+(bytes[7] & 0xFF));

		// A non-zero bytes[7] marks a sleep record, and the second field is then used as the end
		// second. Sleep with an end of 0 and sports records with 0 steps are dropped.
		if((bytes[7] & 0xFF)>0){
			//sleep history data  
            if(endSleepSecond>0){
            	Log.e(TAG, "save sleep history data........................................");
    			saveSleepData(startSleepSecond, endSleepSecond,wakeMinute, badMinute);
            }    
		}else{
			//pdeometer history data  			
			if(step>0){
				Log.e(TAG, "save pdeometer history data........................................");
				saveSportsData(date, runningSecond, step);
			}
		}
	}

    /**
     * Called once per packet, so the counts here are packets, not records. Reaching
     * HISTORY_RECORD_N_MAX turns notification off and drops any partly collected group.
     */
    private void syncOffNlineData(Bundle data) {
        Log.d(TAG, "offlineRecord=" + (++offlineRecord));
        Log.d(TAG, "offlineCount=" + (++offlineCount));
        saveOffNlineData(data);

        if (offlineCount >= Constants.HISTORY_RECORD_N_MAX) {
            biz.disableOfflineNotify(0);
            OffNlineData.clear();
        } else if (offlineRecord == MAX_OFFLINE_N_RECORD) {
            offlineRecord = 0;
        }
    }

    private void saveOffNlineData(Bundle data) {
        // 根据notify存储数据
        byte[] packet = data.getByteArray(BleService.EXTRA_OFS_BYTES);
        // Bytes 0 to 3 of each packet are skipped. Bytes 2 and 3 carry the packet index used below
        // to detect the end of a group.
        for (int i = 4; i < 20; i++) {
            OffNlineData.add(packet[i]);
        }
        Log.d(TAG, "ByteUtil.getIntLessEndian(packet[2], packet[3]) = "
                + ByteUtil.getIntLessEndian(packet[2], packet[3]));

        // The check is true when the index is 4, 8, 12 and so on: (4 - 1) % 4 == 3. For index 0,
        // Java's remainder gives -1, so the check is false. If packets were lost, the buffer is
        // shorter than 64 bytes and the marker is read from whatever its last four bytes are.
        if ((ByteUtil.getIntLessEndian(packet[2], packet[3]) - 1) % 4 == 3) {
            // 拼装一组完整的睡眠or运动数据
            // 一组数据收齐后判断magic的值，并和old值比较。
            // 存储数据。
            Byte[] bytes = new Byte[OffNlineData.size()];
            OffNlineData.toArray(bytes);
            int magic = ByteUtil.getIntLessEndian(bytes[OffNlineData.size() - 4],
                    bytes[OffNlineData.size() - 3], bytes[OffNlineData.size() - 2],
                    bytes[OffNlineData.size() - 1]);
            Log.d(TAG, "magic = " + magic);
            // The last four bytes are a marker. 0x45678901 is saved as sleep and 0x34567890 as a
            // sports record.
            if (((magic == 0x34567890) || (magic == 0x45678901))) {
                magicOld = magic;
                // The same constant is subtracted from the start and end values, so the sleep
                // length (end minus start) stays the same. The date is built from the adjusted
                // start.
                int startSleepSecond = ByteUtil.getIntLessEndian(bytes[0], bytes[1], bytes[2],bytes[3]) - 946684800;
    			String date=DateUtil.getDateStringFromSecondOverY2k(startSleepSecond);
    			int runningSecond = ByteUtil.getIntLessEndian(bytes[4], bytes[5], bytes[6], bytes[7]);
    			int endSleepSecond = runningSecond-946684800;
                int step = ByteUtil.getIntLessEndian(bytes[8], bytes[9], bytes[10], bytes[11]);
                int wakeMinute = ByteUtil.getIntLessEndian(bytes[8], bytes[9]);
                int badMinute = ByteUtil.getIntLessEndian(bytes[10], bytes[11]);
    			Log.d(TAG, "saveOfflineData: offlineCount=" + offlineCount + ", date=" + date + " ,runningSecond=" + runningSecond+ " ,endSleepSecond=" + endSleepSecond + " ,step=" + step + ",wakeMinute=" + wakeMinute+ ", badMinute=" + badMinute);
    			
    			if (magic == 0x45678901) {
    				//sleep history data  
    				Log.d(TAG, "save sleep history data........................................");
    				saveSleepData(startSleepSecond, endSleepSecond, wakeMinute, badMinute);
    			} else if (magic == 0x34567890) {
    				//pdeometer history data  			
    				Log.e(TAG, "save pdeometer history data........................................");
    				saveSportsData(date, runningSecond, step);
    			}

                // The buffer is cleared after every complete group, so each group is decoded from
                // exactly its own bytes.
                OffNlineData.clear();

            } else {
                // When a sleep group is followed by a group with an unknown marker, offlineCount
                // is set to the maximum. The check in syncOffNlineData, which runs right after
                // this method returns, then turns offline notification off.
                if (magicOld == 0x45678901) {
                    offlineCount = Constants.HISTORY_RECORD_N_MAX;
                }
                OffNlineData.clear();
                magicOld = magic;

            }
        }
    }

    /**
     * Builds one SleepData row from the decoded record. Its date string is derived from the start
     * second, and its good minutes are computed by getGoodMinute.
     */
    private void saveSleepData(int startSleepSecond, int endSleepSecond, int wakeMinute, int badMinute) {
        String date = DateUtil.getDateStringFromSecondOverY2k(startSleepSecond);
        RuntimeExceptionDao<SleepData, Integer> sleepDao = getHelper().getSleepDataDao();
        SleepData sleepData = new SleepData();
        sleepData.setBadMinute(badMinute);
        sleepData.setEndSleepSecond(endSleepSecond);
        sleepData.setStartSleepSecond(startSleepSecond);
        sleepData.setStartTime(date);
        sleepData.setWakeMinute(wakeMinute);
        sleepData.setGoodMinute(getGoodMinute(startSleepSecond, endSleepSecond, wakeMinute, badMinute));
        sleepDao.createOrUpdate(sleepData);
    }

    /**
     * Minutes asleep minus bad and wake minutes. Example: start 0 and end 28800 give 480 minutes;
     * with 60 bad and 20 wake minutes the result is 400. The result is negative if those minutes
     * exceed the span.
     */
    public int getGoodMinute(int startSleepSecond, int endSleepSecond, int wakeMinute, int badMinute) {
        return ((endSleepSecond - startSleepSecond) / 60) - badMinute - wakeMinute;
    }

	/**
	 * A record for today is merged into today's starting totals by biz. The stop snapshot is
	 * updated with them so that a later reset builds on them, and the today views are redrawn. A
	 * record for any other day is saved as it is.
	 */
	private void saveSportsData(String date, int second, int step) {
		if (date.equals(DateUtil.getCurrentDateString())) {
			initialTodaySeconds = biz.getTodaySecondOnInitial(initialTodaySeconds, second);
			initialTodaySteps = biz.getTodayStepOnInitial(initialTodaySteps, step);
    		todaySecondsOnStop = initialTodaySeconds;
    		todayStepsOnStop = initialTodaySteps;
	    	biz.saveOfflineDataOfToday(date,initialTodaySeconds,initialTodaySteps);    		
	    	updateTodayView(initialTodaySteps, initialTodaySeconds);
	    	updateTargetPercentView(initialTodaySteps, initialTodaySeconds);	
		}else{
			biz.saveOfflineDataNotToday(date,second,step);
		}
	}

    private boolean checkData(Bundle data) {
        String date = data.getString(BleService.EXTRA_OFS_DATE);
        // 获得系统时间
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -15);

        int rs = date.compareTo(DateUtil.formatDateString(cal.getTime()));

        return rs > 0;
    }

    /**
     * Only no-screen devices update today's totals and target from step notifications. Screen
     * devices update them from the state packet in saveTransparentData.
     */
    private void updateOnlineUIByNotify(Bundle data) {
        updateCountAndDialUiByNotify(data);
        if(!isHaveScreen)
        	updateTodayTargetUiByNotify(data);
    }

    private void updateTodayTargetUiByNotify(Bundle data) {
        int step = data.getInt(BleService.EXTRA_RSC_ACCUMULATION);
        // biz combines today's starting steps, the accumulated count, the session's first count
        // and the device's today count. The time passed to the target view is the starting seconds
        // plus the timer's seconds.
        int todayStep = biz.getTodayStepOnNotify(initialTodaySteps, step, initialStepCount,devicePedoTodayStep);
        setTodayStepKcal(todayStep);        
        setTodayDistance(todayStep);
        updateTargetPercentView(todayStep, initialTodaySeconds + stepSecond);
    }

	private void setTodayDistance(int todayStep) {
		// Zero steps shows the placeholder string instead of a formatted distance.
		if (todayStep == 0) {
            todayDistanceTv.setText(getString(R.string.init_km));
        } else {
            double todayDistance = Formula.getDistanceMetreOrYard(todayStep,stride, selectedUnit);
            setTodayDistanceTvValue(todayDistance);
        }
	}

	private void setTodayStepKcal(int todayStep) {
		 // Formula receives metric weight and height, because initPhisicalSetting converts stored
		 // imperial values.
		 double todayKcal = Formula.getCalories(todayStep,weight, height);
        setTodayStepsTvValue(todayStep);
        setTodayKcalTvValue(todayKcal);
	}

	private void setTodayKcalTvValue(double todayKcal) {
		if (todayKcal == 0) {
            todayKcalTv.setText(getString(R.string.init_kcal));
        } else {
            // The double cast truncates: 123.9 kcal becomes 123.0 before the resource format is
            // applied.
            todayKcalTv.setText(getString(R.string.num_kcal, (float) (int) (todayKcal)));
        }
	}

	private void setTodayDistanceTvValue(double todayDistance) {
		if (selectedUnit == Constants.UNIT_IMPERAL) {
			todayDistanceTv.setText(getString(R.string.num_mi, todayDistance));
		} else {
			todayDistanceTv.setText(getString(R.string.num_km, todayDistance));
		}
	}
	
	private void setTodaySpeedTvValue(double todaySpeed) {
		if (selectedUnit == Constants.UNIT_IMPERAL) {
			todaySpeedTv.setText(getString(R.string.num_mi_per_hour, todaySpeed));
		} else {
			todaySpeedTv.setText(getString(R.string.num_km_per_hour, todaySpeed));
		}
	}

	private void setTodayStepsTvValue(int todayStep) {
		// Pads to five digits, so 42 becomes "00042". getTodayStepsTvValue parses this text back
		// into a number.
		todayStepsTv.setText(String.format("%1$05d", todayStep));
	}

    private void updateCountAndDialUiByNotify(Bundle data) {
        // Drops exactly one notification after a reset and clears the flag, so counting resumes
        // with the next one.
        if (isReset) {
            isReset = false;
            return;
        }else{
            stepCount = data.getInt(BleService.EXTRA_RSC_ACCUMULATION);
            Log.e(TAG, "stepCount = "+stepCount);
            // The first count of a session is kept as its base for the today-step calculation in
            // biz.
            if(initialStepCount == -1)
            	initialStepCount= stepCount;
            setCountTvValue();
            setKcalTvValue();
            setKmTvValue();
        }
    }

    private void initDialView() {
        // A fresh session with no steps keeps the placeholder texts on the dial.
        if (stepCount != 0) {            
            setKcalTvValue();
            setKmTvValue();
            setRealTimeSpeed();
        }
    }

	private void setKmTvValue() {
		double km = Formula.getDistanceMetreOrYard(stepCount, stride, selectedUnit);
	    // Rounds to a whole number: 12.6 is shown as "13".
	    kmTv.setText(String.format("%1$.0f", km));
	}

	private void setKcalTvValue() {
		double kcal = Formula.getCalories(stepCount, weight, height);
	    kcalTV.setText(""+ (int) kcal);
	}

	private void setCountTvValue() {
	    Log.e(TAG, "setCountTvValue: stepCount="+stepCount);
        if(stepCount==-1){
        	// -1 is shown as 0, and stepCount itself is overwritten, so later calculations also
        	// see 0.
        	stepCount = 0;
        }
        countTV.setText(String.format("%1$05d", stepCount));
	}

	private void setSpeedTvValue(double speed) {
		speedTv.setText(String.format("%1$.2f",speed));
	}

    /**
     * Kilometres divided by hours. Example: 3 km over 1800 s gives 3 / 0.5 = 6 km/h. With 0
     * seconds the double division yields Infinity, or NaN when the distance is also 0, instead of
     * throwing.
     */
    public double getSpeed(double km, int second) {
        // km/h
        return km / (second / 3600.0);
    }

    private void init() {
        // Preferences come first. Views and the DAO follow, and onResume later fills the views
        // from the preferences.
        initSetting();
        findView();
        initDatabase();
    }


    private void initSetting() {
        setting = getSharedPreferences("setting", Context.MODE_PRIVATE);
        int state = setting.getInt("state", 0);
        // 0 marks a first run and is replaced by 1. Any value other than 0 or 1 wipes every
        // setting. commit writes synchronously before the screen continues.
        if (state == 0) {
            setting.edit().putInt("state", 1).commit();
        } else if (state != 1) {
            setting.edit().clear().commit();
        }
    }

    private void initUnit() {
    	// Clears a reset flag left from before a pause, so the first notification after returning
    	// is not dropped.
    	isReset=false;
      // Unit info
        selectedUnit = setting.getInt("unit", 0);
        if (selectedUnit == Constants.UNIT_IMPERAL) {
            distanceUnitTv.setText(R.string.yard);
            speedUnitTv.setText(R.string.speed_mi);
        } else {
            distanceUnitTv.setText(R.string.metre);
            speedUnitTv.setText(R.string.speed);
        }
    }

    // 获取体重、步长等参数的信息
    private void initPhisicalSetting() {
        // The defaults apply when nothing has been saved yet. The values stay strings and are
        // parsed by Formula and the comparison helpers.
        weight = setting.getString("weight", "70");
        stride = setting.getString("stride", "50");
        height = setting.getString("height", "180");

        int saveTargetUnit = setting.getInt("saveTargetUnit", 0);

        // Converts the target distance when the display unit differs from the unit it was saved
        // in. This relies on initTargetSetting having run first in onResume. Because the stored
        // string is reread each time, repeated resumes do not convert twice.
        if (selectedUnit == Constants.UNIT_IMPERAL && saveTargetUnit == Constants.UNIT_METRIC) {
            distanceTaget = "" + UnitConverter.kmToMile(distanceTaget);
        } else if (selectedUnit == Constants.UNIT_METRIC && saveTargetUnit == Constants.UNIT_IMPERAL) {
            distanceTaget = "" + UnitConverter.mileToKmNoRound(distanceTaget);
        }
        // Stored inches and pounds (saved in unit 1) are turned into centimetres and kilograms, so
        // Formula always receives metric body values.
        saveUnit = setting.getInt("saveUnit", 0);
        if (saveUnit == Constants.UNIT_IMPERAL) {
            height = "" + UnitConverter.inchToCmNoRound(height);
            weight = "" + UnitConverter.poundToKgNoRound(weight);
            stride = "" + UnitConverter.inchToCmNoRound(stride);
            Log.d(TAG, "initPhisicalSetting height,weight,stride=" + height+"," + weight+"," + stride);
        }
    }
    private void initTargetSetting() {       
        // Each call reloads all four targets from the preferences, so changes made on the settings
        // screen appear on resume.
        calTaget = getSettingTargetKcal();
        distanceTaget = getSettingTargetDistance();
        minuteTaget = getSettingTargetMinute();
        paceTaget = getSettingTargetPace();
        targetType = getSettingTargetType();
        // A type above TARGET_MINUTE falls back to the default. Values below 1 are not adjusted.
        if (targetType > Constants.TARGET_MINUTE) {
            targetType = Constants.SET_DEF_TARGET_TYPE;
        }
    }

    private void initDatabase() {
        dao = new SimpleSportsDAO(new DBHelper(this));
    }

	private void updateTargetPercentView(int todayStep, int todaySecond) {
		// All targets are passed to Formula, and targetType selects which one produces the
		// percentage.
		double percent = Formula.getTargetPercent(targetType, todaySecond, todayStep, stride, weight, minuteTaget, paceTaget, calTaget, distanceTaget, height);
		Log.d(TAG, "target percent=" + percent);
		targetView.setPercent(percent);
	}

	private void initTodayAndTargetViewOnResume() {
        // Reads the database the first time only. After that, the counters kept in memory are the
        // source.
        getTodayDataFromDbWhenNeeded();

        // Before the device is ready there is no biz, so only the totals read from the database
        // are shown.
        if (biz == null) {
            updateTodayView(initialTodaySteps, initialTodaySeconds);
            updateTargetPercentView(initialTodaySteps, initialTodaySeconds);
        } else {
            int todayStep = biz.getTodayStepOnNotify(initialTodaySteps, stepCount,initialStepCount, devicePedoTodayStep);
            int todaySecond = biz.getTodaySecondOnNotify(initialTodaySeconds, stepSecond,initialStepSecond, devicePedoTodaySecond);    
            updateTodayView(todayStep, todaySecond);
            updateTargetPercentView(todayStep, todaySecond);
        }
    }

	private void updateTodayAndTargetViewOnReset() {
		// Today's values are read back from the displayed text. The text formats of the steps and
		// time views must therefore stay parseable.
		int todayStep = biz.getTodayStepOnReset(todayStepsOnStop, getTodayStepsTvValue(), devicePedoTodayStep);
        int todaySecond = biz.getTodaySecondOnReset(todaySecondsOnStop, getTodayTimesTvValue(), devicePedoTodaySecond);
        updateTodayView(todayStep, todaySecond);
		updateTargetPercentView(todayStep, todaySecond);
	}
    
    private void getTodayDataFromDbWhenNeeded() {
        if (!haveReadedDataFromDb) {
            int[] todayData = dao.getTodayStepAndSecond();
        	// todayData[0] is steps and todayData[1] is seconds. Both the starting totals and the
        	// stop snapshot begin from them.
        	todayStepsOnStop = initialTodaySteps = todayData[0];
        	todaySecondsOnStop = initialTodaySeconds = todayData[1];
            haveReadedDataFromDb = true;
        }
    }

    private void updateTodayView(int todayStep, int todaySecond) {
    	setTodayStepKcal(todayStep);
    	setTodayTimesTvValue(todaySecond);
		// The target label is redrawn on every today update, so a target changed by the device
		// appears together with the totals.
		setTodayTargetTvValue(targetType,calTaget,distanceTaget,minuteTaget,paceTaget);
		setTodaySpeedTvValue(todayStep, todaySecond);
		setTodayDistance(todayStep);
	}

    private void setTodayTargetTvValue(int targetType,String calTaget,String distanceTaget,String minuteTaget,String paceTaget) {
        // An unknown target type leaves the value at 0 and the unit empty. Each target string must
        // hold a whole number, since Integer.parseInt throws on anything else.
        int targetValue = 0;
        String targetUnit = "";
        switch (targetType) {
        case Constants.TARGET_CALORIES:
        	targetValue = Integer.parseInt(calTaget);
        	targetUnit = getString(R.string.kcal);
        	break;
        case Constants.TARGET__DISTANCE:
        	targetValue = Integer.parseInt(distanceTaget);
        	if (selectedUnit == Constants.UNIT_IMPERAL) {
        		targetUnit = getString(R.string.mi);
        	} else {
        		targetUnit = getString(R.string.km);
        	}
        	break;
    	case Constants.TARGET_PACE:
    		targetValue = Integer.parseInt(paceTaget);
    		targetUnit = getString(R.string.pace);
        	break;
    	case Constants.TARGET_MINUTE:
    		targetValue = Integer.parseInt(minuteTaget);
    		targetUnit = getString(R.string.minute);
        	break;
    	default:
    		break;
        }
    	todayTv.setText(getString(R.string.today_target, targetValue, targetUnit));
    }

    private int getSettingTargetType() {
        // These getters return the stored target settings or their defaults; the type defaults to
        // 3.
        return setting.getInt("targetType", 3);
    }

    private String getSettingTargetPace() {
        return setting.getString("pace", "10000");
    }

    private String getSettingTargetMinute() {
        return setting.getString("minute", "60");
    }

    private String getSettingTargetDistance() {
        return setting.getString("distance", "3");
    }

    private String getSettingTargetKcal() {
        return setting.getString("calories", "200");
    }

    private void findView() {
        // Looks up every view that other methods write to. It must run before anything sets text
        // on them.
        startBtn = (Button) findViewById(R.id.btn_start);
        resetBtn = (Button) findViewById(R.id.btn_reset);
        lockImgBtn = (ImageButton) findViewById(R.id.btn_lock);
        countTV = (TextView) findViewById(R.id.tv_count_num);
        timeTV = (TextView) findViewById(R.id.tv_time);
        kcalTV = (TextView) findViewById(R.id.tv_kcal_num);
        kmTv = (TextView) findViewById(R.id.tv_km_num);
        speedTv = (TextView) findViewById(R.id.tv_speed_num);
        todayStepsTv = (TextView) findViewById(R.id.tv_total_step_num);
        todayTimesTv = (TextView) findViewById(R.id.tv_total_time_num);
        todayDistanceTv = (TextView) findViewById(R.id.tv_total_distance_num);
        todaySpeedTv = (TextView) findViewById(R.id.tv_total_speed_num);
        todayKcalTv = (TextView) findViewById(R.id.tv_total_kcal_num);
        todayTv = (TextView) findViewById(R.id.tv_today);
        targetView = (TargetView) findViewById(R.id.my_target);
        distanceUnitTv = (TextView) findViewById(R.id.tv_km_txt);
        speedUnitTv = (TextView) findViewById(R.id.tv_speed_txt);
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        // Saves today's displayed totals before leaving. It also stops parameter refreshes for
        // this screen and restarts the offline counting for the next visit.
        saveOnlineData();
        topActivity = null;
        clearDuplicate();
        offlineCount = 0;
    }
    @Override
    public void onStart() {
        super.onStart();
        // Analytics start and stop are paired with onStart and onStop.
        EasyTracker.getInstance(this).activityStart(this);
        Log.d(TAG, "onStart()");
    }
    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
        Log.d(TAG, "onStop()");
    }
    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy");
        // Timers are removed before the DAO is closed, so no scheduled tick can run against a
        // closed database.
        removeTimer();
        dao.close();
        // Pairs with getHelper, so the shared helper closes once no screen holds it.
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
        // A phone that can't run the service closes the screen before any service is bound.
        if (mService != null) {
            // Writes a find-me value to the characteristic that matches the device type, then
            // stops the service's alarm.
            if(Constants.DEVICE_NAME_SCREEN.equals(BleService.deviceName)){
                mService.writeCharacristic(mDevice,new byte[1], BleService.IA_SERVICE_UUID,BleService.IA_CHAR_FINDME_N_UUID);
            }else{
                mService.writeCharacristic(mDevice, new byte[]{2},BleService.CS_SERVICE_UUID, BleService.CS_CHAR_FINDME_UUID);
            }
            mService.stopAlarm();
        }
        super.onDestroy();
    }

    private void disconnectWhenOffline() {
        // When a session is running, the connection is kept and the screen stays open.
        if (!isOnline && mService != null && mDevice != null) {
            mService.disconnect(mDevice);
            finish();
        }
    }

    @Override
    public void onResume() {
        // Order matters. The unit comes before the body values, which check it; the targets come
        // before the distance conversion; the dial and today views come last. topActivity is set
        // only after the views are filled.
        super.onResume();

        initUnit();
        initTargetSetting();
        initPhisicalSetting();
        initDialView();
        initTodayAndTargetViewOnResume();


        topActivity = this;
        Log.d(TAG, "onResume.topActivity= " + topActivity);
    }

    public void onClick(View v) {
        // Wired from the layout. Each button id maps to one action, and unknown ids are ignored.
        switch (v.getId()) {
            case R.id.btn_activate:
                doActivate();
                break;
            case R.id.btn_setting:
                doSetting();
                break;
            case R.id.btn_pedometer:
                doPedometer();
                break;
            case R.id.btn_history:
                doHistory();
                break;
            case R.id.btn_start:
                doStartOrStop();
                break;
            case R.id.btn_lock:
                doUnlock();
                break;
            case R.id.btn_reset:
                doReset();
                break;
            default:
                break;
        }
    }
    
    private void doCloseOpenUI() {
    	 openUiTv.setVisibility(View.GONE);
	}

	private void doUnlock() {
        // Toggles the lock and redraws all three buttons, since each button's state depends on it.
        if (isLocked) {
            isLocked = false;
        } else {
            isLocked = true;
        }
        updateBtnState();
    }

    private void doActivate() {
        // Starts the connection through the base class and switches to the pedometer layout.
        doConnect();
        updateViewVisbilityForActivate();
    }

    private void doSetting() {
        Intent intent = new Intent(this, SettingActivity.class);
        startActivity(intent);
    }

    private void doPedometer() {
        // Opens a new instance of this same screen on top of the current one.
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

    private void doHistory() {
        Intent intent = new Intent(this, HistoryActivity.class);
        startActivity(intent);
    }

	private void doReset() {
        resetBtn.setPressed(true);
        // The device is told to reset only when the session has steps.
        if(stepCount != 0){
        	mService.resetPedometer(mDevice);
        }
        // The today views are updated first. The starting totals are then taken from the same
        // reset values, so the finished session's steps and time become part of the base. The
        // session counters are zeroed after that.
        updateTodayAndTargetViewOnReset();
        initialTodaySeconds = biz.getTodaySecondOnReset(todaySecondsOnStop, getTodayTimesTvValue(), devicePedoTodaySecond);
        initialTodaySteps = biz.getTodayStepOnReset(todayStepsOnStop, getTodayStepsTvValue(), devicePedoTodayStep);
        initialStepCount = 0;
        initialStepSecond = 0;
        resetZero();
        stepSecond = 0;
        stepCount = 0;
        // A running session stays locked after a reset. isReset drops the next notification, which
        // may still carry the old count.
        if (isOnline) {
            isLocked = true;
        }
        isReset=true;
        updateBtnState();
    }

    private void resetZero() {
        // Only the session views are reset to placeholders. Today's views keep the totals computed
        // above.
        countTV.setText(R.string.init_count);
        timeTV.setText(R.string.init_time);
        kmTv.setText(R.string.init_km);
        speedTv.setText(R.string.init_speed);
        kcalTV.setText(R.string.init_kcal);
    }

    private void removeTimer() {
        // Removes both the one-second tick and the RSSI poll.
        mHandler.removeCallbacks(timer);
        mHandler.removeCallbacks(timerRssi);
    }

    private void setTodayTimesTvValue(int second) {
        // getTodayTimesTvValue parses this formatted text back into seconds.
        todayTimesTv.setText(DateUtil.formatTimeFromSecond(second));
    }

    private int getTodayStepsTvValue() {
        return Integer.parseInt(todayStepsTv.getText().toString());
    }

    private int getTodayTimesTvValue() {
        return DateUtil.getSecondFromTimeString(todayTimesTv.getText().toString());
    }
    
    private void saveOnlineData() {
        // Saves the displayed today values under the current date. Views that have never been
        // updated must still hold parseable text.
        String date = DateUtil.getCurrentDateString();
        dao.insertOrUpdateData(date, getTodayTimesTvValue(), getTodayStepsTvValue());
    }

    private void doStartOrStop() {
        // Starting a session locks the controls and stopping unlocks them. updateBtnState then
        // redraws all three buttons from the new flags.
        if (isOnline) {
            isLocked = false;
            isOnline = false;
            stopOnlineSync();
        } else {
            isLocked = true;
            isOnline = true;
            startOnlineSync();
        }
        updateBtnState();
    }
    private void updateLockBtn() {
        // Locked shows the open lock and enables the button. An unlocked running session only
        // changes the icon. When idle, the button is disabled.
        if (isLocked) {
            lockImgBtn.setBackgroundResource(R.drawable.lockopen_green);
            lockImgBtn.setEnabled(true);
        } else if (isOnline) {
            lockImgBtn.setBackgroundResource(R.drawable.lockclose_green);
        } else {
            lockImgBtn.setBackgroundResource(R.drawable.lockclose_darkgreen);
            lockImgBtn.setEnabled(false);
        }
    }

    private void updateBtnState() {
        updateStartBtn();
        updateResetBtn();
        updateLockBtn();
    }

    private void updateStartBtn() {
        // Start is usable only in STATE_READY, which updateUiState sets once the device is ready.
        // While running and locked, the button shows stop but is disabled.
        if (mState == STATE_READY) {
            if (isOnline) {
                if (isLocked) {
                    startBtn.setText(R.string.stop);
                    startBtn.setEnabled(false);
                } else {
                    startBtn.setText(R.string.stop);
                    startBtn.setEnabled(true);
                }
            } else {
                startBtn.setText(R.string.start);
                startBtn.setEnabled(true);
            }
        } else {
            startBtn.setText(R.string.start);
            startBtn.setEnabled(false);
        }
    }

    private void updateResetBtn() {
        // Reset is available only while unlocked.
        if (isLocked) {
            resetBtn.setEnabled(false);
        } else {
            resetBtn.setEnabled(true);
        }
    }

    private void startOnlineSync() {
    	// The device pedometer is started first. The tick then fires every 1000 ms and the RSSI
    	// poll first runs after 1000 ms. Each start creates a new tick runnable, and removeTimer
    	// removes only the latest one.
    	biz.startPedometer();
        timer = new Runnable() {
            @Override
            public void run() {
                updateTimeAndSpeedUiByTime();
                mHandler.postDelayed(this, 1000);
            }
        };
        mHandler.postDelayed(timer, 1000);
        mHandler.postDelayed(timerRssi, 1000);
	}
	private void updateTimeAndSpeedUiByTime() {
        // The tick count rises first, then biz computes the session and today seconds.
        // oldStepCount is updated last, so setRealTimeSpeed sees the steps since the previous
        // tick: a count of 130 after 128 means 2 steps in one second.
        stepSecond ++ ;      
        int second = biz.getSportsTime(stepSecond, devicePedoSecond);
        int todaySecond = biz.getTodaySecondOnNotify2(devicePedoTodaySecond, second, initialTodaySeconds);
        int todayStep = biz.getTodayStepOnNotify2(devicePedoTodayStep, stepCount, initialTodaySteps);
        setTimeTvValue(second);
        setTodayTimesTvValue(todaySecond);
        setRealTimeSpeed();
        setTodaySpeedTvValue(todayStep, todaySecond);
        oldStepCount  = stepCount;
    }
    @SuppressWarnings("unused")
    private void updateTimeAndSpeedUiByRealSportsTime(){
    	setTimeTvValue(devicePedoSecond);
    	setTodayTimesTvValue(initialTodaySeconds + devicePedoSecond);
        setRealTimeSpeed();
        setTodaySpeedTvValue(initialTodaySteps + stepCount, initialTodaySeconds + devicePedoSecond);
        oldStepCount  = stepCount;
    }
    @SuppressWarnings("unused")
    private void updateTimeAndSpeedUiByAppTime(){  
    	stepSecond ++ ;     	
    	setTimeTvValue(stepSecond);
    	setTodayTimesTvValue(initialTodaySeconds+stepSecond);
    	setRealTimeSpeed();
        setTodaySpeedTvValue(initialTodaySteps + stepCount, initialTodaySeconds + stepSecond);
        oldStepCount  = stepCount;
    }
    
    
	private void setRealTimeSpeed() {
		// The step difference over a fixed 1 second gives the live speed in the selected unit.
		double speed = Formula.getSpeed(stepCount - oldStepCount,stride, selectedUnit, 1);
		setSpeedTvValue(speed);
	}
	private void setTodaySpeedTvValue(int todayStep,int todaySecond) {
		// A speed of 0 shows the placeholder string instead of a number.
		double todaySpeed = Formula.getSpeed(todayStep,stride, selectedUnit, todaySecond);
		if (todaySpeed == 0) {
		    todaySpeedTv.setText(getString(R.string.init_speed));
		}else{
			setTodaySpeedTvValue(todaySpeed);
		}
	}
	private void setTimeTvValue(int second) {
		timeTV.setText(DateUtil.formatTimeFromSecond(second));
	}
    private void stopOnlineSync() {
        // The timers are removed and today's data saved before the snapshot is taken, so the next
        // reset starts from the totals that were stored.
        removeTimer();
        biz.stopPedometer();
        saveOnlineData();
        todaySecondsOnStop = getTodayTimesTvValue();
        todayStepsOnStop = getTodayStepsTvValue();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        Log.e(TAG, "onBackPressed.mState=" + mState);
        // Choosing yes sets mState to -1 before finishing, so the disconnect that follows does not
        // show the connection-lost message.
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle( R.string.popup_title )
                .setMessage(R.string.popup_message)
                .setPositiveButton(R.string.popup_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mState = -1;
                        finish();
                    }
                })
                .setNegativeButton(R.string.popup_no, null)
                .show();
    }
    @Override
    public void handleMsgDisconnected() {
        // A state of -1 marks a deliberate exit. Otherwise the message and finish run on the UI
        // thread through runOnUiThread.
        if (mState != -1) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MainActivity.this, getString(R.string.toast_connect_lost), Toast.LENGTH_SHORT).show();
                    finish();
                }
            });
        }
    }
    private void reConnect() {
        if (mState == STATE_READY) {
            mService.doClose();
            mService.connect(mDevice, false);
        }
    }
    private void doRestart() {
        finish();
        startActivity(new Intent(this, MainActivity.class));
    }
    @SuppressWarnings("unused")
    private void showTransparentData(Bundle data) {
        int[] arr = data.getIntArray(BleService.EXTRA_TRANSPARENT_ARRAY);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < arr.length; i++) {
            sb.append(arr[i]).append(", ");
        }
        Toast.makeText(this, sb.toString(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void handleMsgCharacChanged(Message msg) {
        // The checks below are not exclusive; one message can pass several of them, and each check
        // matches on the UUID string in the data.
        Bundle data = msg.getData();
        Log.d(TAG,"handleMsgCharacChanged().........");
        // Step notifications update the session only for no-screen devices, and only when the
        // count is non-zero.
        if (data.getInt(BleService.EXTRA_RSC_ACCUMULATION) != 0&&Constants.DEVICE_NAME_NO_SCREEN.equals(BleService.deviceName)) {
            updateOnlineUIByNotify(data);
        }
        
        if (BleService.OFS_CHAR_DATA_UUID.toString().equals(data.getString(BleService.EXTRA_UUID))) {
            syncOfflineData(data);
        }

        if (BleService.OFS_CHAR_DATA_N_UUID.toString().equals(data.getString(BleService.EXTRA_UUID))) {
        	syncOffNlineData(data);
        }
        
        // Both state characteristics carry the device's session and today values. Only screen
        // devices also refresh the counter from them.
        if (BleService.OFS_CHAR_TRANSPARENT_UUID.toString().equals(data.getString(BleService.EXTRA_UUID))|| BleService.OFS_CHAR_TRANSPARENT_N_UUID.toString().equals(data.getString(BleService.EXTRA_UUID))){
            if(Constants.DEVICE_NAME_SCREEN.equals(BleService.deviceName)){
                updateOnlineUIByNotify(data);
            }
        	saveTransparentData(data);
        }             

        if (BleService.CS_CHAR_PARAM_UUID.toString().equals(data.getString(BleService.EXTRA_UUID)) || BleService.OFS_CHAR_PARAM_N_UUID.toString().equals(data.getString(BleService.EXTRA_UUID))) {
        	// The first parameter packet is always handled. Later ones are handled only once the
        	// five-second window has passed.
        	if (isParameterChangedByManual || !isDuplicateParameterNotify) {	
        		saveParameterData(data);
        		Log.d(TAG, "handleMsgCharacChanged.topActivity=" + topActivity);
	            if (topActivity != null) {
	                topActivity.onParameterChanged();
	            }
        		isDuplicateParameterNotify = true;
        	}
        }
        
    }

    @Override
    protected void handleMsgCharacReaded(Message msg) {
        Bundle data = msg.getData();
        // Screen devices answer reads for the model name, state and parameters. These are the
        // reads started in handleMsgReady.
        if (Constants.DEVICE_NAME_SCREEN.equals(BleService.deviceName)) {
            if (BleService.DIS_CHAR_MODEL_NAME_UUID.toString().equals(data.getString(BleService.EXTRA_UUID))) {
                BleService.ModelName = data.getString(BleService.EXTRA_MODEL_NAME);
                Log.d(TAG, "handleMsgCharacReaded: ModelName=" + BleService.ModelName);
            }
            if (BleService.OFS_CHAR_TRANSPARENT_N_UUID.toString().equals(data.getString(BleService.EXTRA_UUID))) {
                updateOnlineUIByNotify(data);
                saveTransparentData(data);
            }
            // Uses the same once-then-window rule as parameter notifications, so a read and a
            // notification of one change are not both handled during the window.
            if (BleService.OFS_CHAR_PARAM_N_UUID.toString().equals(data.getString(BleService.EXTRA_UUID))) {
                if (isParameterChangedByManual || !isDuplicateParameterNotify) {
                    saveParameterData(data);
                    Log.d(TAG, "handleMsgCharacChanged.topActivity=" + topActivity);
                    if (topActivity != null) {
                        topActivity.onParameterChanged();
                    }
                    isDuplicateParameterNotify = true;
                }
            }
        } else {
            if (BleService.BS_CHAR_VERSION_UUID.toString().equals(data.getString(BleService.EXTRA_UUID))) {
                Log.d(TAG, "handleMsgCharacReaded: version=" + data.getInt(BleService.EXTRA_VERSION));
                int flag = data.getInt(BleService.EXTRA_VERSION_FUNCTION);
                int functionFlagA = flag & (1 << 1);
                int functionFlagB = flag & (1 << 2);
            }
        }

	}
    @Override
    protected void handleMsgReadRssi(Message msg) {
	}

    private void saveTransparentData(Bundle data) {
		byte[] bytes=data.getByteArray(BleService.EXTRA_TRANSPARENT_BYTES);    	
        if (Constants.DEVICE_NAME_SCREEN.equals(BleService.deviceName)) {
            // For screen devices, the payload is shifted left by four bytes in place. Afterwards
            // both device types use the same offsets, and the last four bytes keep their old
            // values.
            for (int i = 0; i < bytes.length - 4; i++) {
                bytes[i] = bytes[i + 4];
            }
        }

		// Byte 1 holds the state. Bytes 2 to 5 hold session seconds, 6 to 9 today's steps, and 10
		// to 13 today's seconds, so at least 14 bytes are needed after the shift.
		devicePedoState=ByteUtil.getPedometerState(bytes[1]);
		devicePedoSecond=ByteUtil.getIntLessEndian(bytes[2],bytes[3],bytes[4],bytes[5]);
		devicePedoTodayStep=ByteUtil.getIntLessEndian(bytes[6],bytes[7],bytes[8],bytes[9]);
		devicePedoTodaySecond=ByteUtil.getIntLessEndian(bytes[10],bytes[11],bytes[12],bytes[13]);

		// The session time and today's views are drawn straight from the device's values, not from
		// the counters kept in memory.
		setTimeTvValue(devicePedoSecond);
		setTodayTimesTvValue(devicePedoTodaySecond);
		setTodayDistance(devicePedoTodayStep);
		setTodayStepKcal(devicePedoTodayStep);
		setTodaySpeedTvValue(devicePedoTodayStep, devicePedoTodaySecond);
		updateTargetPercentView(devicePedoTodayStep, devicePedoTodaySecond);
		Log.d(TAG, "saveTransparentData(): devicePedoState="+devicePedoState+", devicePedoSecond="+devicePedoSecond+", devicePedoTodayStep="+devicePedoTodayStep+", devicePedoTodaySecond="+devicePedoTodaySecond);
		changeStateIfNeeded();	
		ByteUtil.getSleepState(bytes[1]);
	}

	private void changeStateIfNeeded() {
    	// After the window, the app's running state is switched to match the device: started when
    	// the device runs and the app is idle, stopped in the opposite case.
    	if(isParameterChangedByManual){
    		if(devicePedoState == 1 && !isOnline || devicePedoState == 0&&isOnline){
    			doStartOrStop();
    		}
    	}else{
    		// During the window, only the first packet acts. A running device toggles once.
    		// Otherwise the app toggles now and again 500 ms later, so it ends in the state it
    		// began in.
    		if(!isDuplicateTransparent){
    			isDuplicateTransparent = true;
    			if(devicePedoState == 1){
    				doStartOrStop();
    			}else{
    				doStartOrStop();
    				mHandler.postDelayed(new Runnable() {				
    					@Override
    					public void run() {
    						doStartOrStop();
    					}
    				}, 500);
    			}
    		}
    	}
	}

	private void saveParameterData(Bundle data) {
        int unitOfDevice = data.getInt(BleService.EXTRA_UNIT);
		int unit = ByteUtil.getShowUnitInt(unitOfDevice);
        // Weight and stride arrive in tenths: 705 becomes 70.5. Height is taken as a whole number.
        double newHeight = data.getInt(BleService.EXTRA_HEIGHT);
        double newWeight = data.getInt(BleService.EXTRA_WEIGHT) / 10d;
        double newStride = data.getInt(BleService.EXTRA_STRIDE) / 10d;
        int targetType = data.getInt(BleService.EXTRA_TARGET_TYPE);
        int targetValue = data.getInt(BleService.EXTRA_TARGET_VALUE);

        Log.d(TAG,StringUtil.format("saveParameterData  unit={0}\nheight={1}\nweight={2}\nstride={3}\ntargetType={4}\ntargetValue={5}\nunitOfDevice={6}\nsaveUnit={7}\n", unit,  newHeight,
        		newWeight,  newStride,  targetType,  targetValue,  unitOfDevice,  saveUnit));
		// After the window, device values overwrite the phone's settings directly. Before it, the
		// user is asked only when some value differs.
		if (isParameterChangedByManual) {
			saveParameter2Phone(unit, newHeight, newWeight, newStride, targetType, targetValue);
		} else {
			if(!isParameterSame(unit, newHeight, newWeight, newStride, targetType, targetValue)){
				showParameterAlert(unit, saveUnit, newHeight, newWeight, newStride, targetType, targetValue);
			}
		}

	}

    /**
     * The pedometer button keeps the device's values by saving them on the phone. The cellphone
     * button sends the phone's values to the device.
     */
    private void showParameterAlert(final int unit,int saveUnit,final double newHeight,final double newWeight,final double newStride,final int targetType, final int targetValue ) {
        new AlertDialog.Builder(MainActivity.this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle( R.string.popup_title )
                .setMessage(R.string.popup_msg_parameter)
                .setPositiveButton(R.string.popup_pedometer, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveParameter2Phone(unit, newHeight, newWeight,newStride, targetType, targetValue);                       
                    }
                })
                .setNegativeButton(R.string.popup_cellphone, new DialogInterface.OnClickListener() {
    				@Override
    				public void onClick(DialogInterface dialog, int which) {
                        saveParameter2Device();
                    }
                }).show();
	}

    private void saveParameter2Device() {
        // Height, weight and stride must parse as numbers. They are held in metric (see
        // initPhisicalSetting) and sent in the selected unit, like the target value.
        double heightValue = Double.parseDouble(height), weightValue = Double.parseDouble(weight), strideValue = Double.parseDouble(stride);
        if (selectedUnit == Constants.UNIT_IMPERAL) {
            heightValue = UnitConverter.cmToInchRound(height);
            weightValue = UnitConverter.kgToPoundRound(weight);
            strideValue = UnitConverter.cmToInchRound(stride);
        }
        // The target is taken from the current type and strings and converted for the selected
        // unit by Formula. It is written to the parameter characteristic matching the device type.
        byte[] data = ByteUtil.buildParameterData(selectedUnit, heightValue, weightValue, strideValue, targetType, Formula.getTargetValue(targetType,selectedUnit,calTaget, distanceTaget, minuteTaget, paceTaget));
        if(Constants.DEVICE_NAME_SCREEN.equals(BleService.deviceName)){
            mService.writeCharacristic(mDevice,data, BleService.OFS_SERVICE_UUID,BleService.OFS_CHAR_PARAM_N_UUID);
        }else{
            mService.writeCharacristic(mDevice, data, BleService.CS_SERVICE_UUID, BleService.CS_CHAR_PARAM_UUID);
        }        
	}

	private void saveParameter2Phone(int unit, double newHeight, double newWeight, double newStride,int newTargetType,int targetValue) {
	    String target="";
	    // Only the in-memory target of the new type is replaced. Its preference key is chosen here
	    // for the write below.
	    switch(newTargetType){
	        case Constants.TARGET_CALORIES:
	            target = "calories";
	            calTaget = "" + targetValue;
	            break;
	        case Constants.TARGET__DISTANCE:
	            target = "distance";
	            distanceTaget = "" + targetValue;
	            break;
	        case Constants.TARGET_PACE:
	            target = "pace";
	            paceTaget = "" + targetValue;
	            break;
	        case Constants.TARGET_MINUTE:
	            target = "minute";
	            minuteTaget = "" + targetValue;
	            break;
	        default:
	            break;
	    }
		for (int i = 0; i < 2; i++) {
			// The unit, saveUnit and saveTargetUnit are all set to the device's unit. The next
			// initPhisicalSetting therefore reads the stored values as given in that unit.
			setting.edit().putInt("unit", unit).putInt("saveUnit", unit).putInt("saveTargetUnit", unit)
	        .putString("height", "" + newHeight).putString("weight", "" + newWeight).putString("stride", "" + newStride)
	        .putInt("targetType", newTargetType).putString(target, "" + targetValue)
	        .putInt("phsicalType",
	                getChangedPhsicalParameterType(height, weight, stride, newHeight, newWeight, newStride)).commit();
		}
        height = "" + newHeight;
        weight = "" + newWeight;
        stride = "" + newStride;
        selectedUnit = unit;
        targetType = newTargetType;
        // Screen devices redraw today's views here. Both message handlers also refresh topActivity
        // after saving.
        if(Constants.DEVICE_NAME_SCREEN.equals(BleService.deviceName)){
            initTodayAndTargetViewOnResume();
        }

	}

	private boolean isParameterSame(int pedoUnit,double pedoHeight, double pedoWeight, double pedoStride,int pedoTargetType,int pedoTargetValue) {
		// Every field must match. The numbers use the tolerances of the helper methods below.
		return pedoUnit == selectedUnit
				&& pedoTargetType == targetType
				&& isHeightSame(pedoHeight)
				&& isWeightSame(pedoWeight)
				&& isStrideSame(pedoStride)
				&& isTargetValueSame(pedoTargetValue);
	}
	
	private boolean isTargetValueSame(int pedoTargetValue) {
		// The string for the current type is compared with the device's value. For an unknown type
		// the string stays empty, and Double.parseDouble throws on it.
		String value = "";
        switch (targetType) {
        case Constants.TARGET_CALORIES:
        	value = calTaget;
        	break;
        case Constants.TARGET__DISTANCE:
        	value = distanceTaget;
        	break;
    	case Constants.TARGET_PACE:
    		value = paceTaget;
        	break;
    	case Constants.TARGET_MINUTE:
    		value = minuteTaget;
        	break;
    	default:
    		break;
        }
        return Math.abs(Double.parseDouble(value) -pedoTargetValue)<1;		
	}

	private boolean isStrideSame(double pedoStride) {
        // The phone holds centimetres, so the value is converted to inches for an imperial device.
        // In metric, 50 against 50.8 counts as the same and 50 against 51 does not.
        double strideValue = Double.parseDouble(stride);
        if (selectedUnit == Constants.UNIT_IMPERAL) {
            strideValue *= Constants.CM_TO_INCH;
        }
        return Math.abs(strideValue - pedoStride) < 1;
	}

	private boolean isWeightSame(double pedoWeight) {
		 // The phone holds kilograms, which are converted to pounds for an imperial device. Values
		 // less than 1 apart count as the same.
		 double weightValue = Double.parseDouble(weight);
        if (selectedUnit == Constants.UNIT_IMPERAL) {
            weightValue *= Constants.KG_TO_POUND;
        }
        return Math.abs(weightValue - pedoWeight) < 1;
	}

	private boolean isHeightSame(double pedoHeight) {
		// The phone holds centimetres, which are converted to inches for an imperial device.
		// Values less than 1 apart count as the same.
		double heightValue = Double.parseDouble(height);
        if (selectedUnit == Constants.UNIT_IMPERAL) {
            heightValue *= Constants.CM_TO_INCH;
        }
        return Math.abs(heightValue - pedoHeight) < 1;
	}
	private int getChangedPhsicalParameterType(String oldHeight,String oldWeight,String oldStride,double newHeight, double newWeight, double newStride){
        // Returns 0 when the height changed or nothing changed, 1 when only the weight (or weight
        // and stride) changed, and 2 when only the stride changed.
        int i = 0;
        if (!isChanged(oldHeight, newHeight)) {
            if (isChanged(oldWeight, newWeight)) {
            	i = 1;
            }else if (isChanged(oldStride, newStride)){
            	i = 2;
            }
        }
        return i;
	}

	private boolean isChanged(String oldValue, double newValue) {
	     // Differences above 0.01 count as a change, so rounding noise in values stored as strings
	     // is ignored.
	     return Math.abs(Double.parseDouble(oldValue)-newValue)>0.01;
	}

    public void syncTime(long millis) {
        // Runs after the given delay on the handler. The current time from DateUtil is cut to int,
        // turned into four bytes and written to the time characteristic that matches the device
        // type.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
            	Log.i(TAG, "syncTime()");
                long longSecond = DateUtil.getCurrentSecondOverY2k();
                int second = (int) longSecond;
                Log.d(TAG, "set second=" + second + " ,longSecond=" + longSecond);
                byte[] timeBytes = ByteUtil.getUINT32Bytes(second);
                Log.d(TAG, StringUtil.format("set time: byte[0]={0},byte[1]={1},byte[2]={2},byte[3]={3}",
                        timeBytes[0] & 0xFF, timeBytes[1] & 0xFF, timeBytes[2] & 0xFF, timeBytes[3] & 0xFF));
				if(Constants.DEVICE_NAME_SCREEN.equals(BleService.deviceName)){
					mService.writeCharacristic(mDevice, timeBytes, BleService.OFS_SERVICE_UUID,BleService.OFS_CHAR_CURRENT_TIME_N_UUID);
				}else{
                	mService.writeCharacristic(mDevice, timeBytes, BleService.CTS_SERVICE_UUID,BleService.CTS_CHAR_CURRENT_TIME_UUID);
				}
            }
        }, millis);
    }

    @Override
    public void handleMsgReady() {
        // The UI state is set first, then biz is created and notifications are enabled. Screen
        // devices then read their parameters and state and send the read command.
        isDuplicateMsgReady  = true;
        updateUiState();
        checkPedometerVersion();
        if(Constants.DEVICE_NAME_SCREEN.equals(BleService.deviceName)){
            readParameter();
            readCurrentStep();
            writeCommonToRead();
        }
    }

    private void writeCommonToRead() {
        // A 20-byte command with only its first three bytes set. The rest stay zero.
        byte[] data = new byte[20];
        data[0] = 0x01; data[1] = 0x02; data[2] = 0x20;
        mService.writeCharacristic(mDevice,data,BleService.OFS_SERVICE_UUID,BleService.OFS_CHAR_COMMON_N_UUID);
    }

    private void readCurrentStep() {
        mService.readCharac(mDevice,BleService.OFS_SERVICE_UUID,BleService.OFS_CHAR_TRANSPARENT_N_UUID);
    }

    private void readParameter() {
        mService.readCharac(mDevice,BleService.OFS_SERVICE_UUID,BleService.OFS_CHAR_PARAM_N_UUID);
    }

    private void checkPedometerVersion() {
		// Picks HaveScreenBiz when readPedometerVersion returns true, otherwise NoScreenBiz. The
		// notifications are then enabled in a fixed sequence.
		if(readPedometerVersion()){
			biz = new HaveScreenBiz(mService,mDevice,mHandler,dao);
			isHaveScreen = true;
		}else{
			biz = new NoScreenBiz(mService,mDevice,mHandler,dao);
			isHaveScreen = false;
		}
		Log.i(TAG, "Pedometer type isHaveScreen=" + isHaveScreen);
		biz.handleMsgReady();			
		biz.enableParameterNotify();
		biz.enableTransparentNotify();
		biz.syncTime();
		biz.enableOfflineNotify();
		// After 5000 ms the window closes: isParameterChangedByManual turns true, and ring and
		// find-me notifications are enabled.
		mHandler.postDelayed(new Runnable() {     
            public void run() {   
            	isParameterChangedByManual = true;
				biz.enableRingNotify();					
				biz.enableFindMeNotify();
            }
        }, 5000);
	}

    private void clearDuplicate() {
        isDuplicateMsgReady = false;
    }

    public boolean readPedometerVersion() {
		// Screen devices read the model name, while other devices read the version characteristic.
		// The result is whatever readCharac returns.
		return Constants.DEVICE_NAME_SCREEN.equals(BleService.deviceName) ? mService.readCharac(mDevice, BleService.DIS_SERVICE_UUID,BleService.DIS_CHAR_MODEL_NAME_UUID) : mService.readCharac(mDevice, BleService.BS_SERVICE_UUID,BleService.BS_CHAR_VERSION_UUID);
	}

    private void updateUiState() {
    	// mState is set on the UI thread before the buttons are redrawn, because updateStartBtn
    	// reads it.
    	runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mState = STATE_READY;
                updateBtnState();
            }
        });
	}

    @Override
    public void onParameterChanged() {
        onResume();
    }

    @Override
    protected String getDebugDeviceAddress() {
        return Constants.DEBUG_DEVICE_ADDRESS;
    }
    private DatabaseHelper getHelper() {
        // Opens the shared helper once per instance. onDestroy releases it when databaseHelper is
        // set.
        if (databaseHelper == null) {
            databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        }
        return databaseHelper;
    }
    private String getVersionName() throws Exception {
        // Returns this app's versionName. CheckVersionTask compares it with the server's text as
        // an exact string.
        PackageManager packageManager = getPackageManager();
        PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(),0);

        return packInfo.versionName;
    }

    /**
     * Written by the background task and read later by the update dialog and the download, after
     * the handler message arrives.
     */
    private UpdataInfo info;
    /**
     * Static, so the check runs once per process even though restarts create new instances of this
     * screen.
     */
    private static boolean versionChecked;

    /**
     * Blocks on network I/O, so it must run off the main thread. Results go to mHandler:
     * UPDATA_NONEED when the versions are equal, UPDATA_CLIENT when they differ, and
     * GET_UNDATAINFO_ERROR on any failure. Only the connect timeout
     * is set.
     */
    public class CheckVersionTask implements Runnable {
        @Override
        public void run() {
            try {
                // The server address comes from a string resource.
                String path = getResources().getString(R.string.url_server);
                URL url = new URL(path);

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(5000);
                InputStream is = conn.getInputStream();
                info = UpdataInfoParser.getUpdataInfo(is);
                is.close();
                conn.disconnect();
                System.out.println("VersionActivity            ----------->          info = "+info);
                // The comparison is plain string equality, so "1.2" against "1.2.0" counts as
                // different and sends UPDATA_CLIENT. A null info or version throws and ends in
                // GET_UNDATAINFO_ERROR.
                if(info.getVersion().equals(getVersionName())){
                    Log.i(TAG,"\u951f\u82a5\u672c\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u540c\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7");
                    Message msg = new Message();
                    msg.what = UPDATA_NONEED;
                    mHandler.sendMessage(msg);
                }else{
                    Log.i(TAG,"\u951f\u82a5\u672c\u951f\u811a\u8be7\u62f7\u540c ,\u951f\u65a4\u62f7\u793a\u951f\u77eb\u4f19\u62f7\u951f\u65a4\u62f7 ");
                    Message msg = new Message();
                    msg.what = UPDATA_CLIENT;
                    mHandler.sendMessage(msg);
                }
            } catch (Exception e) {
                Message msg = new Message();
                msg.what = GET_UNDATAINFO_ERROR;
                mHandler.sendMessage(msg);
                e.printStackTrace();
            }
        }
    }
    @Override
    public void showUpdataDialog() {
        // Confirming starts the download. Cancelling calls LoginMain, which replaces this screen
        // with a new instance.
        AlertDialog.Builder builer = new AlertDialog.Builder(MainActivity.this);
        builer.setTitle("\u951f\u82a5\u672c\u951f\u65a4\u62f7");
        builer.setMessage(info.getDescription());
        builer.setPositiveButton("\u786e\u951f\u65a4\u62f7", new DialogInterface.OnClickListener() {          
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.i(TAG,"\u951f\u65a4\u62f7\u951f\u65a4\u62f7apk,\u951f\u65a4\u62f7\u951f\u65a4\u62f7");
                    downLoadApk();
            }
        });

        builer.setNegativeButton("\u53d6\u951f\u65a4\u62f7", new DialogInterface.OnClickListener() { 
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LoginMain();
            }
        });
        AlertDialog dialog = builer.create();
        dialog.show();
    }   

    protected void downLoadApk() {
        // The progress dialog is passed to the download so it can show progress. The download runs
        // on its own thread, followed by a three-second pause.
        final ProgressDialog pd = new ProgressDialog(MainActivity.this);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setMessage("\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u622a\u9769\u62f7\u951f\u65a4\u62f7");
        pd.show();
         new Thread(){
            @Override
            public void run() {
                try {
                    File file = DownLoadManager.getFileFromServer(info.getUrl(), pd);
                    sleep(3000);
                    // Any exception, including a signature mismatch, sends DOWN_ERROR instead of
                    // installing. The progress dialog is dismissed only after the install intent
                    // has been started.
                    if (!isSignedLikeThisApp(file)) {
                        throw new SecurityException("Package signature mismatch: " + file);
                    }
                    installApk(file);
                    pd.dismiss(); //结束掉进度条对话框  
                } catch (Exception e) {
                    Message msg = new Message();
                    msg.what = DOWN_ERROR;
                    mHandler.sendMessage(msg);
                    e.printStackTrace();
                }
            }}.start();
    }

    private boolean isSignedLikeThisApp(File file) throws Exception {
        // Returns false when the archive cannot be read, has no signatures, or names another
        // package. Otherwise the signature arrays must be equal in count and order.
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !getPackageName().equals(archive.packageName)) {
            return false;
        }
        PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
        return Arrays.equals(installed.signatures, archive.signatures);
    }

    protected void installApk(File file) {
         // Hands the downloaded file to the system installer as a package archive through an
         // ACTION_VIEW intent with a file URI.
         Intent intent = new Intent();
         intent.setAction(Intent.ACTION_VIEW);
         intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
         startActivity(intent); 
    }


    @Override
    public void LoginMain() {
        // The new instance is started before this one finishes. Because versionChecked is already
        // set, it does not check the version again.
        Intent intent = new Intent(this,MainActivity.class);
        startActivity(intent);      
        finish();
    }

}
