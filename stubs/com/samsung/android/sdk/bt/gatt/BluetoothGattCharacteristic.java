/*
 * Stand-in for the Samsung BLE SDK (a device bridge no registry serves): a characteristic that
 * holds its value and descriptors and parses unsigned little-endian integers and strings.
 */
package com.samsung.android.sdk.bt.gatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BluetoothGattCharacteristic {

    /** The low nibble of a format is its size in bytes. */
    public static final int FORMAT_UINT8 = 0x11;
    public static final int FORMAT_UINT16 = 0x12;
    public static final int FORMAT_UINT32 = 0x14;

    private final UUID uuid;
    private final List<BluetoothGattDescriptor> descriptors = new ArrayList<BluetoothGattDescriptor>();
    private byte[] value;

    public BluetoothGattCharacteristic(UUID uuid) {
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

    /**
     * Reads an unsigned little-endian integer at offset; null when the value is too short.
     */
    public Integer getIntValue(int formatType, int offset) {
        int size = formatType & 0xF;
        if (value == null || offset + size > value.length) {
            return null;
        }
        int result = 0;
        for (int i = 0; i < size; i++) {
            result |= (value[offset + i] & 0xFF) << (8 * i);
        }
        return result;
    }

    /**
     * The bytes from offset to the end as UTF-8 text; null when there is no value there.
     */
    public String getStringValue(int offset) {
        if (value == null || offset > value.length) {
            return null;
        }
        return new String(value, offset, value.length - offset, StandardCharsets.UTF_8);
    }

    public boolean addDescriptor(BluetoothGattDescriptor descriptor) {
        return descriptors.add(descriptor);
    }

    public List<BluetoothGattDescriptor> getDescriptors() {
        return descriptors;
    }

    public BluetoothGattDescriptor getDescriptor(UUID uuid) {
        for (BluetoothGattDescriptor descriptor : descriptors) {
            if (descriptor.getUuid().equals(uuid)) {
                return descriptor;
            }
        }
        return null;
    }
}
