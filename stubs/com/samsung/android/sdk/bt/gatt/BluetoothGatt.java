/*
 * Stand-in for the Samsung BLE SDK (a device bridge no registry serves): the GATT profile proxy.
 * It plays the remote side itself: devices put in range with addDevice are found by startScan and
 * hold the services given there. Every request is answered with status GATT_SUCCESS on the main
 * looper, through the callback given to registerApp.
 */
package com.samsung.android.sdk.bt.gatt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

public class BluetoothGatt implements BluetoothProfile {

    public static final int GATT_SUCCESS = 0;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<BluetoothDevice, Integer> rssis = new LinkedHashMap<BluetoothDevice, Integer>();
    private final Map<BluetoothDevice, List<BluetoothGattService>> services =
            new LinkedHashMap<BluetoothDevice, List<BluetoothGattService>>();
    private final Set<BluetoothDevice> connected = new HashSet<BluetoothDevice>();
    private final Set<BluetoothGattCharacteristic> notifying = new HashSet<BluetoothGattCharacteristic>();
    private BluetoothGattCallback callback;
    private boolean scanning;

    BluetoothGatt() {
    }

    /**
     * Puts a remote device in range, with its signal strength and GATT services.
     */
    public void addDevice(BluetoothDevice device, int rssi, BluetoothGattService... deviceServices) {
        rssis.put(device, rssi);
        services.put(device, Arrays.asList(deviceServices));
    }

    /**
     * The remote device changes a characteristic: the value is stored and reported when
     * notifications are on for it.
     */
    public void notifyCharacteristic(final BluetoothGattCharacteristic charac, byte[] value) {
        charac.setValue(value);
        if (notifying.contains(charac)) {
            post(cb -> cb.onCharacteristicChanged(charac));
        }
    }

    private void post(final Consumer<BluetoothGattCallback> event) {
        handler.post(() -> {
            if (callback != null) {
                event.accept(callback);
            }
        });
    }

    public boolean registerApp(BluetoothGattCallback callback) {
        this.callback = callback;
        return true;
    }

    public void unregisterApp() {
        callback = null;
    }

    /**
     * Each device added with addDevice is reported only once per call, with an empty scan record;
     * a real scan keeps reporting advertisements, with their advertising data, until it is
     * stopped.
     */
    public boolean startScan() {
        scanning = true;
        for (final Map.Entry<BluetoothDevice, Integer> entry : rssis.entrySet()) {
            post(cb -> {
                if (scanning) {
                    cb.onScanResult(entry.getKey(), entry.getValue(), new byte[0]);
                }
            });
        }
        return true;
    }

    public void stopScan() {
        scanning = false;
    }

    public boolean isBLEDevice(BluetoothDevice device) {
        return rssis.containsKey(device);
    }

    /**
     * autoConnect is ignored here. Any device, even one never added, is reported connected at
     * once, whereas a real stack reports the state only after the remote device answers.
     */
    public boolean connect(final BluetoothDevice device, boolean autoConnect) {
        connected.add(device);
        post(cb -> cb.onConnectionStateChange(device, GATT_SUCCESS, STATE_CONNECTED));
        return true;
    }

    public void cancelConnection(final BluetoothDevice device) {
        connected.remove(device);
        post(cb -> cb.onConnectionStateChange(device, GATT_SUCCESS, STATE_DISCONNECTED));
    }

    public boolean discoverServices(final BluetoothDevice device) {
        post(cb -> cb.onServicesDiscovered(device, GATT_SUCCESS));
        return true;
    }

    public List<BluetoothGattService> getServices(BluetoothDevice device) {
        List<BluetoothGattService> list = services.get(device);
        return list == null ? Collections.<BluetoothGattService>emptyList() : list;
    }

    public BluetoothGattService getService(BluetoothDevice device, UUID uuid) {
        for (BluetoothGattService service : getServices(device)) {
            if (service.getUuid().equals(uuid)) {
                return service;
            }
        }
        return null;
    }

    public boolean setCharacteristicNotification(BluetoothGattCharacteristic charac, boolean enable) {
        if (enable) {
            notifying.add(charac);
        } else {
            notifying.remove(charac);
        }
        return true;
    }

    public boolean readCharacteristic(final BluetoothGattCharacteristic charac) {
        post(cb -> cb.onCharacteristicRead(charac, GATT_SUCCESS));
        return true;
    }

    public boolean writeCharacteristic(final BluetoothGattCharacteristic charac) {
        post(cb -> cb.onCharacteristicWrite(charac, GATT_SUCCESS));
        return true;
    }

    public boolean readDescriptor(final BluetoothGattDescriptor desc) {
        post(cb -> cb.onDescriptorRead(desc, GATT_SUCCESS));
        return true;
    }

    public boolean writeDescriptor(final BluetoothGattDescriptor desc) {
        post(cb -> cb.onDescriptorWrite(desc, GATT_SUCCESS));
        return true;
    }

    /**
     * False for a device not in range.
     */
    public boolean readRemoteRssi(final BluetoothDevice device) {
        final Integer rssi = rssis.get(device);
        if (rssi == null) {
            return false;
        }
        post(cb -> cb.onReadRemoteRssi(device, rssi, GATT_SUCCESS));
        return true;
    }

    @Override
    public List<BluetoothDevice> getConnectedDevices() {
        return new ArrayList<BluetoothDevice>(connected);
    }

    @Override
    public int getConnectionState(BluetoothDevice device) {
        return connected.contains(device) ? STATE_CONNECTED : STATE_DISCONNECTED;
    }

    @Override
    public List<BluetoothDevice> getDevicesMatchingConnectionStates(int[] states) {
        List<BluetoothDevice> list = new ArrayList<BluetoothDevice>();
        for (BluetoothDevice device : rssis.keySet()) {
            for (int state : states) {
                if (getConnectionState(device) == state) {
                    list.add(device);
                }
            }
        }
        return list;
    }

    // Hidden framework hooks of BluetoothProfile: this proxy has no system service behind it.

    public void onServiceConnected(IBinder service) {
    }

    public void onServiceDisconnected() {
    }

    public BluetoothAdapter getAdapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }
}
