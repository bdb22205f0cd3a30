/*
 * Abstract Android bound service that sits between a BLE back end, supplied by a subclass, and one
 * UI Handler. Subclasses provide the adapter, scanning, connecting and the raw GATT read and write
 * calls, and report results through the protected do* methods. Those methods turn each result into
 * a Message, with a Bundle keyed by the EXTRA_ constants, and send it to the handler given to
 * setActivityHandler. The pedometer helpers build device-specific command bytes, choosing a branch
 * by comparing the static deviceName with DEVICE_NAME_SCREEN. The queue at the end runs one GATT
 * operation at a time, and a subclass must call doQueue after each one completes.
 */
package com.jaltatec.library.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.media.Ringtone;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

public abstract class BleService extends Service {

	/**
	 * Log tag used by every log call in this class.
	 */
	public static final String TAG = "BleService";
	private static final boolean DEBUG = false;

	/**
	 * Values for Message.what sent to mActivityHandler. GATT_EXCEPTION comes from doException, and
	 * each of the others comes from the do* method that handles the matching callback.
	 */
	public static final int GATT_EXCEPTION = -1;
	public static final int GATT_CONNECT_MSG = 1;
	public static final int GATT_DISCONNECT_MSG = 2;
	public static final int GATT_READY_MSG = 3;
	public static final int GATT_VALUE_CHANGE_MSG = 4;
	public static final int GATT_DEVICE_FOUND_MSG = 5;
	public static final int GATT_CHARAC_READ_MSG = 6;
	public static final int GATT_READ_RSSI_MSG = 8;
	public static final int GATT_ACTION_MSG = 10;

	/**
	 * Bundle keys that receivers read back by the same names. This class fills only some of them
	 * (UUID, RSSI, action id, accumulation, transparent and offline bytes, parameters, bpm,
	 * battery, version, model name and time).
	 */
	public static final String EXTRA_SOURCE = "SOURCE";
	public static final String EXTRA_DEVICE = "DEVICE";
	public static final String EXTRA_ADDR = "ADDRESS";
	public static final String EXTRA_VALUE = "VALUE";
	public static final String EXTRA_CONNECTED = "CONNECTED";
	public static final String EXTRA_RSSI = "RSSI";
	public static final String EXTRA_STATUS = "STATUS";
	public static final String EXTRA_DEVICE_ADDRESS = "EXTRA_DEVICE_ADDRESS";
	public static final String EXTRA_DEVICE_NAME = "EXTRA_DEVICE_NAME";
	public static final String EXTRA_UUID = "UUID";
	public static final String EXTRA_BATTERY_LEVEL = "EXTRA_BATTERY_LEVEL";
	public static final String EXTRA_SERVICE_PRIMARY = "EXTRA_SERVICE_PRIMARY";
	public static final String EXTRA_SERVICE_SECONDARY = "EXTRA_SERVICE_SECONDARY";
	public static final String EXTRA_ACTION_ID = "extra_action_id";
	public static final String EXTRA_RSC_ACCUMULATION = "rsc_accumulation";
	public static final String EXTRA_TRANSPARENT_BYTES = "extra_transparent_bytes";
	public static final String EXTRA_TRANSPARENT_ARRAY = "extra_transparent_array";
	public static final String EXTRA_TRANSPARENT_STATE = "transparent_state";
	public static final String EXTRA_TRANSPARENT_SECOND = "transparent_second";
	public static final String EXTRA_OFS_BYTES = "extra_ofs_bytes";
	public static final String EXTRA_UNIT = "extra_unit";
	public static final String EXTRA_HEIGHT = "extra_height";
	public static final String EXTRA_STRIDE = "extra_stride";
	public static final String EXTRA_WEIGHT = "extra_weight";
	public static final String EXTRA_TARGET_TYPE = "extra_target_type";
	public static final String EXTRA_TARGET_VALUE = "extra_target_value";
	public static final String EXTRA_HRM_BPM = "extra_bpm";
	public static final String EXTRA_BS_BATTERY = "extra_battery";
	public static final String EXTRA_OFS_DATE_SECOND = "extra_date_second";
	public static final String EXTRA_OFS_DATE = "extra_date";
	public static final String EXTRA_OFS_STEP = "extra_step";
	public static final String EXTRA_OFS_SECOND = "extra_second";
	public static final String EXTRA_CTS_TIME = "extra_time";
	public static final String BROADCAST_CONNECTION_STATE = "BROADCAST_CONNECTION_STATE";
	public static final String BROADCAST_SERVICES_DISCOVERED = "BROADCAST_SERVICES_DISCOVERED";
	public static final String EXTRA_BOND_STATE = "EXTRA_BOND_STATE";
	public static final String EXTRA_VERSION = "extra_version";
	public static final String EXTRA_VERSION_FUNCTION = "extra_version_function";
	public static final String EXTRA_MODEL_NAME = "extra_model_name";
	public static final String EXTRA_CONNECTION_STATE = "EXTRA_CONNECTION_STATE";
	public static final String BROADCAST_BOND_STATE = "BROADCAST_BOND_STATE";

	/**
	 * Connection states numbered independently of BluetoothProfile. doConnectionStateChange
	 * compares against the BluetoothProfile constants, where STATE_CONNECTED is 2 rather than 1,
	 * so the two sets must not be mixed.
	 */
	public static final int STATE_DISCONNECTED = 0;
	public static final int STATE_CONNECTED = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_DISCONNECTING = 3;
	public static final int STATE_LINK_LOSS = -1;

	/**
	 * Alert-level byte values.
	 */
	public static final int NO_ALERT = 0x00;
	public static final int HIGH_ALERT = 0x02;

	/**
	 * Static, so it is shared by every instance and every caller. Each device-specific branch
	 * calls DEVICE_NAME_SCREEN.equals(deviceName), so null or any other name selects the
	 * non-screen branch, and it must be set before those methods run.
	 */
	public static String deviceName = null;
	/**
	 * Static model-name slot that no code in this class assigns. A model-name read only publishes
	 * its string under EXTRA_MODEL_NAME.
	 */
	public static String ModelName = null;

	/**
	 * Several constants below hold the same UUID string under different names: IMMEIDIATE_ALERT
	 * and IA service, LINKLOSS and LL service, BATTERY and BS service, the battery-level pair,
	 * ALERT_LEVEL with IA_CHAR_FINDME_N and LL_CHAR_RINGME_N, and every *_DESC_CONFIG. UUID.equals
	 * compares values, so a check against one name also matches its twins.
	 */
	public static final UUID IMMEIDIATE_ALERT_SERVICE_UUID = UUID
			.fromString("00001802-0000-1000-8000-00805f9b34fb");
	public static final UUID LINKLOSS_SERVICE_UUID = UUID
			.fromString("00001803-0000-1000-8000-00805f9b34fb");
	public static final UUID BATTERY_SERVICE_UUID = UUID
			.fromString("0000180F-0000-1000-8000-00805f9b34fb");
	public static final UUID ALERT_LEVEL_CHARACTERISTIC_UUID = UUID
			.fromString("00002A06-0000-1000-8000-00805f9b34fb");
	public static final UUID BATTERY_LEVEL_CHARACTERISTIC_UUID = UUID
			.fromString("00002A19-0000-1000-8000-00805f9b34fb");
	/**
	 * RSC service and characteristics used on the non-screen branch of the pedometer methods and
	 * in doCharacteristicChanged.
	 */
	public static final UUID RSC_SERVICE_UUID = UUID
			.fromString("00001814-0000-1000-8000-00805f9b34fb");
	public static final UUID RSC_CHAR_ACCUMULATION_UUID = UUID
			.fromString("0000FFA6-0000-1000-8000-00805f9b34fb");
	public static final UUID RSC_CHAR_ENABLE_UUID = UUID
			.fromString("0000FFA1-0000-1000-8000-00805f9b34fb");
	public static final UUID RSC_DESC_CONFIG_UUID = UUID
			.fromString("00002902-0000-1000-8000-00805f9b34fb");
	public static final UUID BS_SERVICE_UUID = UUID
			.fromString("0000180F-0000-1000-8000-00805f9b34fb");
	public static final UUID BS_CHAR_BATTERY_LEVEL_UUID = UUID
			.fromString("00002A19-0000-1000-8000-00805f9b34fb");
	public static final UUID BS_CHAR_VERSION_UUID = UUID
			.fromString("0000FFF1-0000-1000-8000-00805f9b34fb");
	public static final UUID BS_DESC_CONFIG_UUID = UUID
			.fromString("00002902-0000-1000-8000-00805f9b34fb");
	public static final UUID CTS_SERVICE_UUID = UUID
			.fromString("00001805-0000-1000-8000-00805f9b34fb");
	public static final UUID CTS_CHAR_CURRENT_TIME_UUID = UUID
			.fromString("00002A2B-0000-1000-8000-00805f9b34fb");
	public static final UUID CTS_DESC_CONFIG_UUID = UUID
			.fromString("00002902-0000-1000-8000-00805f9b34fb");
	public static final UUID DIS_SERVICE_UUID = UUID
			.fromString("0000180a-0000-1000-8000-00805f9b34fb");
	public static final UUID DIS_CHAR_SYSTEMID_UUID = UUID
			.fromString("00002a23-0000-1000-8000-00805f9b34fb");
	public static final UUID DIS_CHAR_MODEL_NAME_UUID = UUID
			.fromString("00002a24-0000-1000-8000-00805f9b34fb");
	public static final UUID GAS_SERVICE_UUID = UUID
			.fromString("00001800-0000-1000-8000-00805f9b34fb");
	public static final UUID GAS_CHAR_DIVICE_NAME_UUID = UUID
			.fromString("00002A00-0000-1000-8000-00805f9b34fb");
	public static final UUID GAS_CHAR_VERSION_UUID = UUID
			.fromString("00002A01-0000-1000-8000-00805f9b34fb");
	public static final UUID IA_SERVICE_UUID = UUID
			.fromString("00001802-0000-1000-8000-00805f9b34fb");
	public static final UUID IA_CHAR_FINDME_N_UUID = UUID
			.fromString("00002A06-0000-1000-8000-00805f9b34fb");
	public static final UUID LL_SERVICE_UUID = UUID
			.fromString("00001803-0000-1000-8000-00805f9b34fb");
	public static final UUID LL_CHAR_RINGME_N_UUID = UUID
			.fromString("00002A06-0000-1000-8000-00805f9b34fb");
	/**
	 * OFS group: the *_N characteristics are used when deviceName equals DEVICE_NAME_SCREEN, and
	 * DATA, TRANSPARENT and CLEAR are used otherwise.
	 */
	public static final UUID OFS_SERVICE_UUID = UUID
			.fromString("0000FFC0-0000-1000-8000-00805f9b34fb");
	public static final UUID OFS_CHAR_TRANSPARENT_N_UUID = UUID
			.fromString("0000FF11-0000-1000-8000-00805f9b34fb");
	public static final UUID OFS_CHAR_COMMON_N_UUID = UUID
			.fromString("0000FF12-0000-1000-8000-00805f9b34fb");
	public static final UUID OFS_CHAR_PARAM_N_UUID = UUID
			.fromString("0000FF14-0000-1000-8000-00805f9b34fb");
	public static final UUID OFS_CHAR_CURRENT_TIME_N_UUID = UUID
			.fromString("0000FF15-0000-1000-8000-00805f9b34fb");
	public static final UUID OFS_CHAR_DATA_N_UUID = UUID
			.fromString("0000FF21-0000-1000-8000-00805f9b34fb");
	public static final UUID OFS_CHAR_DATA_UUID = UUID
			.fromString("0000FFC2-0000-1000-8000-00805f9b34fb");
	public static final UUID OFS_CHAR_TRANSPARENT_UUID = UUID
			.fromString("0000FFC3-0000-1000-8000-00805f9b34fb");
	public static final UUID OFS_CHAR_CLEAR_UUID = UUID
			.fromString("0000FFC1-0000-1000-8000-00805f9b34fb");
	public static final UUID OFS_DESC_CONFIG_UUID = UUID
			.fromString("00002902-0000-1000-8000-00805f9b34fb");
	public static final UUID CS_SERVICE_UUID = UUID
			.fromString("0000FFD0-0000-1000-8000-00805f9b34fb");
	public static final UUID CS_CHAR_PARAM_UUID = UUID
			.fromString("0000FFD1-0000-1000-8000-00805f9b34fb");
	public static final UUID CS_CHAR_RINGME_UUID = UUID
			.fromString("0000FFD2-0000-1000-8000-00805f9b34fb");
	public static final UUID CS_CHAR_FINDME_UUID = UUID
			.fromString("0000FFD3-0000-1000-8000-00805f9b34fb");
	public static final UUID CS_DESC_CONFIG_UUID = UUID
			.fromString("00002902-0000-1000-8000-00805f9b34fb");
	public static final UUID HRM_SERVICE_UUID = UUID
			.fromString("0000180D-0000-1000-8000-00805f9b34fb");
	public static final UUID HRM_CHAR_MEASURE_UUID = UUID
			.fromString("00002A37-0000-1000-8000-00805f9b34fb");
	public static final UUID HRM_CHAR_CONTROL_POINT_UUID = UUID
			.fromString("00002A38-0000-1000-8000-00805f9b34fb");
	public static final UUID HRM_DESC_CONFIG_UUID = UUID
			.fromString("00002902-0000-1000-8000-00805f9b34fb");
	/**
	 * Name that selects the screen branch, where commands are 20-byte writes to
	 * OFS_CHAR_COMMON_N_UUID instead of RSC writes or notification toggles.
	 */
	protected static final String DEVICE_NAME_SCREEN = "PD198N";

	protected boolean mConnected;

	/**
	 * Marks a queued characteristic as a write. doGatt treats a bare BleCharacteristic in the
	 * queue as a read, so without this wrapper a write would run as a read.
	 */
	protected class WriteCharac {
		private final BleCharacteristic charac;

		public WriteCharac(BleCharacteristic charac) {
			this.charac = charac;
		}

		public BleCharacteristic getCharac() {
			return charac;
		}
	}

	/**
	 * Hands the bound client the concrete subclass via getServiceInstance, so subclass methods are
	 * reachable after the client casts.
	 */
	public class LocalBinder extends Binder {
		public BleService getService() {
			return getServiceInstance();
		}
	}

	protected abstract BleService getServiceInstance();

	/**
	 * Returned by getBtAdapter. This class never assigns it, so it stays null unless a subclass
	 * does.
	 */
	protected BluetoothAdapter mBtAdapter = null;


	/**
	 * Single target for every message built here. Each do* method reads the field when it calls
	 * Message.obtain, so a handler set later takes effect from the next callback on. With no
	 * handler set, the message has no target.
	 */
	protected Handler mActivityHandler = null;

	protected boolean userDisconnectedFlag = false;

	protected abstract boolean initBluetoothAdapter();

	/**
	 * Replaces any earlier handler, so only one receiver gets messages at a time.
	 */
	public void setActivityHandler(Handler mHandler) {
		Log.d(TAG, "Activity Handler set");
		mActivityHandler = mHandler;
	}

	public BluetoothAdapter getBtAdapter() {
		return mBtAdapter;
	}

	/**
	 * Returns the same binder for every intent.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * One binder per service instance, created when the service object is constructed.
	 */
	protected IBinder binder = new LocalBinder();

	public abstract void startScan();

	public abstract void stopScan();

	public void scan(boolean enable) {
		if (enable) {
			startScan();
		} else {
			stopScan();
		}
	}

	public abstract void connect(BluetoothDevice device,  boolean autoConnect);

	public abstract void disconnect(BluetoothDevice device);

	/**
	 * Stops scanning before the subclass teardown in doClose. onDestroy calls this.
	 */
	public void close() {
		stopScan();
		doClose();
	}

	public abstract void doClose();

	/**
	 * No-op hook. A subclass overrides it if it needs registration.
	 */
	public void registerApp() {
	};

	public abstract void discoverService(BluetoothDevice device);

	/**
	 * No-op by default. getAlarmPlayState below returns null unless overridden.
	 */
	public void stopAlarm() {
	};

	public Ringtone getAlarmPlayState() {
		return null;
	};

	protected abstract List<UUID> getServices(BluetoothDevice device);

	protected abstract List<UUID> getCharacteristics(BluetoothDevice device,
			UUID serviceUUID);

	protected abstract List<UUID> getDescriptors(BluetoothDevice device,
			UUID serviceUUID, UUID characUUID);

	/**
	 * Thin wrapper that passes true to the subclass toggle. disableNotification passes false.
	 */
	public boolean enableNotification(BluetoothDevice device, UUID serviceUUID, UUID characUUID,
			UUID descripUUID) {
		return enableDisableNotification(device, true, serviceUUID, characUUID,
				descripUUID);
	}

	protected abstract boolean enableDisableNotification(BluetoothDevice device,
			boolean bEnable, UUID serviceUUID, UUID characUUID, UUID descripUUID);

	public boolean disableNotification(BluetoothDevice device, UUID serviceUUID,
			UUID characUUID, UUID descripUUID) {
		return enableDisableNotification(device, false, serviceUUID, characUUID,
				descripUUID);
	}

	public abstract boolean readCharac(BluetoothDevice device, UUID serviceUUID,
			UUID characUUID);

	public abstract boolean writeCharacristic(BluetoothDevice device,
			byte[] value, UUID serviceUUID, UUID characUUID);

	/**
	 * Overload that ignores writeType and data and returns false unless a subclass overrides it.
	 */
	public boolean writeCharacristic(BluetoothDevice device,
			int writeType, byte[] data, UUID serviceUUID, UUID characUUID) {
		return false;
	}

	public abstract void readDescription(BluetoothDevice device,
			UUID serviceUUID, UUID characUUID, UUID descUUID);

	public abstract void readRssi(BluetoothDevice device);

	/**
	 * Writes a single byte of 1 to the RSC enable characteristic. stopPedometer writes a single
	 * byte of 0, which new byte[1] gives by default.
	 */
	public boolean startPedometer(BluetoothDevice device) {
		byte[] byteArray = new byte[] { 1 };
		return writeCharacristic(device, byteArray, RSC_SERVICE_UUID,
				RSC_CHAR_ENABLE_UUID);
	}

	public boolean stopPedometer(BluetoothDevice device) {
		byte[] byteArray = new byte[1];
		return writeCharacristic(device, byteArray, RSC_SERVICE_UUID,
				RSC_CHAR_ENABLE_UUID);
	}

	/**
	 * Screen branch: a 20-byte command with header 1, 2, 19 and all other bytes zero. Other
	 * branch: 4 zero bytes written to the accumulation characteristic.
	 */
	public boolean resetPedometer(BluetoothDevice device) {
		if (BleService.DEVICE_NAME_SCREEN.equals(BleService.deviceName)) {
			byte[] byteArray = new byte[20];
			byteArray[0] = 1;
			byteArray[1] = 2;
			byteArray[2] = 19;
			return writeCharacristic(device, byteArray, OFS_SERVICE_UUID,
					OFS_CHAR_COMMON_N_UUID);
		} else {
			byte[] byteArray = new byte[4];
			return writeCharacristic(device, byteArray, RSC_SERVICE_UUID,
					RSC_CHAR_ACCUMULATION_UUID);
		}
	}

	/**
	 * Screen branch writes 20 zero bytes to the common characteristic. The other branch writes 6
	 * zero bytes to OFS_CHAR_TRANSPARENT_UUID.
	 */
	public boolean resetPedometerTime(BluetoothDevice device) {
		if (BleService.DEVICE_NAME_SCREEN.equals(BleService.deviceName)) {
			byte[] byteArray = new byte[20];
			return writeCharacristic(device, byteArray, OFS_SERVICE_UUID,
					OFS_CHAR_COMMON_N_UUID);
		} else {
			byte[] byteArray = new byte[6];
			return writeCharacristic(device, byteArray, OFS_SERVICE_UUID,
					OFS_CHAR_TRANSPARENT_UUID);
		}
	}

	/**
	 * On the screen device, online data is switched by command bytes rather than a descriptor:
	 * header 1, 2 then 17 to enable, 18 to disable (below) and 19 to reset. Other devices toggle
	 * notification on the RSC accumulation characteristic.
	 */
	public boolean enableOnlineNotification(BluetoothDevice device) {
		boolean enableNotificationOk = false;
		if (BleService.DEVICE_NAME_SCREEN.equals(BleService.deviceName)) {
			byte[] byteArray = new byte[20];
			byteArray[0] = 1;
			byteArray[1] = 2;
			byteArray[2] = 17;
			enableNotificationOk = writeCharacristic(device, byteArray,
					OFS_SERVICE_UUID, OFS_CHAR_COMMON_N_UUID);
		} else {
			enableNotificationOk = enableDisableNotification(device, true,
					RSC_SERVICE_UUID, RSC_CHAR_ACCUMULATION_UUID,
					RSC_DESC_CONFIG_UUID);
		}
		return enableNotificationOk;
	}

	public boolean disableOnlineNotification(BluetoothDevice device) {
		boolean disableNotificationOk = false;
		if (BleService.DEVICE_NAME_SCREEN.equals(BleService.deviceName)) {
			byte[] byteArray = new byte[20];
			byteArray[0] = 1;
			byteArray[1] = 2;
			byteArray[2] = 18;
			disableNotificationOk = writeCharacristic(device, byteArray,
					OFS_SERVICE_UUID, OFS_CHAR_COMMON_N_UUID);
		} else {
			disableNotificationOk = enableDisableNotification(device, false,
					RSC_SERVICE_UUID, RSC_CHAR_ACCUMULATION_UUID,
					RSC_DESC_CONFIG_UUID);
		}
		return disableNotificationOk;
	}

	/**
	 * Both branches toggle a notification and differ only in the characteristic: DATA_N on the
	 * screen device, DATA otherwise.
	 */
	public boolean enableOfflineNotification(BluetoothDevice device) {
		boolean enableNotificationOk = false;
		if (BleService.DEVICE_NAME_SCREEN.equals(BleService.deviceName)) {
			enableNotificationOk = enableDisableNotification(device, true,
					OFS_SERVICE_UUID, OFS_CHAR_DATA_N_UUID, OFS_DESC_CONFIG_UUID);
		} else {
			enableNotificationOk = enableDisableNotification(device, true,
					OFS_SERVICE_UUID, OFS_CHAR_DATA_UUID, OFS_DESC_CONFIG_UUID);
		}
		return enableNotificationOk;
	}

	public boolean disableOfflineNotification(BluetoothDevice device) {
		boolean disableNotificationOk = false;
		if (BleService.DEVICE_NAME_SCREEN.equals(BleService.deviceName)) {
			disableNotificationOk = enableDisableNotification(device, false,
					OFS_SERVICE_UUID, OFS_CHAR_DATA_N_UUID, OFS_DESC_CONFIG_UUID);
		} else {
			disableNotificationOk = enableDisableNotification(device, false,
					OFS_SERVICE_UUID, OFS_CHAR_DATA_UUID, OFS_DESC_CONFIG_UUID);
		}
		return disableNotificationOk;
	}

	/**
	 * rssi appears only in the log and scanRecord is not forwarded. The message carries just the
	 * device, keyed by the platform's BluetoothDevice.EXTRA_DEVICE rather than this class's
	 * EXTRA_DEVICE.
	 */
	protected void doScanResult(BluetoothDevice device, int rssi,
			byte[] scanRecord) {
		Log.e(TAG, "onScanResult() - device=" + device + ", rssi=" + rssi);
		Bundle deviceBundle = new Bundle();
		Message msg = Message.obtain(mActivityHandler, GATT_DEVICE_FOUND_MSG);
		deviceBundle.putParcelable(BluetoothDevice.EXTRA_DEVICE, device);
		msg.setData(deviceBundle);
		msg.sendToTarget();


	}

	/**
	 * status is ignored. Only STATE_CONNECTED and STATE_DISCONNECTED send a message, while
	 * connecting and disconnecting states send nothing.
	 */
	protected void doConnectionStateChange(int status, int newState) {
		Log.d(TAG, "onConnectionStateChange ");
		if (newState == BluetoothProfile.STATE_CONNECTED) {
			Message msg = Message.obtain(mActivityHandler, GATT_CONNECT_MSG);
			msg.sendToTarget();
		}

		if (newState == BluetoothProfile.STATE_DISCONNECTED) {
			Message msg = Message.obtain(mActivityHandler, GATT_DISCONNECT_MSG);
			msg.sendToTarget();
		}
	}

	/**
	 * Sends GATT_READY_MSG whatever status is, so receivers cannot tell a failed discovery from a
	 * successful one.
	 */
	protected void doServicesDiscovered(int status) {
		Log.d(TAG, "onServicesDiscovered...");
		Message msg = Message.obtain(mActivityHandler, GATT_READY_MSG);
		msg.sendToTarget();
	}

	/**
	 * EXTRA_UUID is always set. The UUIDs tested below are all distinct, so at most one branch
	 * adds data, and an unmatched UUID still sends a message carrying only EXTRA_UUID.
	 */
	protected void doCharacteristicChanged(BleCharacteristic charac) {
		UUID uuid = charac.getUuid();
		Log.i(TAG, "onCharacteristicChanged: " + uuid);

		Bundle intentBundle = new Bundle();
		Message msg = Message.obtain(mActivityHandler, GATT_VALUE_CHANGE_MSG);
		intentBundle.putString(EXTRA_UUID, uuid.toString());

		if (uuid.equals(RSC_CHAR_ACCUMULATION_UUID)) {
			intentBundle.putInt(EXTRA_RSC_ACCUMULATION, charac.getIntValue(0, 0));
		}
		if (uuid.equals(OFS_CHAR_DATA_UUID) || uuid.equals(OFS_CHAR_DATA_N_UUID)) {
			buildOfflineData(intentBundle, charac);
		}
		if (uuid.equals(CS_CHAR_PARAM_UUID) || uuid.equals(OFS_CHAR_PARAM_N_UUID)) {
			putParameterData(charac, intentBundle);
		}
		if (uuid.equals(OFS_CHAR_TRANSPARENT_UUID)) {
			putTransparentData(charac, intentBundle);
		}
		if (uuid.equals(OFS_CHAR_TRANSPARENT_N_UUID)) {
			putTransparentNData(charac, intentBundle);
		}
		if (uuid.equals(HRM_CHAR_MEASURE_UUID)) {
			putHeartRate(charac, intentBundle);
		}
		msg.setData(intentBundle);
		msg.sendToTarget();
	}
	
	/**
	 * Only the read path calls this. A decoded value of -1 is replaced by 100, so a -1 is
	 * published as 100 and any other value passes through unchanged.
	 */
	private void putBattery(BleCharacteristic charac, Bundle intentBundle) {
		int batteryLevel = charac.getIntValue(2, 0);
		Log.d(TAG, "putBattery(): batteryLevel=" + batteryLevel);
		if (batteryLevel == -1) {
			batteryLevel = 100;
		}
		intentBundle.putInt(EXTRA_BS_BATTERY, batteryLevel);
	}
	
	/**
	 * The value must have at least one byte, since getValue()[0] throws
	 * ArrayIndexOutOfBoundsException on an empty array. Example: first byte 0x16 gives 0x16 & 0x01
	 * = 0, so the bpm comes from getIntValue(2, 1).
	 */
	private void putHeartRate(BleCharacteristic charac, Bundle intentBundle) {
		// Bit 0 of the flags byte selects the width of the heart rate value
		int flag = charac.getValue()[0] & 0x01;
		int heartRate = 0;
		if (flag == 0) {
			heartRate = charac.getIntValue(2, 1);
		} else {
			heartRate = charac.getIntValue(1, 1);
		}
		Log.d(TAG, "putHeartRate(): format=" + flag
				+ ", bpm=" + heartRate);
		intentBundle.putInt(EXTRA_HRM_BPM, heartRate);
	}

	/**
	 * Protected so a subclass can parse offline records. By default the raw bytes go out unchanged
	 * under EXTRA_OFS_BYTES.
	 */
	protected void buildOfflineData(Bundle intentBundle,
			BleCharacteristic charac) {
		intentBundle.putByteArray(EXTRA_OFS_BYTES, charac.getValue());
	}

	/**
	 * status is ignored, and the debug log decodes getIntValue(1, 0) for every characteristic.
	 * EXTRA_UUID is added last, after whichever single branch below matched.
	 */
	protected void doCharacteristicRead(BleCharacteristic charac, int status) {
		Log.d(TAG, "onCharacteristicRead..");
		UUID uuid = charac.getUuid();
		Bundle intentBundle = new Bundle();
		Message msg = Message.obtain(mActivityHandler, GATT_CHARAC_READ_MSG);
		Log.d(TAG, "uuid = " + uuid
				+ " charac.getIntValue() = "
				+ charac.getIntValue(1, 0));

		// Both time characteristics publish one int decoded with getIntValue(0, 0).
		if (uuid.equals(CTS_CHAR_CURRENT_TIME_UUID) || uuid.equals(OFS_CHAR_CURRENT_TIME_N_UUID)) {
			intentBundle.putInt(EXTRA_CTS_TIME,
					charac.getIntValue(0, 0));
		}
		if (uuid.equals(CS_CHAR_PARAM_UUID) || uuid.equals(OFS_CHAR_PARAM_N_UUID)) {
			putParameterData(charac, intentBundle);
		}
		if (uuid.equals(OFS_CHAR_TRANSPARENT_UUID)) {
			putTransparentData(charac, intentBundle);
		}
		if (uuid.equals(OFS_CHAR_TRANSPARENT_N_UUID)) {
			putTransparentNData(charac, intentBundle);
		}
		if (uuid.equals(BS_CHAR_VERSION_UUID)) {
			putVersion(charac, intentBundle);
		}
		// The two names hold the same UUID, so this is one check written twice.
		if (uuid.equals(BS_CHAR_BATTERY_LEVEL_UUID) || uuid.equals(BATTERY_LEVEL_CHARACTERISTIC_UUID)) {
			putBattery(charac, intentBundle);
		}
		if (uuid.equals(DIS_CHAR_MODEL_NAME_UUID)) {
			putModelName(charac, intentBundle);
		}
		
		intentBundle.putString(EXTRA_UUID, uuid.toString());
		msg.setData(intentBundle);
		msg.sendToTarget();
	}

	/**
	 * Decodes the whole value as a string, starting at position 0.
	 */
	private void putModelName(BleCharacteristic charac, 
			Bundle intentBundle) {
		intentBundle.putString(EXTRA_MODEL_NAME, charac.getStringValue(0));
	}

	/**
	 * Reached only from the read path, with two ints decoded by getIntValue(2, 0) and
	 * getIntValue(2, 1).
	 */
	private void putVersion(BleCharacteristic charac, 
			Bundle intentBundle) {
		intentBundle
				.putInt(EXTRA_VERSION,
						charac.getIntValue(2, 0));
		intentBundle
				.putInt(EXTRA_VERSION_FUNCTION,
						charac.getIntValue(2, 1));
	}

	/**
	 * Only logs. No message is sent for descriptor reads.
	 */
	protected void doDescriptorRead(BleDescriptor descriptor, int status) {
		Log.d(TAG, "onDescriptorRead");
		descriptor.getUuid();
	}

	/**
	 * Shared by the read and change paths, so both publish the same six fields. Only the target
	 * value depends on the device: getIntValue(0, 7) when deviceName is the screen name,
	 * getIntValue(1, 7) otherwise.
	 */
	private void putParameterData(BleCharacteristic charac,
			Bundle intentBundle) {
		intentBundle.putInt(EXTRA_UNIT,
				charac.getIntValue(2, 0));
		intentBundle
				.putInt(EXTRA_HEIGHT, charac.getIntValue(2, 1));
		intentBundle
				.putInt(EXTRA_WEIGHT, charac.getIntValue(1, 2));
		intentBundle.putInt(EXTRA_STRIDE,
				charac.getIntValue(1, 4));
		intentBundle.putInt(EXTRA_TARGET_TYPE,
				charac.getIntValue(2, 6));
		if (DEVICE_NAME_SCREEN.equals(deviceName)) {
			intentBundle.putInt(EXTRA_TARGET_VALUE,
					charac.getIntValue(0, 7));
		} else {
			intentBundle.putInt(EXTRA_TARGET_VALUE,
					charac.getIntValue(1, 7));
		}
	}

	private void putTransparentData(BleCharacteristic charac,
			Bundle intentBundle) {
		intentBundle.putByteArray(EXTRA_TRANSPARENT_BYTES,
				charac.getValue());
	}

	/**
	 * Publishes the bytes and also an int from getIntValue(0, 0) under EXTRA_RSC_ACCUMULATION, so
	 * screen devices report accumulation through this characteristic.
	 */
	private void putTransparentNData(BleCharacteristic charac,
			Bundle intentBundle) {
		intentBundle.putInt(EXTRA_RSC_ACCUMULATION,
				charac.getIntValue(0, 0));
		intentBundle.putByteArray(EXTRA_TRANSPARENT_BYTES,
				charac.getValue());
	}

	/**
	 * close() runs before super.onDestroy so scanning and the subclass connection are released
	 * while the service still exists.
	 */
	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy()");
		this.close();
		super.onDestroy();
	}

	private void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends an empty message with what GATT_EXCEPTION (-1).
	 */
	protected void doException() {
		Message msg = Message.obtain(mActivityHandler, GATT_EXCEPTION);
		msg.sendToTarget();
	}

	/**
	 * status is only logged, and the message carries only EXTRA_RSSI.
	 */
	protected void doRssiRead(int rssi, int status) {
		Log.i(TAG, "doRssiRead: rssi=" + rssi + ", status=" + status);
		Bundle intentBundle = new Bundle();
		Message msg = Message.obtain(mActivityHandler, GATT_READ_RSSI_MSG);
		intentBundle.putInt(EXTRA_RSSI, rssi);
		msg.setData(intentBundle);
		msg.sendToTarget();
	}

	/**
	 * Public, so any caller can push an action id to the handler through the same channel as the
	 * GATT events.
	 */
	public void doAction(int actionId) {
		Bundle intentBundle = new Bundle();
		Message msg = Message.obtain(mActivityHandler, GATT_ACTION_MSG);
		intentBundle.putInt(EXTRA_ACTION_ID, actionId);
		msg.setData(intentBundle);
		msg.sendToTarget();
	}

	/**
	 * Subclass hooks that take the platform object unwrapped by getWrappedChracteristic or
	 * getWrappedDescriptor.
	 */
	protected abstract boolean readCharacteristicObject(
			Object characteristicObject);

	protected abstract boolean writeCharacteristicObject(
			Object characteristicObject);

	protected abstract boolean writeDescriptorObject(Object descriptorObject);

	/**
	 * FIFO of pending GATT operations, whose head is the one in flight. It holds BleCharacteristic
	 * (read), WriteCharac (characteristic write) and BleDescriptor (descriptor write), and doGatt
	 * picks the action by runtime type.
	 */
	protected Queue allQueue = new LinkedList();

	/**
	 * Enqueues, then starts at once only if the queue was empty (size now 1). Example: with read A
	 * in flight, adding D makes the size 2, so D waits until doQueue removes A and starts D.
	 */
	public void writeGattDescriptor(BleDescriptor descriptor) {
		allQueue.add(descriptor);
		if (allQueue.size() == 1) {
			doGatt(descriptor);
		}
	}

	/**
	 * The queued wrapper and the one started here are separate objects around the same
	 * characteristic. doGatt uses only getCharac(), so the write is the same either way.
	 */
	public void writeGattCharacteristic(BleCharacteristic charac) {
		allQueue.add(new WriteCharac(charac));
		if (allQueue.size() == 1) {
			doGatt(new WriteCharac(charac));
		}
	}

	public void readGattCharacteristic(BleCharacteristic charac) {
		allQueue.add(charac);
		if (allQueue.size() == 1) {
			doGatt(charac);
		}
	}

	/**
	 * The three instanceof checks are exclusive for these types. A false result is only logged and
	 * the entry stays at the head, so later operations wait until doQueue is called.
	 */
	protected void doGatt(Object obj) {
		boolean result = false;
		if (obj instanceof BleCharacteristic) {
			result = readCharacteristic((BleCharacteristic) obj);
		}
		if (obj instanceof WriteCharac) {
			result = writeCharacteristic(((WriteCharac) obj).getCharac());
		}
		if (obj instanceof BleDescriptor) {
			result = writeDescriptor((BleDescriptor) obj);
		}

		if (result == false) {
			Log.e(TAG, "doGatt failed..................");
		}

	}

	/**
	 * Unwraps the characteristic and delegates to the subclass. The two helpers below do the same
	 * for writes and descriptors.
	 */
	protected boolean readCharacteristic(BleCharacteristic charac) {
		return readCharacteristicObject(charac.getWrappedChracteristic());
	}

	protected boolean writeCharacteristic(BleCharacteristic charac) {
		return writeCharacteristicObject(charac.getWrappedChracteristic());
	}

	protected boolean writeDescriptor(BleDescriptor desc) {
		return writeDescriptorObject(desc.getWrappedDescriptor());
	}

	// Drops the finished operation and starts the next queued one, if any
	protected void doQueue() {
		// remove() throws NoSuchElementException on an empty queue, so doQueue must be called
		// exactly once per started operation. element() then peeks the next entry without removing
		// it, so that entry stays at the head while it runs.
		allQueue.remove();
		if (allQueue.size() > 0) {
			doGatt(allQueue.element());
		}
	}


}
