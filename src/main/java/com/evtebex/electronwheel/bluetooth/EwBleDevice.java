/*
 * Drives one electric wheel over Bluetooth LE. It opens the GATT connection, runs a numbered
 * initialization sequence, exchanges text commands over an app channel characteristic, streams
 * firmware images to two on-board chips and walks a calibration sequence. Each phase advances only
 * from a GATT callback: a completed read, write, descriptor write or app channel reply calls
 * transitionStateMachineState, which uses mCurrentState to choose the init, firmware or
 * calibration step. App channel commands pass through ewCommandQueue, whose head is the command on
 * the air; the head is removed when a reply notification arrives. Results are cached in inherited
 * fields and announced through AppManager, and delayed or repeating work is posted to a
 * main-looper Handler.
 */
package com.evtebex.electronwheel.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.evtebex.electronwheel.AppManager;
import com.evtebex.electronwheel.ElectronWheel;
import com.evtebex.electronwheel.util.AppEventLogger;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * A subclass of ElectronWheel whose inherited mCurrentState decides which state machine the GATT
 * callbacks advance; instances are ordered by the advertised name given at construction.
 */
public class EwBleDevice extends ElectronWheel implements Comparable<EwBleDevice>
{
	private static final String TAG  = EwBleDevice.class.getSimpleName();
	private static final Logger log = AppEventLogger.getLogger(TAG);
	private static final boolean logBLEEvents = false;
	/**
	 * Limit on passes through CALIBRATION_NOT_NORMAL. With 3, the first and second passes each
	 * send a cancel request and the third gives up and returns to OPERATIONAL.
	 */
	private static final int MAX_CALIBRATION_NOT_NORMAL_RETRIES = 3;
	/**
	 * Static, so one count is shared by every instance. nextCalibrationStep raises it on each pass
	 * that finds CALIBRATION_NOT_NORMAL and sets it back to 0 on a pass with any other step.
	 */
	private static int calibrationNotNormalCounter = 0;

	// hexArray used to convert bytes to human readable form, no need to modify it
	protected static final char[] hexArray = "0123456789ABCDEF ".toCharArray();

	/**
	 * Steps held in calibrationStep. A REQUEST_ step sends one command and waits; the reply then
	 * chooses the next step through CalibrationResponse.nextStep. A failing calibration listener
	 * can also set CALIBRATION_NOT_NORMAL at any point.
	 */
	public enum CalibrationStep
	{
		NONE,
		REQUEST_WHEEL_CALIBRATION_STATUS_BEFORE_START,
		REQUEST_START,
		REQUEST_WHEEL_CALIBRATION_STATUS_AFTER_START,
		CALIBRATION_STARTED,
		CALIBRATION_IN_PROGRESS,
		REQUEST_STOP,
		REQUEST_WHEEL_CALIBRATION_STATUS_AFTER_STOP,
		COMPLETED_WITH_SUCCESS,
		CALIBRATION_NOT_NORMAL
	}

	// OTA transfer sizes in bytes
	private final static int OTA_DATA_CHUNK_SIZE = 256;
	/**
	 * Firmware packets are at most this many bytes and never cross an OTA_DATA_CHUNK_SIZE
	 * boundary; see sendNextFirmwarePortion.
	 */
	private final static int OTA_DATA_PACKET_SIZE = 20;

	// Main EW service
	public final static UUID EWHEEL_UUID = UUID.fromString("22cd3f90-f271-4888-83af-ba344c66e124");

	//Standard GATT characteristics
	private static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
	private static final UUID BATTERY_LEVEL_CHAR = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
	private static final UUID BATTERY_LEVEL_NOTIFICATION_DESC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	// Vendor specific characteristics
	private static final UUID SYSTEM_CONTROL_SERVICE = UUID.fromString("22cd3f90-f271-4888-83af-ba344c66e124");
	private static final UUID SYSTEM_CONTROL_MOTOR_POWER_CHAR = UUID.fromString("fc3646c6-a090-4a7c-8f8f-eda7085590d8");
	private static final UUID SYSTEM_CONTROL_PEDAL_LOCATION_CHAR = UUID.fromString("80bff655-f7f9-47e5-b30d-fa42337764ad");
	/**
	 * selectOtaDevice writes a one-byte device code here to choose which chip receives the OTA
	 * commands and data that follow.
	 */
	private static final UUID SYSTEM_CONTROL_OTA_DEVICE = UUID.fromString("67788085-1b5b-45b9-8cc6-626c307940a0");

	private static final UUID OTA_FIRMWARE_UPGRADE_SERVICE = UUID.fromString("1d14d6ee-fd63-4fa1-bfa4-8f47b42119f0");
	/**
	 * sendOtaCommand writes one-byte OTA command codes here, and the completion of each write
	 * advances the firmware step.
	 */
	private static final UUID OTA_CONTROL_CHAR = UUID.fromString("f7bf3564-fb6d-4e53-88a4-5e37e0326063");
	private static final UUID OTA_DATA_WRESP_CHAR = UUID.fromString("00737572-6573-686a-6f73-68692e636f6d");
	/**
	 * sendOtaData writes the firmware bytes here, one packet per write.
	 */
	private static final UUID OTA_DATA_CHAR = UUID.fromString("984227f3-34fc-4045-a5d0-2c581f81a153");

	private static final UUID MANUFACTURER_DATA_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
	private static final UUID MODEL_NUMBER_CHAR = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
	private static final UUID FIRMWARE_VERSION_CHAR = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");

	private static final UUID APP_CHAN_SERVICE = UUID.fromString("0bd51666-e7cb-469b-8e4d-2742f1ba77cc");
	/**
	 * Commands are written to this one characteristic, and their replies come back from it as
	 * notifications; see writeNextApCommand and parseApCommandReply.
	 */
	private static final UUID APP_CHAN_DATA_CHAR = UUID.fromString("e7add780-b042-4876-aae1-112855353cc1");
	private static final UUID APP_CHAN_DATA_NOTIFICATION_DESC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private BluetoothDevice mBtDevice;
	/**
	 * Set only when a connection succeeds and nulled by the failed-connection cleanup; the
	 * settings and query methods check it for null before use.
	 */
	private BluetoothGatt mBluetoothGatt;
	private InputStream bleFirmwareDataStream;
	private InputStream lpcFirmwareDataStream;
	/**
	 * Current calibration step; it is read only while mCurrentState is CALIBRATING.
	 */
	private CalibrationStep calibrationStep = CalibrationStep.NONE;
	/**
	 * Image sizes passed to executeFirmwareUpgrade, used only as divisors in
	 * notifyOfFirmwareUpdateProgress.
	 */
	private int bleFirmwareFileTotalSize;
	private int lpcFirmwareFileTotalSize;
	/**
	 * Scratch buffer reallocated for each packet at that packet's size.
	 */
	private byte []otaDataTempBuffer;
	/**
	 * Bytes read from the firmware streams since executeFirmwareUpgrade set it to 0; it is the
	 * numerator of the progress ratio.
	 */
	private int firmwareDataOffset;
	/**
	 * Bytes sent in the current 256-byte chunk. It wraps to 0 when the chunk fills and again when
	 * a file finishes.
	 */
	private int firmwareDataChunkSent;
	/**
	 * Index of the next firmware step, from 0 to 14. It becomes 15 after the finishing step runs
	 * and is 0 when idle or after a failed connection.
	 */
	private int mFirmwareUpdateState = 0;
	/**
	 * Name from the scan record; it is sent with the CONNECTED broadcast and used by compareTo.
	 */
	private String scanRecordName;
	private Handler mHandler;
	/**
	 * Index of the next init step. runInitStep raises it after issuing each request.
	 */
	private int mInitState;
	/**
	 * The head is the command already written and awaiting its reply; later entries wait behind
	 * it. sendApCommand, flushCommandQueue and the reply handler change it under the instance
	 * lock.
	 */
	private ArrayDeque<EWBleCommand> ewCommandQueue;
	/**
	 * Enabling also resets the trip statistics; polling itself starts only through
	 * beginTripRecording.
	 */
	private boolean isRecordingBikeRide = false;

	/**
	 * Selects which parameter read the once-per-second poll sends while OPERATIONAL.
	 */
	private boolean isPedalSensorDetectEnabled = false;

	/* Listener supplied by the caller of the calibration requests;
	 * it is only used in command completion/error callbacks.
	 */
	@Nullable
	private EWBleCommand.EwCommandWriteListener calibrationDialogListener;

	/* Calibration check completion listeners */
	private final EWBleCommand.EwCommandWriteListener checkBeforeStartListener = new EWBleCommand.EwCommandWriteListener()
	{
		@Override
		public void onSuccess()
		{
			log.debug("Check wheel calibration before start status request sent.");
		}

		@Override
		public void onError(int errorType, @NonNull String description)
		{
			log.error("Calibration check status before start request failed with errorType: " + errorType);
			log.error(description);
			// A failed status check before start reaches the dialog only once the not-normal
			// counter has reached its limit. Earlier failures go quietly to the cancel path on the
			// next transition.
			if ((calibrationDialogListener != null) && (calibrationNotNormalCounter >= MAX_CALIBRATION_NOT_NORMAL_RETRIES))
			{
				calibrationDialogListener.onError(errorType, description);
			}
			// The new step takes effect at the next transitionStateMachineState call, where
			// nextCalibrationStep turns it into a cancel request or a give-up.
			calibrationStep = CalibrationStep.CALIBRATION_NOT_NORMAL;
		}
	};

	/**
	 * Unlike the before-start check, this failure always reaches the dialog listener when one is
	 * set; the after-start listener below behaves the same way.
	 */
	private final EWBleCommand.EwCommandWriteListener checkAfterStopListener = new EWBleCommand.EwCommandWriteListener()
	{
		@Override
		public void onSuccess()
		{
			log.debug("Check wheel calibration status after stop request sent.");
		}

		@Override
		public void onError(int errorType, @NonNull String description)
		{
			log.error("Calibration check status after stop request failed with errorType: " + errorType);
			log.error(description);
			if (calibrationDialogListener != null)
			{
				calibrationDialogListener.onError(errorType, description);
			}
			calibrationStep = CalibrationStep.CALIBRATION_NOT_NORMAL;
		}
	};

	private final EWBleCommand.EwCommandWriteListener checkAfterStartListener = new EWBleCommand.EwCommandWriteListener()
	{
		@Override
		public void onSuccess()
		{
			log.debug("Check wheel calibration status after start request sent.");
		}

		@Override
		public void onError(int errorType, @NonNull String description)
		{
			log.error("Calibration check status after start request failed with errorType: " + errorType);
			log.error(description);
			if (calibrationDialogListener != null)
			{
				calibrationDialogListener.onError(errorType, description);
			}
			calibrationStep = CalibrationStep.CALIBRATION_NOT_NORMAL;
		}
	};

	// Write listeners:
	private final EWBleCommand.EwCommandWriteListener startCalibrationListener = new EWBleCommand.EwCommandWriteListener()
	{
		@Override
		public void onSuccess()
		{

		}

		@Override
		public void onError(int errorType, @NonNull String description)
		{
			log.error("Error starting calibration, errorType: " + errorType);
			log.error(description);
			if (calibrationDialogListener != null)
			{
				calibrationDialogListener.onError(errorType, description);
			}
			calibrationStep = CalibrationStep.CALIBRATION_NOT_NORMAL;
		}

	};

	/**
	 * A failed cancel also lands in CALIBRATION_NOT_NORMAL, so the next transition counts one more
	 * pass toward the give-up limit.
	 */
	private final EWBleCommand.EwCommandWriteListener cancelCalibrationListener = new EWBleCommand.EwCommandWriteListener()
	{
		@Override
		public void onSuccess()
		{
			log.info("Successfully send cancel calibration request");
		}

		@Override
		public void onError(int errorType, @NonNull String description)
		{
			log.error("Error cancelling calibration, errorType: " + errorType);
			log.error(description);
			if (calibrationDialogListener != null)
			{
				calibrationDialogListener.onError(errorType, description);
			}
			calibrationStep = CalibrationStep.CALIBRATION_NOT_NORMAL;
		}
	};

	/**
	 * Discovery must report every one of these before init continues. SYSTEM_CONTROL_SERVICE holds
	 * the same UUID as EWHEEL_UUID, which isValid looks for among a device's cached UUIDs.
	 */
	private final UUID[] requiredServices = {SYSTEM_CONTROL_SERVICE, APP_CHAN_SERVICE, MANUFACTURER_DATA_SERVICE, OTA_FIRMWARE_UPGRADE_SERVICE, BATTERY_SERVICE};
	/**
	 * A list of the UUIDs from every successful discovery callback. It is cleared only in the
	 * failed-connection cleanup.
	 */
	private List<UUID> bleServicesDiscoveredMap = new ArrayList<>();

	/**
	 * Poll interval for requestTripMetricUpdate: 1000 ms.
	 */
	final int updatePeriodMillis = 1 * 1000;
	/**
	 * A repeating poll that posts itself again after each send, so it runs once a second. It stops
	 * when stopTripRecording removes it, or when a pass finds a state other than CALIBRATING or
	 * OPERATIONAL and returns without reposting. Each reply it triggers also drives the state
	 * machine, which during calibration is how the trip distance gets checked.
	 */
	private final Runnable requestTripMetricUpdate = new Runnable()
	{
		@Override
		public void run()
		{
			switch (mCurrentState)
			{
				case CALIBRATING:
					// The dialog listener is attached so that failed reads during calibration
					// reach the calibration UI.
					sendApCommand(new EWBleCommand(EWBleCommand.EWCommandType.READ_OBS_PARAMS, calibrationDialogListener));
					break;

				case OPERATIONAL:
					if (isPedalSensorDetectEnabled)
					{
						sendApCommand(new EWBleCommand(EWBleCommand.EWCommandType.READ_WHEEL_PARAMS, null));
					}
					else
					{
						sendApCommand(new EWBleCommand(EWBleCommand.EWCommandType.READ_OBS_PARAMS, null));
					}
					break;
				default:
					log.warn("Unexpected device state " + mCurrentState + " in request metrics update loop - exiting");
					return;
			}

			// Reached only from the two handled states, so leaving them ends the loop on its next
			// pass.
			mHandler.postDelayed(requestTripMetricUpdate, updatePeriodMillis);
		}
	};
	private final EWBleCommand.EwCommandWriteListener unlockListener = new EWBleCommand.EwCommandWriteListener()
	{
		@Override
		public void onSuccess()
		{
			log.info("Unlock request success");
		}

		@Override
		public void onError(int errorType, @NonNull String description)
		{
			log.error("Error with sending unlock command, errorType: " + errorType);
			log.error(description);
		}
	};

	/* GATT Callback */
	private final BluetoothGattCallback mGattCallback  = new BluetoothGattCallback()
	{
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// Logged only to show which thread delivers connection events.
			boolean isMainThread = Looper.myLooper() == Looper.getMainLooper();
			log.debug("onConnectionStateChange:mainThread? " + isMainThread);
			// Stays false for every outcome except a successful connect, so the cleanup block at
			// the end runs for all the others, including a clean disconnect.
			boolean gattConnectionSucceeded = false;

				if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED)
				{
					log.debug("Connected to GATT server");
					gattConnectionSucceeded = true;

					// Stored before init starts because init step 0 calls discoverServices on this
					// handle.
					mBluetoothGatt = gatt;
					// Init step 0 requests service discovery; a second request here would run
					// every init step twice.

					//start init sequence and set state to connected
					executeDeviceInitialization();

					//init sequence continues when services are discovered
					//(see onServicesDiscovered)

					//announce connection success
					AppManager.getInstance().broadcastBleEvent(AppManager.EW_EVENT.CONNECTED,
							"BLE_EW_DEV_KEY",
							scanRecordName);
				}
				else if(status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_DISCONNECTED)
				{
					log.info("Gatt connection succeeded but new profile state is disconnected.");
				}
				else if (status != BluetoothGatt.GATT_SUCCESS)
				{
					log.error("Connection failed with status: " + status);
					// AppManager is asked to drop the current wheel before the status-specific
					// handling below.
					AppManager.getInstance().disconnectFromCurrentWheel();
					log.debug("onConnectionStateChange(), GATT error: " + status);
					log.debug(String.format("state: %d", newState));

					// For this status the handle passed in is closed and CONN_ERROR is announced;
					// the disconnected and firmware-failure branch is skipped.
					if (status == 133)
					{
						if (gatt != null)
						{
							gatt.close();
							AppManager.getInstance().announceEwBleEvent(AppManager.EW_EVENT.CONN_ERROR);
						}
					}
					else if (newState == BluetoothProfile.STATE_DISCONNECTED)
					{
						log.debug("Disconnected");
						AppManager.getInstance().announceEwBleEvent(AppManager.EW_EVENT.DISCONNECTED);
						// A drop during an update counts as a failure. Any value above 0 means an
						// update began, and 15 is reached only after step 14 has run and raised
						// the counter.
						if (mFirmwareUpdateState > 0 && mFirmwareUpdateState != 15)
						{
							log.warn("Announce firmware progress failed, firmwareUpdateState = " + mFirmwareUpdateState);
							AppManager.getInstance().announceEwBleEvent(AppManager.EW_EVENT.FIRMWARE_PROGRESS_FAILED);
						}
					}
				}
				else
				{
					log.error(String.format("onConnectionStateChange: status %d, new state %d", status, newState));
				}

			//when connection fails make sure to clean up our end
			//and announce the "disconnect" so the state can be updated.
			if (!gattConnectionSucceeded)
			{
				// Closes both the callback's handle and the stored one, then resets the cached
				// wheel values, the init index, the firmware index and the discovered-services
				// list so that a later connect starts from scratch.
				log.warn("Connection failed - closing and cleaning up connection items");
				gatt.close();

				if (mBluetoothGatt != null)
				{
					mBluetoothGatt.close();
				}
				mBluetoothGatt = null;
				mCurrentState = DEVICE_STATE.DISCONNECTED;
				mWheelInMotion = false;

				//null out some values
				mBatteryLevel = 0;
				mFirmwareUpdateState = 0;
				mInitState = 0;
				resetTripStats();
				// This also cancels the repeating metrics poll.
				stopTripRecording();
				bleServicesDiscoveredMap.clear();

				AppManager.getInstance().announceEwBleEvent(AppManager.EW_EVENT.DISCONNECTED);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status)
		{
			if (status == BluetoothGatt.GATT_SUCCESS)
			{
				log.debug("GATT services discovered.");
				Log.d(TAG, "Gatt services discovered.");
				for(BluetoothGattService service : gatt.getServices())
				{
					// Duplicates are not filtered; the checks below only need membership.
					bleServicesDiscoveredMap.add(service.getUuid());
				}

				// only bump state machine to next state if all services have been discovered
				if (bleServicesDiscoveredMap.size() >= requiredServices.length)
				{
					// Every listed UUID must be present, not just enough entries. The method
					// returns quietly at the first missing one and waits for a later discovery
					// callback.
					for (UUID requiredServiceUuid : requiredServices)
					{
						if (!bleServicesDiscoveredMap.contains(requiredServiceUuid))
						{
							//bail early if we haven't got all UUIDs
							return;
						}
					}
					log.info("All required BLE services discovered.");
					// With mCurrentState INITIALIZING, this runs init step 1.
					transitionStateMachineState();
				}
				else
				{
					log.warn("Not all of the required BLE services discovered, waiting for more.");
				}
			}
			else
			{
				log.error("Error discovering GATT services");
				// A discovery error drops the link, and the resulting connection-state callback
				// performs the cleanup.
				gatt.disconnect();
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
		{
			if (status == BluetoothGatt.GATT_SUCCESS)
			{
				if (SYSTEM_CONTROL_MOTOR_POWER_CHAR.equals(characteristic.getUuid()))
				{
					log.info("Assist level BEFORE read request: " + mAssistLevel);
					// Read as a signed byte at offset 0, so values range from -128 to 127.
					mAssistLevel = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT8, 0);
					log.info("Assist level AFTER read request: " + mAssistLevel);
				}
				else if(SYSTEM_CONTROL_PEDAL_LOCATION_CHAR.equals(characteristic.getUuid()))
				{
					log.info("Pedal location BEFORE read request: " + mPedalLocation);
					// Read as an unsigned byte, 0 to 255.
					mPedalLocation = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
					log.info("Pedal location AFTER read reqeust: " + mPedalLocation);
				}
				else if(MODEL_NUMBER_CHAR.equals(characteristic.getUuid()))
				{
					log.info("Model number BEFORE read request: " + mWheelModelNumber);
					mWheelModelNumber = characteristic.getStringValue(0);
					log.info("Model number AFTER read request: " + mWheelModelNumber);
					AppManager.getInstance().setWheelModelNumber(mWheelModelNumber);
				}
				else if(FIRMWARE_VERSION_CHAR.equals(characteristic.getUuid()))
				{
					log.info("Firmware version BEFORE read request: " + mFirmwareVersion);
					mFirmwareVersion = characteristic.getStringValue(0);
					log.info("Firmware version AFTER read request: " + mFirmwareVersion);
					AppManager.getInstance().setWheelFirmwareVersion(mFirmwareVersion);
				}
				else
				{
					String uuidString = "";
					try {  uuidString = characteristic.getUuid().toString(); } catch (Exception e)
					{
						uuidString = e.getLocalizedMessage();
					}
					log.error("Unexpected GATT characteristic read: " + uuidString);
				}
			}
			else
			{
				log.error("Error during GATT read: " + String.valueOf(status));
			}

			// Runs after every read, whether it succeeded or failed, so init steps 1 to 4 each
			// move on when their read completes; the status decides only what is cached.
			nextInitStep();
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// A failed write still advances whichever state machine is active, so a failed OTA or
			// control write moves on to the next step rather than stalling.
			if (status != BluetoothGatt.GATT_SUCCESS)
			{
				transitionStateMachineState();
			}
			else if(SYSTEM_CONTROL_MOTOR_POWER_CHAR.equals(characteristic.getUuid()))
			{
				// The cached level is taken from the value just written, and the UI is told
				// through both a settings event and an assist-level broadcast.
				mAssistLevel = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT8, 0);
				log.info("Changed assist level to "+ mAssistLevel);
				AppManager.getInstance().announceEwBleEvent(AppManager.EW_EVENT.SETTINGS_UPDATED);
				AppManager.getInstance().broadcastBleEvent(AppManager.EW_EVENT.ASSIST_LEVEL_UPDATE,
						EwMgrSvc.EW_ASSIST_LEVEL, getAssistLevel());
			}
			else if(SYSTEM_CONTROL_PEDAL_LOCATION_CHAR.equals(characteristic.getUuid()))
			{
				mPedalLocation = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT8, 0);
				log.info("Changed pedal location to "+ mPedalLocation);
				AppManager.getInstance().announceEwBleEvent(AppManager.EW_EVENT.SETTINGS_UPDATED);
			}
			else if (OTA_CONTROL_CHAR.equals(characteristic.getUuid()))
			{
				// Each completed OTA write triggers the next firmware step; during streaming, that
				// step sends the next packet.
				transitionStateMachineState();
			}
			else if (OTA_DATA_WRESP_CHAR.equals(characteristic.getUuid()))
			{
				transitionStateMachineState();
			}
			else if (OTA_DATA_CHAR.equals(characteristic.getUuid()))
			{
				transitionStateMachineState();
			}
			else if(SYSTEM_CONTROL_OTA_DEVICE.equals(characteristic.getUuid()))
			{
				transitionStateMachineState();
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			if(BATTERY_LEVEL_CHAR.equals(characteristic.getUuid()))
			{
				// The standard battery level is a single byte, 0 to 100.
				int batteryLevel = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
				// Cached for getters and also broadcast with the value.
				mBatteryLevel = batteryLevel;
				AppManager.getInstance().broadcastBleEvent(AppManager.EW_EVENT.BATTERY_UPDATE, "EW_BATTERY_LEVEL", batteryLevel);
			}
			else if(APP_CHAN_DATA_CHAR.equals(characteristic.getUuid()))
			{
				final byte[] data = characteristic.getValue();
				// Parsed before the queue changes, so cached fields and the calibration step
				// already reflect this reply when the state machine runs below.
				parseApCommandReply(data);

				// The reply arrives on a binder thread while the main thread may queue a command,
				// so the queue is changed under the same lock as sendApCommand.
				synchronized (EwBleDevice.this)
				{
					//we are assuming that every time we get a response from
					//ew wheel app chan we remove last cmd from the queue
					if (ewCommandQueue.size() != 0)
					{
						// The reply is matched to the head by position only; nothing in the reply
						// is compared with the command.
						ewCommandQueue.removeFirst();
					}

					//send next ap command in queue and let the state
					//machine move on
					writeNextApCommand();
				}
				// Drives the active state machine after the queue has moved on. Init steps 7 to 10
				// and each calibration step advance only through here.
				transitionStateMachineState();
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
		{
			// Init steps 5 and 6 and firmware step 0 write descriptors, so their completion
			// advances those phases; the status is not checked.
			transitionStateMachineState();
		}
	};

	/**
	 * Does not connect; connect must be called afterwards. The main-looper Handler runs the
	 * metrics poll and the battery-notification retries.
	 */
	public EwBleDevice(BluetoothDevice btDevice, String deviceName)
	{
		scanRecordName = deviceName;
		mBtDevice = btDevice;
		mHandler = new Handler(Looper.getMainLooper());
		ewCommandQueue = new ArrayDeque<EWBleCommand>();
		mInitState = 0;
	}

	public String getDeviceName()
	{
		return scanRecordName;
	}

	public void setRecordBikeRideEnabled(boolean isEnabled) {
		isRecordingBikeRide = isEnabled;
		if (isEnabled) {
			resetTripStats();
		}
	}

	/**
	 * Only the flag changes here; the metrics poll reads it on its next pass.
	 */
	public void setPedalSensorDetectEnabled(boolean isEnabled) {
		isPedalSensorDetectEnabled = isEnabled;
	}

	public boolean isPedalSensorDetectEnabled() { return isPedalSensorDetectEnabled; }

	public boolean isRecordingBikeRide()
	{
		return isRecordingBikeRide;
	}

	/* BLE Stuff:
	 * ------------------------------------------------------------------------------------------------------------*/
	/* Connect to remote GATT server */
	public boolean connect(Context ctx)
	{
		// Returns true as soon as connectGatt is called with a non-null context. The real outcome
		// arrives in onConnectionStateChange, which also stores the GATT handle.
		boolean connectSuccess = false;
		if (ctx != null)
		{
			mCurrentState = DEVICE_STATE.CONNECTING;

			// The connectGatt overload that takes a transport exists from API level 23 (M) and
			// forces LE; older versions use the three-argument form. autoConnect is false in both.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
				mBtDevice.connectGatt(ctx, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
			}
			else
			{
				mBtDevice.connectGatt(ctx, false, mGattCallback);
			}
			connectSuccess = true;
		}
		return connectSuccess;
	}

	/* Close the GATT connection */
	public void disconnect()
	{
		if(mBluetoothGatt!=null)
		{
			log.debug("Disconnecting...");
			// Pending commands are dropped here without calling their listeners.
			mCurrentState = DEVICE_STATE.DISCONNECTING;
			ewCommandQueue.clear();
			mBluetoothGatt.close();
		}
		else
			Log.w(TAG, "Disconnected called on null gatt device.");
	}

	/*
	 ***************************************************************************************************************************
	 * Response parsing stuff
	 **************************************************************************************************************************/

	static int[] params = new int[4];
	/* Parse the response to EW Commands */
	private void parseApCommandReply(byte[] response)
	{
		// Dispatches on the reply's third character (index 2) and updates cached fields. Each case
		// checks its own minimum length before reading. The caller updates the queue and runs the
		// state machine after this returns.
		if (response == null)
		{
			log.error("Empty reply to AP command");
			return;
		}

		// Decoded with the platform default charset and used for the character tests; the binary
		// cases read the raw bytes instead.
		String msg = new String(response);
		String hex = bytesToHex(response);

		if (msg.length() < 3)
		{
			log.error("Reply to AP command too short: " + hex);
			return;
		}

		// For example, a reply beginning "ARP0" dispatches on 'P'.
		char commandCode = msg.charAt(2);

		switch(commandCode)
		{
			case 'S':
				if (msg.length() < 14)
				{
					log.error("Serial number reply too short: " + hex);
					break;
				}
				// Ten characters, at indexes 4 to 13.
				mSerialNumber = msg.substring(4,14);
				break;

			case 'L':
				if (msg.length() < 6)
				{
					log.error("Operation mode reply too short: " + hex);
					break;
				}
				boolean isValid = false;
				// Character 5 gives the mode: '3' gives 3. Character.getNumericValue gives 10 or
				// more for a letter and -1 for a character with no numeric value.
				int op_mode = Character.getNumericValue(msg.charAt(5));

				// A 'P' at index 4 marks the unlock code as accepted.
				if(msg.charAt(4) == 'P')
					isValid = true;

				//store the result and announce it
				mWheelOpMode = op_mode;
				unlockCodeIsValid = isValid;

				// Activation events are announced only after init; during init step 8 the reply
				// just caches these values.
				if (mCurrentState == DEVICE_STATE.OPERATIONAL)
				{
					if (isValid)
					{
						AppManager.getInstance().announceEwBleEvent(AppManager.EW_EVENT.WHEEL_ACTIVATION_SUCCESS);
					}
					else
					{
						AppManager.getInstance().announceEwBleEvent(AppManager.EW_EVENT.WHEEL_ACTIVATION_FAILED);
					}
				}
				break;

			case 'M':
				log.debug(msg);
				break;

			case 'P':
				Log.v(TAG, "Response: " + hex);
				// Needs four ints at offsets 4, 8, 12 and 16, the last of which ends at byte 19.
				if (response.length < 20)
				{
					log.error("Params reply too short: " + hex);
					break;
				}
				// Little-endian: if bytes 4 to 7 are 0x10 0x00 0x00 0x00, params[0] is 16.
				ByteBuffer bb = ByteBuffer.wrap(response).order(ByteOrder.LITTLE_ENDIAN);
				params[0] = bb.getInt(4); 	//p1
				params[1] = bb.getInt(8);	//p6
				params[2] = bb.getInt(12);	//p7
				params[3] = bb.getInt(16);	//p8

				// An ARP0 reply feeds the trip metrics. Any other P reply is treated as a status
				// word, and its bit 14 chooses between the pedal-sensor HIGH and LOW events.
				boolean pmIsArp0 = msg.startsWith("ARP0");
				if (pmIsArp0) {
					Log.v(TAG, "Updating trip metrics.");
					updateMetrics(params[0], params[1], params[2], params[3]);
					AppManager.getInstance().announceEwBleEvent(AppManager.EW_EVENT.TRIP_METRICS_UPDATED);
					AppManager.getInstance().logARP0Response(params);
				}
				else
				{
					// testBit on BigInteger.valueOf works on the two's complement value, so it
					// matches (params[3] >> 14) & 1. For example, 0x4000 (16384) has the bit set
					// and 0x3FFF does not.
					BigInteger bigInt = BigInteger.valueOf(params[3]);
					boolean isP8_bit14_set = bigInt.testBit(14);
					if (isP8_bit14_set) {
						Log.v(TAG, "P8 bit 14 is HIGH");
						AppManager.getInstance().announceEwBleEvent(AppManager.EW_EVENT.PEDAL_SENSOR_DETECT_BIT_HIGH);
					} else {
						Log.v(TAG, "P8 bit 14 is LOW");
						AppManager.getInstance().announceEwBleEvent(AppManager.EW_EVENT.PEDAL_SENSOR_DETECT_BIT_LOW);
					}
					AppManager.getInstance().logARP1Response(params);
				}
				break;

			case 'C':
				onCalibrationCmdReply(msg);
				break;
			case 'Y':
				int diameterInMicroMeters;

				// The diameter int takes bytes 4 to 7, so at least 8 bytes are needed.
				if (response.length < 8)
				{
					log.error("Wheel diameter reply too short: " + hex);
					break;
				}
				ByteBuffer wbb = ByteBuffer.wrap(response).order(ByteOrder.LITTLE_ENDIAN);
				// A 'U' at byte 6 means the wheel reports no diameter; otherwise bytes 4 to 7 hold
				// it.
				if (response[6] == 'U')
				{
					log.warn("Wheel does not support reading its radius value");
				}
				else
				{
					diameterInMicroMeters = wbb.getInt(4);
					// Micrometres to metres: 711200 becomes 0.7112.
					double diameterInMeters = diameterInMicroMeters / 1000000.0;
					log.debug(String.format("wheel diameter %f", diameterInMeters));
					setWheeelDiameter(diameterInMeters);
				}

				break;
			default:
				log.error("Could not parse reply to  AP command sent: " + commandCode);
		}
	}

	/**
	 * Only the calibration step changes here. The caller then runs transitionStateMachineState,
	 * which acts on the new step only while the device is CALIBRATING.
	 */
	private void onCalibrationCmdReply(@Nullable String reply) {
		CalibrationResponse response = CalibrationResponse.from(reply);
		log.info("Calibration mode: " + response.toString());

		CalibrationStep prevStep = calibrationStep;
		calibrationStep = response.nextStep(prevStep);
	}

	/* Helper methods */
	private synchronized void flushCommandQueue()
	{
		// Empties the whole queue, including a head that may already be on the air; no listener is
		// told.
		Iterator<EWBleCommand> itr = ewCommandQueue.iterator();
		while (itr.hasNext())
		{
			log.warn("Flushing command: " + itr.next().toString());
			itr.remove();
		}
	}

	/**********************************************************************************************************************
	 * EW Commands and Events that generate those commands stuff
	 * Events that trigger command execution
	 *********************************************************************************************************************/
	private synchronized void sendApCommand(@NonNull EWBleCommand apCommand)
	{
		//always add command to last spot
		Log.v(TAG, "Sending AP CMD: " + apCommand.getCommand());
		// Adds at the tail, and only a command that finds the queue empty is written at once. For
		// example, with A in flight, B is queued at size 2 and is written when A's reply arrives
		// and the reply handler removes A.
		ewCommandQueue.add(apCommand);

		if (ewCommandQueue.size() > 1)
		{
			log.warn("Command was queued: " + apCommand.toString());
			log.warn("Command queue size: " + ewCommandQueue.size());

			for(EWBleCommand command : ewCommandQueue)
			{
				log.debug("Command queue entry: " + command.toString());
			}
		}

		//queue was empty => this is the only command in it
		if (ewCommandQueue.size() == 1)
		{
			writeNextApCommand();
		}
	}

	/**
	 * Writes the head without removing it; the head stays until a reply arrives. Callers hold the
	 * instance lock. On each failure, the head's onError is called with a negative code specific
	 * to that failure point, the head is removed, and the method returns.
	 */
	private void writeNextApCommand()
	{
		//don't try to write empty queue
		if (ewCommandQueue.size() == 0)
		{
			return;
		}

		EWBleCommand command = ewCommandQueue.peekFirst();
		String commandType = command.getCommand();

		if (mBluetoothGatt == null)
		{
			log.error("Can't enqueue command, gatt connection closed.");
			command.onError(-14, "No gatt connection");

			//remove command this cannot succeed anymore..
			ewCommandQueue.removeFirst();
			return;
		}

		BluetoothGattService bleService = mBluetoothGatt.getService(APP_CHAN_SERVICE);
		if(bleService==null)
		{
			log.error("BLE app chan service missing!");
			dumpGattServices();
			command.onError(-1, "No ble service");
			//remove command - this cannot succeed anymore
			ewCommandQueue.removeFirst();
			return;
		}

		BluetoothGattCharacteristic characteristic = bleService.getCharacteristic(APP_CHAN_DATA_CHAR);
		if(characteristic!=null)
		{
			// commands are padded with '0' to 20 characters
			String paddedCommand = String.format("%-20s", commandType).replace(' ', '0');
			// Left-justified to 20 characters, then every space becomes '0', whether padding or
			// not. "ABC" becomes "ABC" followed by seventeen '0' characters, which is 20 bytes for
			// ASCII text.
			byte []tmp = paddedCommand.getBytes(Charset.forName("UTF-8"));

			if(!characteristic.setValue(tmp))
			{
				log.error("Unable to set app command value!");
				command.onError(-2, "Error setting command payload for characteristic.");
				//remove command we cannot send..
				ewCommandQueue.removeFirst();
				return;
			}

			// onSuccess below means only that the stack accepted the write; the reply arrives
			// later as a notification.
			if(!mBluetoothGatt.writeCharacteristic(characteristic))
			{
				log.error("Failed to write app command (" + command.getCommand() + ")");
				command.onError(-3, "Error on writing characteristic for cmd: " + command.getCommand());
				//remove command, cannot send
				ewCommandQueue.removeFirst();
				return;
			}

			//finally send event that it was sent
			command.onSuccess();
		}
		else
		{
			log.error("Can't send AP command, app channel missing!");
			command.onError(-4, "Can't write due to missing app channel characteristic");
			ewCommandQueue.removeFirst();
		}
	}

	/*
		Execute next firmware update step.
		This is the heart of FW update FSM process.
	*/
	private void nextFirmwareUpdateStep()
	{
		// Runs one step. Except during streaming, it raises mFirmwareUpdateState at the end, so
		// the next write callback runs the following step. Steps 1 to 6 address the device chosen
		// with code 129 and steps 7 to 12 the one chosen with code 128. Steps 0 to 13 each issue
		// one write or descriptor write whose callback calls back in.
		log.info("Start firmware update step: " + String.valueOf(mFirmwareUpdateState));

		switch (mFirmwareUpdateState) {

			// unsubscribe from battery notifications
			case 0: setBatteryLevelNotifications(false);
				break;

			// select LPC device
			case 1: selectOtaDevice(129);
				break;

			case 2: log.debug("send OTA flash on cmd");
				sendOtaCommand(OTA_CMD_FLASH_ON);
				break;

			case 3: log.debug("send OTA flush 0 cmd");
				sendOtaCommand(OTA_CMD_FLUSH_0);
				break;

			case 4: log.debug("send OTA flush 1 cmd");
				sendOtaCommand(OTA_CMD_FLUSH_1);
				break;

			case 5: log.debug("send OTA rest pwr cmd");
				sendOtaCommand(OTA_CMD_RESET_PWR);
				break;

			// send the file in packets of at most 20 bytes, one per write callback
			case 6:
				// The streaming step returns before the increment, so each data-write callback
				// re-enters it and sends the next packet. When the stream is empty, the index
				// moves to 7 and the recursive call runs step 7 at once, leaving the index at 8;
				// progress is then reported using that index.
				if (sendNextFirmwarePortion(lpcFirmwareDataStream))
				{
					log.info("Finished sending LPC firmware file");
					firmwareDataChunkSent = 0;
					mFirmwareUpdateState++;
					Log.d(TAG, "mFirmwareUpdateState1: " + mFirmwareUpdateState);
					nextFirmwareUpdateStep();
				}
				notifyOfFirmwareUpdateProgress();
				return; //do not continue execution, skip to end

			// select BLE device
			case 7: selectOtaDevice(128);
				break;

			case 8: log.debug("send OTA flash on cmd");
				sendOtaCommand(OTA_CMD_FLASH_ON);
				break;

			case 9: log.debug("send OTA flush 0 cmd");
				sendOtaCommand(OTA_CMD_FLUSH_0);
				break;

			case 10: log.debug("send OTA flush 1 cmd");
				sendOtaCommand(OTA_CMD_FLUSH_1);
				break;

			case 11: log.debug("send OTA flush 1 cmd");
				sendOtaCommand(OTA_CMD_RESET_PWR);
				break;

			case 12:
				if (sendNextFirmwarePortion(bleFirmwareDataStream))
				{
					log.info("Finished sending BLE firmware file");
					firmwareDataChunkSent = 0;
					mFirmwareUpdateState++;
					Log.d(TAG, "mFirmwareUpdateState2: " + mFirmwareUpdateState);
					nextFirmwareUpdateStep();
				}
				notifyOfFirmwareUpdateProgress();
				return; //do not continue execution, skip to end

			case 13: log.debug("send OTA reset board cmd");
				sendOtaCommand(OTA_CMD_REBOOT_BOARD);
				break;

			// if we get to finish step it means we have written both files
			case 14:
				// After this step the index becomes 15, which onConnectionStateChange treats as a
				// finished update.
				AppManager.getInstance().announceEwBleEvent(AppManager.EW_EVENT.FIRMWARE_PROGRESS_SUCCESS);
				disconnect();
				AppManager.getInstance().announceEwBleEvent(AppManager.EW_EVENT.DISCONNECTED);
				break;
		}

		// prepare for next step
		mFirmwareUpdateState++;
		Log.d(TAG, "mFirmwareUpdateState3: " + mFirmwareUpdateState);
	}

	/* Send next portion of firmware update - return true
	 * when total file size was fully sent */
	private boolean sendNextFirmwarePortion(InputStream sourceFileStream)
	{
		// The packet size is the smaller of 20 and the room left in the 256-byte chunk. Since 256
		// = 12 × 20 + 16, after twelve 20-byte packets the chunk count is 240, so the thirteenth
		// packet is 16 bytes and the count wraps to 0. Returns false after sending a packet and
		// true once available() reports nothing left.
		final int bytesToWriteAtATime;
		int bytesReadCount;

		if ((OTA_DATA_CHUNK_SIZE - firmwareDataChunkSent) < OTA_DATA_PACKET_SIZE)
		{
			bytesToWriteAtATime = (OTA_DATA_CHUNK_SIZE - firmwareDataChunkSent);
		}
		else
		{
			bytesToWriteAtATime = OTA_DATA_PACKET_SIZE;
		}

		try
		{
			log.debug("Remaining: " + String.valueOf(sourceFileStream.available()));

			if(sourceFileStream.available() > 0)
			{
				otaDataTempBuffer = new byte[bytesToWriteAtATime];
				// read may return fewer bytes than requested, so both counters use the actual
				// count.
				bytesReadCount = sourceFileStream.read(otaDataTempBuffer);

				firmwareDataOffset += bytesReadCount;
				firmwareDataChunkSent += bytesReadCount;

				if ( firmwareDataChunkSent == OTA_DATA_CHUNK_SIZE)
				{
					//chunk complete, start counting the next one
					firmwareDataChunkSent = 0;
				}

				// Only the bytes read are sent: the last packet of a file may be short.
				sendOtaData(Arrays.copyOf(otaDataTempBuffer, bytesReadCount));
				// false keeps the caller in its streaming step; the write callback brings control
				// back here.
				return false;
			}
		}
		catch(IOException io_ex)
		{
			// A read error fails the update: it stops here, and no partial image is flashed.
			log.error("Could not read firmware data");
			AppManager.getInstance().announceEwBleEvent(AppManager.EW_EVENT.FIRMWARE_PROGRESS_FAILED);
			return false;
		}

		catch(IndexOutOfBoundsException ex)
		{
			log.error("Could not read firmware data");
			log.error(ex);
			// An out-of-range read is treated like end of file, so the update moves on to the next
			// step.
			return true;
		}

		return true;
	}

	private void notifyOfFirmwareUpdateProgress()
	{
		// The branch depends on whether the firmware index is below 6. With 5000 of 20000 bytes
		// read, progress is 0.25: the first branch gives 50 + 12 = 62 and the second gives 12,
		// because the int cast truncates 12.5.
		final int SELECT_BLE_CHIP_STEP = 6;
		if (mFirmwareUpdateState < SELECT_BLE_CHIP_STEP)
		{
			// indicate Lpc upload progress from (50 to 100)%
			float progress = (float) firmwareDataOffset / lpcFirmwareFileTotalSize;
			float ratio = 0.5f;
			firmwareUpdateProgress =  50 +  (int) (ratio * progress * 100.0);
		}
		else
		{
			// indicate BLE upload progress from  (0 to 50)%
			float progress = (float) firmwareDataOffset / bleFirmwareFileTotalSize;
			float ratio = 0.5f;
			firmwareUpdateProgress =  (int)(ratio * progress * 100.0);
		}

		AppManager.getInstance().announceEwBleEvent(AppManager.EW_EVENT.FIRMWARE_PROGRESS_UPDATE);
	}


	/**
	 * Entry point after a successful connect. It sets INITIALIZING and runs step 0, service
	 * discovery; every later step is driven by callbacks through transitionStateMachineState.
	 */
	private void executeDeviceInitialization() {
		Log.i(TAG, "Starting device initialization.");
		mInitState = 0;
		mCurrentState = DEVICE_STATE.INITIALIZING;
		resetTripStats();
		transitionStateMachineState();
	}

	/**
	 * Drops pending commands so that the first calibration status request is written straight
	 * away.
	 */
	private void executeWheelCalibration()
	{
		Log.d(TAG, "Starting wheel calibration FSM.");
		//flush all commands and start start
		this.flushCommandQueue();
		mCurrentState = DEVICE_STATE.CALIBRATING;
		calibrationStep = CalibrationStep.REQUEST_WHEEL_CALIBRATION_STATUS_BEFORE_START;
		transitionStateMachineState();
	}

	/** Do not call firmware upgrade before initialization is done!!
	 * "mCurrentState = DEVICE_STATE.UPGRADING_FIRMWARE" stops the
	 * initialization sequence.
	 * **/
	@Override
	public void executeFirmwareUpgrade(InputStream lpcData, InputStream bleData, int lpcFwSize, int bleFwSize)
	{
		// The streams are read from their current position. The first transition runs step 0,
		// which unsubscribes from battery notifications.
		mFirmwareUpdateState = 0; //this must be 0 to start with state 0
		mCurrentState = DEVICE_STATE.UPGRADING_FIRMWARE;

		//set local values needed for update to work correctly
		lpcFirmwareDataStream = lpcData;
		bleFirmwareDataStream = bleData;
		firmwareDataChunkSent = 0;
		firmwareDataOffset = 0;
		bleFirmwareFileTotalSize = bleFwSize;
		lpcFirmwareFileTotalSize = lpcFwSize;
		transitionStateMachineState();
	}

	/* Makes sure initialization, fw updates and calibrations
	* go at their own pace */
	private void transitionStateMachineState() {
		// Central dispatcher called by the GATT callbacks and the phase entry points. In
		// OPERATIONAL it does nothing, so after init those callbacks only update caches.
		// CONNECTING, DISCONNECTED and any other state are logged as errors.
		switch (mCurrentState) {
			case INITIALIZING:
				nextInitStep();
				break;

			case UPGRADING_FIRMWARE:
				nextFirmwareUpdateStep();
				break;

			case CALIBRATING:
				nextCalibrationStep();
				break;

			case OPERATIONAL:
				break;

			default:
				log.error("Unknown device state: " + mCurrentState);
		}
	}

	/**
	 * Acts on calibrationStep once per transition, which normally means once per app channel
	 * reply. A request step sends one command and leaves the step unchanged; the reply's
	 * CalibrationResponse sets the next step before this method runs again.
	 */
	private void nextCalibrationStep()
	{
		if (calibrationStep == CalibrationStep.CALIBRATION_NOT_NORMAL)
		{
			calibrationNotNormalCounter++;

		}
		else
		{
			calibrationNotNormalCounter = 0;
		}

		log.debug("Calibration step: " + calibrationStep);
		switch (calibrationStep)
		{
			//send the check status command
			case REQUEST_WHEEL_CALIBRATION_STATUS_BEFORE_START:
				log.debug("Requesting calibration wheel status (expect NORMAL)");
				sendApCommand(EWBleCommand.checkCalibration(checkBeforeStartListener));
				//stay here until wheel calibration status response is received - it will advance the state for us
				break;

			//this will start the calibration
			case REQUEST_START:
				log.debug("Requesting calibration start.");
				sendApCommand(EWBleCommand.startCalibration(startCalibrationListener));
				break;

			case REQUEST_WHEEL_CALIBRATION_STATUS_AFTER_START:
				log.debug("Requesting calibration wheel status (expect CAL1)");
				sendApCommand(EWBleCommand.checkCalibration(checkAfterStartListener));
				break;

			case REQUEST_WHEEL_CALIBRATION_STATUS_AFTER_STOP:
				log.debug("Requesting calibration wheel status (expect CAL2 or isNormal)");
				sendApCommand(EWBleCommand.checkCalibration(checkAfterStopListener));
				break;

			//start recording the trip once calibration started
			case CALIBRATION_STARTED:
				// Starts the once-per-second parameter poll, then falls through so the first
				// distance check happens immediately.
				log.debug("Calibration started.");
				beginTripRecording();
				calibrationStep = CalibrationStep.CALIBRATION_IN_PROGRESS;
				//Notice don't put break here
			// later in update cycles
			case CALIBRATION_IN_PROGRESS:
				// Rounded up, so 99.2 becomes 100. The event is broadcast on every pass while the
				// rounded distance exceeds CALIBRATION_TRIP_DISTANCE_NEEDED, not just the first
				// time; the poll's replies keep these passes coming until the step changes.
				int totalCalibrationTripDistance = (int) Math.ceil(getTripDistance());
				if (totalCalibrationTripDistance > CALIBRATION_TRIP_DISTANCE_NEEDED)
				{
					log.info("Calibration is done - sending CALIBRATION_DONE event!");
					AppManager.getInstance().broadcastBleEvent(AppManager.EW_EVENT.CALIBRATION_REACHED_MIN_DISTANCE);
				}
				break;

			// The counter has already been raised for this pass: values 1 and 2 send a cancel
			// request, and 3 gives up and returns to OPERATIONAL without telling the dialog.
			case CALIBRATION_NOT_NORMAL:
				log.warn("Calibration not normal, trying to force reset, count: " + calibrationNotNormalCounter);
				if (calibrationNotNormalCounter < MAX_CALIBRATION_NOT_NORMAL_RETRIES)
				{
					sendApCommand(EWBleCommand.cancelCalibration(cancelCalibrationListener));
				}
				else
				{
					log.error("Giving up trying t ocancel calibration.");
					mCurrentState = DEVICE_STATE.OPERATIONAL;
					calibrationStep = CalibrationStep.NONE;
				}
				break;

				//this means we completed the calibration and we need to "cleanup".
			case COMPLETED_WITH_SUCCESS:
				log.info("Calibration stop sequence completed. Notifying user.");
				AppManager.getInstance().broadcastBleEvent(AppManager.EW_EVENT.CALIBRATION_COMPLETED);
				mCurrentState = DEVICE_STATE.OPERATIONAL;
				calibrationStep = CalibrationStep.NONE;
				break;

			case NONE:
				log.info("Calibration state is NONE. Returning to operational state");
				mCurrentState = DEVICE_STATE.OPERATIONAL;
				calibrationStep = CalibrationStep.NONE;
				break;

			default:
				log.error("Unhandled step: " + calibrationStep);
				break;
		}
	}

	/**
	 * Initialize connection :  run one step of the initialization sequence
	 * @param state init step to run
	 */
	private void runInitStep(int state)
	{
		// Steps run in this order: 0 discovers services, 1 to 4 read characteristics, 5 and 6
		// write notification descriptors, 7 to 10 send app channel commands, and 11 finishes. Each
		// of steps 0 to 10 issues one request whose callback leads back here. The index is raised
		// after the request is issued.
		switch(state)
		{
			case 0:
				log.info("Device init: discover services");
				if(!mBluetoothGatt.discoverServices())
				{
					log.error("Unable to discover BLE services!");
				}
				break;

			case 1:
				log.info("Device init: request assist level");
				queryAssistLevel();
				break;

			case 2:
				log.info("Device init: request pedal location");
				queryPedalLocation();
				break;

			case 3:
				log.info("Device init: request model number");
				queryModelNumber();
				break;

			case 4:
				log.info("Device init: request firmware version");
				queryFirmwareVersion();
				break;

			case 5:
				log.info("Device init: request to enable battery notifications");
				setBatteryLevelNotifications(true);
				break;

			case 6:
				log.info("Device init: request to enable app notifications");
				setAppCmdNotifications(true);
				break;

			case 7:
				log.info("Device init: request wheel diameter");
				// From here on, each step completes when its app channel reply arrives, and the
				// queue keeps only one command in flight.
				sendApCommand(new EWBleCommand(EWBleCommand.EWCommandType.READ_WHEEL_DIAMETER, null));
				break;

			case 8:
				log.info("Device init: request operation mode");
				sendApCommand(new EWBleCommand(EWBleCommand.EWCommandType.READ_OP_MODE, null));
				break;

			case 9:
				log.info("Device init: request obs params");
				sendApCommand(new EWBleCommand(EWBleCommand.EWCommandType.READ_OBS_PARAMS, null));
				break;

			case 10:
				log.info("Device init: request serial");
				sendApCommand(new EWBleCommand(EWBleCommand.EWCommandType.READ_SERIAL, null));
				break;

			case 11:
				log.info("Device init: complete");
				// The index is not raised, so a further nextInitStep would run this step again.
				mCurrentState = DEVICE_STATE.OPERATIONAL;
				AppManager.getInstance().broadcastBleEvent(AppManager.EW_EVENT.INIT_DONE);
				return;

			// Any index above 11 ends here.
			default:
				log.error("Device init error. Last known init state: " + mInitState);
				mCurrentState = DEVICE_STATE.$UNKNOWN;
				AppManager.getInstance().broadcastBleEvent(AppManager.EW_EVENT.CONN_ERROR);
				return;
		}

		mInitState++;
	}

	/**
	 * Runs the current step on the next turn of the main looper, with no delay.
	 */
	private void nextInitStep()
	{
			nextInitStep(0);
	}

	/**
	 * Captures mInitState now and runs that step later on the main thread, so step work never runs
	 * on the GATT callback thread. The delay is in milliseconds.
	 */
	private void nextInitStep(long time)
	{
		log.debug("Init step: " +  String.valueOf(mInitState));
		final int state = mInitState;

		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				runInitStep(state);
			}
		}, time);
	}

	/*
	************* (END) Device initialization code
	    -------------------------------------------------------*/

	@Override
	public void beginTripRecording() {
		// Removing any pending run first means only one poll runs even if this is called twice.
		// The first request goes out after 100 ms.
		Log.i(TAG, "Begin trip metrics updates.");
		mHandler.removeCallbacks(requestTripMetricUpdate);
		resetTripStats();


		// post trip metric request
		mHandler.postDelayed(requestTripMetricUpdate, 100);
	}

	/**
	 * Only stops the poll; the trip statistics are kept.
	 */
	@Override
	public void stopTripRecording() {
		mHandler.removeCallbacks(requestTripMetricUpdate);
	}

	/******************************************************************
	 * END Trip recording stuff
	 ****************************************************************/

	/***************************************************************
	* Firmware update specific code
	 **************************************************************** */

	private void selectOtaDevice(int devCode)
	{
		// Writes one unsigned byte. The write callback for SYSTEM_CONTROL_OTA_DEVICE then advances
		// the firmware step.
		BluetoothGattService service = mBluetoothGatt.getService(SYSTEM_CONTROL_SERVICE);
		if (service == null)
		{
			log.error("Unable to select ota device.");
			dumpGattServices();
			return;
		}

		BluetoothGattCharacteristic characteristic = service.getCharacteristic(SYSTEM_CONTROL_OTA_DEVICE);
		if (characteristic != null)
		{
			characteristic.setValue(devCode, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
			if (!mBluetoothGatt.writeCharacteristic(characteristic))
			{
				log.error("Unable to set ota device value.");
			}
		}
		else
		{
			Log.w(TAG, "Unable to select OTA device.");
		}
	}

	/**
	 * A one-byte write to the OTA control characteristic; its completion advances the firmware
	 * step.
	 */
	private void sendOtaCommand(int otaCmdCode)
	{
		BluetoothGattService service = mBluetoothGatt.getService(OTA_FIRMWARE_UPGRADE_SERVICE);
		if (service == null)
		{
			log.error("Unable to send ota command - OTA FW service missing");
			dumpGattServices();
			return;
		}

		BluetoothGattCharacteristic characteristic = service.getCharacteristic(OTA_CONTROL_CHAR);
		if (characteristic != null)
		{
			characteristic.setValue(otaCmdCode, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
			if (!mBluetoothGatt.writeCharacteristic(characteristic))
			{
				log.error("Unable to write OTA command.");
			}
		}
		else
		{
			Log.w(TAG, "Unable to send OTA command.");
		}
	}

	/**
	 * The array is sent as given, 1 to 20 bytes from sendNextFirmwarePortion, and its completion
	 * triggers the next packet.
	 */
	private void sendOtaData(byte[] dataChunk)
	{
		BluetoothGattService service = mBluetoothGatt.getService(OTA_FIRMWARE_UPGRADE_SERVICE);
		if(service == null)
		{
			log.error("Unable to send ota data - OTA FW service missing");
			dumpGattServices();
			return;
		}

		BluetoothGattCharacteristic characteristic = service.getCharacteristic(OTA_DATA_CHAR);

		if (characteristic != null)
		{
			characteristic.setValue(dataChunk);
			if (!mBluetoothGatt.writeCharacteristic(characteristic))
			{
				log.error("Unable to write OTA data.");
			}
		} else
		{
			Log.w(TAG, "Unable to send OTA data, characteristic was null.");
		}
	}

	/***********************************************************************************************
	* Commands that are sent to EW wheelcontrol app channel
	 **********************************************************************************************/
	@Override
	public void startCalibration(@Nullable EWBleCommand.EwCommandWriteListener caller)
	{
		// The listener is stored even when the request is refused, and a refusal is reported
		// through onError with code -45. Calling this during a running calibration restarts the
		// sequence from the first status check.
		calibrationDialogListener = caller;

		if ( mCurrentState == ElectronWheel.DEVICE_STATE.OPERATIONAL ||
				mCurrentState == DEVICE_STATE.CALIBRATING)
		{
			log.debug("--- START calibration request ---");
			stopTripRecording();
			executeWheelCalibration();
		}
		else
		{
			log.error("Request to start calibration but wheel is not yet operational.");
			if (caller != null)
			{
				caller.onError(-45, "Invalid device state");
			}
		}
	}

	/* Clean up after calibration was completed. Needed for transition from
	 * calibrating to operational state.
	 */
	public void exitCalibration() {
		//current app workflow allows resuming periodic trip metrics checks immediately...
		mCurrentState = DEVICE_STATE.OPERATIONAL;
	}

	/* Called when user requests calibration stop */
	@Override
	public void stopCalibration(@Nullable EWBleCommand.EwCommandWriteListener caller)
	{
		// calibrationStep is not set here; the stop command's reply chooses what follows, through
		// CalibrationResponse.nextStep. The poll is stopped and the queue flushed first, so the
		// stop command is written at once.
		calibrationDialogListener = caller;
		this.stopTripRecording();

		log.debug("### STOP calibration request by user ###");
		//flush pending commands
		flushCommandQueue();

		log.info("Sending stop calibration request command.");
		sendApCommand(EWBleCommand.stopCalibration(calibrationDialogListener));
	}

	/* Cancel and exit calibration FSM, this means no calibration must be performed */
	@Override
	public void cancelCalibration(EWBleCommand.EwCommandWriteListener caller)
	{
		// The state becomes OPERATIONAL before the cancel is sent, so the reply still updates
		// calibrationStep in onCalibrationCmdReply but the dispatcher then ignores it.
		calibrationDialogListener = caller;

		log.debug("--- CANCEL calibration request ---");
		calibrationStep = CalibrationStep.NONE;
		mCurrentState = DEVICE_STATE.OPERATIONAL;
		sendApCommand(EWBleCommand.cancelCalibration(calibrationDialogListener));
	}

	/**
	 * Write only: the cached level and the broadcasts are updated in onCharacteristicWrite once
	 * the wheel accepts the write.
	 */
	@Override
	public void setAssistlevel(ASSIST_LEVEL level)
	{
		if (mBluetoothGatt == null)
		{
			 log.error("No BLE connection");
			 return;
		}

		BluetoothGattService serv = mBluetoothGatt.getService(SYSTEM_CONTROL_SERVICE);

		if(serv==null)
		{
			log.error("Unable to set assist level - missing SYS CNTRL service!");
			dumpGattServices();
			return;
		}

		BluetoothGattCharacteristic assistLevelChannel = serv.getCharacteristic(SYSTEM_CONTROL_MOTOR_POWER_CHAR);
		if (assistLevelChannel == null)
		{
			Log.w(TAG, "Unable to set assist level, invalid channel.");
			return;
		}

		boolean setValueResult = false;
		if(ASSIST_LEVEL.OFF == level)
		{
			setValueResult = assistLevelChannel.setValue(ASSIST_LEVEL_CODE_OFF, BluetoothGattCharacteristic.FORMAT_SINT8, 0);
		}
		else if(ASSIST_LEVEL.ECO == level)
		{
			setValueResult = assistLevelChannel.setValue(ASSIST_LEVEL_CODE_ECO, BluetoothGattCharacteristic.FORMAT_SINT8, 0);
		}
		else if(ASSIST_LEVEL.LOW == level)
		{
			setValueResult = assistLevelChannel.setValue(ASSIST_LEVEL_CODE_LOW, BluetoothGattCharacteristic.FORMAT_SINT8, 0);
		}
		else if(ASSIST_LEVEL.NORMAL == level)
		{
			setValueResult = assistLevelChannel.setValue(ASSIST_LEVEL_CODE_NORMAL, BluetoothGattCharacteristic.FORMAT_SINT8, 0);
		}
		else if(ASSIST_LEVEL.HIGH == level)
		{
			setValueResult = assistLevelChannel.setValue(ASSIST_LEVEL_CODE_HIGH, BluetoothGattCharacteristic.FORMAT_SINT8, 0);
		}

		if (setValueResult)
		{
			Log.i(TAG, "Request to set assist level: " + level);
		}
		else
		{
			Log.e(TAG, "Error changing assist level.");
		}

		if (!mBluetoothGatt.writeCharacteristic(assistLevelChannel))
		{
			log.error("Error writing assist value change.");
		}
	}


	/** This is an asynchronous call. Expect onCharacteristicRead
	 * callback to tell you when the read command finished
	 *  even if you get that this returns false
	 * @return true if the read request was issued
	 */
	private boolean queryAssistLevel()
	{
		if (mBluetoothGatt == null)
		{
			log.error("No BLE connection - unable to request assist level");
			return false;
		}

		BluetoothGattService serv = mBluetoothGatt.getService(SYSTEM_CONTROL_SERVICE);
		if(serv==null)
		{
			log.error("Unable to query assist level - missing SYS CNTRL service!");
			dumpGattServices();
			return false;
		}

		BluetoothGattCharacteristic assistLevelChar = serv.getCharacteristic(SYSTEM_CONTROL_MOTOR_POWER_CHAR);
		if (assistLevelChar != null)
		{
			if (mBluetoothGatt.readCharacteristic(assistLevelChar))
			{
				log.debug("Request to read assist level ok.");
				return true;
			}
			else
			{
				log.error("Unable to read assist level.");
			}
		}
		else
		{
			log.error("Unable to query assist level - invalid channel.");
		}

		return false;
	}

	/**
	 * Any level other than INSIDE, including null, writes PEDAL_OUTSIDE_CODE. The cache is updated
	 * in onCharacteristicWrite.
	 */
	@Override
	public void setPedalLocation(PEDAL_LOCATION level)
	{
		if (mBluetoothGatt == null)
		{
			log.error("No BLE connection");
			return;
		}

		BluetoothGattService serv = mBluetoothGatt.getService(SYSTEM_CONTROL_SERVICE);
		if(serv==null)
		{
			log.error("Unable to set assist level - missing SYS CNTRL service!");
			dumpGattServices();
			return;
		}

		BluetoothGattCharacteristic pedalLevelChar = serv.getCharacteristic(SYSTEM_CONTROL_PEDAL_LOCATION_CHAR);
		if (pedalLevelChar == null)
		{
			Log.w(TAG, "Unable to set pedal location, invalid cannel");
			return;
		}

		boolean setValueResult = false;
		if(PEDAL_LOCATION.INSIDE == level)
		{
			setValueResult = pedalLevelChar.setValue(PEDAL_INSIDE_CODE, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
		}
		else
		{
			setValueResult = pedalLevelChar.setValue(PEDAL_OUTSIDE_CODE, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
		}

		if (!setValueResult)
		{
			log.error("Unable to set pedal location value.");
		}

		if (!mBluetoothGatt.writeCharacteristic(pedalLevelChar))
		{
			log.error("Unable to write pedal location.");
		}
	}

	/**
	 * The result arrives in onCharacteristicRead, which caches it and advances init.
	 */
	private void queryPedalLocation()
	{
		if (mBluetoothGatt == null)
		{
			log.error("Unable to get pedal location -No BLE connection");
			return;
		}

		BluetoothGattService serv = mBluetoothGatt.getService(SYSTEM_CONTROL_SERVICE);
		if(serv==null)
		{
			log.error("Unable to query pedal location - missing SYS CNTRL service!");
			dumpGattServices();
			return;
		}

		BluetoothGattCharacteristic pedalLocationChar = serv.getCharacteristic(SYSTEM_CONTROL_PEDAL_LOCATION_CHAR);
		if (pedalLocationChar != null)
		{
			if (mBluetoothGatt.readCharacteristic(pedalLocationChar))
			{
				log.debug("Request to get pedal location success");
				return;
			}
			else
			{
				log.warn("Unable to read pedal location char.");
			}
		}
		else
		{
			log.warn("Unable to query pedal location - invalid channel");
		}
	}

	/**
	 * The reply is handled in onCharacteristicRead, which caches the string and passes it to
	 * AppManager.
	 */
	public void queryModelNumber()
	{
		if (mBluetoothGatt == null)
		{
			log.error("No BLE connection");
			return;
		}

		BluetoothGattService serv = mBluetoothGatt.getService(SYSTEM_CONTROL_SERVICE);
		if(serv==null)
		{
			log.error("Unable to query model number - missing SYS CNTRL service!");
			dumpGattServices();
			return;
		}

		BluetoothGattService manufacturerService  = mBluetoothGatt.getService(MANUFACTURER_DATA_SERVICE);
		BluetoothGattCharacteristic modelNumberChar = manufacturerService.getCharacteristic(MODEL_NUMBER_CHAR);
		if(modelNumberChar==null)
		{
			log.error("Unable to get model number - invalid channel");
			return;
		}

		if(mBluetoothGatt.readCharacteristic(modelNumberChar))
		{
			log.debug("Request to get model number success");
		}
		else
		{
			log.error("Unable to read query model char.");
		}
	}

	/* Return true if query was made successfully */
	public boolean queryFirmwareVersion()
	{
		// Returns whether the read was issued; the version string arrives later in
		// onCharacteristicRead.
		if (mBluetoothGatt == null)
		{
			log.error("No BLE connection");
			return false;
		}

		BluetoothGattService manufacturerService = mBluetoothGatt.getService(MANUFACTURER_DATA_SERVICE);
		if(manufacturerService==null)
		{
			log.error("Unable to get firmware version - missing SYS CNTRL service!");
			dumpGattServices();
			return false;
		}

		BluetoothGattCharacteristic firmwareVersionChar = manufacturerService.getCharacteristic(FIRMWARE_VERSION_CHAR);
		if(firmwareVersionChar==null)
		{
			log.warn("Unable to set read characteristic.");
			return false;
		}

		if(mBluetoothGatt.readCharacteristic(firmwareVersionChar))
		{
			log.debug("Request to get firmware version success");
			return true;
		}
		else
		{
			log.error("Unable to read firmware version - invalid channel.");
		}
		return false;
	}

	/**
	 * Set notifications for battery characteristic ( - only notification, not indication)
	 * @param enabled whether notifications are enabled locally
	 */
	private void setBatteryLevelNotifications(boolean enabled)
	{
		// Needs both a local subscription and a remote descriptor write. The descriptor write's
		// completion, through onDescriptorWrite, advances init step 5 or firmware step 0.
		BluetoothGattService service = mBluetoothGatt.getService(BATTERY_SERVICE);

		if (service == null)
		{
			log.error("Unable to set battery notifications - missing BATTERY service!");
			dumpGattServices();
			return;
		}

		BluetoothGattCharacteristic characteristic = service.getCharacteristic(BATTERY_LEVEL_CHAR);

		if (characteristic == null)
		{
			Log.w(TAG, "Unable to set battery level notifications, invalid channel");
			return;
		}

		// A local failure is only logged; it does not affect success and does not trigger the
		// retry.
		if (!mBluetoothGatt.setCharacteristicNotification(characteristic, enabled))
		{
			log.error("Failed to enable battery notifications!");
		}

		boolean success = false;
		BluetoothGattDescriptor desc = characteristic.getDescriptor(BATTERY_LEVEL_NOTIFICATION_DESC);
		if (desc == null)
		{
			log.error("No battery level desc.");
		}
		else
		{
			success = true;
			if (!desc.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
					: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE))
			{
				log.error("Unable to set battery level notification value.");
			}

			// From here on, success reflects only whether the stack accepted the descriptor write.
			success = mBluetoothGatt.writeDescriptor(desc);
		}

		if (!success)
		{
			log.warn("Unable to write-enable battery notifications. Attempting retry in 500ms.");
			// The retry repeats every 500 ms until writeDescriptor accepts the request, or until
			// the connection is gone.
			mHandler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					// A connection closed in the meantime has no handle left to retry on.
					if (mBluetoothGatt == null)
					{
						return;
					}
					log.debug("setBatteryLevelNotifications failed, retrying");
					setBatteryLevelNotifications(enabled);
				}
			}, 500);
		}
		else
		{
			log.info("Enabled battery level notifications.");
		}
	}

	// AP chan data notifications
	private void setAppCmdNotifications(boolean enabled)
	{
		// App channel replies arrive only after this, which is why it runs as init step 6, before
		// step 7 sends the first command.
		BluetoothGattService service = mBluetoothGatt.getService(APP_CHAN_SERVICE);
		if (service == null)
		{
			log.error("Unable to set app channel notifications - missing APP service!");
			dumpGattServices();
			return;
		}

		BluetoothGattCharacteristic command = service.getCharacteristic(APP_CHAN_DATA_CHAR);
		if (command == null)
		{
			log.error("unable to get ap command notifications char.");
		}
		else
		{
			if (!mBluetoothGatt.setCharacteristicNotification(command, enabled))
			{
				log.warn("unable to set app command notifications, enabled=" + enabled);
			}

			BluetoothGattDescriptor desc = command.getDescriptor(APP_CHAN_DATA_NOTIFICATION_DESC);
			if (desc != null)
			{
				if (!desc.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE))
				{
					log.error("Unable to set enable indicate value for app channel.");
				}

				if (!mBluetoothGatt.writeDescriptor(desc))
				{
					log.error("unable to write ap command notifications, enabled=" + enabled);
				}
			}
			else
			{
				Log.w(TAG, "Unable to enable remote app cmd notifications.");
			}
		}
	}

	/* Send unlock code */
	@Override
	public void unlockWheel(String code)
	{
		// Forces the code to exactly 16 characters: "ABC" gains 13 spaces, and a 20-character code
		// keeps its first 16. unlockListener reports only whether the write was accepted.
		log.info("Sending unlock code to wheel...");
		int codeSize = code.length();
		if (codeSize == 16)
		{
			log.debug("Code size ok");
		}
		else if(codeSize < 16)
		{
			log.warn("Code too short");
			char []extraSpaces = new char[16 - code.length()];
			Arrays.fill(extraSpaces, ' ');
			String blankSpace = new String(extraSpaces);
			code = code + blankSpace;
		}
		else
		{
			log.warn("Code too large");
			code = code.substring(0,16);
		}

		EWBleCommand command = new EWBleCommand(EWBleCommand.EWCommandType.SET_OP_MODE_NORMAL, unlockListener, code);
		sendApCommand(command);
	}

	/* Binary conversion helper */
	public static String bytesToHex(byte[] bytes)
	{
		// Produces three characters per byte: two hex digits and the space at the end of hexArray.
		// {0xA5, 0x07} becomes "A5 07 " with a trailing space, and an empty array gives an empty
		// string.
		char[] hexChars = new char[bytes.length * 3];
		for ( int j = 0; j < bytes.length; j++ )
		{
			// Masking to 0..255 keeps negative bytes from indexing outside the table.
			int v = bytes[j] & 0xFF;
			hexChars[j * 3] = hexArray[v >>> 4];
			hexChars[j * 3 + 1] = hexArray[v & 0x0F];
			hexChars[j * 3 + 2] = hexArray[hexArray.length - 1];
		}
		return new String(hexChars);
	}

	/**
	 * Orders by scan record name; a null own name or a null argument compares as equal.
	 */
	@Override
	public int compareTo(EwBleDevice another)
	{
		if(this.scanRecordName == null || another == null)
			return 0;
		return this.scanRecordName.compareTo(another.scanRecordName);
	}

	/* Check if the gatt device is EW device */
	public static boolean isValid(@NonNull BluetoothDevice gattDevice, @NonNull String key)
	{
		// A device whose service UUIDs are not cached yet has none to match.
		if (gattDevice == null || key == null || key.isEmpty() || gattDevice.getUuids() == null)
		{
			// Matching uses only the UUIDs the system has cached for the device; key only has to
			// be non-empty.
			return false;
		}
		boolean discoveredUUID = false;
		for(ParcelUuid uuid : gattDevice.getUuids())
		{
			if(uuid.getUuid().equals(EWHEEL_UUID))
			{
				discoveredUUID = true;
				break;
			}
		}
		if(discoveredUUID)
		{
			log.info("BLE device has valid service!");
			return true;
		}
		else
			log.warn("No matching UUID for gatt device.");
		return false;
	}

	/* debug method to find gatt service */
	private void dumpGattServices()
	{
		// Debug aid called when an expected service is missing; it logs each discovered service
		// UUID.
		if (mBluetoothGatt == null)
			return;

		List<BluetoothGattService> gattServices = mBluetoothGatt.getServices();
		if(gattServices!=null && !gattServices.isEmpty())
		{
			for(BluetoothGattService gattService : gattServices)
			{
				log.debug("gatt service: "+ gattService.getUuid().toString());
			}
		}
		else
		{
			log.info("No gatt services!");
		}
	}
}
