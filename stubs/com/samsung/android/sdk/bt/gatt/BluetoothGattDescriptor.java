/*
 * Stand-in for the Samsung BLE SDK (a device bridge no registry serves): a descriptor that holds
 * its value.
 */
package com.samsung.android.sdk.bt.gatt;

import java.util.UUID;

public class BluetoothGattDescriptor {

    public static final byte[] ENABLE_NOTIFICATION_VALUE = {0x01, 0x00};
    public static final byte[] DISABLE_NOTIFICATION_VALUE = {0x00, 0x00};

    private final UUID uuid;
    private byte[] value;

    public BluetoothGattDescriptor(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUuid() {
        return uuid;
    }

    public byte[] getValue() {
        return value;
    }

    public boolean setValue(byte[] value) {
        this.value = value;
        return true;
    }
}
