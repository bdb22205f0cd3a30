package com.jaltatec.library.ble.google;

import android.bluetooth.BluetoothGattDescriptor;

import com.jaltatec.library.ble.BleDescriptor;

import java.util.UUID;

/**
 * Adapts an android.bluetooth descriptor to BleDescriptor. getWrappedDescriptor returns the same
 * platform object for casting back.
 */
public class GoogleDescriptorAdapter implements BleDescriptor {

    private final BluetoothGattDescriptor desc;


    public GoogleDescriptorAdapter(BluetoothGattDescriptor desc) {
        this.desc = desc;
    }


    @Override
    public UUID getUuid() {
        return desc.getUuid();
    }


    @Override
    public byte[] getValue() {
        return desc.getValue();
    }

    @Override
    public Object getWrappedDescriptor() {
        return desc;
    }


}
