package com.jaltatec.library.ble.google;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.jaltatec.library.ble.BleService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * BleService backed by android.bluetooth (API 18 and above). One BluetoothGatt is kept: connect
 * replaces it and doClose closes it. It is null until the first connect, so the GATT operations
 * below need a connection first; the null-guarded ones do nothing without it.
 */
public class GoogleService extends BleService {

    public BluetoothGatt mBluetoothGatt = null;
    private static final String TAG = "GoogleService";

    /**
     * GATT callbacks arrive on a binder thread, while the queue is filled on the main thread, so
     * doQueue is posted here to keep the queue on one thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private final Runnable mDoQueue = new Runnable() {
        @Override
        public void run() {
            doQueue();
        }
    };

    @Override
    public void onCreate() {
        Log.e(TAG, "onCreate() called");
        initBluetoothAdapter();
    }

    /**
     * Caches the default adapter. Returns false when the device has no Bluetooth adapter.
     */
    @Override
    protected boolean initBluetoothAdapter() {
        if (mBtAdapter == null) {
            mBtAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBtAdapter == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Closes the kept connection; mBluetoothGatt is not set to null here.
     */
    @Override
    public void doClose() {
        Log.d(TAG, "doClose() called");
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
        }
    }

    /**
     * Requires a connection; there is no null check.
     */
    @Override
    public void discoverService(BluetoothDevice bleDevice) {
        mBluetoothGatt.discoverServices();
    }

    /**
     * Finds the service and then the characteristic, returning false if either is missing. The
     * read is handed to readGattCharacteristic instead of being issued directly.
     */
    @Override
    public boolean readCharac(BluetoothDevice bleDevice, UUID serviceUUID,
                              UUID characUUID) {
        boolean result = true;

        if (mBluetoothGatt != null && bleDevice != null) {
            BluetoothGattService service = mBluetoothGatt.getService(serviceUUID);
            if (service == null) {
                logE(serviceUUID + " service not found!");
                result = false;
            } else {
                BluetoothGattCharacteristic charac = service.getCharacteristic(characUUID);
                if (charac == null) {
                    logE(characUUID + " charateristic not found!");
                    result = false;
                } else {
                    readGattCharacteristic(new GoogleCharacteristicAdapter(charac));
                }
            }
        }
        return result;
    }

    /**
     * Each missing level (service, characteristic or descriptor) is only logged. The descriptor
     * read goes straight to the gatt, and a false return is only logged.
     */
    @Override
    public void readDescription(BluetoothDevice bleDevice, UUID serviceUUID,
                                UUID characUUID, UUID descUUID) {
        if (mBluetoothGatt != null && bleDevice != null) {
            BluetoothGattService service = mBluetoothGatt.getService(serviceUUID);
            if (service == null) {
                logE(serviceUUID + " service not found!");
            } else {
                BluetoothGattCharacteristic charac = service.getCharacteristic(characUUID);
                if (charac == null) {
                    logE(characUUID + " charateristic not found!");
                } else {
                    BluetoothGattDescriptor desc = charac.getDescriptor(descUUID);
                    if (desc == null) {
                        logE(descUUID + " discription not found!");
                    } else {
                        if (!mBluetoothGatt.readDescriptor(desc)) {
                            logE(serviceUUID + "-->" + characUUID + "-->" + descUUID + "  reading is failed!");
                        }
                    }
                }
            }
        }
    }

    /**
     * Opens a new connection to the device and keeps it; the state arrives in the callbacks.
     */
    @Override
    public void connect(BluetoothDevice device, boolean autoconnect) {
        mBluetoothGatt = device.connectGatt(this, autoconnect, mGattCallbacks);
    }

    @Override
    public void disconnect(BluetoothDevice device) {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
    }

    private final BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    doScanResult(device, rssi, scanRecord);
                }
            };

    /**
     * Forwards platform events to the BleService handlers and wraps platform objects in the
     * adapters. Characteristic reads and all writes run doQueue on the main thread; descriptor
     * reads and RSSI reads do not.
     */
    private final BluetoothGattCallback mGattCallbacks = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            doConnectionStateChange(status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            doServicesDiscovered(status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            doCharacteristicChanged(new GoogleCharacteristicAdapter(characteristic));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic charac,
                                         int status) {
            // The value is read here, before a later event can replace it.
            doCharacteristicRead(new GoogleCharacteristicAdapter(charac), status);
            mMainHandler.post(mDoQueue);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                                     int status) {
            doDescriptorRead(new GoogleDescriptorAdapter(descriptor), status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            doRssiRead(rssi, status);
        }

        // The write status is not passed to any handler; only doQueue runs.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            mMainHandler.post(mDoQueue);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                                      int status) {
            mMainHandler.post(mDoQueue);
        }
    };


    private void logE(String msg) {
        Log.e(TAG, msg);
    }

    /**
     * true means the write was handed to writeGattCharacteristic, not that the remote write
     * succeeded.
     */
    @Override
    public boolean writeCharacristic(BluetoothDevice bleDevice, byte[] data,
                                     UUID serviceUUID, UUID characUUID) {
        boolean result = false;
        if (mBluetoothGatt != null) {
            BluetoothGattService rscService = mBluetoothGatt.getService(serviceUUID);
            if (rscService == null) {
                Log.e(TAG, serviceUUID + " service not found!");
            } else {
                BluetoothGattCharacteristic rscCharac = rscService
                        .getCharacteristic(characUUID);

                if (rscCharac == null) {
                    Log.e(TAG, characUUID + " charateristic not found!");
                } else {
                    // The value is set when the queued write starts, so a later write to the same
                    // characteristic cannot replace it while this one waits.
                    writeGattCharacteristic(new GoogleCharacteristicAdapter(rscCharac) {
                        @Override
                        public Object getWrappedChracteristic() {
                            rscCharac.setValue(data);
                            return rscCharac;
                        }
                    });
                    result = true;
                }
            }
        }
        return result;
    }

    @Override
    protected boolean enableDisableNotification(BluetoothDevice bleDevice,
                                                boolean forEnable, UUID serviceUUID, UUID characUUID, UUID descUUID) {

        boolean result = false;
        if (mBluetoothGatt != null) {
            BluetoothGattService rscService = mBluetoothGatt.getService(serviceUUID);
            if (rscService == null) {
                Log.e(TAG, serviceUUID + " service not found!");
            } else {
                BluetoothGattCharacteristic rscCharac = rscService
                        .getCharacteristic(characUUID);

                if (rscCharac == null) {
                    Log.e(TAG, characUUID + " charateristic not found!");
                } else {
                    // The local switch only routes notifications to this app; the descriptor
                    // write tells the remote device to start or stop sending them.
                    if (mBluetoothGatt.setCharacteristicNotification(rscCharac,
                            forEnable)) {
                        BluetoothGattDescriptor rscDescriptor = rscCharac
                                .getDescriptor(descUUID);
                        if (rscDescriptor == null) {
                            Log.e(TAG, descUUID + " description not found!");
                        } else {
                            if (forEnable) {
                                Log.i(TAG, "enable notification");
                                rscDescriptor
                                        .setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            } else {
                                Log.i(TAG, "disable notification");
                                rscDescriptor
                                        .setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                            }
                            writeGattDescriptor(new GoogleDescriptorAdapter(rscDescriptor));
                            result = true;
                        }
                    }
                }
            }
        }
        return result;
    }

    @Override
    protected BleService getServiceInstance() {
        return this;
    }

    @Override
    public void startScan() {
        if (mBtAdapter != null) {
            mBtAdapter.startLeScan(mLeScanCallback);
        }
    }

    @Override
    public void stopScan() {
        if (mBtAdapter != null) {
            mBtAdapter.stopLeScan(mLeScanCallback);
        }
    }

    /**
     * These lookups need a connection and, where a service or characteristic is named, one that
     * exists; none of them check for null.
     */
    @Override
    protected List<UUID> getServices(BluetoothDevice device) {
        List<BluetoothGattService> list = mBluetoothGatt.getServices();
        List<UUID> retList = new ArrayList<UUID>();
        for (BluetoothGattService service : list) {
            retList.add(service.getUuid());
        }
        return retList;
    }

    @Override
    protected List<UUID> getCharacteristics(BluetoothDevice device, UUID serviceUUID) {
        BluetoothGattService service = mBluetoothGatt.getService(serviceUUID);

        List<BluetoothGattCharacteristic> list = service.getCharacteristics();
        List<UUID> retList = new ArrayList<UUID>();
        for (BluetoothGattCharacteristic charac : list) {
            retList.add(charac.getUuid());
        }

        return retList;
    }

    @Override
    protected List<UUID> getDescriptors(BluetoothDevice device, UUID serviceUUID, UUID characUUID) {
        BluetoothGattService service = mBluetoothGatt.getService(serviceUUID);
        BluetoothGattCharacteristic charac = service.getCharacteristic(characUUID);
        List<BluetoothGattDescriptor> list = charac.getDescriptors();
        List<UUID> retList = new ArrayList<UUID>();
        for (BluetoothGattDescriptor desc : list) {
            retList.add(desc.getUuid());
        }
        return retList;
    }

    @Override
    public void readRssi(BluetoothDevice device) {
        mBluetoothGatt.readRemoteRssi();
    }

    /**
     * charac must be a platform BluetoothGattCharacteristic, such as the one from
     * getWrappedChracteristic; any other type throws ClassCastException. The same rule applies to
     * the write methods below.
     */
    @Override
    protected boolean readCharacteristicObject(Object charac) {
        return mBluetoothGatt.readCharacteristic((BluetoothGattCharacteristic) charac);
    }

    @Override
    protected boolean writeCharacteristicObject(Object charac) {
        return mBluetoothGatt.writeCharacteristic((BluetoothGattCharacteristic) charac);
    }

    @Override
    protected boolean writeDescriptorObject(Object desc) {
        return mBluetoothGatt.writeDescriptor((BluetoothGattDescriptor) desc);
    }
}
