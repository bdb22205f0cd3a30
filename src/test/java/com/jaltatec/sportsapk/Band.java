package com.jaltatec.sportsapk;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.jaltatec.library.ble.BleActivity;
import com.jaltatec.library.ble.BleService;
import com.jaltatec.library.ble.google.GoogleService;
import com.jaltatec.sportsapk.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Plays the band for tests: the host binds GoogleService, MainActivity is launched for real, and
 * the band answers the scan, the connection, discovery, reads and writes through Robolectric's
 * Bluetooth shadows.
 */
public class Band {
	private static final UUID CONFIG = BleService.RSC_DESC_CONFIG_UUID;

	public final MainActivity activity;
	public final GoogleService service;
	public final BluetoothDevice device;
	/** Set once the app connects. */
	public BluetoothGatt gatt;
	/**
	 * What the band served, in order: "read 2a24" for a read, "ffa1=01" for a characteristic
	 * write, "ffa6.2902=0100" for a descriptor write.
	 */
	public final List<String> log = new ArrayList<String>();
	private final Map<UUID, byte[]> written = new HashMap<UUID, byte[]>();
	private final List<BluetoothGattService> services = new ArrayList<BluetoothGattService>();

	/** Resets the shared state, gives the phone BLE, binds the service and opens the main screen. */
	/**
	 * The phone without a band: the BLE statics reset, Bluetooth LE present and on, and the host
	 * binding the returned GoogleService.
	 */
	public static GoogleService phone() {
		BleActivity.mService = null;
		BleActivity.mDevice = null;
		BleActivity.mState = 21;
		BleService.deviceName = null;
		BleService.ModelName = null;
		MainActivity.topActivity = null;
		MainActivity.isHaveScreen = false;
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.bluetooth_le", true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		GoogleService service = Robolectric.setupService(GoogleService.class);
		Intent intent = new Intent(app, GoogleService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, GoogleService.class), service.onBind(intent));
		return service;
	}

	/** The intent the phone's launcher sends for the package's launcher entry that names screen. */
	public static Intent launcherEntry(Class<?> screen) {
		Application app = RuntimeEnvironment.getApplication();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(main, 0)) {
			if (entry.activityInfo.name.equals(screen.getName())) {
				return main.setClassName(entry.activityInfo.packageName, entry.activityInfo.name);
			}
		}
		return null;
	}

	public Band(String name) {
		service = phone();
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
		shadowOf(device).setName(name);
		shadowOf(device).setGattConnectionInterceptor(this::attach);
		// The version characteristic marks a band with a screen, so ITONPe bands lack it.
		if (name.startsWith("ITONPe")) {
			addService(BleService.BS_SERVICE_UUID, BleService.BS_CHAR_BATTERY_LEVEL_UUID);
		} else {
			addService(BleService.BS_SERVICE_UUID, BleService.BS_CHAR_VERSION_UUID, BleService.BS_CHAR_BATTERY_LEVEL_UUID);
		}
		addService(BleService.DIS_SERVICE_UUID, BleService.DIS_CHAR_MODEL_NAME_UUID);
		addService(BleService.CTS_SERVICE_UUID, BleService.CTS_CHAR_CURRENT_TIME_UUID);
		addService(BleService.OFS_SERVICE_UUID, BleService.OFS_CHAR_TRANSPARENT_N_UUID,
				BleService.OFS_CHAR_COMMON_N_UUID, BleService.OFS_CHAR_PARAM_N_UUID,
				BleService.OFS_CHAR_CURRENT_TIME_N_UUID, BleService.OFS_CHAR_DATA_N_UUID,
				BleService.OFS_CHAR_DATA_UUID, BleService.OFS_CHAR_TRANSPARENT_UUID, BleService.OFS_CHAR_CLEAR_UUID);
		addService(BleService.CS_SERVICE_UUID, BleService.CS_CHAR_PARAM_UUID, BleService.CS_CHAR_RINGME_UUID,
				BleService.CS_CHAR_FINDME_UUID);
		addService(BleService.RSC_SERVICE_UUID, BleService.RSC_CHAR_ACCUMULATION_UUID, BleService.RSC_CHAR_ENABLE_UUID);
		addService(BleService.IA_SERVICE_UUID, BleService.IA_CHAR_FINDME_N_UUID);
		addService(BleService.LL_SERVICE_UUID, BleService.LL_CHAR_RINGME_N_UUID);
		// What reads return unless a test sets other values before activate: the model name and the
		// phone's default parameters (metric, 180 cm, 70.0 kg, 50.0 cm stride, 10000 steps), so no
		// dialog is asked. The shadow gatt answers a read at once with the characteristic's value.
		charac(BleService.DIS_CHAR_MODEL_NAME_UUID).setValue("PD198N");
		charac(BleService.OFS_CHAR_PARAM_N_UUID).setValue(new byte[] { 0, (byte) 180, (byte) 0xBC, 2,
				(byte) 0xF4, 1, 3, 0x10, 0x27, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
		charac(BleService.OFS_CHAR_TRANSPARENT_N_UUID).setValue(new byte[20]);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private void addService(UUID uuid, UUID... characs) {
		BluetoothGattService s = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		for (UUID c : characs) {
			BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(c,
					PROPERTY_READ | PROPERTY_WRITE | PROPERTY_NOTIFY, 0);
			ch.addDescriptor(new BluetoothGattDescriptor(CONFIG, 0));
			s.addCharacteristic(ch);
		}
		services.add(s);
	}

	/** The app called connectGatt: offer the services and note every write that reaches the band. */
	private void attach(BluetoothGatt g) {
		gatt = g;
		for (BluetoothGattService s : services) {
			shadowOf(g).addDiscoverableService(s);
			for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
				shadowOf(g).allowCharacteristicNotification(c);
			}
		}
		final BluetoothGattCallback app = shadowOf(g).getGattCallback();
		shadowOf(g).setGattCallback(new BluetoothGattCallback() {
			public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
				app.onConnectionStateChange(g, status, state);
			}

			public void onServicesDiscovered(BluetoothGatt g, int status) {
				app.onServicesDiscovered(g, status);
			}

			public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
				app.onCharacteristicChanged(g, c);
			}

			public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				log.add("read " + name(c.getUuid()));
				app.onCharacteristicRead(g, c, status);
			}

			public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
				app.onReadRemoteRssi(g, rssi, status);
			}

			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				written.put(c.getUuid(), c.getValue());
				log.add(name(c.getUuid()) + "=" + hex(c.getValue()));
				app.onCharacteristicWrite(g, c, status);
			}

			public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
				log.add(name(d.getCharacteristic().getUuid()) + "." + name(d.getUuid()) + "=" + hex(d.getValue()));
				app.onDescriptorWrite(g, d, status);
			}
		});
	}

	/**
	 * Taps Activate and answers the scan with this band; if the app connects, the link comes up,
	 * discovery runs and the handshake starts (its reads are answered at once; its ring and find-me
	 * notifies follow 5 s later).
	 */
	public Band activate() {
		activity.findViewById(R.id.btn_activate).performClick();
		for (BluetoothAdapter.LeScanCallback cb : new ArrayList<BluetoothAdapter.LeScanCallback>(
				shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
			cb.onLeScan(device, -50, new byte[0]);
		}
		idle(0);
		if (gatt != null) {
			shadowOf(gatt).notifyConnection(device.getAddress());
			idle(0);
		}
		return this;
	}

	/** The first characteristic of the band with this UUID. */
	public BluetoothGattCharacteristic charac(UUID uuid) {
		for (BluetoothGattService s : services) {
			if (s.getCharacteristic(uuid) != null) {
				return s.getCharacteristic(uuid);
			}
		}
		return null;
	}

	/** A characteristic change sent by the band, handled by the app before this returns. */
	public void notify(UUID uuid, byte[] value) {
		BluetoothGattCharacteristic c = charac(uuid);
		c.setValue(value);
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c);
		idle(0);
	}

	/** What the app last wrote to a characteristic with this UUID, or null. */
	public byte[] written(UUID uuid) {
		return written.get(uuid);
	}

	/** The link drops. */
	public void disconnect() {
		shadowOf(gatt).notifyDisconnection(device.getAddress());
		idle(0);
	}

	/** Lets ms of time pass on the main looper and runs what is due. */
	public static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** "ffa6" for 0000FFA6-0000-1000-8000-00805f9b34fb. */
	private static String name(UUID uuid) {
		return uuid.toString().substring(4, 8);
	}

	public static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b & 0xFF));
		}
		return sb.toString();
	}
}
