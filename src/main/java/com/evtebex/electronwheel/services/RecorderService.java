/*
 * Keeps running totals for the ride being recorded and writes each location fix to
 * RideHistoryDataSource under the current segment. Clients bind through LocalBinder, call
 * startRecordingNewRide with a segment id and pass fixes to onLocationChanged. They then call
 * stopRecording, which saves distance, duration and wheel serial for that segment. Each fix is
 * also rebroadcast with cumulative duration, distance, speed and incline to receivers holding the
 * app's event permission. A receiver keeps the latest battery, assist level, incline and wheel
 * serial from wheel events, and these are stored with later points.
 */
package com.evtebex.electronwheel.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.evtebex.electronwheel.AppManager;
import com.evtebex.electronwheel.ElectronWheel;
import com.evtebex.electronwheel.R;
import com.evtebex.electronwheel.sqlite.RideHistoryDataSource;
import com.evtebex.electronwheel.util.AppEventLogger;
import com.google.android.gms.maps.model.LatLng;

import org.apache.log4j.Logger;

public class RecorderService extends Service {

	private static final String TAG = RecorderService.class.getSimpleName();
	private final IBinder mBinder = new LocalBinder();

	private static final Logger log = AppEventLogger.getLogger(TAG);

	/**
	 * Extra keys of the location_update broadcast sent from onLocationChanged.
	 */
	public static final String LAT_LNG = "LAT_LNG";
	public static final String ACCURACY = "ACCURACY";
	public static final String DURATION = "DURATION";
	public static final String DISTANCE = "DISTANCE";
	public static final String SPEED = "SPEED";
	public static final String INCLINE = "INCLINE";

	private Resources res;

	/**
	 * Segment being recorded, or -1 when no recording is active.
	 */
	long currentSegmentId = -1;
	int lastBatteryLevel = 0;
	int lastInclineLevel = 0;
	int lastAssistLevel = 0;
	Location lastLocation;

	public RecorderService() {

	}

	private RideHistoryDataSource rideHistoryDataSource;
	String lastWheelsSerialNumber = "";

	double totalDistance;
	long lastUpdateTime;
	double totalDuration;

	@Override
	public void onCreate() {
		log.debug("Location service created");

		res = getResources();
		rideHistoryDataSource = RideHistoryDataSource.getInstance(this);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(getString(R.string.location_update));
		intentFilter.addAction("BLE_EW_EVENT");
		// Only broadcasters holding APP_EVENT_PERMISSION reach this receiver. location_update is
		// registered too, but onReceive acts only on BLE_EW_EVENT.
		registerReceiver(bleEventBroadcastReceiver, intentFilter, AppManager.APP_EVENT_PERMISSION, null);
	}

	public class LocalBinder extends Binder {
		public RecorderService getService() {
			return RecorderService.this;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The system does not recreate the service after killing it.
		return Service.START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		log.info("LocationRecorderService onDestroy");

		// Saves the statistics of a ride still being recorded; does nothing if none is.
		stopRecording(currentSegmentId);
		try {
			// Unregistering a receiver that was never registered throws.
			unregisterReceiver(bleEventBroadcastReceiver);
		} catch (Exception ignored) {
		}
	}

	public void startRecordingNewRide(long segmentId) {
		log.debug("Request location updates start, segmentId: "+segmentId);

		// An unfinished ride is closed and saved before the totals are reset for the new one.
		if (currentSegmentId != -1) {
			log.error("Request to start new ride before stop was called. Current segment id: "+currentSegmentId);
			stopRecording(currentSegmentId);
		}

		currentSegmentId = segmentId;
		totalDistance = 0;
		totalDuration = 0;
		lastLocation = null;
		// Duration counts from this moment, so the first fix adds the time since the start.
		lastUpdateTime = System.currentTimeMillis();
	}

	public void stopRecording(long segmentId) {
		log.debug("Request to stop recording (segmentId: "+segmentId+")");


		if (currentSegmentId == -1) {
			log.info("Service already stopped.");
			return;
		}

		// A mismatch is only logged; the statistics are still saved under the current segment.
		if (segmentId != currentSegmentId) {
			log.error("Segment id mismatch! current segmentId is : "+currentSegmentId);
		}

		log.debug("Request location updates stop");

		rideHistoryDataSource.saveSegmentStatistics(currentSegmentId, totalDistance, totalDuration, lastWheelsSerialNumber);

		currentSegmentId = -1;
	}

	public void onLocationChanged(Location currentLocation) {

		Log.d(TAG, "Location update: "+currentLocation);

		// For example, 5 m/s becomes 18 km/h.
		float speed = currentLocation.getSpeed() * 3.6F; // meters per second to km per hour

		long currentTimeMillis = System.currentTimeMillis();
		// Adds wall-clock time since the previous fix or the start, whether or not a segment is
		// recording. A last update at 10000 ms and now 12500 ms adds 2.5 s.
		totalDuration += (currentTimeMillis - lastUpdateTime) / 1000.0;//duration in seconds
		lastUpdateTime = currentTimeMillis;

		double accuracy = currentLocation.getAccuracy();
		double distanceDelta = 0;
		if (lastLocation != null) {
			// Metres between consecutive fixes. The first fix after a start has no previous fix
			// and adds 0.
			distanceDelta = currentLocation.distanceTo(lastLocation);
		}

		totalDistance += distanceDelta;

		Intent intent = new Intent();
		intent.setAction(getString(R.string.location_update));
		intent.putExtra(RecorderService.LAT_LNG, new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()));
		intent.putExtra(RecorderService.DURATION, totalDuration);
		// A total of 1500 m is sent as 1.5.
		intent.putExtra(RecorderService.DISTANCE, totalDistance/1000); //meters to km
		intent.putExtra(RecorderService.ACCURACY, accuracy);
		intent.putExtra(RecorderService.INCLINE, lastInclineLevel);
		intent.putExtra(RecorderService.SPEED, speed);

		// Only receivers that hold the app's own signature permission get the rider's position.
		this.sendBroadcast(intent, AppManager.APP_EVENT_PERMISSION);

		if (currentSegmentId != -1) {
			rideHistoryDataSource.addLocationPoint(currentSegmentId, currentLocation,
					lastBatteryLevel, lastAssistLevel, lastInclineLevel);

			// lastLocation advances only while recording, so distance deltas are measured from the
			// last stored point.
			lastLocation = currentLocation;

		} else {
			Log.e(TAG, "Unable to write coordinates (currentSegmentId="+currentSegmentId);
		}
	}

	private BroadcastReceiver bleEventBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A null intent or action becomes an empty string, so the equals check cannot throw.
			String action		= intent != null && intent.getAction() != null ? intent.getAction() : "";
			if (action.equals("BLE_EW_EVENT")) {
				onEwBleEvent(intent);
			}
		}
	};

	private void onEwBleEvent(Intent intent) {
		// Event codes other than the four below are ignored. Battery, assist and incline values
		// are stored with every later location point.
		AppManager.EW_EVENT bleEvent = (AppManager.EW_EVENT) intent.getSerializableExtra("BLE_EVENT_CODE");
		if (bleEvent == AppManager.EW_EVENT.BATTERY_UPDATE) {
			lastBatteryLevel = intent.getIntExtra("EW_BATTERY_LEVEL", 0);
		} else if (bleEvent == AppManager.EW_EVENT.CONNECTED) {
			lastWheelsSerialNumber = intent.getStringExtra("BLE_EW_DEV_KEY");
			Log.i(TAG, "Device connected event, lastWheelSerialNumber : " + lastWheelsSerialNumber);
		}else if (bleEvent == AppManager.EW_EVENT.ASSIST_LEVEL_UPDATE) {
			Log.i(TAG,"Got assist level update.");
			ElectronWheel.ASSIST_LEVEL aLevel = (ElectronWheel.ASSIST_LEVEL) intent.getSerializableExtra("EW_ASSIST_LEVEL");
			lastAssistLevel = aLevel.getValue();
		} else if (bleEvent == AppManager.EW_EVENT.TRIP_METRICS_UPDATED) {
			// Incline is read from the connected wheel, not from the intent. With no wheel
			// connected, the previous value stays.
			ElectronWheel eWheel = AppManager.getInstance().getWheelConnectedTo();
			if (eWheel != null) {
				lastInclineLevel = eWheel.getCurrentIncline();
			}
		}
	}
}
