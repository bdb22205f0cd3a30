/*
 * Base Android activity that picks a platform BLE service class, binds to it and turns the
 * messages the service posts to mHandler into overridable hooks. onCreate runs init, which on a
 * real device checks for an adapter, binds a service and registers a receiver for Bluetooth state
 * and system-dialog broadcasts. Binding either chooses and enables GoogleService or SamsungService
 * (initService) or reuses the class chosen earlier (bindService), depending on
 * isInitialBleService. Once bound, the service receives mHandler; doConnect then starts a scan,
 * the first accepted found device stops the scan and is connected, a connect message triggers
 * service discovery, and the ready message sets STATE_READY. The service, device, state and chosen
 * class are static, so every instance of every subclass in the process shares them.
 */
package com.jaltatec.library.ble;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.jaltatec.library.R;
import com.jaltatec.library.ble.google.GoogleService;
import com.jaltatec.library.ble.samsung.SamsungService;

public abstract class BleActivity extends Activity {
    /**
     * SDK levels compared with Build.VERSION.SDK_INT in initService to choose the service
     * implementation.
     */
    private static final int ANDROID_17 = 17;
    private static final int ANDROID_18 = 18;
    /**
     * Public message codes for the update and download flow; they share the mHandler switch with
     * the BleService GATT codes.
     */
    public static final int DOWN_ERROR = 14;
    public static final int GET_UNDATAINFO_ERROR = 12;
    private static final int PROFILE_CONNECTED = 20;
    private static final int PROFILE_DISCONNECTED = 21;
    private static final int REQ_ENABLE_BT = 2;
    public static final int SDCARD_NOMOUNTED = 13;
    private static final int STATE_OFF = 10;
    public static final int STATE_READY = 12;
    static final String SYSTEM_HOME_KEY = "homekey";
    static final String SYSTEM_REASON = "reason";
    static final String SYSTEM_RECENT_APPS = "recentapps";
    public static final String TAG = "BleActivity";
    public static final int UPDATA_CLIENT = 11;
    public static final int UPDATA_NONEED = 10;
    /**
     * Null until initService picks a class; bindService builds its Intent from it, so an activity
     * that skips initService relies on an earlier one in the same process having set it.
     */
    private static Class bleServiceClass;
    /**
     * Set when the binding connects and cleared when it drops; onResume rebinds while it is null.
     */
    public static BleService mService = null;
    /**
     * Set by handleMsgDeviceFound and handed to discoverService once the connect message arrives.
     */
    public static BluetoothDevice mDevice = null;
    /**
     * Holds PROFILE_DISCONNECTED until connected (PROFILE_CONNECTED), then STATE_READY once the
     * ready message arrives, and PROFILE_DISCONNECTED again once the link drops.
     */
    public static int mState = PROFILE_DISCONNECTED;
    private BluetoothAdapter mBtAdapter = null;
    /**
     * Registered in initReceiver and unregistered in onDestroy, both only on a real device.
     */
    private final BroadcastReceiver deviceStateListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e(BleActivity.TAG, "inside deviceStateListener ......................................................");
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(BleActivity.SYSTEM_REASON);
                if (reason != null) {
                    if (reason.equals(BleActivity.SYSTEM_HOME_KEY)) {
                        Log.e(BleActivity.TAG, "SYSTEM_HOME_KEY");
                        BleActivity.this.doHomeKeyPressed();
                    } else if (reason.equals(BleActivity.SYSTEM_RECENT_APPS)) {
                        BleActivity.this.doHomeKeyLongPressed();
                    }
                }
            }
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // Integer.MIN_VALUE as the default makes a missing extra match no state.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
                Log.e(BleActivity.TAG, "BluetoothAdapter.ACTION_STATE_CHANGEDstate is" + state);
                BleActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only the fully-off state triggers the hook, not the transition to it.
                        if (state == STATE_OFF) {
                            BleActivity.this.doBluetoothStateOff();
                        }
                    }
                });
            }
        }
    };
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The cast requires the bound service to run in this process and return a
            // BleService.LocalBinder.
            BleActivity.mService = ((BleService.LocalBinder) rawBinder).getService();
            Log.d(BleActivity.TAG, "onServiceConnected mService= " + BleActivity.mService);
            // Without this the service has no handler to post scan and GATT events to.
            BleActivity.mService.setActivityHandler(BleActivity.this.mHandler);
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            Log.e(BleActivity.TAG, "onServiceDisconnected");
            BleActivity.mService = null;
        }
    };
    /**
     * The GATT codes come from the service, the UPDATA and error codes from the update check.
     * UPDATA_NONEED and GET_UNDATAINFO_ERROR are consumed without action; 7 and unknown codes go
     * to the default handler.
     */
    protected final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case BleService.GATT_EXCEPTION:
                    Log.d(BleActivity.TAG, "mHandler.GATT_EXCEPTION");
                    BleActivity.this.handleMsgException();
                    return;
                case BleService.GATT_CONNECT_MSG:
                    Log.d(BleActivity.TAG, "mHandler.GATT_CONNECT_MSG");
                    BleActivity.this.handleMsgConnected();
                    return;
                case BleService.GATT_DISCONNECT_MSG:
                    Log.d(BleActivity.TAG, "mHandler.RSC_DISCONNECT_MSG");
                    BleActivity.this.handleMsgDisconnected();
                    // After the hook, so it still sees the -1 of a user who chose to leave.
                    BleActivity.mState = PROFILE_DISCONNECTED;
                    return;
                case BleService.GATT_READY_MSG:
                    Log.d(BleActivity.TAG, "mHandler.RSC_READY_MSG");
                    BleActivity.mState = STATE_READY;
                    BleActivity.this.handleMsgReady();
                    return;
                case BleService.GATT_VALUE_CHANGE_MSG:
                    Log.d(BleActivity.TAG, "mHandler.GATT_VALUE_CHANGE_MSG");
                    BleActivity.this.handleMsgCharacChanged(msg);
                    return;
                case BleService.GATT_DEVICE_FOUND_MSG:
                    BleActivity.this.handleMsgDeviceFound(msg);
                    return;
                case BleService.GATT_CHARAC_READ_MSG:
                    Log.d(BleActivity.TAG, "mHandler.CHARAC_READ_MSG");
                    BleActivity.this.handleMsgCharacReaded(msg);
                    return;
                case 7:
                default:
                    super.handleMessage(msg);
                    return;
                case BleService.GATT_READ_RSSI_MSG:
                    Log.d(BleActivity.TAG, "mHandler.GATT_READ_RSSI_MSG");
                    BleActivity.this.handleMsgReadRssi(msg);
                    return;
                case UPDATA_NONEED:
                    return;
                case UPDATA_CLIENT:
                    BleActivity.this.showUpdataDialog();
                    return;
                case GET_UNDATAINFO_ERROR:
                    return;
                case SDCARD_NOMOUNTED:
                    Toast.makeText(BleActivity.this.getApplicationContext(), "SD\u9357\u2032\u7b09\u9359\ue21c\u6564", Toast.LENGTH_SHORT).show();
                    return;
                case DOWN_ERROR:
                    Toast.makeText(BleActivity.this.getApplicationContext(), "\u6d93\u5b2d\u6d47\u93c2\u626e\u5897\u93c8\ue100\u3051\u7490\ufffd", Toast.LENGTH_SHORT).show();
                    return;
            }
        }
    };
    /**
     * Set after the first accepted device is connected, so later found messages from the same scan
     * are ignored; cleared in onPause so a returning screen can connect again.
     */
    private boolean isDuplicateMsgDeviceFound = false;

    /**
     * Its result decides whether a found device is connected; it is asked only after a found
     * message arrives.
     */
    protected abstract boolean getDeviceName();

    /**
     * True makes init choose, enable and bind a service class; false binds the class chosen
     * earlier.
     */
    protected abstract boolean isInitialBleService();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.e(TAG, "onCreate called");
        super.onCreate(savedInstanceState);
        init();
    }

    private void init() {
        // On the emulator nothing is checked, bound or registered; onResume and onDestroy use the
        // same test so their steps stay paired.
        if (isRunOnPhone()) {
            // finish() does not return from init, so binding and registration still run after it.
            checkBtSupport();
            if (isInitialBleService()) {
                initService();
            } else {
                bindService();
            }
            initReceiver();
            Log.d(TAG, "init() mService= " + mService);
        }
    }

    protected void initReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(this.deviceStateListener, filter);
    }

    protected void bindService() {
        Intent bindIntent = new Intent(this, bleServiceClass);
        // BIND_AUTO_CREATE starts the service if it is not already running, so binding alone
        // brings it up.
        bindService(bindIntent, this.mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private void checkBtSupport() {
        this.mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        if (this.mBtAdapter == null) {
            Toast.makeText(this, R.string.libble_bt_not_available, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    protected void initService() {
        Log.d(TAG, String.format("MANUFACTURER={%s}, SDK_INT={%d}, PRODUCT={%s}, DEVICE={%s}, DISPLAY={%s}, HARDWARE={%s}, MODEL={%s}, TAGS={%s}", Build.MANUFACTURER, Build.VERSION.SDK_INT, Build.PRODUCT, Build.DEVICE, Build.DISPLAY, Build.HARDWARE, Build.MODEL, Build.TAGS));
        // SDK 18 or later needs the BLE feature and uses GoogleService; exactly SDK 17 on a
        // Samsung device uses SamsungService; any other case, for example SDK 17 from another
        // maker, shows a toast and finishes.
        if (Build.VERSION.SDK_INT >= ANDROID_18) {
            Log.i(TAG, "target: ANDROID_18");
            PackageManager pm = getPackageManager();
            if (!pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                Toast.makeText(this, R.string.libble_bluetooth4_need, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            // The chosen service is enabled before binding without stopping the app.
            pm.setComponentEnabledSetting(new ComponentName(this, GoogleService.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            bleServiceClass = GoogleService.class;
        } else if (Build.VERSION.SDK_INT == ANDROID_17 && Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
            Log.i(TAG, "target: Samsung android4.2");
            PackageManager pm = getPackageManager();
            pm.setComponentEnabledSetting(new ComponentName(this, SamsungService.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            bleServiceClass = SamsungService.class;
        } else {
            Toast.makeText(this, R.string.libble_not_support, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // Reached only after one branch has set bleServiceClass.
        bindService();
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy");
        // On the emulator init registered nothing, so unbinding and unregistering are skipped.
        if (!isRunOnPhone()) {
            super.onDestroy();
            return;
        }
        // No class means no service was chosen, so nothing was bound.
        if (bleServiceClass != null) {
            unbindService(this.mServiceConnection);
        }
        unregisterReceiver(this.deviceStateListener);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result of the enable request started by enableBTWhenNeeded arrives here.
        switch (requestCode) {
            // Refusing to enable Bluetooth closes the screen.
            case REQ_ENABLE_BT:
                if (resultCode != RESULT_OK) {
                    Log.d(TAG, "BT not enabled");
                    finish();
                    return;
                }
                return;
            default:
                Log.e(TAG, "wrong requst Code");
                return;
        }
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        // Leaving the screen allows the next found message to connect again.
        this.isDuplicateMsgDeviceFound = false;
        super.onPause();
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop");
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume : mService=" + mService + "; mState=" + mState + "; mDevice=" + mDevice);
        if (isRunOnPhone()) {
            // Runs on every resume, so the enable prompt comes back each time the screen returns
            // while Bluetooth is off.
            enableBTWhenNeeded();
            bindServiceWhenNeeded();
            if (mService != null) {
                // mService is shared, so whichever activity last set its handler gets its
                // messages; resuming takes them back for this one.
                mService.setActivityHandler(this.mHandler);
            }
        }
    }

    private void enableBTWhenNeeded() {
        if (!this.mBtAdapter.isEnabled()) {
            Log.i(TAG, "onResume - BT not enabled yet");
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQ_ENABLE_BT);
        }
    }

    protected boolean isRunOnPhone() {
        // The model string reported by the stock x86 emulator image; any other model counts as a
        // phone.
        return !"Android SDK built for x86".equals(Build.MODEL);
    }

    private void bindServiceWhenNeeded() {
        if (mService == null) {
            bindService();
        }
    }

    protected void doHomeKeyPressed() {
    }

    protected void doHomeKeyLongPressed() {
    }

    protected void showUpdataDialog() {
    }

    protected void LoginMain() {
    }

    /**
     * Needs a bound mService. If the state is still not STATE_READY after 20 s, the
     * unstable-connection dialog is shown.
     */
    protected void doConnect() {
        // Found devices come back as GATT_DEVICE_FOUND_MSG and are handled by
        // handleMsgDeviceFound.
        mService.scan(true);
        // The check runs on mHandler 20000 ms after the scan starts, whether or not a connect
        // happened in between.
        this.mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (BleActivity.mState != STATE_READY && BleActivity.this.mBtAdapter != null) {
                    BleActivity.this.showDialogWhenBtDead();
                }
            }
        }, 20000L);
    }

    private void showDialogWhenBtDead() {
        // A dialog needs a live window, so nothing is shown once the activity is destroyed.
        if (!isDestroyed()) {
            new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.libble_popup_title).setMessage(R.string.libble_popup_connect_unstable).setPositiveButton(R.string.libble_popup_ok, null).show();
        }
    }

    private void handleMsgException() {
        if (!isDestroyed()) {
            new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.libble_popup_title).setMessage(R.string.libble_popup_connect_unstable).setPositiveButton(R.string.libble_popup_ok, null).show();
        }
    }

    protected void handleMsgConnected() {
        // Runs the state change and discovery on the UI thread; discovery leads the service to
        // send GATT_READY_MSG.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BleActivity.mState = PROFILE_CONNECTED;
                BleActivity.mService.discoverService(BleActivity.mDevice);
            }
        });
    }

    protected void handleMsgDeviceFound(Message msg) {
        if (!this.isDuplicateMsgDeviceFound) {
            // The found device travels in the message bundle under BluetoothDevice.EXTRA_DEVICE.
            BluetoothDevice device = (BluetoothDevice) msg.getData().getParcelable(BluetoothDevice.EXTRA_DEVICE);
            // Looks up the adapter's own BluetoothDevice for the same address.
            mDevice = this.mBtAdapter.getRemoteDevice(device.getAddress());
            Log.d(TAG, "... GATT_DEVICE_FOUND_MSG.address==" + mDevice + ",  mserviceValue=" + mService + ", device Name = " + device.getName());
            if (device != null && getDeviceName()) {
                try {
                    // The scan is stopped before connecting, so no further found messages from it
                    // compete with the connection.
                    mService.scan(false);
                    mService.connect(mDevice, false);
                    // Set only when both calls succeed, so a failed connect lets the next found
                    // device try again.
                    this.isDuplicateMsgDeviceFound = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    protected void handleMsgCharacReaded(Message msg) {
    }

    protected void handleMsgCharacChanged(Message msg) {
    }

    protected void handleMsgReady() {
    }

    protected void handleMsgDisconnected() {
    }

    protected String getDebugDeviceAddress() {
        return null;
    }

    protected void handleMsgReadRssi(Message msg) {
    }

    /**
     * Called from the receiver only once the adapter reports STATE_OFF.
     */
    protected void doBluetoothStateOff() {
    }
}
