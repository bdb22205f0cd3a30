/*
 * Concrete BleActivity that binds the earlier chosen service and never auto-connects found
 * devices.
 */
package com.jaltatec.library.ble;

public class BleHandleActivity extends BleActivity {
    @Override
    protected boolean isInitialBleService() {
        return false;
    }

    @Override
    protected boolean getDeviceName() {
        return false;
    }
}
