package com.jaltatec.library.ble;

import java.util.UUID;

/**
 * A GATT characteristic seen by the shared BLE code, whichever stack delivered it.
 */
public interface BleCharacteristic {

	/**
	 * formatType is this library's own code: 0 reads UINT32, 1 reads UINT16, 2 reads UINT8.
	 */
	int getIntValue(int formatType, int offset);

	String getStringValue(int offset);

	UUID getUuid();

	byte[] getValue();

	/**
	 * The stack's own characteristic object, for handing back to that stack.
	 */
	Object getWrappedChracteristic();
}
