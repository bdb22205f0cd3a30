/*
 * BleActivity base that always chooses, enables and binds a service class itself.
 */
package com.jaltatec.library.ble;

public abstract class BleInitialActivity extends BleActivity {
        @Override
        protected boolean isInitialBleService() {
                return true;
        }
}
