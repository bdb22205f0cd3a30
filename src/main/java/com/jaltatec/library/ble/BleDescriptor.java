package com.jaltatec.library.ble;

import java.util.UUID;

/**
 * A GATT descriptor seen by the shared BLE code, whichever stack delivered it.
 */
public interface BleDescriptor {

	UUID getUuid();

	byte[] getValue();

	/**
	 * The stack's own descriptor object, for handing back to that stack.
	 */
	Object getWrappedDescriptor();
}
