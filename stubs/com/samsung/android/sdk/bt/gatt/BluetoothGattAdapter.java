/*
 * Stand-in for the Samsung BLE SDK (a device bridge no registry serves): hands out the GATT
 * profile proxy.
 */
package com.samsung.android.sdk.bt.gatt;

import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class BluetoothGattAdapter {

    private BluetoothGattAdapter() {
    }

    /**
     * Only the GATT profile is served; the new proxy reaches the listener later, on the main
     * looper.
     */
    public static boolean getProfileProxy(Context context, final BluetoothProfile.ServiceListener listener,
                                          final int profile) {
        if (profile != BluetoothProfile.GATT) {
            return false;
        }
        final BluetoothGatt gatt = new BluetoothGatt();
        new Handler(Looper.getMainLooper()).post(() -> listener.onServiceConnected(profile, gatt));
        return true;
    }

    /**
     * A closed proxy reports no more events.
     */
    public static void closeProfileProxy(int profile, BluetoothGatt proxy) {
        if (profile == BluetoothProfile.GATT) {
            proxy.unregisterApp();
        }
    }
}
