package com.jaltatec.library.ble.google;

import android.bluetooth.BluetoothGattCharacteristic;

import com.jaltatec.library.ble.BleCharacteristic;

import java.util.UUID;

/**
 * Adapts an android.bluetooth characteristic to BleCharacteristic, so shared BLE code can read
 * values without depending on the platform type.
 */
public class GoogleCharacteristicAdapter implements BleCharacteristic {

    private final BluetoothGattCharacteristic charac;


    public GoogleCharacteristicAdapter(BluetoothGattCharacteristic charac) {
        this.charac = charac;
    }

    @Override
    public int getIntValue(int formatType, int offset) {
        // formatType is this library's own code: 0 reads UINT32, 1 reads UINT16, 2 reads UINT8.
        // Any other value returns 0 without reading.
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
     * Returns the same platform object it wraps, so callers can cast it back for GATT calls.
     */
    @Override
    public Object getWrappedChracteristic() {
        return charac;
    }


}
