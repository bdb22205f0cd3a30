/*
 * Screen-device variant: every step and second calculation returns the value reported by the
 * device and ignores the app-side inputs, so the device's own totals are shown as they are.
 * Starting and stopping the pedometer only toggles online notifications, and offline data for any
 * day is stored with insertOrUpdateData.
 */
package com.jaltatec.sportsapk.biz;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import com.jaltatec.library.ble.BleService;
import com.jaltatec.sportsapk.db.SimpleSportsDAO;

public class HaveScreenBiz extends BaseBiz {

    public HaveScreenBiz(BleService service, BluetoothDevice device, Handler mHandler,
            SimpleSportsDAO dao) {
        super(service, device, mHandler, dao);

    }

    @Override
    public void startPedometer() {
        // No start command is written to the device; enabling online notifications is the whole
        // start action.
        mService.enableOnlineNotification(mDevice);
    }

    @Override
    public int getSportsTime(int appSecond, int pedometerSecond) {

        // appSecond is ignored.
        return pedometerSecond;
    }

    /**
     * Empty, so nothing is sent when the ready message arrives, unlike in NoScreenBiz.
     */
    @Override
    public void handleMsgReady() {

    }

    @Override
    public void clearOfflineData() {

    }

    @Override
    public int getTodaySecondOnInitial(int appSecond, int todaySecondOfPedoHistory) {
        // Example: an app value of 300 and a device history of 420 give 420, not the 720 that
        // NoScreenBiz would return.
        return todaySecondOfPedoHistory;
    }

    @Override
    public int getTodayStepOnInitial(int todayStepOfAppDb, int todayStepOfPedoHistory) {

        return todayStepOfPedoHistory;
    }

    @Override
    public void stopPedometer() {
        mService.disableOnlineNotification(mDevice);
    }

    @Override
    public int getTodaySecondOnNotify(int initialTodaySecond, int stepSecond,
            int initialStepSecond, int devicePedoTodaySecond) {

        return devicePedoTodaySecond;
    }

    @Override
    public int getTodayStepOnNotify(int initialTodayStep, int stepCount, int initialStepCount,
            int devicePedoTodayStep) {

        return devicePedoTodayStep;
    }

    @Override
    public int getTodaySecondOnReset(int todaySecondOnStop, int todaySecondTvValue,
            int devicePedoTodaySecond) {
        return devicePedoTodaySecond;
    }

    @Override
    public int getTodayStepOnReset(int todayStepOnStop, int todayStepTvValue,
            int devicePedoTodayStep) {
        return devicePedoTodayStep;
    }

    public void gitTest() {
        System.out.println();
    }

    @Override
    public void saveOfflineDataNotToday(String dateString, int offline_sports_time,
            int offline_sports_step) {
        // Uses the same DAO call as saveOfflineDataOfToday, whereas NoScreenBiz uses the
        // incremental DAO call for past days.
        insertOrUpdateData(dateString, offline_sports_time, offline_sports_step);
    }

    @Override
    public void getMoreOfflineData() {

        // Both are posted with zero delay, so they run on mHandler in the order posted: disable
        // first, then enable again.
        disableOfflineNotify(0);
        enableOfflineNotify(0);
    }

    @Override
    public int getTodaySecondOnNotify2(int devicePedoTodaySecond, int stepSecond,
            int initialTodaySecond) {
        return devicePedoTodaySecond;
    }

    @Override
    public int getTodayStepOnNotify2(int devicePedoTodayStep, int stepCount, int initialTodayStep) {
        return devicePedoTodayStep;
    }

}
