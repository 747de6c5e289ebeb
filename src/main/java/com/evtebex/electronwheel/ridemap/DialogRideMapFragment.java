/*
 * Shows a ride map with a stats bar and a voice assistant: it draws either the live path of a ride
 * being recorded or a saved ride loaded from the ride history database. Recording follows a
 * three-state machine (OFF, WAITING_FOR_LOCATION, RECORDING). A start asked for before
 * RecorderService is bound waits in WAITING_FOR_LOCATION and is retried both when the service
 * connects and on the first location fix. Location fixes handed over by the host BaseActivity go
 * to the bound RecorderService. Location-update broadcasts then refresh the stats bar and extend a
 * polyline colored by incline. Voice results from the AIButton become spoken replies, and each
 * reply's utterance id decides in speechListener.onDone whether the mic reopens, a failure is
 * counted, or a goodbye ends the session.
 */
package com.evtebex.electronwheel.ridemap;

import ai.api.AIListener;
import ai.api.android.AIConfiguration;
import ai.api.model.AIError;
import ai.api.model.AIResponse;
import ai.api.model.Metadata;
import ai.api.model.Result;
import ai.api.model.Status;
import ai.api.ui.AIButton;

import android.Manifest;
import android.animation.ArgbEvaluator;
import android.app.Dialog;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.speech.tts.UtteranceProgressListener;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.evtebex.electronwheel.AppManager;
import com.evtebex.electronwheel.ElectronWheel;
import com.evtebex.electronwheel.MainActivity;
import com.evtebex.electronwheel.R;
import com.evtebex.electronwheel.bluetooth.EwBleDevice;
import com.evtebex.electronwheel.bluetooth.EwMgrSvc;
import com.evtebex.electronwheel.services.RecorderService;
import com.evtebex.electronwheel.sqlite.RecLocation;
import com.evtebex.electronwheel.sqlite.RideHistoryDataSource;
import com.evtebex.electronwheel.sqlite.Segment;
import com.evtebex.electronwheel.util.AppEventLogger;
import com.evtebex.electronwheel.voice.BaseActivity;
import com.evtebex.electronwheel.voice.TTS;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.JsonElement;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Plays four listener roles at once: map readiness, voice results, AIButton events and location
 * delivery from BaseActivity. Every one of these callbacks reads or changes the same recording
 * state, map and ride id fields.
 */
public class DialogRideMapFragment extends Fragment implements OnMapReadyCallback,
        AIListener, AIButton.AIButtonListener, BaseActivity.LocationServiceListener {

    private static final String TAG = DialogRideMapFragment.class.getSimpleName();
    private static final Logger log = AppEventLogger.getLogger(TAG);

    // UI vars
    private TextView distanceUnitLabel;
    private TextView speedUnitLabel;
    private MapView mMapView;
    private RelativeLayout statsBar;
    private TextView durationUnit;
    private ToggleButton toggleRide;
    private LinearLayout rideLabel;
    private TextView durationValue;
    private TextView distanceValue;
    private TextView speedValue;
    private TextView segmentLabel;
    private AIButton micButton;
    /**
     * Hold the values most recently passed to updateStatsBar. showSavedRideLayout zeroes them
     * right after it shows a saved ride's totals.
     */
    double lastDistanceValue;
    double lastDurationValue;
    double lastSpeedValue;

    // Audio recording variables
    private static final String ttsWelcomeNotConnected = "I can't seem to find your electron wheel.";
    private static final String ttsWelcomePromotOK = "Have a nice ride!";
    private static final String ttsWelcomePromotBatteryCritical = " Have a nice ride. Consider charging your battery soon.";
    /**
     * Passed to requestPermissions by zoomInOnCurrentLocation and matched again in
     * onRequestPermissionsResult.
     */
    static final int MAP_REQUEST_CODE = 42;
    /**
     * Configuration for the mic button. refresh sets its service URL from resources before passing
     * it to micButton.initialize.
     */
    final AIConfiguration config = new AIConfiguration("YOUR_API_AI_CLIENT_ACCESS_TOKEN",
            AIConfiguration.SupportedLanguages.English,
            AIConfiguration.RecognitionEngine.System);
    /**
     * Static, so the count is shared by every instance and outlives a recreated fragment. It
     * counts consecutive failed listening rounds for restartListening, and any successful round
     * resets it to 0.
     */
    private static int speechDetectedErrorCount = 0;

    private GoogleMap map;
    private RecorderService recordService;
    private boolean recordServiceBound = false;
    /**
     * Read from the "voice.enabled" argument in onCreate. onCancelled and a TTS speaking error set
     * it back to false, after which startRecordingAudioIfEnabled no longer reopens the mic.
     */
    private boolean enablePassiveAudioRecording = false;
    /**
     * Becomes true on the first fix in onLocationUpdateAvailable. That first fix only centres the
     * camera and may start a waiting recording; it is never forwarded to the recorder service.
     */
    private boolean initiLocationObtained = false;

    /**
     * OFF means no ride. WAITING_FOR_LOCATION means a start was asked for while the recorder
     * service was not yet bound. RECORDING means a segment id exists and the service is recording
     * it. setRecordingState keeps the toggle checked in both non-OFF states.
     */
    private enum RecordingState {
        OFF,
        RECORDING,
        WAITING_FOR_LOCATION
    }
    /**
     * Change it only through setRecordingState, so the toggle's checked state always matches it.
     */
    RecordingState _currentRecordingState = RecordingState.OFF;

    private AppManager mAppMgr;
    /**
     * Id of the segment shown or being recorded; -1 means none. While RECORDING it must be the
     * live ride's id, because stopRecordingRide and showSavedRideLayout pass it to
     * recordService.stopRecording.
     */
    private long recordedRideIdDisplayed = -1;
    private RideHistoryDataSource rideHistoryDataSource;
    private boolean rideHistoryMode = false;
    /**
     * Last point added to the live path. Each new colored polyline starts with this point, so runs
     * of different colors join with no gap.
     */
    private LatLng lastRideLocationPoint = null;
    /**
     * Options for the live polyline in its current color. null forces appendToCurrentRidePath to
     * open a new polyline on its next call.
     */
    private PolylineOptions tempRidePathLine = null;
    /**
     * The polyline added most recently. When the color is unchanged, appendToCurrentRidePath
     * removes it and adds the grown options again as a new polyline.
     */
    private Polyline displayedRidePath;
    /**
     * Color of tempRidePathLine. It is compared with each new point's color to decide whether to
     * continue the line or start a new one.
     */
    int lastUsedPolylineColor = 0;
    /**
     * Created in onCreate and set to null in onDestroy. restartListening and the play methods
     * check it for null, so a destroyed fragment neither speaks nor listens again.
     */
    private Handler handler;

    /**
     * The arguments may carry the boolean "voice.enabled", which onCreate reads to switch on
     * passive voice handling.
     */
    public static DialogRideMapFragment newInstance(Bundle args) {
        Log.d(TAG,"Returning new DialogRideMapFragment.");
        DialogRideMapFragment fragment = new DialogRideMapFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A retained instance keeps its recording state, ride id and map across a configuration
        // change. onCreate then runs only once, while onCreateView runs for every new view.
        setRetainInstance(true);
        View rootView = inflater.inflate(R.layout.fragment_map, container, false);
        rideHistoryDataSource = RideHistoryDataSource.getInstance(getActivity());
        // Each new view starts with no ride shown, unless a ride is recording: a retained instance
        // keeps that ride's id across a rotation, and onResume draws its points so far.
        if (getRecordingState() != RecordingState.RECORDING) {
            recordedRideIdDisplayed = -1;
        }
        mMapView = (MapView) rootView.findViewById(R.id.mapView);
        // A MapView needs its host's lifecycle forwarded. This call is matched by onResume,
        // onPause, onLowMemory and onDestroy below.
        mMapView.onCreate(savedInstanceState);
        rideLabel = (LinearLayout) rootView.findViewById(R.id.ride_label);
        statsBar =  (RelativeLayout) rootView.findViewById(R.id.sideStats);
        segmentLabel = (TextView) rootView.findViewById(R.id.textLabel);
        durationValue = (TextView) rootView.findViewById(R.id.t_durationValue);
        durationUnit = (TextView) rootView.findViewById(R.id.t_durationUnit);
        distanceValue = (TextView) rootView.findViewById(R.id.t_distanceValue);
        speedValue = (TextView) rootView.findViewById(R.id.t_speedValue);
        speedUnitLabel = (TextView) rootView.findViewById(R.id.t_speedUnit);
        distanceUnitLabel = (TextView) rootView.findViewById(R.id.t_distanceUnit);

        // In saved-ride mode this label is visible, and tapping it acts like the Back key.
        rideLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });
        toggleRide = (ToggleButton) rootView.findViewById(R.id.b_toggle);
        toggleRide.setOnClickListener(rideToggleButtonClick);

        micButton = (AIButton) rootView.findViewById(R.id.micButton);
        getActivity().getWindow().getDecorView().setKeepScreenOn(true);
        log.debug("Ride map layout created");

        // On a fresh instance the map is still null here, because getMapAsync is only called in
        // onActivityCreated. So this call mainly sets up the mic button.
        refresh();
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a BaseActivity for the cast in onActivityCreated. startRecordingRide
        // further requires a MainActivity.
        mAppMgr = AppManager.getInstance();
        // Arguments are absent when the fragment is created without a bundle; voice then stays
        // off.
        Bundle extras = getArguments();
        if (extras != null) {
            enablePassiveAudioRecording = extras.getBoolean("voice.enabled", false);
        }
        // The Handler is tied to the thread running onCreate, the main thread. Delayed listening
        // restarts posted to it therefore run on the UI thread.
        handler = new Handler();
        log.info("Passive audio recording enable: " + enablePassiveAudioRecording);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i(TAG, "Setting service location listener.");
        // Both the initial and the update actions reach the receiver, but onReceive acts only on
        // the update action and logs any other action as unknown.
        IntentFilter filter = new IntentFilter();
        filter.addAction(getString(R.string.location_initial));
        filter.addAction(getString(R.string.location_update));
        // With AppManager.APP_EVENT_PERMISSION set, only senders holding that permission can reach
        // this receiver. It is unregistered in onDestroy.
        getActivity().registerReceiver(mapPathBroadcastReceiver, filter, AppManager.APP_EVENT_PERMISSION, null);
        Intent recordServiceIntent = new Intent(getActivity(), RecorderService.class);
        // BIND_AUTO_CREATE creates the service if it is not running.
        // mConnection.onServiceConnected then sets recordServiceBound and completes any waiting
        // start.
        getActivity().bindService(recordServiceIntent, mConnection, Context.BIND_AUTO_CREATE);
        // With voice enabled, the ride starts recording by itself and a welcome is spoken.
        if (enablePassiveAudioRecording) {
            log.info("Auto tracking ride.");
            // If the toggle is already checked, clicking it would stop the ride, so performClick,
            // which runs rideToggleButtonClick, is only used when it is unchecked.
            if (toggleRide.isChecked()) {
                log.info("record-ride already clicked.");
            } else {
                log.info("toggling the record ride button. Is checked: " + toggleRide.isChecked());
                toggleRide.performClick();
            }

            // TODO Use wakeup?
            getActivity().getWindow().getDecorView().setKeepScreenOn(true);

            log.debug("play welcome message for user.");
            /*
             * Basic welcome message right now.
             */
            ElectronWheel eWheel = mAppMgr.getWheelConnectedTo();
            // -1 marks that no wheel is connected.
            int batteryLevel = (eWheel == null) ? -1 : eWheel.getBatteryLevel();
            log.info("welcome, battery level is " + batteryLevel);
            // The greeting depends on the battery level. With no wheel, the not-connected line is
            // spoken with goodbye_id, so onDone follows it with a goodbye. A level from 1 to 39
            // gets the charging advice. Any other level, including 0 and 40 or more, gets the
            // plain greeting. For example, level 25 speaks the charging line plus the follow-up
            // question. With welcome_id, onDone reopens the mic after 250 ms.
            if (eWheel == null) {
                TTS.speak(ttsWelcomeNotConnected, speechListener, goodbye_id);
            } else if (batteryLevel < 40 && batteryLevel > 0) {
                String msg = buildTTSResponse(ttsWelcomePromotBatteryCritical);
                TTS.speak(msg, speechListener, welcome_id);
            } else {
                String msg = buildTTSResponse(ttsWelcomePromotOK);
                TTS.speak(msg, speechListener, welcome_id);
            }
        }
    }

    private String buildTTSResponse(String msg) {
        return  (enablePassiveAudioRecording) ? (msg + ttsResponseFollowUpRequest) : msg;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with micButton.pause in onPause.
        if(micButton!=null) { micButton.resume(); }

        mAppMgr = AppManager.getInstance();
        // The unit labels are set again on every resume, so a changed setting shows up.
        // updateStatsBar converts the values on the same setting.
        if (mAppMgr.displayImperialUnits()) {
            speedUnitLabel.setText("mph");
            distanceUnitLabel.setText("miles");
        } else {
            speedUnitLabel.setText("km/hr");
            distanceUnitLabel.setText("km");
        }

        mMapView.onResume();
        bleService = EwMgrSvc.getInstance();
        ((BaseActivity)getActivity()).startUpdatesButtonHandler();
        // A null result means the data source found no points for this id, or there is no data
        // source. The map is then left as it is and only an error is logged.
        if (displaySavedRidePoints(recordedRideIdDisplayed) == null) {
            Log.e(TAG, "Error displaying saved ride entry points.");
        }
        // Does nothing until the map is ready; onMapReady repeats this call once it is.
        zoomInOnCurrentLocation();
    }

    /**
     * From RECORDING, this tells the bound service to stop the current id and then forgets the id.
     * From WAITING_FOR_LOCATION, only the state is reset, since no segment exists yet. In every
     * state, including OFF, it clears the wheel's ride-recording flag and slides the stats bar
     * away.
     */
    private void stopRecordingRide() {
        log.debug("stop recording ride");
        if (getRecordingState() == RecordingState.RECORDING){
            log.info("Stop recording service.");
            setRecordingState(RecordingState.OFF);
            if (recordServiceBound){
                // Only a bound service can be told to stop. The id is cleared in either case.
                recordService.stopRecording(recordedRideIdDisplayed);
            }
            recordedRideIdDisplayed = -1;
        } else if (getRecordingState() == RecordingState.WAITING_FOR_LOCATION){
            setRecordingState(RecordingState.OFF);
        }

        EwBleDevice ewheel = mAppMgr.getConnectedWheel();
        if (ewheel != null) {
            ewheel.setRecordBikeRideEnabled(false);
        }
        showMapStatsFadeOut();
    }

    /**
     * With an unbound service, this only moves to WAITING_FOR_LOCATION, which onServiceConnected
     * or the first location fix retries. With a bound service, it asks
     * MainActivity.startNewSegment for an id. A result of -1 is treated as no wheel connected: the
     * state goes back to OFF and a help dialog appears.
     */
    private void startRecordingRide() {
        if (recordServiceBound){
            // Created only once the service is bound, so a start retried on binding leaves no
            // empty ride behind.
            recordedRideIdDisplayed = ((MainActivity) getActivity()).startNewSegment();
            Log.i(TAG, "Starting new ride segment with id: " + recordedRideIdDisplayed);
            if (recordedRideIdDisplayed != -1) {
                EwBleDevice ewheel = mAppMgr.getConnectedWheel();
                if (ewheel != null){
                    ewheel.setRecordBikeRideEnabled(true);
                }
                log.debug("Setting recorded ride id display to: " + recordedRideIdDisplayed);
                log.info("Started recording new ride");
                ((BaseActivity)getActivity()).startUpdatesButtonHandler();
                // The service gets the id before the state becomes RECORDING. So by the time
                // stopRecordingRide can act on RECORDING, recordedRideIdDisplayed already holds
                // the id to stop.
                recordService.startRecordingNewRide(recordedRideIdDisplayed);
                setRecordingState(RecordingState.RECORDING);
                // These zeros stay on screen until the first location-update broadcast fills the
                // bar.
                durationValue.setText(String.valueOf(0));
                distanceValue.setText(String.valueOf(0));
                // Clears the map and the live-path fields, so the new ride's first point opens a
                // fresh polyline instead of joining an older one.
                startNewRidePath();
                showMapStatsFadeIn();
            } else {
                log.error("The wheel is not connected.");
                setRecordingState(RecordingState.OFF);
                showBleConnectionRequiredDialog();
            }
        } else {
            log.warn("Record service not bound yet, do we care?");
            setRecordingState(RecordingState.WAITING_FOR_LOCATION);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onActivityCreated.");
        // Initializes the maps library before the map is used. getMapAsync later calls onMapReady,
        // which is where map is first set.
        MapsInitializer.initialize(getActivity());
        mMapView.getMapAsync(this);
        // Here rather than in onCreate, which a retained instance skips: each new activity of a
        // rotation must hand its locations to this fragment.
        ((BaseActivity)getActivity()).setLocationServiceListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        log.debug("on pause called");

        if (micButton != null) { micButton.pause(); }
        mMapView.onPause();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    @Override
    public void onStop() { super.onStop();
        Log.d(TAG, "onStop called"); }

    /**
     * Tear-down order: any recording is stopped while the service is still bound, so stopRecording
     * can reach it. Only then is the receiver unregistered and the service unbound. Finally the
     * mic and location layer are turned off and pending restarts are dropped.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy called.");
        try {
            // stop recording
            stopRecordingRide();
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered. The catch logs this and any failure from stopRecordingRide, and
            // tear-down then continues.
            getActivity().unregisterReceiver(mapPathBroadcastReceiver);
        } catch (Exception e) {
            Log.e(TAG, "Failed to unregister broadcast receiver.", e);
        }
        if (recordServiceBound) {
            getActivity().unbindService(mConnection);
            recordServiceBound = false;
        }
        stopRecordingAudio();
        setMyLocationEnabled(false);
        // Drops any pending restartListening runnable. With handler set to null, later calls to
        // restartListening and the play methods do nothing.
        handler.removeCallbacksAndMessages(null);
        handler = null;
        stopRecordingAudio();
        mMapView.onDestroy();
    }

    /*
     *  UI BUTTON LISTENERS
     */

    View.OnClickListener rideToggleButtonClick = new View.OnClickListener()
    {
        // ToggleButton flips its checked state before this listener runs. The branch is therefore
        // chosen from the recording state, not the checked state, and setRecordingState then sets
        // the checked state to match.
        public void onClick(View view)
        {
            log.info("User clicked toggle record button.");
            if (getRecordingState() == RecordingState.RECORDING){
                log.info("user cancelled recording");
                stopRecordingRide();
            } else if (getRecordingState() == RecordingState.OFF) {
                log.info("user pressed record");
                startRecordingRide();
            } else {
                // In the process of waiting for location updates to initialize so
                // tracking can begin.
                log.warn("User canceled recording while waiting for location");
                stopRecordingRide();
            }
        }
    };

    /**
     * Slides the bar down from one bar height above its place (Y from -1.0 to 0 of its own height)
     * over 200 ms.
     */
    private void showMapStatsFadeIn() {
        statsBar.setVisibility(View.VISIBLE);
        Animation fadeIn = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF,-1.0f,Animation.RELATIVE_TO_SELF, 0.0f
        );
        fadeIn.setDuration(200);
        statsBar.startAnimation(fadeIn);
    }

    /**
     * The reverse slide. The bar is only set to GONE when the animation ends, so it stays drawn
     * while it moves up.
     */
    private void showMapStatsFadeOut() {
        Animation fadeOut = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,-1.0f);
        fadeOut.setDuration(200);
        statsBar.startAnimation(fadeOut);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                statsBar.setVisibility(View.GONE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }


    /*
     * PUBLIC API
     */

    public void showSavedRideLayout(Segment segment) {
        // A live or pending recording is ended first, because recordedRideIdDisplayed is about to
        // hold the saved segment's id and the stop call needs the live one.
        if (getRecordingState() != RecordingState.OFF) {
            if (recordServiceBound){
                recordService.stopRecording(recordedRideIdDisplayed);
                recordedRideIdDisplayed = -1;
            } else {
                log.error("Can't stop recording, service not bound");
            }
            // The toggle and the live path follow the state: no ride is recording now.
            setRecordingState(RecordingState.OFF);
        }

        // Voice controls are hidden and disabled while a saved ride is shown.
        if (micButton != null){
            micButton.setEnabled(false);
            micButton.setVisibility(View.GONE);
        }

        recordedRideIdDisplayed = segment.getId();
        if (map != null) {
            // Removes the live path and markers, then draws the saved segment. The camera is
            // fitted to every point of the segment with 10 pixels of padding.
            map.clear();
            LatLngBounds bounds = displaySavedRidePoints(recordedRideIdDisplayed);
            if (bounds != null){
                map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 10));
            }
        } else {
            Log.e(TAG, "Map was nil");
        }

        // The bar shows the segment's stored totals, which go through the same unit conversion as
        // live values.
        updateStatsBar(segment.getDistance(), segment.getDuration(), segment.getAvgSpeed());
        lastDistanceValue = 0;
        lastDurationValue = 0;
        lastSpeedValue = 0;
        segmentLabel.setText(segment.getLabel());
        // Hides the record toggle and the location dot, and shows the ride label and the stats.
        setDisplayMode(true);
    }

    /**
     * Returns to live mode and recentres the camera. The saved ride already drawn is not cleared
     * here.
     */
    public void showCurrentUserLocation() {
        setDisplayMode(false);
        zoomInOnCurrentLocation();
    }

    /*
     * PRIVATE
     */

    private void setDisplayMode(boolean rideHistoryMode) {
        // In history mode the toggle is hidden and the location dot is off. In live mode the stats
        // bar is hidden only when the state is OFF, so it stays up during a recording or a pending
        // start.
        this.rideHistoryMode = rideHistoryMode;
        if (rideHistoryMode) {
            // disable my location and stuff.
            setMyLocationEnabled(false);
            statsBar.setVisibility(View.VISIBLE);
            toggleRide.setVisibility(View.GONE);
            rideLabel.setVisibility(View.VISIBLE);
        } else{
            setMyLocationEnabled(true);
            if (getRecordingState() == RecordingState.OFF) {
                 statsBar.setVisibility(View.GONE);
            }
            toggleRide.setVisibility(View.VISIBLE);
            rideLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Loads the points stored for rideId and draws one polyline per run of equal incline color. It
     * marks the first point with a circle in the start color and the last point with a red circle,
     * then returns the bounds of all points. It returns null when no points are found or there is
     * no data source. startNewRidePath clears the map first, so anything drawn before is removed.
     * A ride with a single point gets both circles on the same spot.
     */
    private LatLngBounds displaySavedRidePoints( long rideId ) {
        Log.d(TAG, "Displatying ride saved points for rideId: " + rideId);
        LatLngBounds bounds = null;
        if (rideHistoryDataSource != null){
            List<RecLocation> recordedLocationList = rideHistoryDataSource.getLatLngListForSegment(rideId);
            if (recordedLocationList.size() == 0){
                Log.e(TAG, "Empty ride history data set!");
                return bounds;
            }

            startNewRidePath();
            LatLngBounds.Builder bc = new LatLngBounds.Builder();

            // One polyline per run of equal incline color
            List<PolylineOptions> polyList = getPolyLineList(recordedLocationList);
            for ( PolylineOptions po : polyList ) {
                if (map != null){
                    // After the loop, displayedRidePath refers to the last polyline added.
                    displayedRidePath = map.addPolyline(po);
                } else {
                    Log.e(TAG, "Cant' draw, map is nil");
                }
            }

            for (RecLocation p : recordedLocationList) {
                bc.include(p.getLatLng());
            }
            int lastItemIndex = recordedLocationList.size()-1;
            LatLng start = recordedLocationList.get(0).getLatLng();
            LatLng end = recordedLocationList.get(lastItemIndex).getLatLng();
            int startCircleColor = getActivity().getResources().getColor(R.color.ride_start_fillcolor);
            int endCircleColor = Color.rgb(255, 0, 0);
            int whiteColor = Color.rgb(255, 255, 255);
            // For a map circle, the radius is in metres and the stroke width in screen pixels.
            CircleOptions startCircle = new CircleOptions()
                    .center(start)
                    .strokeColor(whiteColor)
                    .fillColor(startCircleColor)
                    .strokeWidth(15)
                    .radius(5);
            CircleOptions endCircle = new CircleOptions()
                    .center(end)
                    .strokeColor(whiteColor)
                    .fillColor(endCircleColor)
                    .strokeWidth(15)
                    .radius(5);
            map.addCircle(startCircle);
            map.addCircle(endCircle);
            bounds = bc.build();
        } else {
            Log.e(TAG, "Ride history data source is EMPTY.");
            Toast.makeText(getActivity(), "Empty Path", Toast.LENGTH_LONG).show();
        }
        return bounds;
    }

    /**
     * Splits the points into polylines at each color change, and each new polyline begins at the
     * previous point so the runs join. For example, inclines 0, 0, 5, 5, 0 give blue, blue, mid,
     * mid, blue, which makes three polylines: [p0, p1], [p1, p2, p3] and [p3, p4]. lastUsedColor
     * starts at 0, and getColorFromIncline only returns opaque colors, which are never 0, so the
     * first point always opens a polyline. The cast drops the fraction, so 4.9 counts as 4.
     */
    private List<PolylineOptions> getPolyLineList(List<RecLocation> locList) {
        List<PolylineOptions> polyList = new ArrayList<>();
        int lastUsedColor = 0;
        PolylineOptions po = null;
        LatLng lastLoc = null;
        for (RecLocation rLoc : locList) {
            int incline = (int)rLoc.getIncline();
            int newColor = getColorFromIncline(incline);
            if (lastUsedColor != newColor){
                po = new PolylineOptions().geodesic(true).color(newColor);
                lastUsedColor = newColor;
                if (lastLoc != null) { po.add(lastLoc); }
                polyList.add(po);
            }
            lastLoc = rLoc.getLatLng();
            if (po != null) { po.add(lastLoc); }
        }
        return polyList;
    }

    /**
     * Inclines of 0 or below give the base blue. Positive inclines blend toward red by incline/10,
     * so 5 gives the midpoint and 10 or more gives pure red.
     */
    private int getColorFromIncline(int incline) {
        ArgbEvaluator evaluator = new ArgbEvaluator();
        int MIN_INLCINE = 0;
        int START_COLOR = Color.rgb(111, 185, 220);
        int END_COLOR = Color.rgb(255, 0, 0);
        if (incline > 0 ) {
            // For example, incline 3 gives fraction 0.3, a color 30 percent of the way to red.
            // Incline 15 gives min(1.5, 1) = 1, which is pure red.
            float fraction = Math.min((float) (incline - MIN_INLCINE) / 10, 1f);
            int result = (int) evaluator.evaluate(fraction, START_COLOR, END_COLOR);
            // Reusing START_COLOR for the blend lets one return serve both cases.
            START_COLOR = result;
        }
        return START_COLOR;
    }

    /**
     * Reuses the help dialog layout with a different title and message and with its steps button
     * hidden. The transparent window background lets the layout's own shape show. The close icon
     * cancels the dialog.
     */
    private void showBleConnectionRequiredDialog(){
        View dialoglayout = getActivity().getLayoutInflater().inflate(R.layout.dialog_help, null);
        TextView seeStepsBtn = (TextView) dialoglayout.findViewById(R.id.b_see_steps);
        ((TextView) dialoglayout.findViewById(R.id.t_title)).
                setText(R.string.map_ble_not_connected_title);
        ((TextView) dialoglayout.findViewById(R.id.t_helpMsg)).
                setText(R.string.map_ble_not_connected_message);
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(dialoglayout);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        seeStepsBtn.setVisibility(View.GONE);
        ImageView closeBtn = (ImageView) dialoglayout.findViewById(R.id.b_close);
        closeBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

    /**
     * Jumps to the point at the zoom level from resources, with no animation.
     * zoomInOnCurrentLocation instead animates to zoom 16.
     */
    private void moveCameraToLocation(LatLng latLng) {
        if (map != null){
            CameraPosition cameraPosition = new CameraPosition.Builder().
                    target(latLng).
                    zoom(getResources().getInteger(R.integer.map_default_zoom)).
                    build();
            map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    EwMgrSvc bleService;
    /**
     * The duration is in seconds and picks its unit. Above 3600 it shows hours, above 60 minutes,
     * and otherwise seconds, each rounded half up by %.0f. For example, 5400 s shows "2" hours and
     * 90 s shows "2" mins, while exactly 60 s shows "60" secs. Distance and speed arrive in km and
     * km/h and are multiplied by 0.621371 for imperial units. For example, 10 km shows "6.2" and
     * 30 km/h shows "19".
     */
    private void updateStatsBar(double totalDistance, double totalDuration, double speed ) {
        lastDistanceValue = totalDistance;
        lastDurationValue = totalDuration;
        lastSpeedValue = speed;
        if ( totalDuration > 60*60 ) {
            durationValue.setText(String.format("%.0f", totalDuration / (60 * 60)));
            durationUnit.setText(R.string.map_speed_unit_hours);
        } else if (totalDuration > 60 ) {
            durationValue.setText(String.format("%.0f", totalDuration / 60));
            durationUnit.setText(R.string.map_speed_unit_mins);
        }else {
            durationValue.setText(String.format("%.0f", totalDuration));
            durationUnit.setText(R.string.map_speed_unit_secs);
        }

        if( mAppMgr.displayImperialUnits() ) {
            distanceValue.setText(String.format("%.1f", totalDistance * 0.621371));
            speedValue.setText(String.format("%.0f", speed * 0.621371));
        } else {
            distanceValue.setText(String.format("%.1f", totalDistance));
            speedValue.setText(String.format("%.0f", speed));
        }
    }

    /**
     * Removes every shape from the map, then resets the live-path fields so the next append starts
     * a new polyline that does not join an old point.
     */
    void startNewRidePath() {
        if (map != null){
            map.clear();
        }
        tempRidePathLine = null;
        lastRideLocationPoint = null;
    }

    /**
     * The color comes from the connected wheel's current incline, or 0 when no wheel is connected.
     * With the same color as before, the old polyline is removed and the grown options are added
     * again. With a new color, fresh options begin at the previous point. For example, for blue,
     * blue, red: the first call draws [p0], the second replaces it with [p0, p1], and the third
     * adds [p1, p2] in red while leaving the blue line on the map.
     */
    void appendToCurrentRidePath(LatLng newPoint, double altitude) {
        Log.d(TAG, "[map] Appending new point");
        ElectronWheel eWheel = mAppMgr.getWheelConnectedTo();
        int incline = 0;
        if (eWheel != null) {
            incline = eWheel.getCurrentIncline();
        }
        int newColor = getColorFromIncline(incline);
        if (tempRidePathLine == null ||
                newColor != lastUsedPolylineColor) {
            tempRidePathLine = new PolylineOptions().geodesic(true).color(newColor);
            if (lastRideLocationPoint != null) {
                tempRidePathLine.add(lastRideLocationPoint);
            }
            lastUsedPolylineColor = newColor;
        } else {
            // The grown options are added below as a new polyline, so the previous one is removed
            // to avoid drawing the path twice.
            displayedRidePath.remove();
        }
        tempRidePathLine.add(newPoint);
        lastRideLocationPoint = newPoint;
        if (map != null){
            displayedRidePath = map.addPolyline(tempRidePathLine);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.d(TAG, "Map is ready");
        map = googleMap;
        map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
        zoomInOnCurrentLocation();
    }

    /**
     * Simulates a tap on the AIButton to start a listening round. It does nothing once passive
     * voice has been turned off.
     */
    private void startRecordingAudioIfEnabled() {
        if (enablePassiveAudioRecording) {
            Log.d(TAG, "start recording audio");
            if (micButton != null) {
                log.debug("recording with mic button.");
                micButton.callOnClick();
            }
        } else {
            Log.w(TAG, "Unable to start audio recording.");
        }
    }

    /**
     * Stops listening only when the button already has an AI service.
     */
    private void stopRecordingAudio() {
        if (micButton != null) {
            log.debug("stopping mic aiservice.");
            if (micButton.getAIService() != null){
                log.debug("mic button stop listening.");
                micButton.getAIService().stopListening();
            };
        }
    }

    /*
     *  AI Response callbacks
     */

    @Override
    public void onResult(final AIResponse response) {
        // Posted to the UI thread because handling the reply can click the record toggle, show
        // toasts and speak.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "onResult");
                Log.i(TAG, "Received success response");

                final Status status = response.getStatus();
                Log.i(TAG, "Status code: " + status.getCode());
                Log.i(TAG, "Status type: " + status.getErrorType());

                final Result result = response.getResult();
                Log.i(TAG, "Resolved query: " + result.getResolvedQuery());

                String action = result.getAction();
                Log.i(TAG, "Action: " + action);
                String speech = result.getFulfillment().getSpeech();
                Log.i(TAG, "Speech: " + speech);
                String intentName = "unknown.intent.name";
                final Metadata metadata = result.getMetadata();
                if (metadata != null) {
                    Log.i(TAG, "Intent id: " + metadata.getIntentId());
                    Log.i(TAG, "Intent name: " + metadata.getIntentName());
                    intentName = metadata.getIntentName();
                }

                final HashMap<String, JsonElement> params = result.getParameters();
                if (params != null && !params.isEmpty()) {
                    Log.i(TAG, "Parameters: ");
                    for (final Map.Entry<String, JsonElement> entry : params.entrySet()) {
                        Log.i(TAG, String.format("%s: %s", entry.getKey(), entry.getValue().toString()));
                    }
                }
                String ttsResponse = getResolvedTTSResponse(speech, action, intentName, params);
                // Routing of the reply. An empty reply or the goodbye text is spoken with no
                // listener, so listening ends. The try-again text is spoken with tryagain_id,
                // whose end counts as a failed round. Any other reply uses confirm_id, whose end
                // resets the count and reopens the mic.
                if (ttsResponse.isEmpty() || ttsGoodbyeMessage.equals(ttsResponse)) {
                    playGoodbye(false);
                } else if (ttsResponse.equals(ttsInputUnknownTryAgain)) {
                    ttsResponse = ttsResponse + ttsResponseFollowUpRequest;
                    playTryAgain(ttsResponse);
                }else{
                    ttsResponse = ttsResponse + ttsResponseFollowUpRequest;
                    playConfirmation(ttsResponse);
                }
            }
        });
    }

    /**
     * Returns the fallback when the key is absent or when getAsString throws for that value.
     */
    private String getStringParam(HashMap<String, JsonElement> params, String key, String fallback) {
        String result = fallback;
        if (params.containsKey(key)) {
            try {
                result = params.get(key).getAsString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    private static final String ttsResponseBLEOn = "Bluetooth is on";
    private static final String ttsResponseBLEOff = "Bluetooth is off";
    private static final String ttsResponseGPSOn = "GPS is on";
    private static final String ttsResponseGPSOff = "GPS is off";
    private static final String ttsResponseElectronWheelDisconnected = "Your electron wheel isn't connected";
    private static final String ttsResponseAssistLevelState = "Assist level is set to %s";
    private static final String ttsResponseSpeed = "You are traveling %s";
    private static final String ttsResponseTime = "You have been riding for %s";
    private static final String ttsResponseDistance = "Current distance traveled is %s";
    private static final String ttsGoodbyeMessage = "Ok, enjoy your ride!";
    private static final String ttsAssistLevelSet = "Ok, I set  your assist level to %s";
    /**
     * Appended to replies that expect another question, and to the welcome when voice is on.
     */
    private static final String ttsResponseFollowUpRequest = ". Can I help you with anything else?";
    private static final String ttsInputUnknownTryAgain = "Sorry, I didn't get that. Try commands such as, how long have I been riding for? or what is my current speed?";
    private static final String ttsGoodbyeGaveUpMessage = "I can do the silent treatment too. Goodbye!";

    /**
     * The result starts as the try-again text and keeps it for any unmatched intent, module, state
     * or parameter. A missing wheel takes precedence over every intent, including exit. The exit
     * request then gets the disconnected reply, which is routed as a confirmation, so listening
     * continues.
     */
    private String getResolvedTTSResponse(String speech, String action, String intentName, HashMap<String, JsonElement> params) {
        String ttsResponse = ttsInputUnknownTryAgain;
        String deviceModule = getStringParam(params, "device-module", "");
        String deviceAction = getStringParam(params, "device-action", "");
        String deviceState = getStringParam(params, "device-state", "");

        Log.d(TAG, "action: " + action);
        Log.d(TAG, "intentName: " + intentName);
        Log.d(TAG, "deviceModule: " + deviceModule);
        Log.d(TAG, "deviceAction: " + deviceAction);
        Log.d(TAG, "deviceState: " + deviceState);
        ElectronWheel eWheel = mAppMgr.getWheelConnectedTo();
        if (eWheel == null) {
            log.warn("No wheel connected");
            ttsResponse = ttsResponseElectronWheelDisconnected;
        } else if (intentName.equals("electron.battery.check")) {
            log.info("Request to get battery level.");
            int level = eWheel.getBatteryLevel();
            // The service's speech text is used as the format string and the level as its
            // argument. An empty or null speech leaves the try-again text.
            if (speech != null && !speech.isEmpty()) {
                ttsResponse = String.format(speech, level);
            }
        } else if ("electron.settings.check".equals(intentName)) {
            // getDefaultAdapter returns null on devices without Bluetooth, which is read here as
            // off.
            BluetoothAdapter ble = BluetoothAdapter.getDefaultAdapter();
            boolean isBLEOn = (ble != null && ble.isEnabled());
            boolean isGPSOn = isGPSEnabled(getActivity());
            ElectronWheel.ASSIST_LEVEL level = eWheel.getAssistLevel();
            boolean isDisconnected = eWheel.isDisconnected();
            boolean isOperational = eWheel.isOperational();
            log.debug("isDisconnected: " + isDisconnected);
            log.debug("isOperational: " + isOperational);
            log.debug("isBLEOn: " + isBLEOn);
            if (deviceModule.equals("assist")) {
                ttsResponse = String.format(ttsResponseAssistLevelState, level.toString());
            } else if (deviceModule.equals("bluetooth")) {
                ttsResponse = (isBLEOn) ? ttsResponseBLEOn : ttsResponseBLEOff;
            } else if (deviceModule.equals("gps")) {
                ttsResponse = (isGPSOn) ? ttsResponseGPSOn : ttsResponseGPSOff;
            } else {
                log.error("Unknown input for settings check");
            }
        } else if ("electron.status.check".equals(intentName)) {
            // The array order is speed, time, distance, as built by getTTSDeviceState.
            String[] states = getTTSDeviceState(eWheel);
            String speed = states[0];
            String time = states[1];
            String distance = states[2];
            if ("distance".equals(deviceState)) {
                log.info("Check current distance traveled.");
                ttsResponse = String.format(ttsResponseDistance, distance);
            } else if ("speed".equals(deviceState)) {
                log.info("Check current speed (MPH)");
                ttsResponse = String.format(ttsResponseSpeed, speed);
            } else if ("time".equals(deviceState)) {
                log.info("Check current time traveled.");
                ttsResponse = String.format(ttsResponseTime, time);
            }
        } else if ("electron.settings.on".equals(intentName) || "electron.settings.off".equals(intentName)) {
            // Only acts when the module is "assist" and an "assist-level" value is present. OFF is
            // phrased as a state, and UNKNOWN leaves the wheel unchanged and asks again.
            if ("assist".equals(deviceModule) && params.containsKey("assist-level")) {
                String assistLevel = params.get("assist-level").getAsString();
                ElectronWheel.ASSIST_LEVEL newLevel = getAssistLevel(assistLevel);
                switch (newLevel) {
                    case OFF:
                        ttsResponse = String.format(ttsResponseAssistLevelState, newLevel.toString());
                        eWheel.setAssistlevel(newLevel);
                        break;
                    case UNKNOWN:
                        ttsResponse = ttsInputUnknownTryAgain;
                        break;
                    default:
                        ttsResponse = String.format(ttsAssistLevelSet, newLevel.toString());
                        eWheel.setAssistlevel(newLevel);
                }
            }
        } else if ("electron.voice.exit".equals(intentName)) {
            ttsResponse = ttsGoodbyeMessage;
        } else if ("electron.command.recrod".equals(intentName) && "recording".equals(deviceState)) {
            // The toggle is clicked only when its checked state differs from the request, so "on"
            // during a recording does nothing.
            if ("on".equals(deviceAction)) {
                log.info("Start recording");
                if (!toggleRide.isChecked()) { toggleRide.performClick(); }
            } else if ("off".equals(deviceAction)) {
                log.info("Stop recording");
                if (toggleRide.isChecked()) { toggleRide.performClick(); }
            }
        }
        return ttsResponse;
    }

    /**
     * Matches exact lowercase words only. Any other text, including null or empty, gives UNKNOWN.
     */
    private ElectronWheel.ASSIST_LEVEL getAssistLevel(String assistLevel) {
        ElectronWheel.ASSIST_LEVEL level = ElectronWheel.ASSIST_LEVEL.UNKNOWN;
        if (assistLevel != null && !assistLevel.isEmpty()) {
            if ("high".equals(assistLevel)) {
                level = ElectronWheel.ASSIST_LEVEL.HIGH;
            } else if ("normal".equals(assistLevel)) {
                level = ElectronWheel.ASSIST_LEVEL.NORMAL;
            } else if ("low".equals(assistLevel)) {
                level = ElectronWheel.ASSIST_LEVEL.LOW;
            } else if ("eco".equals(assistLevel)){
                level = ElectronWheel.ASSIST_LEVEL.ECO;
            } else if ("off".equals(assistLevel)) {
                level = ElectronWheel.ASSIST_LEVEL.OFF;
            }
        }
        return level;
    }

    @Override
    public void onError(final AIError error) {
        log.info("listening error: " + error.getMessage());
        // Each listening error counts as a failed round. The mic reopens after 100 ms until
        // restartListening gives up.
        restartListening(100, true);
    }

    /**
     * Returns the spoken texts for speed, time and distance. Distance and duration switch to whole
     * numbers above 10, and the distance check is made after any conversion to miles. For example,
     * 12.4 kilometers is said as "12 kilometers" and 8.26 as "8.3 kilometers".
     */
    private String[] getTTSDeviceState(ElectronWheel ewheel) {
        String distanceFormat = "%.1f";
        String speedFormat = "%.0f";
        String durationFormat = "%.1f";

        double duration = ewheel.getTripDuration() / 60; // seconds to minutes
        double distance = ewheel.getTripDistance() / 1000; // meters to km
        double speed = ewheel.getCurrentSpeed();

        if( mAppMgr.displayImperialUnits() ) {
            distance = distance * 0.621371;
            speed = speed * 0.621371;
        }

        if ( distance > 10 ) {
            distanceFormat = "%.0f";
        }
        if ( duration > 10){
            durationFormat = "%.0f";
        }

        /* TODO Make text pretty. eg. 1.0 mile, 1.x mile or 2.x mile */
        String speedUnits = "kilometers per hours";
        String distanceUnits = "kilometers";
        if( mAppMgr.displayImperialUnits() ) {
            speedUnits = "miles per hour";
            distanceUnits = "miles";
        }

        String speedStr = String.format(speedFormat, speed) + " " + speedUnits;
        String timeStr = String.format(durationFormat, duration) + " minutes";
        String distanceStr = String.format(distanceFormat, distance) + " " + distanceUnits;
        return new String[]{ speedStr, timeStr, distanceStr };
    }

    @Override
    public void onCancelled() {
        log.warn("cancelled, disable passing audio recording.");
        // Clearing this stops startRecordingAudioIfEnabled from opening the mic again.
        enablePassiveAudioRecording = false;
    }

    @Override
    public void onAudioLevel(final float level) { }

    @Override
    public void onListeningStarted() {
        log.info("audio recording started");
    }

    @Override
    public void onListeningCanceled() {
        log.info("Audio recording cancelled");
    }

    @Override
    public void onListeningFinished() {
        log.info("Finished listening to audio");
    }

    /**
     * Returns false if the provider check throws.
     */
    public boolean isGPSEnabled(Context mContext){
        LocationManager lm = (LocationManager)
                mContext.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;

        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch(Exception ex) {
            log.error("Failed to resolve GPS provider information.", ex);
        }
        return gps_enabled;
    }

    /*
     * UI construction helper methods
     */

    private void restartListening(long delaymillis, boolean speechDetectedError) {
        // Does nothing once the fragment is detached, its activity is finishing, or onDestroy has
        // nulled the handler.
        if (getActivity() != null &&
                !getActivity().isFinishing() &&
                handler != null){
            // With the count starting at 0, the third failure in a row raises it to 3 and ends the
            // session with the give-up goodbye instead of listening again.
            if (speechDetectedError) {
                // Give up after more than two failed attempts in a row
                speechDetectedErrorCount++;
                if (speechDetectedErrorCount > 2) {
                    log.debug("giving up on response, goodbye.");
                    playGoodbye(true);
                    return;
                }
            } else {
                speechDetectedErrorCount = 0;
            }
            // The delay comes from the caller: 250 ms after speech ends, or 100 ms after a
            // listening error.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "restarting audio session.");
                    startRecordingAudioIfEnabled();
                }
            }, delaymillis);
        }
    }

    /* Utterance ids of the messages spoken by this UI.
     */
    static final private String welcome_id = "prompt.welcome" ;
    static final private String tryagain_id = "prompt.try.again" ;
    static final private String confirm_id = "prompt.anything.else" ;
    /**
     * Used only for the not-connected welcome. onDone answers it with playGoodbye, which speaks
     * with no id.
     */
    static final private String goodbye_id = "message.goodbye" ;

    /**
     * Speaks without an utterance listener, so nothing follows and the voice session stops here.
     */
    private void playGoodbye( boolean giveUp ) {
        if (getActivity() != null && !getActivity().isFinishing() && handler != null){
            if (giveUp) {
                TTS.speak(ttsGoodbyeGaveUpMessage);
            } else {
                TTS.speak(ttsGoodbyeMessage);
            }
        }
    }

    /**
     * Shows the prompt as a toast as well. onDone for tryagain_id counts the round as failed.
     */
    private void playTryAgain(String msg) {
        if (getActivity() != null && !getActivity().isFinishing() && handler != null){
            Toast.makeText(getActivity(),msg,Toast.LENGTH_SHORT).show();
            TTS.speak(msg, speechListener, tryagain_id);
        }
    }

    /**
     * Shows the reply as a toast as well. onDone for confirm_id resets the failure count and
     * reopens the mic.
     */
    private void playConfirmation(String msg ) {
        if (getActivity() != null && !getActivity().isFinishing() && handler != null){
            Toast.makeText(getActivity(),msg,Toast.LENGTH_SHORT).show();
            TTS.speak(msg, speechListener, confirm_id);
        }
    }

    /**
     * setChecked does not fire the click listener, so keeping the toggle in step here does not
     * re-enter rideToggleButtonClick.
     */
    private void setRecordingState( RecordingState newState ) {
        log.info("Updating recording state from: " + _currentRecordingState + " to " + newState);
        _currentRecordingState = newState;
        switch (_currentRecordingState) {
            case OFF:
                toggleRide.setChecked(false);
                break;
            case WAITING_FOR_LOCATION:
                toggleRide.setChecked(true);
                break;
            case RECORDING:
                toggleRide.setChecked(true);
                break;
            default:
                log.error("Unhandled recording state.");
                Toast.makeText(getActivity(), "Recording error", Toast.LENGTH_SHORT).show();
        }
    }
    private RecordingState getRecordingState() {
        return _currentRecordingState;
    }

    /*
     * Callback listeners for various utility threads running in the background.
     */

    private BroadcastReceiver mapPathBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v(TAG, "Got lat-long update for new path seg.");
            String intentAction = "";
            if (intent != null && intent.getAction() != null) {
                intentAction = intent.getAction();
            }
            // Only the update action is handled, and only while the state is not OFF. Extras
            // missing from the intent read as 0.
            if (intentAction.equals(getString(R.string.location_update))){
                if (getRecordingState() != RecordingState.OFF){
                    Log.i(TAG, "Got updated location - reposition user, update status bar, and update path.");
                    LatLng latLng = intent.getParcelableExtra("LAT_LNG");
                    int incline = intent.getIntExtra("INCLINE", 0);
                    double totalDuration= intent.getDoubleExtra("DURATION", 0);
                    double totalDistance= intent.getDoubleExtra("DISTANCE", 0.00);
                    float speed = intent.getFloatExtra("SPEED", 0f);
                    updateStatsBar(totalDistance, totalDuration, speed);
                    appendToCurrentRidePath(latLng, incline);
                    // The camera follows each new point at the default zoom.
                    moveCameraToLocation(latLng);
                }
            } else {
                log.warn("Unknown intent action: " + intent.getAction());
            }
        }
    };

    /**
     * UtteranceProgressListener callbacks do not arrive on the UI thread. restartListening posts
     * its work to the main-thread handler. Welcome and confirm ids reopen the mic with the count
     * reset, the try-again id reopens it as a failed round, the goodbye id leads to a goodbye, and
     * other ids are ignored.
     */
    private UtteranceProgressListener speechListener = new UtteranceProgressListener() {
        @Override
        public void onStart(String utteranceId) {
            log.debug("Speaking: " + utteranceId);
        }

        @Override
        public void onDone(String uid) {
            log.info("Done with: " + uid);
            if (uid.equals(welcome_id)) {
                restartListening(250, false);
            } else if (uid.equals(confirm_id)) {
                restartListening(250, false);
            } else if (uid.equals(goodbye_id)) {
                playGoodbye(false);
            } else if (uid.equals(tryagain_id)) {
                restartListening(250, true);
            }
        }
        @Override
        public void onError(String utteranceId) {
            log.info("Error with speaking: " + utteranceId);
            // A speaking error turns passive voice off and ends the session with the give-up
            // message.
            enablePassiveAudioRecording = false;
            playGoodbye(true);
        }
    };

    /**
     * The LocalBinder cast assumes RecorderService runs in this process and returns its local
     * binder.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to RecorderService, cast the IBinder and get the service instance
            RecorderService.LocalBinder binder = (RecorderService.LocalBinder) service;
            recordService = binder.getService();
            recordServiceBound = true;
            // Completes a start that was asked for before the service was bound.
            if (getRecordingState() == RecordingState.WAITING_FOR_LOCATION) {
                log.info("Service is ready and bound. Rider was waiting for location, start recording now.");
                startRecordingRide();
            } else {
                log.info("Recorder service is connected and ready.");
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The flag is cleared first, so the stopRecordingRide calls below skip the
            // stopRecording call to the lost service.
            recordServiceBound = false;
            if (getRecordingState() == RecordingState.RECORDING){
                log.warn("Recorder service disconnected while recording.");
                stopRecordingRide();
            } else if(getRecordingState() == RecordingState.WAITING_FOR_LOCATION){
                log.warn("Recorder service disconnected while waiting for location.");
                stopRecordingRide();
            }
        }
    };


    /*
     * LOCATION PERMISSION BOILERPLATE CODE.
     */

    static final String[] permissions = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    @Override
    public void onLocationServicesChanged(boolean gpsAvailable, boolean requestingUpdates) {
        log.info("gpsAvailable: " + gpsAvailable);
        log.info("requestUpdates: " + requestingUpdates);
    }

    @Override
    public void onLocationUpdateAvailable(@NonNull ArrayDeque<LocationResult> locationQueue) {
        // Empties the queue in order. The first fix only centres the camera and may complete a
        // waiting start. Later fixes go to the recorder service while the state is not OFF.
        while (!locationQueue.isEmpty()) {
            LocationResult location = locationQueue.remove();
            double latitude = location.getLastLocation().getLatitude();
            double longitude = location.getLastLocation().getLongitude();
            Log.v(TAG, "location available: " + location.getLastLocation().toString());
            LatLng latLng = new LatLng(latitude, longitude);
            if (!initiLocationObtained) {
                initiLocationObtained = true;
                log.debug("Initial location update obtained, move camera to current location");
                moveCameraToLocation(latLng);
                if (getRecordingState() == RecordingState.WAITING_FOR_LOCATION) {
                    log.info("record state is ready and location initialized");
                    startRecordingRide();
                }
            } else if (getRecordingState() == RecordingState.OFF){
                // Leaves any remaining results in the queue.
                break;
            } else if (recordServiceBound) {
                // Fixes reach the recorder service here. The live path itself is drawn from the
                // broadcasts handled in mapPathBroadcastReceiver.
                recordService.onLocationChanged(location.getLastLocation());
            } else {
                log.debug("service not bound but getting updates for location.");
            }
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i(TAG, "onRequestPermissionResult");
        // Only the first result is checked, which belongs to the coarse permission listed first.
        if (requestCode == MAP_REQUEST_CODE) {
            if (grantResults.length <= 0) {
                // If user interaction was interrupted, the permission request is cancelled and you
                // receive empty arrays.
                Log.w(TAG, "User interaction was cancelled.");
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Location permission has been granted.
                zoomInOnCurrentLocation();
            }
        }
    }

    /**
     * Requests permission only when both fine and coarse location are denied. With either granted,
     * it turns on the location dot and animates to the best enabled provider's last known fix at
     * zoom 16. With no provider or no stored fix, the camera stays where it is.
     */
    private void zoomInOnCurrentLocation() {
        if (map != null) {
            if (ActivityCompat.checkSelfPermission(getActivity(), permissions[0]) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(getActivity(), permissions[1]) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(), permissions, MAP_REQUEST_CODE);
            } else {
                map.setMyLocationEnabled(true);
                LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                Criteria criteria = new Criteria();
                // An empty Criteria with enabledOnly set to true returns any enabled provider, or
                // null when none is enabled.
                String provider = locationManager.getBestProvider(criteria, true);
                if (provider == null) {
                    // No location provider is enabled
                    return;
                }
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null) {
                    double latitude = location.getLatitude();
                    double longitude = location.getLongitude();
                    CameraUpdate yourLocation = CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 16);
                    map.animateCamera(yourLocation);
                }
            }
        }
    }

    /**
     * Clears the map except while recording, so a live path survives. The mic is set up only on
     * API 21 and above; below that it is hidden and disabled.
     */
    public void refresh() {
        if (getRecordingState() != RecordingState.RECORDING && map != null){
            map.clear();
        }
        if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
            if(micButton != null) {
                // TODO configure NLP
                config.setServiceUrl(getString(R.string.voice_service_url));
                micButton.initialize(config);
                micButton.setResultsListener(this);
                micButton.setVisibility(View.VISIBLE);
            }
        } else{
            if(micButton != null) {
                micButton.setVisibility(View.GONE);
                micButton.setEnabled(false);
            }
        }
    }

    /**
     * The map's setMyLocationEnabled throws SecurityException without location permission. So it
     * is called only when at least one location permission is granted; otherwise a warning is
     * logged.
     */
    private void setMyLocationEnabled(boolean enable) {
        int fineLocationPermission = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
        int coarseLocationPermission = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION);
        if (fineLocationPermission != PackageManager.PERMISSION_GRANTED &&
                coarseLocationPermission != PackageManager.PERMISSION_GRANTED) {
            log.warn("No location permission granted for maps!");
        } else {
            if (map != null) {
                map.setMyLocationEnabled(enable);
            }
        }
    }
}
