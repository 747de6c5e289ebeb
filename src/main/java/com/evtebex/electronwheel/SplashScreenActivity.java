/*
 * Decides where the app opens after launch by first settling the Bluetooth LE state and the link
 * to the last wheel used. On each start the activity registers for the app's BLE broadcasts.
 * initBleRadio then either finds that wheel already connected over GATT, starts a 30-second scan
 * filtered by its name, or gives up. Scan results and connection events arrive through the
 * receiver and lead to connectToWheel or to finishSplashScreen. finishSplashScreen is the single
 * exit: after a delay it opens MainActivity, or TutorialActivity when the launched-before
 * preference is not set, and finishes the splash.
 */
package com.evtebex.electronwheel;

import ai.api.util.StringUtils;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.evtebex.electronwheel.bluetooth.EwBleDevice;
import com.evtebex.electronwheel.tutorial.TutorialActivity;
import com.evtebex.electronwheel.util.AppEventLogger;
import com.evtebex.electronwheel.util.IntentUtils;
import com.evtebex.electronwheel.voice.BaseActivity;
import com.evtebex.electronwheel.voice.TTS;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class SplashScreenActivity
    extends BaseActivity {
    private static final String TAG = SplashScreenActivity.class.getSimpleName();
    private static final Logger log = AppEventLogger.getLogger(TAG);
    private SharedPreferences sharedpreferences;
    private AppManager mAppMgr;

    /**
     * Set once a scan result matches the last wheel's name. It stops a second connection attempt
     * when later scan lists repeat the name, and it keeps onBleScanCompleted from leaving while
     * that connection is still pending.
     */
    boolean mPreviousWheelFound = false;

    /**
     * Dispatches the three actions registered in onStart. Only broadcasts sent with
     * AppManager.APP_EVENT_PERMISSION reach it, and it is live only between onStart and onStop, so
     * events fired while the activity is stopped are lost.
     */
    private BroadcastReceiver bcastReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            String intentAction = IntentUtils.getNonNullAction(intent);
            log.debug("Received new intent with action: " + intentAction);

            if (intentAction.equals("BLE_SCAN_DEVICE_LIST")) {
                onBleScanDeviceFound(intent);
            } else if (intentAction.equals("BLE_SCAN_COMPLETE")) {
                onBleScanCompleted();
            } else if (intentAction.equals("BLE_EW_EVENT")) {
                AppManager.EW_EVENT e =
                    (AppManager.EW_EVENT) intent.getSerializableExtra("BLE_EVENT_CODE");
                onEwBleEvent(e);
            } else {
                log.warn("Unknown action: " + intentAction);
                dumpIntent("receiverEvent", intent);
            }
        }
    };

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        TTS.init(getApplicationContext());
        // AppManager is initialized here so that the AppManager.getInstance() call in onStart has
        // an instance to return.
        AppManager.initialize(getApplicationContext());

        log.debug("SplashScreenActivity created");
        // Turns Bluetooth on early when an adapter exists but is off; a device with no adapter is
        // left to initBleRadio.
        final BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mAdapter != null && !mAdapter.isEnabled()) {
            log.info("Enabling bluetooth for the user.");
            mAdapter.enable();
        }

        final Intent t = getIntent();
        if (t != null) {
            dumpIntent("onCreate", t);
        }
        // isVoiceInteraction and isVoiceInteractionRoot exist only from API 23 (M), hence the
        // version guard; the same check is repeated when choosing the voice extra in
        // finishSplashScreen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (isVoiceInteraction()) {
                log.debug("Started with voice interaction.");
            }
            if (isVoiceInteractionRoot()) {
                log.debug("Started with voice interaction (root)");
            }
        }
    }

    /**
     * Logs the action, type, data, flags, scheme, categories and every extra of an intent at debug
     * level. Each extra is labelled string, integer or unknown type, and its value is printed
     * through string concatenation.
     */
    private static void dumpIntent(String tag, Intent in) {
        assert (in != null);
        Bundle bundle = in.getExtras();
        log.debug(tag + ":----------------");
        log.debug("Intent info begin:");
        log.debug("action: " + in.getAction());
        log.debug("type: " + in.getType());
        log.debug("dataString: " + in.getDataString());
        int flags = in.getFlags();
        log.debug("flags: " + flags);
        log.debug("scheme: " + in.getScheme());
        Set<String> categories = in.getCategories();
        if (in.getCategories() != null) {
            for (String cat : categories) {
                log.debug("category: " + cat);
            }
        }
        if (bundle != null) {
            Object val;
            for (String key : bundle.keySet()) {
                log.debug("Bundle key: " + key);
                val = bundle.get(key);
                if (val == null) {
                    log.debug("key has no value assigned.");
                }
                if (val instanceof String) {
                    log.debug("key has string: " + val);
                } else if (val instanceof Integer) {
                    log.debug("key has integer val: " + val);
                } else {
                    log.debug("key has unknown val type: " + val);
                }
            }
        }

        log.debug("Intent info end.");
        log.debug(tag + ":----------------");
    }

    /**
     * The receiver registration, AppManager lookup and preferences load happen before
     * initBleRadio, because that call and the delayed callbacks it can schedule use mAppMgr and
     * sharedpreferences. This runs on every start, so returning to a stopped splash repeats the
     * BLE check.
     */
    @Override protected void onStart() {
        super.onStart();

        IntentFilter filter = new IntentFilter();
        filter.addAction("BLE_EW_EVENT");
        filter.addAction("BLE_SCAN_COMPLETE");
        filter.addAction("BLE_SCAN_DEVICE_LIST");
        registerReceiver(bcastReceiver, filter, AppManager.APP_EVENT_PERMISSION, null);
        mAppMgr = AppManager.getInstance();
        sharedpreferences =
            getSharedPreferences(getString(R.string.shared_preferences), Context.MODE_PRIVATE);
        initBleRadio();
    }

    @Override protected void onStop() {
        super.onStop();
        log.debug("onStop");
        unregisterReceiver(bcastReceiver);
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        log.debug("onDestroy");
    }

    /**
     * With a name, this scans for up to 30000 ms filtered by that name, using the API 21 or API 18
     * scan method depending on the platform; the outcome then arrives only through the receiver.
     * With a null or empty name there is nothing to wait for, so the splash closes after the
     * configured minimum duration.
     */
    private void requestReconnectToPreviousWheel(@Nullable String lastWheelKey) {
        if (!StringUtils.isEmpty(lastWheelKey)) {
            log.info("Attempt to connect to last wheel used: '" + lastWheelKey + "'");
            boolean result = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                result = mAppMgr.startScanForDevices21(30000, lastWheelKey);
            } else {
                result = mAppMgr.startScanForDevices18(30000, lastWheelKey);
            }
            if (!result) {
                log.error("Error starting LE scan.");
            }
        } else {
            log.info("No known instances of previously connected wheel.");
            finishSplashScreen(getResources().getInteger(R.integer.splash_screen_min_duration));
        }
    }

    /**
     * Every path out of the splash comes through here. The Handler is created on the calling main
     * thread and runs the callback there after millis ms. If several calls are scheduled, the
     * first callback to run finishes the activity and any later one returns at the isFinishing
     * check, so only one next screen is started.
     */
    private void finishSplashScreen(int millis) {
        log.debug("Will finish in " + millis + " ms.");
        new Handler().postDelayed(new Runnable() {
            @Override public void run() {
                if (isFinishing()) {
                    log.warn("Activity was already finishing, ignoring callback.");
                    return;
                }
                Intent i;
                // The launched-before flag defaults to false, so an install with no stored value
                // goes to TutorialActivity; only a stored true goes to MainActivity.
                Boolean skipTutorials = sharedpreferences.getBoolean(
                    getString(R.string.pref_launched_before), false);

                if (skipTutorials) {
                    log.info("Skipping tutorial screen, already launched before");
                    i = new Intent(SplashScreenActivity.this, MainActivity.class);

                    // Only the MainActivity path carries voice.enabled, and only on API 23+ when
                    // the launch came through voice interaction.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (isVoiceInteraction() || isVoiceInteractionRoot()) {
                            log.info("Voice interaction launched the app.");
                            i.putExtra("voice.enabled", true);
                        }
                    }
                } else {
                    log.debug("Showing tutorial screen for the first time");
                    i = new Intent(SplashScreenActivity.this, TutorialActivity.class);
                }

                startActivity(i);
                // Off the back stack, so Back from the next screen does not run the splash again.
                finish();
            }
        }, millis);
    }

    /**
     * The dialog is non-cancelable, so the user can only press OK, which finishes the splash
     * without opening another screen.
     */
    private void showBleRequiredDialog() {
        log.debug("Showing enable BLE dialog");
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // set title
        alertDialogBuilder.setTitle("BLE is required");
        alertDialogBuilder.setMessage(R.string.on_ble_disabled_error).setCancelable(false)
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    SplashScreenActivity.this.finish();
                }
            });
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    /**
     * Branches on the radio state AppManager reports, compared against integer resource ids.
     * ble_off falls through into ble_on once enable() has returned true, so both go on to the
     * already-connected check and the reconnect scan. If enable() returns false, the splash closes
     * at once.
     */
    private void initBleRadio() {
        log.debug("BLE radio startup");
        switch (mAppMgr.checkBleRadioState()) {
            case R.integer.ble_dne:
                log.info("No BLE support!");
                showBleRequiredDialog();
                break;

            case R.integer.ble_off:
                log.info("BLE was off, turning it on.");
                BluetoothAdapter mBluetooth = BluetoothAdapter.getDefaultAdapter();
                if (mBluetooth != null && !mBluetooth.isEnabled()) {
                    log.warn("Bluetooth was off. Turning it back on.");
                    if (!mBluetooth.enable()) {
                        log.error("Unable to turn BLE on.");
                        finishSplashScreen(0);
                        break;
                    }
                }
                // fallthrough intentional
            case R.integer.ble_on:
                log.debug("BLE was already enabled");
                String lastWheelKey = mAppMgr.getLastKnownWheelName();
                log.info("Last known wheel: " + lastWheelKey);
                // An existing GATT link to the last wheel skips the scan entirely, and the splash
                // leaves after 10 ms.
                if (alreadyConnectedToWheel(lastWheelKey)) {
                    log.info("Wheel already connected. Proceeding to dashboard");
                    finishSplashScreen(10);
                    break;
                } else {
                    log.info("No currently connected wheels.");
                }
                requestReconnectToPreviousWheel(lastWheelKey);
        }
    }

    /**
     * Ends the wait started by connectToWheel. CONNECTED leaves after 200 ms, while DISCONNECTED
     * and CONN_ERROR leave immediately; any other event keeps the splash open.
     */
    private void onEwBleEvent(@NonNull AppManager.EW_EVENT ev) {
        if (ev == AppManager.EW_EVENT.CONNECTED) {
            log.debug("Connected to the last wheel");
            finishSplashScreen(200);
        } else if (ev == AppManager.EW_EVENT.DISCONNECTED) {
            log.debug("Failed to connect to the last wheel");
            finishSplashScreen(0);
        } else if (ev == AppManager.EW_EVENT.CONN_ERROR) {
            log.debug("Failed to connect to the last wheel");
            finishSplashScreen(0);
        } else {
            log.debug("Unhandled EW_EVENT: " + ev);
        }
    }

    /**
     * Each broadcast carries a list of device names. The first one equal to the last wheel's name
     * sets mPreviousWheelFound, calls the scan method again with 0 ms and no name, and then asks
     * AppManager to connect. The flag makes later matches, in this list or in later lists, be
     * ignored.
     */
    private void onBleScanDeviceFound(@NonNull Intent i) {
        log.debug("BLE scan found device");
        ArrayList<String> devList = i.getStringArrayListExtra("DEVICE_LIST");
        String lastWheelKey = mAppMgr.getLastKnownWheelName();
        for (String device : devList) {
            if (lastWheelKey.equals(device) && !mPreviousWheelFound) {
                log.debug("Last used BLE device found, requesting connection...");
                mPreviousWheelFound = true;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mAppMgr.startScanForDevices21(0, null);
                } else {
                    mAppMgr.startScanForDevices18(0, null);
                }
                mAppMgr.connectToWheel(device);
                mPreviousWheelFound = true;
            }
        }
    }

    /**
     * When a match was already found, the splash stays up to wait for an EW event from the
     * connection attempt instead of leaving here.
     */
    private void onBleScanCompleted() {
        log.debug("BLE scan finished, no devices found");
        if (!mPreviousWheelFound) {
            finishSplashScreen(0);
        }
    }

    /**
     * Returns false without touching Bluetooth when the name is null or empty. Otherwise it looks
     * through the devices the system reports as connected on the GATT profile and takes the first
     * one that EwBleDevice.isValid accepts for the name. That device is registered with AppManager
     * as the connected wheel before true is returned, so the caller relies on this side effect.
     */
    private boolean alreadyConnectedToWheel(@Nullable String lastWheelKey) {
        boolean alreadyConnected = false;
        if (!StringUtils.isEmpty(lastWheelKey)) {
            BluetoothManager btManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (btManager == null) {
                log.error("No bluetooth manager!");
            } else {
                List<BluetoothDevice> gattClients =
                    btManager.getConnectedDevices(BluetoothProfile.GATT);
                if (!gattClients.isEmpty()) {
                    log.info("There are " + gattClients.size() + " connected gatt connections.");
                    // we have at least 1 gatt client. see if one matches our previous ew name
                    for (BluetoothDevice dev : gattClients) {
                        // if we find an ew that has been previously connected, use that one
                        if (EwBleDevice.isValid(dev, lastWheelKey)) {
                            AppManager.getInstance().setConnectedWheel(dev, lastWheelKey);
                            alreadyConnected = true;
                            break;
                        } else {
                            log.debug("Connected gatt device is not valid.\n" +
                                          "name: " + dev.getName() + "\n" +
                                          "address: " + dev.getBluetoothClass() + "\n" +
                                          "type: " + dev.getType());
                        }
                    }
                    if (!alreadyConnected) {
                        log.info("No previously connected electron wheels.");
                    }
                } else {
                    log.info("No currently connected gatt devices");
                }
            }
        }
        return alreadyConnected;
    }
}
