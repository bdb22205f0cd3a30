/*
 * Wraps a Samsung SDK GATT characteristic behind the library's BleCharacteristic interface. It
 * forwards the UUID, raw bytes and string reads to the SDK object, and translates the library's
 * integer format codes into the SDK's unsigned integer formats.
 */
package com.jaltatec.library.ble.samsung;

import com.jaltatec.library.ble.BleCharacteristic;
import com.samsung.android.sdk.bt.gatt.BluetoothGattCharacteristic;

import java.util.UUID;

public class SamsungCharacteristicAdapter implements BleCharacteristic {

    private final BluetoothGattCharacteristic charac;


    public SamsungCharacteristicAdapter(BluetoothGattCharacteristic charac) {
        this.charac = charac;
    }

    /**
     * Maps format codes onto SDK formats: 0 reads an unsigned 32-bit value, 1 an unsigned 16-bit
     * value and 2 an unsigned 8-bit value at offset. Any other code leaves intValue at 0, and 0 is
     * returned.
     */
    @Override
    public int getIntValue(int formatType, int offset) {
        int intValue = 0;
        switch (formatType) {
            case 0:
                intValue = charac.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, offset);
                break;
            case 1:
                intValue = charac.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset);
                break;
            case 2:
                intValue = charac.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset);
                break;
        }
        return intValue;
    }

    @Override
    public String getStringValue(int offset) {
        return charac.getStringValue(offset);
    }

    @Override
    public UUID getUuid() {
        return charac.getUuid();
    }

    @Override
    public byte[] getValue() {
        return charac.getValue();
    }

    /**
     * Returns the SDK object itself; SamsungService's read and write hooks cast such objects back
     * to BluetoothGattCharacteristic.
     */
    @Override
    public Object getWrappedChracteristic() {
        return charac;
    }


}
