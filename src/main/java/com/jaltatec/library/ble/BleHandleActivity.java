package com.jaltatec.library.ble;

/**
 * Only binds to the service class chosen earlier, and never connects to a found device.
 */
public class BleHandleActivity extends BleActivity {
    @Override // com.jaltatec.library.ble.BleActivity
    protected boolean isInitialBleService() {
        return false;
    }

    @Override // com.jaltatec.library.ble.BleActivity
    protected boolean getDeviceName() {
        return false;
    }
}
