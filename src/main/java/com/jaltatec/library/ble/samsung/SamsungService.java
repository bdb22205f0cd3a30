/*
 * Implements the library's BLE service on the Samsung GATT SDK. onCreate gets the default
 * Bluetooth adapter and requests the GATT profile proxy; the listener stores that proxy in
 * mBluetoothGatt and registers mGattCallbacks. Methods guarded by a null check on mBluetoothGatt
 * do nothing until the proxy arrives, while unguarded ones such as discoverService and readRssi
 * dereference it directly. Requests look up service, characteristic and descriptor by UUID and
 * hand adapter-wrapped SDK objects to inherited methods such as writeGattCharacteristic. The
 * *Object overrides cast those objects back and issue the SDK call. SDK callbacks wrap their
 * arguments and forward them to inherited do* handlers.
 */
package com.jaltatec.library.ble.samsung;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.util.Log;

import com.jaltatec.library.ble.BleService;
import com.samsung.android.sdk.bt.gatt.BluetoothGatt;
import com.samsung.android.sdk.bt.gatt.BluetoothGattAdapter;
import com.samsung.android.sdk.bt.gatt.BluetoothGattCallback;
import com.samsung.android.sdk.bt.gatt.BluetoothGattCharacteristic;
import com.samsung.android.sdk.bt.gatt.BluetoothGattDescriptor;
import com.samsung.android.sdk.bt.gatt.BluetoothGattService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SamsungService extends BleService {

    /**
     * Assigned by the profile listener when the GATT proxy connects and set back to null when it
     * disconnects; every SDK call in this class goes through it.
     */
    public BluetoothGatt mBluetoothGatt = null;
    private static final String TAG = "SamsungService";

    @Override
    public void onCreate() {
        Log.e(TAG, "onCreate() called");
        // The proxy request completes later through mProfileServiceListener, so mBluetoothGatt is
        // still null when onCreate returns. Without a default adapter no proxy is requested at
        // all.
        if (initBluetoothAdapter()) {
            if (mBluetoothGatt == null) {
                BluetoothGattAdapter.getProfileProxy(this,
                        mProfileServiceListener, BluetoothProfile.GATT);
            }
        }
    }

    @Override
    protected boolean initBluetoothAdapter() {
        // Fetches the default adapter once and keeps it; false means the platform reported no
        // Bluetooth adapter.
        if (mBtAdapter == null) {
            mBtAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBtAdapter == null) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(TAG, "onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void doClose() {
        Log.d(TAG, "doClose() called");
        // Releases the GATT proxy but does not clear mBluetoothGatt here; clearing and
        // unregistering the callbacks happen in the listener's onServiceDisconnected.
        if (mBtAdapter != null) {
            // Close the profile connection
            if (mBluetoothGatt != null) {
                BluetoothGattAdapter.closeProfileProxy(
                        BluetoothProfile.GATT, mBluetoothGatt);
            }
        }
    }


    @Override
    public void discoverService(BluetoothDevice bleDevice) {
        // Has no null check, so it may only be called after the proxy has connected; the discovery
        // result arrives through onServicesDiscovered and doServicesDiscovered.
        mBluetoothGatt.discoverServices(bleDevice);
    }

    @Override
    public boolean readCharac(BluetoothDevice bleDevice, UUID serviceUUID,
                              UUID characUUID) {
        boolean result = true;

        // A false result comes from a failed service or characteristic lookup; the read itself is
        // handed to readGattCharacteristic, and its value arrives later through
        // onCharacteristicRead.
        if (mBluetoothGatt != null && bleDevice != null) {
            BluetoothGattService service = mBluetoothGatt.getService(bleDevice, serviceUUID);
            if (service == null) {
                logE(serviceUUID + " service not found!");
                result = false;
            } else {
                BluetoothGattCharacteristic charac = service.getCharacteristic(characUUID);
                if (charac == null) {
                    logE(characUUID + " charateristic not found!");
                    result = false;
                } else {
                    readGattCharacteristic(new SamsungCharacteristicAdapter(charac));
                    if (!result) {
                        logE(serviceUUID + "-->" + characUUID + "  reading is failed!");
                    }
                }
            }
        }
        return result;
    }


    @Override
    public void readDescription(BluetoothDevice bleDevice, UUID serviceUUID,
                                UUID characUUID, UUID descUUID) {
        // Walks service, characteristic and descriptor by UUID, logging the first level that is
        // missing. The descriptor read goes straight to the SDK's readDescriptor, its value comes
        // back in onDescriptorRead, and a false return from the SDK is only logged.
        if (mBluetoothGatt != null && bleDevice != null) {
            BluetoothGattService service = mBluetoothGatt.getService(bleDevice, serviceUUID);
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

    @Override
    public void connect(BluetoothDevice device, boolean autoconnect) {
        // Ignored while the proxy is not connected; the outcome is reported through
        // onConnectionStateChange.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.connect(device, autoconnect);
        }
    }

    @Override
    public void disconnect(BluetoothDevice device) {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.cancelConnection(device);
        }
    }

    public boolean isBLEDevice(BluetoothDevice device) {
        // Asks the SDK whether the device is a low-energy device; it needs the proxy to be
        // connected.
        return mBluetoothGatt.isBLEDevice(device);
    }

    /**
     * Only the GATT profile is handled. On connect the proxy becomes mBluetoothGatt and
     * mGattCallbacks is registered, so scan, connection and GATT events reach this service. On
     * disconnect the app is unregistered before the field is cleared, because unregistering goes
     * through the proxy.
     */
    private final BluetoothProfile.ServiceListener mProfileServiceListener =
            new BluetoothProfile.ServiceListener() {

                @SuppressLint("NewApi")
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    if (profile == BluetoothProfile.GATT) {
                        mBluetoothGatt = (BluetoothGatt) proxy;
                        mBluetoothGatt.registerApp(mGattCallbacks);
                    }
                }

                public void onServiceDisconnected(int profile) {
                    if (profile == BluetoothProfile.GATT) {
                        if (mBluetoothGatt != null) {
                            mBluetoothGatt.unregisterApp();
                        }
                        mBluetoothGatt = null;
                    }
                }
            };


    /**
     * Each callback wraps SDK objects in the adapters and forwards them to the inherited do*
     * handlers. doQueue runs after each characteristic read and after each characteristic or
     * descriptor write, but not after descriptor reads or RSSI reads.
     */
    private final BluetoothGattCallback mGattCallbacks = new BluetoothGattCallback() {

        public void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
            doScanResult(device, rssi, scanRecord);
        }

        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            // Connection changes are dropped once the proxy field is null, and the device argument
            // is not passed on; doConnectionStateChange receives only status and newState.
            if (mBluetoothGatt != null) {
                doConnectionStateChange(status, newState);
            }
        }

        public void onServicesDiscovered(BluetoothDevice device, int status) {
            doServicesDiscovered(status);
        }

        public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
            doCharacteristicChanged(new SamsungCharacteristicAdapter(characteristic));
        }

        public void onCharacteristicRead(BluetoothGattCharacteristic charac, int status) {
            doCharacteristicRead(new SamsungCharacteristicAdapter(charac), status);
            // The read result is delivered before doQueue runs, so the handler sees this value
            // before the next pending operation is started.
            doQueue();
        }

        public void onDescriptorRead(BluetoothGattDescriptor descriptor, int status) {
            doDescriptorRead(new SamsungDescriptorAdapter(descriptor), status);
        }

        public void onReadRemoteRssi(BluetoothDevice device, int rssi, int status) {
            doRssiRead(rssi, status);
        }

        public void onCharacteristicWrite(BluetoothGattCharacteristic characteristic, int status) {
            doQueue();
        }

        public void onDescriptorWrite(BluetoothGattDescriptor descriptor, int status) {
            doQueue();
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
        // Stays false when the proxy is not connected or the service or characteristic lookup
        // fails.
        boolean result = false;
        if (mBluetoothGatt != null) {
            BluetoothGattService rscService = mBluetoothGatt.getService(bleDevice,
                    serviceUUID);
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
                    writeGattCharacteristic(new SamsungCharacteristicAdapter(rscCharac) {
                        @Override
                        public Object getWrappedChracteristic() {
                            // data is captured by reference, so any change the caller makes to the
                            // array before the write starts is what gets sent.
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

        // Turns local notification delivery on or off first, and writes the descriptor only if the
        // SDK accepted that. The value written is the SDK's enable or disable constant. The
        // descriptor write goes through writeGattDescriptor, and onDescriptorWrite then calls
        // doQueue. true means the write was handed on; false means the proxy is missing or a step
        // failed.
        boolean result = false;
        if (mBluetoothGatt != null) {
            BluetoothGattService rscService = mBluetoothGatt.getService(
                    bleDevice, serviceUUID);
            if (rscService == null) {
                Log.e(TAG, serviceUUID + " service not found!");
            } else {
                BluetoothGattCharacteristic rscCharac = rscService
                        .getCharacteristic(characUUID);

                if (rscCharac == null) {
                    Log.e(TAG, characUUID + " charateristic not found!");
                } else {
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
                            writeGattDescriptor(new SamsungDescriptorAdapter(rscDescriptor));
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
        // Scan results arrive through onScanResult and are forwarded to doScanResult.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.startScan();
        }
    }

    @Override
    public void stopScan() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.stopScan();
        }
    }

    @Override
    protected List<UUID> getServices(BluetoothDevice device) {
        // Returns UUIDs rather than SDK objects, so callers outside this class stay independent of
        // the Samsung types; mBluetoothGatt is dereferenced without a check.
        List<BluetoothGattService> list = mBluetoothGatt.getServices(device);
        List<UUID> retList = new ArrayList<UUID>();
        for (BluetoothGattService service : list) {
            retList.add(service.getUuid());
        }
        return retList;
    }

    @Override
    protected List<UUID> getCharacteristics(BluetoothDevice device, UUID serviceUUID) {
        // service is used without a null check, so serviceUUID must name a service known for the
        // device.
        BluetoothGattService service = mBluetoothGatt.getService(device, serviceUUID);

        List<BluetoothGattCharacteristic> list = service.getCharacteristics();
        List<UUID> retList = new ArrayList<UUID>();
        for (BluetoothGattCharacteristic charac : list) {
            retList.add(charac.getUuid());
        }

        return retList;
    }

    @Override
    protected List<UUID> getDescriptors(BluetoothDevice device, UUID serviceUUID, UUID characUUID) {
        BluetoothGattService service = mBluetoothGatt.getService(device, serviceUUID);
        // Both the service and the characteristic are dereferenced unchecked, so both UUIDs must
        // resolve for the device.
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
        // The value is reported later through onReadRemoteRssi, which forwards it to doRssiRead.
        mBluetoothGatt.readRemoteRssi(device);
    }

    @Override
    protected boolean readCharacteristicObject(Object charac) {
        // The Object argument must be the SDK instance returned by an adapter's
        // getWrappedChracteristic; anything else fails the cast with ClassCastException.
        return mBluetoothGatt.readCharacteristic((BluetoothGattCharacteristic) charac);
    }

    @Override
    protected boolean writeCharacteristicObject(Object charac) {
        // The object normally comes from the writeCharacristic wrapper, so its value is set just
        // before this call; the boolean is only the SDK's immediate acceptance, and completion is
        // reported in onCharacteristicWrite.
        return mBluetoothGatt.writeCharacteristic((BluetoothGattCharacteristic) charac);
    }

    @Override
    protected boolean writeDescriptorObject(Object desc) {
        // The object must be a BluetoothGattDescriptor, such as the one returned by
        // SamsungDescriptorAdapter; completion arrives in onDescriptorWrite, which calls doQueue.
        return mBluetoothGatt.writeDescriptor((BluetoothGattDescriptor) desc);
    }
}
