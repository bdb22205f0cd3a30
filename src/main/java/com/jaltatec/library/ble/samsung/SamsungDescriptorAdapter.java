/*
 * Wraps a Samsung SDK GATT descriptor behind the library's BleDescriptor interface, forwarding its
 * UUID and value and exposing the SDK object itself for the service's descriptor write hook.
 */
package com.jaltatec.library.ble.samsung;

import com.jaltatec.library.ble.BleDescriptor;
import com.samsung.android.sdk.bt.gatt.BluetoothGattDescriptor;

import java.util.UUID;

public class SamsungDescriptorAdapter implements BleDescriptor {

    private final BluetoothGattDescriptor desc;


    public SamsungDescriptorAdapter(BluetoothGattDescriptor desc) {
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
