/*
 * Shared Bluetooth LE control for a pedometer device. The constructor stores a BLE service, a
 * target device, a Handler and a DAO, and the methods send writes, reads and notification toggles
 * through that service. Most commands choose their service and characteristic UUIDs by comparing
 * the static BleService.deviceName with Constants.DEVICE_NAME_SCREEN, so that name must be set
 * before they run. Each command also has a delayed form that posts the plain form to mHandler, so
 * callers can space BLE operations out over time. Step and second arithmetic and the saving of
 * past days' offline data are left abstract for the screen and no-screen subclasses.
 */
package com.jaltatec.sportsapk.biz;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.util.Log;

import com.jaltatec.library.ble.BleService;
import com.jaltatec.sportsapk.db.SimpleSportsDAO;
import com.jaltatec.sportsapk.util.ByteUtil;
import com.jaltatec.sportsapk.util.Constants;
import com.jaltatec.sportsapk.util.DateUtil;
import com.jaltatec.sportsapk.util.StringUtil;

/**
 * 基类
 */
public abstract class BaseBiz {
    private static final String TAG = "BaseBiz";

    protected BleService mService = null;//蓝牙服务 

    /**
     * Target of every read, write and notification call; it is passed unchanged to mService.
     */
    protected BluetoothDevice mDevice = null;

    /**
     * Used only by close() and the insert helpers in this class.
     */
    protected SimpleSportsDAO dao;

    /**
     * Must be non-null before any delayed method is called, since each one posts straight to it.
     */
    protected Handler mHandler;

    /**
     * Stores the four collaborators without null checks, so a null argument only shows up when it
     * is first used.
     */
    public BaseBiz(BleService service, BluetoothDevice device, Handler mHandler, SimpleSportsDAO dao) {
        this.mDevice = device;

        this.mService = service;

        this.mHandler = mHandler;

        this.dao = dao;
    }

    /**
     * Schedules syncTime() on mHandler after delay milliseconds, so the write runs on the
     * handler's thread and not the caller's.
     */
    public void syncTime(long delay) {
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {

                syncTime();
            }
        }, delay);
    }

    //同步时间,以2000年为基准的秒数 
    public void syncTime() {
        Log.i(TAG, "syncTime()");

        long longSecond = DateUtil.getCurrentSecondOverY2k();
        // The cast keeps only the low 32 bits of the long, and this int is what gets sent; the log
        // line prints both values side by side.
        int second = (int) longSecond;
        Log.d(TAG, "set second=" + second + " ,longSecond=" + longSecond);

        // Packs the value into the four bytes written to the time characteristic; the byte order
        // is whatever ByteUtil uses.
        byte[] byte_write = ByteUtil.getUINT32Bytes(second);
        // Masking with 0xff logs each byte as 0 to 255 instead of a signed value such as -1.
        Log.d(
                TAG,
                StringUtil.format("set time: byte[0]={0},byte[1]={1},byte[2]={2},byte[3]={3}",
                        byte_write[0] & 0xff, byte_write[1] & 0xff, byte_write[2] & 0xff,
                        byte_write[3] & 0xff));

        // Screen devices take the time through the OFS service; other devices take it through the
        // CTS current-time characteristic.
        if (Constants.DEVICE_NAME_SCREEN.equals(BleService.deviceName)) {
            mService.writeCharacristic(mDevice, byte_write, BleService.OFS_SERVICE_UUID,
                    BleService.OFS_CHAR_CURRENT_TIME_N_UUID);
        }
        else {

            mService.writeCharacristic(mDevice, byte_write, BleService.CTS_SERVICE_UUID,
                    BleService.CTS_CHAR_CURRENT_TIME_UUID);
        }
    }

    public void enableTransparentNotify(long delay) {
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                enableTransparentNotify();
            }
        }, delay);

    }

    public void enableTransparentNotify() {
        // Both branches use the OFS service and descriptor and differ only in which transparent
        // characteristic is subscribed.
        if (Constants.DEVICE_NAME_SCREEN.equals(BleService.deviceName)) {
            mService.enableNotification(mDevice, BleService.OFS_SERVICE_UUID,
                    BleService.OFS_CHAR_TRANSPARENT_N_UUID, BleService.OFS_DESC_CONFIG_UUID);
        }
        else {
            mService.enableNotification(mDevice, BleService.OFS_SERVICE_UUID,
                    BleService.OFS_CHAR_TRANSPARENT_UUID, BleService.OFS_DESC_CONFIG_UUID);
        }
    }

    /**
     * Closes the DAO; the insert helpers below use the same dao field.
     */
    public void close() {

        dao.close();
    }

    //发送读取基本信息的指令。
    public boolean readPedometerVersion() {

        // Returns readCharac's boolean unchanged. Screen devices read the DIS model name and other
        // devices read the BS version characteristic.
        if (Constants.DEVICE_NAME_SCREEN.equals(BleService.deviceName)) {
            return mService.readCharac(mDevice, BleService.DIS_SERVICE_UUID,
                    BleService.DIS_CHAR_MODEL_NAME_UUID);
        }
        else {
            return mService.readCharac(mDevice, BleService.BS_SERVICE_UUID,
                    BleService.BS_CHAR_VERSION_UUID);
        }
    }

    public void enableParameterNotify(long delay) {
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {

                enableParameterNotify();
            }
        }, delay);
    }

    /**
     * Screen devices use the OFS UUIDs; other devices use the CS service with its own config
     * descriptor.
     */
    public void enableParameterNotify() {
        if (Constants.DEVICE_NAME_SCREEN.equals(BleService.deviceName)) {
            mService.enableNotification(mDevice, BleService.OFS_SERVICE_UUID,
                    BleService.OFS_CHAR_PARAM_N_UUID, BleService.OFS_DESC_CONFIG_UUID);
        }
        else {
            mService.enableNotification(mDevice, BleService.CS_SERVICE_UUID,
                    BleService.CS_CHAR_PARAM_UUID, BleService.CS_DESC_CONFIG_UUID);
        }
    }

    /**
     * Does nothing for screen devices; only other devices subscribe to the ring-me characteristic.
     */
    public void enableRingNotify() {

        if (!Constants.DEVICE_NAME_SCREEN.equals(BleService.deviceName)) {

            mService.enableNotification(mDevice, BleService.CS_SERVICE_UUID,
                    BleService.CS_CHAR_RINGME_UUID, BleService.CS_DESC_CONFIG_UUID);
        }
    }

    /**
     * Does nothing for screen devices; only other devices subscribe to the find-me characteristic.
     */
    public void enableFindMeNotify() {
        if (!Constants.DEVICE_NAME_SCREEN.equals(BleService.deviceName)) {

            mService.enableNotification(mDevice, BleService.CS_SERVICE_UUID,
                    BleService.CS_CHAR_FINDME_UUID, BleService.CS_DESC_CONFIG_UUID);
        }
    }

    /**
     * NoScreenBiz syncs the time and enables both notifications here, while HaveScreenBiz does
     * nothing.
     */
    public abstract void handleMsgReady();

    //开启计步
    public abstract void startPedometer();

    //停止计步
    public abstract void stopPedometer();

    //清空设备上的离线数据
    public abstract void clearOfflineData();

    /**
     * NoScreenBiz returns appSecond and HaveScreenBiz returns pedometerSecond.
     */
    public abstract int getSportsTime(int appSecond, int pedometerSecond);

    //没屏幕的，返回手机上的值+离线数据。有屏幕，不用，直接以脉动为基准。
    public abstract int getTodaySecondOnInitial(int todaySecondOfAppDb,
            int todaySecondOfPedoHistory);

    //没屏幕的，返回手机上的值+离线数据。有屏幕，不用，直接以脉动为基准。
    public abstract int getTodayStepOnInitial(int todayStepOfAppDb, int todayStepOfPedoHistory);

    //没屏幕的，返回初始离线数据+初始在线数据+本次在线历史数据。有屏幕，直接以脉动为基准。
    public abstract int getTodaySecondOnNotify(int initialTodaySecond, int stepSecond,
            int initialStepSecond, int devicePedoTodaySecond);

    //没屏幕的，返回初始离线数据+初始在线数据+本次在线数据。有屏幕，直接以脉动为基准。
    public abstract int getTodayStepOnNotify(int initialTodayStep, int stepCount,
            int initialStepCount, int devicePedoTodayStep);

    /**
     * Three-argument form of getTodaySecondOnNotify: the no-screen variant returns
     * initialTodaySecond + stepSecond and the screen variant returns devicePedoTodaySecond.
     */
    public abstract int getTodaySecondOnNotify2(int devicePedoTodaySecond, int stepSecond,
            int initialTodaySecond);

    //没屏幕的，初始离线数据+初始在线数据+本次在线不变的数据。
    public abstract int getTodayStepOnNotify2(int devicePedoTodayStep, int stepCount,
            int initialTodayStep);

    //停止计步时还原为今天的脉动值
    public abstract int getTodaySecondOnReset(int todaySecondOnStop, int todaySecondTvValue,
            int devicePedoTodaySecond);

    //同上
    public abstract int getTodayStepOnReset(int todayStepOnStop, int todayStepTvValue,
            int devicePedoTodayStep);

    //保存当天的离线数据。没屏幕的，用当天离线数据和手机全年当天的数据相加作为当天的数据。有屏幕的，直接以脉动为基准
    public abstract void saveOfflineDataNotToday(String dateString, int offline_sport_time,
            int offline_step);

    /**
     * Neither subclass overrides this, so today's offline data always goes to insertOrUpdateData,
     * unlike saveOfflineDataNotToday, which each subclass defines.
     */
    public void saveOfflineDataOfToday(String dateString, int offline_sport_time, int offline_step) {

        insertOrUpdateData(dateString, offline_sport_time, offline_step);
    }

    public void insertOrUpdateData(String dateString, int offline_sport_time, int offline_step) {

        dao.insertOrUpdateData(dateString, offline_sport_time, offline_step);
    }

    /**
     * The default does nothing; HaveScreenBiz overrides it to restart the offline notification.
     */
    public void getMoreOfflineData() {

    }

    /**
     * Each delayed toggle below posts its plain form to mHandler. The plain forms pass mDevice to
     * the matching BleService call without checking the device name.
     */
    public void disableOnlineNotify(long delaytime) {
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {

                disableOnlineNotify();
            }
        }, delaytime);
    }

    public void disableOnlineNotify() {
        mService.disableOnlineNotification(mDevice);
    }

    public void enableOnlineNotify(long delaytime) {
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {

                enableOnlineNotify();
            }
        }, delaytime);
    }

    //开启在线数据通知
    public void enableOnlineNotify() {
        mService.enableOnlineNotification(mDevice);
    }

    public void enableOfflineNotify(long delaytime) {
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {

                enableOfflineNotify();
            }
        }, delaytime);
    }

    public void enableOfflineNotify() {
        mService.enableOfflineNotification(mDevice);
    }

    public void disableOfflineNotify(long delaytime) {
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                disableOfflineNotify();
            }
        }, delaytime);
    }

    public void disableOfflineNotify() {
        mService.disableOfflineNotification(mDevice);
    }
}
