/*
 * Shows a connected wheel's speed, trip duration, distance and battery level on a dashboard, and
 * lets the rider pick an assist level. Views are bound once in onCreateView and reset to zero
 * values. onResume fetches the AppManager singleton and refreshes everything. A receiver
 * registered in onStart and unregistered in onStop turns each "BLE_EW_EVENT" broadcast into one of
 * three update methods. Each update method reads live state from the wheel that AppManager reports
 * as connected, and greys out views when no wheel is connected or no ride is being recorded.
 */
package com.evtebex.electronwheel.dashboard;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evtebex.electronwheel.AppManager;
import com.evtebex.electronwheel.ElectronWheel;
import com.evtebex.electronwheel.R;
import com.evtebex.electronwheel.bluetooth.EwBleDevice;

/**
 * Shows around-the-wheel status and settings information
 */
public class DashboardFragment extends Fragment {
    private static final String TAG = DashboardFragment.class.getSimpleName();

    private TextView t_battery_level;
    private ProgressBar progressBar;
    /**
     * Created in onCreate with no Looper argument, so it posts to the thread that ran onCreate,
     * which for a fragment is the main thread; updateBattery uses it for its UI changes.
     */
    private Handler progressBarHandler;
    private TextView t_speed_value;
    private TextView t_duration_unit;
    private TextView t_duration_value;
    private TextView t_distance_value;
    private ImageView batteryIcon;

    // assist level selection buttons
    private ImageButton b_off_assist;
    private ImageButton b_low_assist;
    private ImageButton b_normal_assist;
    private ImageButton b_high_assist;

    private TextView t_speed_unit;
    private TextView t_distance_unit;

    /**
     * Null until the first onResume; setTripMetrics checks for null because onCreateView calls it
     * before this is set.
     */
    private AppManager mAppMgr;

    /**
     * Stores the bundle with setArguments, so the framework can re-create the fragment with the
     * same arguments.
     */
    public static DashboardFragment newInstance(Bundle arguments) {
        DashboardFragment f = new DashboardFragment();
        f.setArguments(arguments);
        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressBarHandler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_dashboard, container, false);

        batteryIcon = (ImageView) rootView.findViewById(R.id.i_battery);

        b_off_assist = (ImageButton) rootView.findViewById(R.id.b_assistOff);
        b_low_assist = (ImageButton) rootView.findViewById(R.id.b_assistLow);
        b_normal_assist = (ImageButton) rootView.findViewById(R.id.b_assistNormal);
        b_high_assist = (ImageButton) rootView.findViewById(R.id.b_assistHigh);
        t_speed_value = (TextView) rootView.findViewById(R.id.t_speed_value);

        t_duration_value = (TextView) rootView.findViewById(R.id.t_duration_value);
        t_duration_unit = (TextView) rootView.findViewById(R.id.t_duration_unit);
        t_distance_value = (TextView) rootView.findViewById(R.id.t_distance_value);

        t_battery_level = (TextView) rootView.findViewById(R.id.t_battery_value);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);

        t_speed_unit = (TextView) rootView.findViewById(R.id.t_speed_unit);
        t_distance_unit = (TextView) rootView.findViewById(R.id.t_distance_unit);

        // All four buttons share one listener, which tells them apart by comparing the clicked
        // view with these fields.
        b_off_assist.setOnClickListener(onSetAssistLevel);
        b_low_assist.setOnClickListener(onSetAssistLevel);
        b_normal_assist.setOnClickListener(onSetAssistLevel);
        b_high_assist.setOnClickListener(onSetAssistLevel);

        // Null matches no button, so setAssistBtnBorder falls to its last branch and shows all
        // four buttons unselected.
        setAssistBtnBorder(null);
        progressBar.setProgress(0);

        // mAppMgr may still be null here, so these zeros are formatted as metric values.
        setTripMetrics(0d, 0d, 0d, 0d);

        // updateBattery only posts its work, so "0%" and the empty bar appear after this method
        // returns, once the main looper runs the message.
        updateBattery(0);

        // Prevent the screen from dimming or locking while this app is visible.
        getActivity().getWindow().getDecorView().setKeepScreenOn(true);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        // Must match the action string compared in onReceive.
        filter.addAction("BLE_EW_EVENT");
        // Only senders holding AppManager.APP_EVENT_PERMISSION can reach this receiver; the null
        // scheduler makes onReceive run on the main thread.
        getActivity().registerReceiver(bleEwEventBroadcastReceiver, filter, AppManager.APP_EVENT_PERMISSION, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        mAppMgr = AppManager.getInstance();

        // The values are formatted by setTripMetrics using displayImperialUnits, so the unit
        // labels below follow the same setting as the numbers.
        refreshSettingsValues();

        if (mAppMgr.displayImperialUnits()) {
            t_speed_unit.setText("mph");
            t_distance_unit.setText("miles");
        } else {
            t_speed_unit.setText("km/h");
            t_distance_unit.setText("km");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Must stay paired with the registration in onStart, because unregistering a receiver that
        // is not registered throws IllegalArgumentException.
        getActivity().unregisterReceiver(bleEwEventBroadcastReceiver);
    }

    /**
     * Update a ui element to indicate enabled state
     *
     * @param view a UI element
     */
    private void updateUI(View view) {
        // Unlike setViewEnabled, this leaves the enabled state as it is and only sets the alpha
        // from it: full opacity when enabled, half when disabled.
        if (view != null) {
            if (view.isEnabled()) {
                view.setAlpha(1.0f);
            } else {
                view.setAlpha(0.5f);
            }
        }
    }

    // receives broadcast wheel events
    private BroadcastReceiver bleEwEventBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The empty default lets the equals call below work when the intent or its action is
            // missing.
            String intentAction = "";
            if (intent != null && intent.getAction() != null) {
                intentAction = intent.getAction();
            }

            if (intentAction.equals("BLE_EW_EVENT")) {
                Log.v(TAG, "Update dashboard values.");
                // Senders must put a non-null EW_EVENT under "BLE_EVENT_CODE", since a switch on a
                // null enum throws NullPointerException.
                AppManager.EW_EVENT ew_event = (AppManager.EW_EVENT) intent.getSerializableExtra("BLE_EVENT_CODE");

                switch (ew_event) {
                    // A connection change refreshes all three groups, because every group's
                    // enabled state depends on whether a wheel is connected.
                    case CONNECTED:
                    case DISCONNECTED: {
                        Log.d(TAG, "Device connection state changed.");
                        refreshSettingsValues();
                        break;
                    }

                    // Both events only re-read the assist level; battery and trip views are left
                    // alone.
                    case ASSIST_LEVEL_UPDATE:
                    case SETTINGS_UPDATED: {
                        Log.d(TAG, "Assist level changed.");
                        onAssistLevelChanged();
                        break;
                    }

                    case TRIP_METRICS_UPDATED: {
                        onTripMetricsChanged();
                        break;
                    }
                    case BATTERY_UPDATE: {
                        Log.v(TAG, "Battery updated.");
                        onBatteryLevelChanged();
                        break;
                    }
                    // Any other event code is only logged.
                    default: {
                        Log.v(TAG, "Unhandled BLE event: " + ew_event);
                    }
                }
            }
        }
    };

    /**
     * Handler for the ride detail info bar.
     * Until the ride is in progress, some indicators are disabled
     */
    private void onTripMetricsChanged() {
        Log.v(TAG, "onTripMetricsChanged");

        /**
         * objects from the selected device
         */
        double speedKmph = 0d,
                tripDistanceMeters = 0d,
                currentIncline = 0d,
                tripDurationSeconds = 0d;
        // These defaults stand when no wheel is connected: all values zero, no recording, and
        // pedal detection off.
        boolean isRecording = false;
        boolean pedalSensorDetectEnabled = false;

        // The cast requires the connected wheel to be an EwBleDevice; any other ElectronWheel
        // subtype would throw ClassCastException here.
        EwBleDevice eWheel = ((EwBleDevice) mAppMgr.getWheelConnectedTo());
        if (eWheel != null) {

            isRecording = eWheel.isRecordingBikeRide();
            speedKmph = eWheel.getCurrentSpeed();
            pedalSensorDetectEnabled = eWheel.isPedalSensorDetectEnabled();
            // Incline, duration and distance are read only while a ride is recorded and stay zero
            // otherwise, while speed is shown whenever a wheel is connected.
            if (isRecording) {
                currentIncline = eWheel.getCurrentIncline();
                tripDurationSeconds = eWheel.getTripDuration();
                tripDistanceMeters = eWheel.getTripDistance();
            }
        }

        // Converts seconds to minutes, for example 330 s becomes 5.5 and is shown as "5.5". The
        // incline is passed along but setTripMetrics does not display it.
        setTripMetrics(speedKmph, tripDistanceMeters, tripDurationSeconds / 60d, currentIncline);

        int fontColor = getResources().getColor(R.color.map_stat_speed);
        // The speed text takes the disabled colour whenever the pedal sensor detection is on,
        // even if a wheel is connected.
        if (pedalSensorDetectEnabled) {
            fontColor = getResources().getColor(R.color.map_stat_speed_disabled);
        }
        t_speed_unit.setTextColor(fontColor);
        t_speed_value.setTextColor(fontColor);

        // Set "Enabled" status of context-sensitive UI elements
        setViewEnabled(t_speed_unit, eWheel != null);
        setViewEnabled(t_speed_value, eWheel != null);

        // Duration and distance follow the recording state, so they stay greyed out while a wheel
        // is connected but no ride is recorded.
        setViewEnabled(t_duration_unit, isRecording);
        setViewEnabled(t_distance_unit, isRecording);
        setViewEnabled(t_duration_value, isRecording);
        setViewEnabled(t_distance_value, isRecording);
    }

    // Sends the selected assistance level to the connected wheel
    View.OnClickListener onSetAssistLevel = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The listener is set only on the four ImageButtons, so this cast holds.
            ImageButton btn = (ImageButton) v;

            // The highlight changes before the checks below, so the tapped button shows as
            // selected even when no wheel is connected and nothing is sent.
            setAssistBtnBorder(btn);
            if (mAppMgr != null) {
                ElectronWheel eWheel = mAppMgr.getWheelConnectedTo();
                if (eWheel != null) {
                    if (btn.equals(b_off_assist)) {
                        eWheel.setAssistlevel(ElectronWheel.ASSIST_LEVEL.OFF);
                    } else if (btn.equals(b_low_assist)) {
                        eWheel.setAssistlevel(ElectronWheel.ASSIST_LEVEL.LOW);
                    } else if (btn.equals(b_normal_assist)) {
                        eWheel.setAssistlevel(ElectronWheel.ASSIST_LEVEL.NORMAL);
                    } else {
                        // Any button other than the first three falls here; of the four registered
                        // buttons, only b_high_assist does.
                        eWheel.setAssistlevel(ElectronWheel.ASSIST_LEVEL.HIGH);
                    }
                }
            }
        }
    };

    /**
     * Update Assistance Mode Selection UI
     */
    private void onAssistLevelChanged() {
        // Finds out whether this runs on the main thread. API 23 and later ask the main Looper
        // directly, and older versions compare threads. The result is only logged.
        boolean isUiThread = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            isUiThread = Looper.getMainLooper().isCurrentThread();
        } else if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            isUiThread = true;
        }
        Log.d(TAG, "onAssistLevelChanged at UI level: " + isUiThread);

        ElectronWheel eWheel = mAppMgr.getWheelConnectedTo();
        // The assist buttons can be tapped only while a wheel is connected.
        setViewEnabled(b_off_assist, eWheel != null);
        setViewEnabled(b_low_assist, eWheel != null);
        setViewEnabled(b_normal_assist, eWheel != null);
        setViewEnabled(b_high_assist, eWheel != null);


        // The highlight follows the level the wheel reports. If no wheel is connected, or the
        // level matches none of the four, the current highlight is left as it is.
        if (eWheel != null) {
            ElectronWheel.ASSIST_LEVEL aLevel = eWheel.getAssistLevel();
            if (aLevel == ElectronWheel.ASSIST_LEVEL.HIGH) {
                if (!b_high_assist.isEnabled()) {
                    Log.w(TAG, "High assist level confirmed but not selected.");
                }
                setAssistBtnBorder(b_high_assist);
            } else if (aLevel == ElectronWheel.ASSIST_LEVEL.NORMAL) {
                if (!b_normal_assist.isEnabled()) {
                    Log.w(TAG, "Normal assist level confirmed but not selected.");
                }
                setAssistBtnBorder(b_normal_assist);
            } else if (aLevel == ElectronWheel.ASSIST_LEVEL.LOW) {
                if (!b_low_assist.isEnabled()) {
                    Log.w(TAG, "Low assist level confirmed but not selected.");
                }
                setAssistBtnBorder(b_low_assist);
            } else if (aLevel == ElectronWheel.ASSIST_LEVEL.OFF) {
                if (!b_off_assist.isEnabled()) {
                    Log.w(TAG, "No assist level confirmed but not selected.");
                }
                setAssistBtnBorder(b_off_assist);
            }
        } else {
            Log.w(TAG, "No connected device - can't read ewheel level.");
        }

    }

    /**
     * Update battery level UI
     */
    private void onBatteryLevelChanged() {
        // Guards calls made before onCreateView has bound the views.
        if (t_battery_level != null) {
            ElectronWheel eWheel = mAppMgr.getWheelConnectedTo();
            int batteryLevel = 0;
            if (eWheel != null) {
                batteryLevel = eWheel.getBatteryLevel();

                Log.v(TAG, "battery level: " + batteryLevel);
                // 20 or below picks the alternate drawable, for example 20 gives progress_bar_alt
                // and 21 gives progress_battery. With no wheel the drawable is not touched, so the
                // bar keeps its last look while showing 0.
                if (batteryLevel <= 20) {
                    progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_bar_alt));
                } else {
                    progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_battery));
                }
            }

            // Renders, for example, 45 as "45%"; the same value also drives the progress bar.
            t_battery_level.setText(String.format("%d%%", batteryLevel));
            progressBar.setProgress(batteryLevel);

            setViewEnabled(batteryIcon, eWheel != null);
            setViewEnabled(progressBar, eWheel != null);
            setViewEnabled(t_battery_level, eWheel != null);
        }
    }


    /**
     * Set the enabled state of a UI resource
     *
     * @param v       a UI view
     * @param enabled requested state
     */
    private void setViewEnabled(View v, boolean enabled) {
        // A null view is ignored; disabled views are drawn at half opacity so the state is
        // visible.
        if (v != null) {
            v.setEnabled(enabled);
            if (enabled) {
                v.setAlpha(1.0f);
            } else {
                v.setAlpha(0.5f);
            }
        }
    }

    /**
     * Update UI to reflect device settings
     */
    public void refreshSettingsValues() {
        // Calls all three updaters, so every view group gets both its values and its enabled state
        // from the current wheel connection.
        onAssistLevelChanged();
        onBatteryLevelChanged();
        onTripMetricsChanged();
    }

    private double toMiles(double meters) {
        // Uses 0.000621371 miles per metre, for example 5000 m gives about 3.107 and is shown as
        // "3.1".
        return meters * 0.000621371d;
    }

    private double kmphToMph(double kmph) {
        // Uses 0.621371 mph per km/h, for example 25 km/h gives about 15.53 and is shown as "16"
        // by the "%.0f" format.
        return kmph * 0.621371d;
    }

    private void setTripMetrics(double speedKmph, double distanceMeters, double durationMins, double incline) {

        String distanceFormat = "%.1f";
        String speedFormat = "%.0f";
        String durationFormat = "%.1f";

        double speed = speedKmph;
        // Converts metres to kilometres, for example 2500 m gives 2.5; it is replaced by miles
        // below when imperial units are chosen.
        double distance = distanceMeters / 1000;

        // The null check lets this run from onCreateView before onResume has set mAppMgr; metric
        // is used in that case.
        if (mAppMgr != null && mAppMgr.displayImperialUnits()) {
            distance = toMiles(distanceMeters);
            speed = kmphToMph(speedKmph);
        }

        // String.format uses the default locale, so the decimal separator can be a comma. Speed
        // has no decimals (12.6 becomes "13"), while duration and distance keep one.
        t_speed_value.setText(String.format(speedFormat, speed));
        t_duration_value.setText(String.format(durationFormat, durationMins));
        t_distance_value.setText(String.format(distanceFormat, distance));

    }


    /**
     * Uses the same 20-percent threshold as onBatteryLevelChanged, but always sets the drawable,
     * even for 0, and does not change any enabled state. The update runs later, on the handler's
     * thread.
     */
    private void updateBattery(final int batteryLevel) {
        // Post the UI update to the handler's thread
        progressBarHandler.post(new Runnable() {
            @Override
            public void run() {
                if (batteryLevel <= 20) {
                    progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_bar_alt));
                } else {
                    progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_battery));
                }

                t_battery_level.setText(String.format("%d%%", batteryLevel));
                progressBar.setProgress(batteryLevel);
            }
        });
    }

    /**
     * Shows the "on" image for exactly the button passed in and "off" for the other three,
     * comparing by reference. Any other argument, including null, shows all four off.
     */
    private void setAssistBtnBorder(ImageButton btn) {

        if (btn == b_off_assist) {
            b_off_assist.setImageResource(R.drawable.off_on);
            b_low_assist.setImageResource(R.drawable.low_off);
            b_normal_assist.setImageResource(R.drawable.normal_off);
            b_high_assist.setImageResource(R.drawable.high_off);
        } else if (btn == b_low_assist) {
            b_off_assist.setImageResource(R.drawable.off_off);
            b_low_assist.setImageResource(R.drawable.low_on);
            b_normal_assist.setImageResource(R.drawable.normal_off);
            b_high_assist.setImageResource(R.drawable.high_off);
        } else if (btn == b_normal_assist) {
            b_off_assist.setImageResource(R.drawable.off_off);
            b_low_assist.setImageResource(R.drawable.low_off);
            b_normal_assist.setImageResource(R.drawable.normal_on);
            b_high_assist.setImageResource(R.drawable.high_off);
        } else if (btn == b_high_assist) {
            b_off_assist.setImageResource(R.drawable.off_off);
            b_low_assist.setImageResource(R.drawable.low_off);
            b_normal_assist.setImageResource(R.drawable.normal_off);
            b_high_assist.setImageResource(R.drawable.high_on);
        } else {
            b_off_assist.setImageResource(R.drawable.off_off);
            b_low_assist.setImageResource(R.drawable.low_off);
            b_normal_assist.setImageResource(R.drawable.normal_off);
            b_high_assist.setImageResource(R.drawable.high_off);
        }

    }

}
