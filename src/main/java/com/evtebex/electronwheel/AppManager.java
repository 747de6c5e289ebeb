package com.evtebex.electronwheel;

import ai.api.util.StringUtils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.widget.Toast;

import com.evtebex.electronwheel.bluetooth.EwBleDevice;
import com.evtebex.electronwheel.util.AppEventLogger;
import com.evtebex.electronwheel.util.AwsServerApi;
import com.evtebex.electronwheel.util.EWScanRecord;
import com.opencsv.CSVWriter;

import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * Central manager class that handles BLE scanning, aws events, and other app-wide and
 * persistent resource objects.
 * Uses the Singleton pattern.
 */
public class AppManager {

    // Intent actions
    public final static String BLE_EW_EVENT = "BLE_EW_EVENT";
    public final static String BLE_EVENT_CODE = "BLE_EVENT_CODE";

    public final static String BLE_SCAN_COMPLETE = "BLE_SCAN_COMPLETE";
    public final static String BLE_SCAN_DEVICE_LIST = "BLE_SCAN_DEVICE_LIST";
    public final static String DEVICE_LIST = "DEVICE_LIST";
    public final static String PROMPT_TO_UPDATE_FIRMWARE = "PROMPT_TO_UPDATE_FIRMWARE";
    public final static String PROMPT_TO_ACTIVATE_WHEEL = "PROMPT_TO_ACTIVATE_WHEEL";
    public final static String NOTIFY_ACTIVATION_FAILED = "NOTIFY_ACTIVATION_FAILED";
    /**
     * Signature permission that the app's receivers require of a sender, so that no other app can
     * hand them its own events.
     */
    public final static String APP_EVENT_PERMISSION = "com.evtebex.electronwheel.permission.APP_EVENT";

    private final Logger log = AppEventLogger.getLogger(AppManager.class.getSimpleName());

    public static enum EW_EVENT {
        CONNECTED,
        DISCONNECTED,
        CONN_ERROR,
        BATTERY_UPDATE,
        CALIBRATION_REACHED_MIN_DISTANCE,
        CALIBRATION_COMPLETED,
        ASSIST_LEVEL_UPDATE,
        INIT_DONE,
        TRIP_METRICS_UPDATED,
        SETTINGS_UPDATED,
        FIRMWARE_PROGRESS_UPDATE,
        FIRMWARE_PROGRESS_FAILED,
        FIRMWARE_PROGRESS_SUCCESS,
        WHEEL_ACTIVATION_SUCCESS,
        WHEEL_ACTIVATION_FAILED,
        PEDAL_SENSOR_DETECT_BIT_HIGH,
        PEDAL_SENSOR_DETECT_BIT_LOW
    }


    private final Handler mHandler;

    private ArrayDeque<Object> leScanCallbacks = new ArrayDeque<>();
    private final Runnable stopLeScan18Runnable = new Runnable() {
        @Override
        public void run() {
            log.info("Stop scan timeout (API 18) (scanning = " + mScanning + ")");
            Intent i = new Intent();
            i.setAction(BLE_SCAN_COMPLETE);
            BluetoothAdapter adpater = getBluetoothAdapter();
            if (adpater != null) {
                adpater.stopLeScan(leScanCallback18);
                i.putExtra("ble_adapter_is_null", "false");
            } else {
                i.putExtra("ble_adapter_is_null", "true");
            }
            i.putExtra("ble_did_scan", mScanning);
            mScanning = false;
            appContext.sendBroadcast(i);
        }
    };

    private static AppManager mInstance = null;

    private Context appContext = null;
    private SharedPreferences sharedpreferences;
    private BluetoothAdapter bluetoothAdapter;
    boolean mScanning;              // Is there a scan happening
    private HashMap<String, EwBleDevice> mLeDevices;  // devices keyed by BLE device name
    String mCurrentWheelDevName;    // key of the user's wheel they're trying to connect to
    boolean mDisconnectRequested;
    boolean mFirmwareUpgradeInProgress;
    int mReconnectRetryCounter;
    private boolean receiverRegistered;

    private InputStream bleFirmwareDataStream;
    private InputStream lpcFirmwareDataStream;

    private String localeCountryCode;


    static final int bufferSize = 10;
    static int bufferIndex = 0;
    static String[] logBuffer = new String[bufferSize];
    static List<String[]> data = new ArrayList<String[]>();
    private CSVWriter csvWriter;
    private String csvFilePath;

    static String lastKnownKey = null;

    static final int BUNDLED_LPC_FIRMWARE_VER = 845;
    static final int BUNDLED_BLE_FIRMWARE_VER = 835;
    private final static String LAST_WHEEL_USED = "LAST_WHEEL_USED";
    private final static String LAST_WHEEL_USED_FW_VER = "LAST_WHEEL_USED_FW_VERSION";
    private final static String LAST_WHEEL_MODEL_NUM = "LAST_WHEEL_USED_MODEL_NUM";


    /**
     * Initialize manager.
     * @param appContext context of passed in application.
     */
    private AppManager(Context appContext) {
        String deviceId = Settings.System.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        AppEventLogger.configure(appContext, deviceId);

        this.appContext = appContext;
        this.localeCountryCode = Locale.getDefault().getCountry();
        this.sharedpreferences = this.appContext.getSharedPreferences(this.appContext.getString(R.string.shared_preferences), Context.MODE_PRIVATE);
        AwsServerApi.init(this.appContext);

        log.info("+++ AppMgr created +++");
        log.info("App version: " + getAppVersionName(appContext));
        log.info("Device name: " + getDeviceName());
        log.info("OS version: " + android.os.Build.VERSION.RELEASE);
        log.info("App locale: " + localeCountryCode);
        if (!StringUtils.isEmpty(this.getLastKnownWheelName())) {
            log.info("Wheel Firmware Version (last known): "
                    + this.getLastKnownWheelFirmwareVersion());
        }

        mHandler = new Handler(Looper.getMainLooper());
        mLeDevices = new HashMap<>();
        mDisconnectRequested = false;
        mCurrentWheelDevName = null;
        mFirmwareUpgradeInProgress = false;
        bindEwBleService();

        initWheelMetricLog();
    }

    public void startWheelFirmwareUpdate() {
        log.info("Firmware upgrade requested");
        mFirmwareUpgradeInProgress = true;
        bleFirmwareDataStream = appContext.getResources().openRawResource(R.raw.ble_fimware);
        lpcFirmwareDataStream = appContext.getResources().openRawResource(R.raw.lpc_firmware2);
        try {
            int bleFileTotalSize = bleFirmwareDataStream.available();
            int lpcFileTotalSize = lpcFirmwareDataStream.available();
            if (bleFileTotalSize > 0 && lpcFileTotalSize > 0) {
                ElectronWheel ew = getWheelConnectedTo();
                if (ew != null) {
                    ew.executeFirmwareUpgrade(lpcFirmwareDataStream, bleFirmwareDataStream,
                        lpcFileTotalSize, bleFileTotalSize);
                }
                return;
            }
        } catch (IOException e) {
            log.error("Could not open wheel firmware(s) file");
        }
        String errorMsg = "Could not read the wheel firmware files!";
        log.error(errorMsg);
        Toast.makeText(appContext, errorMsg, Toast.LENGTH_LONG).show();
    }


    /**
     * Query if the current connected wheel needs a firmware update.
     * @return true if a firmware update should be triggered.
     */
    public boolean firmwareUpgradeNeeded() {
        boolean upgradeNeeded = false;
        ElectronWheel ew = getWheelConnectedTo();
        if (ew != null) {
            ElectronWheel.BoardVersion wheelVer = ew.getFirmwareNumber();
            if (wheelVer.bleVer < 830 || wheelVer.lpcVer < 824) {
                // Wheels below these firmware versions are never offered an upgrade
                upgradeNeeded = false;
            } else {
                upgradeNeeded = getBundledFirmwareVersion().isNewerThan(wheelVer);
            }
        }
        return upgradeNeeded;
    }

    protected ElectronWheel.BoardVersion getBundledFirmwareVersion() {
        return new ElectronWheel.BoardVersion(BUNDLED_LPC_FIRMWARE_VER, BUNDLED_BLE_FIRMWARE_VER);
    }

    /**
     * AppManager singleton. Initialize with application context on start.
     * @param appContext The application context passed in
     */
    public static AppManager initialize(Context appContext) {
        if (mInstance == null) {
            mInstance = new AppManager(appContext);
        }
        return mInstance;
    }

    /**
     * Retrieve the singleton!
     * @return the initialized singleton, or throws.
     */
    public static AppManager getInstance() {
        if (mInstance == null) {
            throw new RuntimeException("App manager not initialized!");
        }
        return mInstance;
    }

    @Nullable
    private BluetoothAdapter getBluetoothAdapter() {
        if (bluetoothAdapter == null) {
            // Initializes Bluetooth adapter.
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        return bluetoothAdapter;
    }

    private void bindEwBleService() {
        // Registered once: a second registration would hand each event to the receiver twice.
        if (receiverRegistered) {
            return;
        }
        log.debug("Binding BLE service1...");
        IntentFilter filter = new IntentFilter();
        filter.addAction(BLE_EW_EVENT);
        filter.addAction("AWS_API_EVENT");
        appContext.registerReceiver(bcastReceiver, filter, APP_EVENT_PERMISSION, null);
        receiverRegistered = true;
    }

    public int checkBleRadioState() {
        if(getBluetoothAdapter() == null) {
            return R.integer.ble_dne;
        }

        return getBluetoothAdapter().isEnabled() ? R.integer.ble_on : R.integer.ble_off;
    }

    /* --- Handle device connections etc. --- */

    /**
     * Returns the connected device, or null if no device is connected.
     * Handles case where it is in a bad state.
     */
    @Nullable
    public ElectronWheel getWheelConnectedTo() {
        ElectronWheel ewDev = mLeDevices.get(mCurrentWheelDevName);
        if (ewDev == null || ewDev.isDisconnected()) {
            return null;
        }
        return ewDev;
    }

    /**
     * Returns the connected device, or null if no device is connected.
     * Handles case where is is a bad state.
     */
    @Nullable
    public EwBleDevice getConnectedWheel() {
        EwBleDevice ewBleDevice = mLeDevices.get(mCurrentWheelDevName);
        if (ewBleDevice == null || ewBleDevice.isDisconnected()) {
            return null;
        }
        return ewBleDevice;
    }

    public void setConnectedWheel(@NonNull BluetoothDevice device, @NonNull String key) {
        log.info("Setting connected wheel with name: " + key);
        EwBleDevice wheel = new EwBleDevice(device, key);
        EwBleDevice evicted = mLeDevices.put(key, wheel);
        if (evicted != null) {
            log.warn("Evicted wheel with name: " + evicted.getDeviceName());
        }
    }

    /* --- Scan for BLE devices --- */

    /**
     * API 18 - stop the LE scan.
     */
    public void stopLeScan18() {
        if (!mScanning) {
            log.error("Stop LE scan called but we weren't scanning!");
            return;
        }

        if (getBluetoothAdapter() != null) {
            getBluetoothAdapter().stopLeScan(leScanCallback18);
        }
    }

    /**
     * API 18 - start a LE scan.
     */
    public boolean startScanForDevices18(int scanDurationMillis, @Nullable String deviceName) {
        if(!mScanning) {
            log.info("BLE scan start (kitkat)");
            lastKnownKey = deviceName;
            // Stops scanning after a pre-defined scan period.
            mHandler.postDelayed(stopLeScan18Runnable, scanDurationMillis);
            mScanning = getBluetoothAdapter().startLeScan(leScanCallback18);
        } else {
            log.warn("BLE scan already running!");
        }

        if(!mScanning) {
            // Scan did not start: send the scan complete broadcast after 1 sec, once
            mHandler.removeCallbacks(stopLeScan18Runnable);
            mHandler.postDelayed(stopLeScan18Runnable, 1000);
            stopLeScan18();
        }

        return mScanning;
    }

    /**
     * Stop the latest le scan.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void stopLeScan21() {
        if (leScanCallbacks.isEmpty()) {
            log.error("Unable to stop scan, le scan callback was empty!");
            return;
        }
        if (!mScanning) {
            log.error("Stop LE scan called - but we weren't scanning.");
        }
        mScanning = false;
        while (!leScanCallbacks.isEmpty()) {
            ScanCallback leScanCallback21 = (ScanCallback)leScanCallbacks.pop();
            getBluetoothAdapter().getBluetoothLeScanner().stopScan(leScanCallback21);
        }
    }

    /**
     * API 21+ - start a LE scan
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public boolean startScanForDevices21(int scanDurationMillis, @Nullable String deviceName) {
        ScanCallback leScanCallback21 = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);
                if (leScanCallbacks == null || leScanCallbacks.isEmpty()) return;
                onLeScanResult(result.getDevice(), result.getScanRecord().getBytes(), result.getRssi());
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                super.onBatchScanResults(results);
                log.debug("onBatchScanResults returned");
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
                log.debug("OnScanFailed with errorCode:" + errorCode);
            }
        };
        leScanCallbacks.add(leScanCallback21);

        if (!mScanning) {
            log.info("BLE scan start");
            lastKnownKey = deviceName;

            // Stops scanning after a pre-defined scan period.
            mHandler.postDelayed(new Runnable() {
                @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void run() {
                    // Only finish if the scan is still running
                    if (mScanning) {
                        removeLeScanCallback21();
                        log.info("BLE scan finished");
                        Intent i = new Intent();
                        i.setAction(BLE_SCAN_COMPLETE);
                        appContext.sendBroadcast(i);
                    }
                }
            }, scanDurationMillis);

            mScanning = true;

            getBluetoothAdapter().getBluetoothLeScanner().startScan((ScanCallback)leScanCallbacks.peekFirst());

        } else {
            log.info("BLE scan already running!");
        }
        return true;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void removeLeScanCallback21() {
        mScanning = false;

        if (leScanCallbacks.isEmpty()) {
            log.warn("No scan callbacks registered.");
            return;
        }
        ScanCallback leScanCallback21 = (ScanCallback)leScanCallbacks.pop();
        getBluetoothAdapter().getBluetoothLeScanner().flushPendingScanResults(leScanCallback21);
        getBluetoothAdapter().getBluetoothLeScanner().stopScan(leScanCallback21);
        if (!leScanCallbacks.isEmpty()) {
            log.error("Multiple LE scan callbacks are still registered!");
        }
    }

    // API 18 callback
    private final BluetoothAdapter.LeScanCallback leScanCallback18 =
        new BluetoothAdapter.LeScanCallback() {

            /**
             * Fire off internal method to process LE scan result.
             */
            @Override
            public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onLeScanResult(device, scanRecord, rssi);
                    }
                });
            }
    };

    /**
     * Records a scanned EW device by its advertised name and announces the updated list.
     */
    private void onLeScanResult(BluetoothDevice device, byte[] scanRecord, int rssi) {
        String hwAddress = device.getAddress();
        String deviceName = EWScanRecord.parseScanRecord(scanRecord);
        if (deviceName == null) {
            return;
        }
        if (deviceName.equals(lastKnownKey)) {
            log.info("onLeScanResult found trusted-known wheel: " + deviceName);
        }
        EwBleDevice devFound;
        if (!mLeDevices.containsKey(deviceName)) {
            log.debug("New EW device visible, MAC: " + hwAddress);
            devFound = new EwBleDevice(device, deviceName);
            mLeDevices.put(deviceName, devFound);
        } else {
            devFound = mLeDevices.get(deviceName);
        }
        mLeDevices.put(deviceName, devFound);
        announceVisibleDevicesChanged();
    }

    /**
     * Broadcast an EW BLE event.
     * @param data the event code
     */
    public void broadcastBleEvent(Serializable data) {
        Intent i = new Intent();
        i.setAction(BLE_EW_EVENT);
        i.putExtra(BLE_EVENT_CODE, data);
        appContext.sendBroadcast(i);
    }


    /**
     * Broadcast an EW BLE event with an extra field.
     * @param data the event code
     * @param extraField name of the extra field
     * @param extraData value of the extra field
     */
    public void broadcastBleEvent(Serializable data, String extraField, Serializable extraData) {
        Intent i = new Intent();
        i.setAction(BLE_EW_EVENT);
        i.putExtra(BLE_EVENT_CODE, data);
        i.putExtra(extraField, extraData);
        appContext.sendBroadcast(i);
    }

    /**
     * When the status of an electron wheel changes, broadcast to anyone listening that
     * status has changed.
     */
    public void announceEwBleEvent(@NonNull EW_EVENT event) {
        if(EW_EVENT.DISCONNECTED.equals(event)) {
            log.info("Announcing disconnect event and forcing disconnect from wheel.");
            disconnectFromCurrentWheel();
        }
        Intent i = new Intent();
        i.setAction(BLE_EW_EVENT);
        i.putExtra(BLE_EVENT_CODE, event);
        appContext.sendBroadcast(i);
    }

    /**
     * When a new list of visible devices becomes available, broadcast it to anyone listening.
     */
    private void announceVisibleDevicesChanged() {
        ArrayList<String> sortedDevList = new ArrayList<>();
        List<EwBleDevice> tempList = new ArrayList<>(mLeDevices.values());
        Collections.sort(tempList);
        for (EwBleDevice dev : tempList) {
            String name = dev.getDeviceName();
            sortedDevList.add(name);
        }
        Intent i = new Intent();
        i.setAction(BLE_SCAN_DEVICE_LIST);
        i.putExtra(DEVICE_LIST, sortedDevList);
        appContext.sendBroadcast(i);
    }

    /**
     * Shortcut for disconnecting from the currently connected wheel.
     */
    public void disconnectFromCurrentWheel() {
        EwBleDevice ewDev = mLeDevices.get(mCurrentWheelDevName);
        if (ewDev != null) {
            ewDev.disconnect();
            mLeDevices.remove(mCurrentWheelDevName);
        }
        mCurrentWheelDevName = "";
        mDisconnectRequested = true;
    }

    /**
     * Attempt to connect to a previously cataloged BLE device.
     * @param wheelName name of the device to connect to
     * @return true if connection was successful
     */
    public Boolean connectToWheel(String wheelName) {
        log.info("connectToWheel " + wheelName);
        boolean connectResult;
        if (wheelName == null) {
            log.error("BluetoothAdapter not initialized or unspecified wheel name.");
            connectResult = false;
        } else {
            EwBleDevice ewDev = mLeDevices.get(wheelName);
            if (ewDev == null) {
                log.error("Tried to connect to an unknown wheel");
                connectResult = false;
            } else {
                mCurrentWheelDevName = wheelName;
                mDisconnectRequested = false;
                mReconnectRetryCounter = 0;
                connectResult = ewDev.connect(appContext);
            }
        }
        return connectResult;
    }


    /**
     * Handles EW BLE events and AWS API events.
     */
    private BroadcastReceiver bcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (intentAction == null) intentAction = "";

            if (intentAction.equals(BLE_EW_EVENT)) {
                EW_EVENT eventCode = (EW_EVENT) intent.getSerializableExtra(AppManager.BLE_EVENT_CODE);
                switch (eventCode) {
                    case INIT_DONE:
                        onEwInitProcessDone();
                        break;

                    case WHEEL_ACTIVATION_FAILED:
                        onWheelActivationResult(false);
                        break;

                    case WHEEL_ACTIVATION_SUCCESS:
                        onWheelActivationResult(true);
                        break;

                    case CONNECTED:
                        String ewheelDeviceKey = intent.getStringExtra("BLE_EW_DEV_KEY");
                        log.info("Successfully connected to device with key: " + ewheelDeviceKey);
                        if (sharedpreferences != null)
                            sharedpreferences.edit()
                                    .putString(LAST_WHEEL_USED, ewheelDeviceKey)
                                    .commit();
                        else
                            log.error("Unable to set new connected device key.");
                        break;

                    case DISCONNECTED:
                        if (!mFirmwareUpgradeInProgress) {
                            log.debug("Binding BLE service2");
                            mFirmwareUpgradeInProgress = false;
                            bindEwBleService();
                        } else {
                           disconnectFromCurrentWheel();
                        }
                        break;
                    default:
                        break;
                }
            } else if (intentAction.equals("AWS_API_EVENT")) {
                onAwsApiEvent(intent);
            }
        }
    }; // END BLE Intent handler


    private static String getAppVersionName(Context ctx) {
        String s = "0.0.0";
        try {
            s = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (Exception ignored) {
        }
        return s;
    }

    private static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            if(manufacturer.equalsIgnoreCase("HTC")) {
                return "HTC " + model;
            } else {
                return manufacturer + " " + model;
            }
        }
    }

    /**
     * Chooses between the Imperial and Metric system based on the locale's country.
     */

    public static class UnitLocale {
        public static UnitLocale Imperial = new UnitLocale();
        public static UnitLocale Metric = new UnitLocale();

        public static UnitLocale getDefault() {
            return UnitLocale.getFrom(Locale.getDefault());
        }

        public static UnitLocale getFrom(Locale locale) {
            String countryCode = locale.getCountry();
            if ("US".equalsIgnoreCase(countryCode)) {
                return Imperial;
            } else if ("LR".equalsIgnoreCase(countryCode)) {
                return Imperial;
            } else if ("MM".equalsIgnoreCase(countryCode)) {
                return Imperial;
            } else {
                return Metric;
            }
        }

        public static boolean isImperial() {
            return getDefault().equals(Imperial);
        }
    }

    /**
     * Broadcast a request to show the given user prompt dialog.
     */
    private void showUserPromptDialog(String dialogType) {
        Intent i = new Intent();
        i.setAction(dialogType);
        appContext.sendBroadcast(i);
    }

    private void showAutomaticActivationFailedDialog(String errorMessage) {
        Intent i = new Intent();
        i.setAction(NOTIFY_ACTIVATION_FAILED);
        i.putExtra("error", errorMessage);
        appContext.sendBroadcast(i);
    }

    /**
     * Clears last known electron wheel shared preferences stored on this device
     * @return Returns whether the process of clearing has been completed.
     */
    public boolean forgetLastKnownWheel() {
        return sharedpreferences != null ? sharedpreferences.edit()
                .putString(LAST_WHEEL_USED, null)
                .putString(LAST_WHEEL_USED_FW_VER, null).commit() : true;
    }

    /**
     * Returns the last known electron wheel associated with this device.
     * @return Returns the key corresponding to the last used electron wheel.
     */
    @Nullable
    public String getLastKnownWheelName() {
        return sharedpreferences.getString(LAST_WHEEL_USED, null);
    }

    /**
     * Returns the last known electron wheel's firmware version associated with this device.
     * @return Returns the firmware version corresponding to the last used electron wheel.
     */
    @Nullable
    public String getLastKnownWheelFirmwareVersion() {
        return sharedpreferences.getString(LAST_WHEEL_USED_FW_VER, null);
    }

    /**
     * Returns the last known electron wheel's model number associated with this device.
     * @return Returns the model number corresponding to the last used electron wheel.
     */
    @Nullable
    public String getLastKnownModelNumber() {
        return sharedpreferences.getString(LAST_WHEEL_MODEL_NUM, null);
    }

    /**
     * Saves the wheel firmware version of the last used wheel to sharedpreferences.
     * @param firmwareVersion firmware version of the last used wheel
     */
    public void setWheelFirmwareVersion(@NonNull String firmwareVersion) {
        sharedpreferences.edit().putString(LAST_WHEEL_USED_FW_VER, firmwareVersion).commit();
    }

    /**
     * Saves the wheel model number of the last used wheel to sharedpreferences.
     * @param modelNumber model number of the last used wheel
     */
    public void setWheelModelNumber(@NonNull String modelNumber) {
        sharedpreferences.edit().putString(LAST_WHEEL_MODEL_NUM, modelNumber).commit();
    }

    /**
     * Triggered when the wheel connect process has finished initializing.
     */
    private void onEwInitProcessDone() {
        if (this.checkWheelActivationState()) {
            log.info("Electron Wheel initialization completed.");
            if (this.firmwareUpgradeNeeded()) {
                log.info("Firmware upgrade needed.");
                showUserPromptDialog(PROMPT_TO_UPDATE_FIRMWARE);
            } else {
                log.debug("No firmware updated needed.");
            }
        } else {
            log.warn("Initialization completed but wheel activation state incorrect.");
        }
    }

    /**
     * Check on the activation state of the current connected electron wheel.
     * @return Returns whether the connected device has been completely activated.
     */
    private boolean checkWheelActivationState() {
        ElectronWheel eWheel = getWheelConnectedTo();
        if (eWheel != null) {
            log.info("Checking if wheel is in demo mode...");
            boolean isInNormalMode = eWheel.isInNormalMode();
            if (isInNormalMode) {
                log.info("Wheel is not in demo mode");
                return true;
            } else {
                log.info("Wheel is in demo mode");
                showUserPromptDialog(PROMPT_TO_ACTIVATE_WHEEL);
                return false;
            }
        }
        log.error("Error checking activation state, no connected wheel!");
        return false;
    }

    /**
     * Handles events from {@link AwsServerApi AwsServerApi}.
     */
    void onAwsApiEvent(Intent intent) {
        log.info("onAwsApiEvent");
        String eventCode = intent.getStringExtra("eventCode");
        String eventData = intent.getStringExtra("eventData");

        if (eventCode.equals("wheel_register_success")) {
            log.debug("submit wheel activation code.");
            submitWheelActivationCode(eventData);
        } else {
            String errorMsg = "This Electron Wheel has already been registered to a different user.";
            showAutomaticActivationFailedDialog(errorMsg);
        }
    }

    /**
     * Submits the wheel activation code to the current connected wheel.
     * @param unlockCode activation code for the current connected wheel.
     */
    public void submitWheelActivationCode(String unlockCode) {
        ElectronWheel eWheel = getWheelConnectedTo();
        if (eWheel != null) {
            eWheel.unlockWheel(unlockCode);
        }
    }

    void onWheelActivationResult(boolean success) {
        String msg;
        if (success) {
            msg = "Activation code accepted";
        } else {
            msg = "Activation code rejected";
        }
        log.info(msg);
        Toast.makeText(appContext, msg, Toast.LENGTH_LONG).show();
    }

    public void onDestroy() {
        log.info("AppMgr onStop");
        try {
            appContext.unregisterReceiver(bcastReceiver);
            receiverRegistered = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean displayImperialUnits() {
        return UnitLocale.isImperial();
    }


    public void initWheelMetricLog() {
        csvFilePath = AppEventLogger.getAppParamsFile().toString();

        try {
            csvWriter = new CSVWriter(new FileWriter(csvFilePath));
        } catch (IOException e) {
            log.error("Error creating wheel metric log file.", e);
            return;
        }

        List<String[]> data = new ArrayList<>();
        data.add(new String[]{"Time_ARP0", "P1", "P2", "P3", "P4", "Time_ARP1", "P5", "P6", "P7", "P8"});
        csvWriter.writeAll(data,false);

        try {
            csvWriter.flush();
        } catch (IOException e) {
            log.error("Error flushing CSV file.");
        }
    }

    /**
     * Log the first 4 parameters received when requesting ARP0.
     * @param params params 1-4 received
     */
    public void logARP0Response(int[] params) {
        bufferIndex = 0;
        String time = String.valueOf(new Date().getTime() / 1000);
        logBuffer[bufferIndex] = time;
        bufferIndex++;
        writeParams(params, true);
    }

    /**
     * Log the last parameters received when requesting ARP1.
     * @param params params 5-8 received
     */
    public void logARP1Response(int[] params) {
        bufferIndex = 5;
        String time = String.valueOf(new Date().getTime() / 1000);
        logBuffer[bufferIndex] = time;
        bufferIndex++;
        writeParams(params, false);
    }

    /**
     * Stores the params in the log buffer and optionally writes the buffer to the CSV file.
     * @param params the pieces of data we're working with
     * @param saveToFile if we're writing to file
     */
    private void writeParams(int[] params, boolean saveToFile) {
        for (int i = 0; i < params.length; i++) {
            try {
                logBuffer[bufferIndex] = String.valueOf(params[i]);
            } catch (Exception e) {
                log.error("Error converting param P" + bufferIndex);
                e.printStackTrace();
            }
            bufferIndex++;
        }
        if (saveToFile) {
            data.add(logBuffer);

            try {
                csvWriter.writeAll(data, false);
                csvWriter.flush();
            } catch (Exception e) {
                log.error("Error writing info to file", e);
            }
            bufferIndex = 0;
            data.clear();
        } else log.error("no message, bufferIndex: " + bufferIndex);
    }
}
