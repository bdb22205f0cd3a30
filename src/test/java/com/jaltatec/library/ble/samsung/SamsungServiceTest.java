/*
 * Drives SamsungService end to end: a device is registered with three services, each holding one
 * characteristic, and scanning, connecting and discovery must each report one message in order.
 * Five GATT requests are then queued, and the main looper is stepped one task at a time to show
 * that each request waits for the previous answer. A Handler subclass captures every outgoing
 * message instead of dispatching it, so the assertions read message codes and bundles directly.
 * The last phase pushes a characteristic notification and checks the parameter fields decoded from
 * it.
 */
package com.jaltatec.library.ble.samsung;

import static android.os.Looper.getMainLooper;
import static com.jaltatec.library.ble.BleService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.jaltatec.library.ble.BleService;
import com.jaltatec.sportsapk.util.ByteUtil;
import com.samsung.android.sdk.bt.gatt.BluetoothGatt;
import com.samsung.android.sdk.bt.gatt.BluetoothGattCharacteristic;
import com.samsung.android.sdk.bt.gatt.BluetoothGattDescriptor;
import com.samsung.android.sdk.bt.gatt.BluetoothGattService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The Samsung path on the stand-in SDK: scan, connect, discover, reads and notifies through the
 * adapters, and the queue issuing one GATT request at a time.
 */
@RunWith(RobolectricTestRunner.class)
public class SamsungServiceTest {

	/**
	 * Filled by the capturing handler below in send order; cleared between phases so each phase's
	 * indexes start at 0.
	 */
	private final List<Message> msgs = new ArrayList<Message>();

	@Test
	public void scansConnectsReadsNotifiesAndQueuesOneAtATime() {
		// A static field shared across tests, so it is set before the service is created.
		BleService.deviceName = "ITONPe";
		SamsungService service = Robolectric.setupService(SamsungService.class);
		ShadowLooper looper = shadowOf(getMainLooper());
		// idle() runs every task already queued on the main looper, so work posted while the
		// service is set up is finished before messages start being recorded.
		looper.idle();
		// Records each message as it is sent, so the test sees when the service reports.
		service.setActivityHandler(new Handler(getMainLooper()) {
			@Override
			public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
				// sendMessage and sendMessageDelayed both route through sendMessageAtTime, so
				// overriding it catches every message. Returning true reports the message as
				// queued, yet nothing ever dispatches it.
				return msgs.add(msg);
			}
		});
		BluetoothGatt gatt = service.mBluetoothGatt;
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
		BluetoothGattCharacteristic version = charac(BS_CHAR_VERSION_UUID, new byte[] {3, 6});
		BluetoothGattCharacteristic model = charac(DIS_CHAR_MODEL_NAME_UUID, "PD198N".getBytes());
		BluetoothGattCharacteristic param = charac(CS_CHAR_PARAM_UUID, null);
		BluetoothGattDescriptor config = new BluetoothGattDescriptor(CS_DESC_CONFIG_UUID);
		param.addDescriptor(config);
		gatt.addDevice(device, -60, service(BS_SERVICE_UUID, version), service(DIS_SERVICE_UUID, model),
				service(CS_SERVICE_UUID, param));

		service.startScan();
		looper.idle();
		service.connect(device, false);
		looper.idle();
		service.discoverService(device);
		looper.idle();
		// One message per step: device found, connected, then ready.
		assertEquals(3, msgs.size());
		assertEquals(GATT_DEVICE_FOUND_MSG, msgs.get(0).what);
		assertEquals(device, msgs.get(0).getData().getParcelable(BluetoothDevice.EXTRA_DEVICE));
		assertEquals(GATT_CONNECT_MSG, msgs.get(1).what);
		assertEquals(GATT_READY_MSG, msgs.get(2).what);
		msgs.clear();

		byte[] phone = ByteUtil.buildParameterData(0, 180, 70.5, 75, 3, 10000);
		assertTrue(service.enableNotification(device, CS_SERVICE_UUID, CS_CHAR_PARAM_UUID, CS_DESC_CONFIG_UUID));
		assertTrue(service.writeCharacristic(device, phone, CS_SERVICE_UUID, CS_CHAR_PARAM_UUID));
		assertTrue(service.readCharac(device, BS_SERVICE_UUID, BS_CHAR_VERSION_UUID));
		assertTrue(service.readCharac(device, DIS_SERVICE_UUID, DIS_CHAR_MODEL_NAME_UUID));
		// A later write to the same characteristic waits without replacing the first one's value.
		assertTrue(service.writeCharacristic(device, new byte[] {9}, CS_SERVICE_UUID, CS_CHAR_PARAM_UUID));
		// Five requests, each answered before the next is issued: one pending answer per step.
		for (int i = 0; i < 5; i++) {
			assertFalse(looper.isIdle());
			// Only the two reads add a message, and they are the third and fourth requests. Before
			// task i the count is therefore 0, 0, 0, 1, 2 for i = 0 to 4, which is max(0, i - 2).
			assertEquals(Math.max(0, i - 2), msgs.size());
			// After task 0 answers the descriptor write, the first characteristic write has been
			// issued. The queued {9} write has not replaced its value.
			if (i == 1) {
				assertArrayEquals(phone, param.getValue()); // the first write has just been sent
			}
			looper.runOneTask();
		}
		// Idle after exactly five tasks: no request was dropped or issued twice.
		assertTrue(looper.isIdle());
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, config.getValue());
		// The second write ran last, so its value is what remains.
		assertArrayEquals(new byte[] {9}, param.getValue());
		assertEquals(GATT_CHARAC_READ_MSG, msgs.get(0).what);
		// The version bytes {3, 6} come back split: the first byte as the version and the second
		// as the function value.
		assertEquals(3, msgs.get(0).getData().getInt(EXTRA_VERSION));
		assertEquals(6, msgs.get(0).getData().getInt(EXTRA_VERSION_FUNCTION));
		assertEquals("PD198N", msgs.get(1).getData().getString(EXTRA_MODEL_NAME));
		msgs.clear();

		gatt.notifyCharacteristic(param, ByteUtil.buildParameterData(1, 70, 150.5, 28.5, 2, 40000));
		looper.idle();
		Bundle data = msgs.get(0).getData();
		assertEquals(GATT_VALUE_CHANGE_MSG, msgs.get(0).what);
		assertEquals(CS_CHAR_PARAM_UUID.toString(), data.getString(EXTRA_UUID));
		assertEquals(1, data.getInt(EXTRA_UNIT));
		assertEquals(70, data.getInt(EXTRA_HEIGHT));
		// Decimal weight and stride come back in tenths: 150.5 becomes 1505 and 28.5 becomes 285.
		assertEquals(1505, data.getInt(EXTRA_WEIGHT));
		assertEquals(285, data.getInt(EXTRA_STRIDE));
		assertEquals(2, data.getInt(EXTRA_TARGET_TYPE));
		assertEquals(40000, data.getInt(EXTRA_TARGET_VALUE));
	}

	private static BluetoothGattCharacteristic charac(UUID uuid, byte[] value) {
		BluetoothGattCharacteristic charac = new BluetoothGattCharacteristic(uuid);
		charac.setValue(value);
		return charac;
	}

	private static BluetoothGattService service(UUID uuid, BluetoothGattCharacteristic charac) {
		BluetoothGattService service = new BluetoothGattService(uuid);
		service.addCharacteristic(charac);
		return service;
	}
}
