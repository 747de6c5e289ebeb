/*
 * Runs the app's main screen: a four-page pager (dashboard, ride list, ride map, settings) driven
 * by four toggle buttons, with a top bar showing the connected wheel's battery level and
 * connection state. Every page change goes through changeCurrentPage. It moves the pager, unchecks
 * the other toggles, picks a light or dark theme and refreshes the target page; switchTheme then
 * redraws the status icons. The rideHistoryMode flag marks the map as showing a saved ride rather
 * than normal navigation, which changes what a page change and the back key do. A broadcast
 * receiver, live only between onStart and onStop, turns wheel events, firmware-update prompts and
 * activation results into status-bar updates and chains of dialogs.
 */
package com.evtebex.electronwheel;

import android.app.Dialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.evtebex.electronwheel.bluetooth.EwMgrSvc;
import com.evtebex.electronwheel.ridelist.RideListFragment;
import com.evtebex.electronwheel.ridemap.DialogRideMapFragment;
import com.evtebex.electronwheel.sqlite.Segment;
import com.evtebex.electronwheel.util.AppEventLogger;
import com.evtebex.electronwheel.util.AwsServerApi;
import com.evtebex.electronwheel.util.NonSwipeableViewPager;
import com.evtebex.electronwheel.voice.BaseActivity;

import org.apache.log4j.Logger;

public class MainActivity extends BaseActivity {

    /**
     * Page ids double as pager positions: changeCurrentPage hands them straight to setCurrentItem,
     * and getFragment builds a fragment tag from them.
     */
    public static final int DASHBOARD_ID = 0;
    public static final int RIDE_LIST_ID = 1;
    public static final int RIDE_MAP_ID = 2;
    public static final int APP_SETTINGS_ID = 3;

    private static final String TAG = MainActivity.class.getSimpleName();
    private static final Logger log = AppEventLogger.getLogger(TAG);

    private TextView appTitleText;
    private ToggleButton dashboardBtn;
    private ToggleButton rideListBtn;
    private ToggleButton rideMapBtn;
    private ToggleButton settingsBtn;
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private NonSwipeableViewPager mViewPager;
    private ImageButton batteryBtn;
    private ImageButton connStatusBtn;
    private ProgressBar batteryLevelBar;
    /**
     * Both stay null until showFirmwareProgressDialog runs; updateFirmwareProgressDialog tests the
     * dialog field to ignore progress events when no upgrade dialog is open.
     */
    private ProgressBar firmwareProgressBar = null;
    private Dialog firmwareUpgradeProgressDialog = null;
    private RelativeLayout topContainer;
    private LinearLayout bottomContrainer;
    private AppManager mAppMgr;

    private static final String DISPLAY_MODE = "DISPLAY_MODE";
    /**
     * True while the map shows a saved segment opened by showRideMapFor. While it is set,
     * changeCurrentPage moves the pager but leaves toggles, theme and refreshes alone, and the
     * back key returns to the ride list instead of exiting.
     */
    private boolean rideHistoryMode = false;

    private static final String CURRENT_TAB = "CURRENT_TAB";
    /**
     * Kept in step with the pager by changeCurrentPage, so onSaveInstanceState can store the page
     * on screen.
     */
    private int currentPagePosition;

    /**
     * Read by updateConnectionStatus to choose between the dark and light icon sets; only
     * switchTheme changes it.
     */
    private Boolean usingDarkTheme = false;
    /**
     * Set only in onCreate, from the launch intent's "voice.enabled" extra; when true, every
     * onStart opens the map page.
     */
    private boolean openedByGoogleAssistant = false;
    /**
     * Makes the first onStart of a non-voice launch open the settings page; later restarts keep
     * whatever page was showing.
     */
    private boolean clickSettingsOnce = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Keeps the display from sleeping while this activity's window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Log.d(TAG, "onCreate()");
        mAppMgr = AppManager.getInstance();

        if (getIntent() != null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                openedByGoogleAssistant = extras.getBoolean("voice.enabled", false);
                log.info("App opened and triggered via voice command.");
            }
        }

        // The adapter learns whether the launch came from a voice command before any page is
        // built.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getFragmentManager(), openedByGoogleAssistant, getResources());

        mViewPager = (NonSwipeableViewPager) findViewById(R.id.viewPager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // With four pages and a limit of four, pages that are not on screen stay attached. That
        // lets changeCurrentPage refresh them and lets getFragment find them by tag without
        // visiting them first.
        mViewPager.setOffscreenPageLimit(4);

        batteryLevelBar = (ProgressBar) findViewById(R.id.progress_bar);
        batteryBtn = (ImageButton) findViewById(R.id.i_battery);
        connStatusBtn = (ImageButton) findViewById(R.id.i_connStatus);

        dashboardBtn = (ToggleButton) findViewById(R.id.b_dashboard);
        rideListBtn = (ToggleButton) findViewById(R.id.b_rideList);
        rideMapBtn = (ToggleButton) findViewById(R.id.b_rideMap);
        settingsBtn = (ToggleButton) findViewById(R.id.b_settings);

        appTitleText = (TextView) findViewById(R.id.app_title);

        topContainer = (RelativeLayout) findViewById(R.id.statusContainer);
        bottomContrainer = (LinearLayout) findViewById(R.id.menuContainer);

        // Both status icons play a fade on the title text instead of opening anything; see the two
        // listener fields below.
        batteryBtn.setOnClickListener(batteryStatusTextClickFade);
        connStatusBtn.setOnClickListener(conectionStatusTextClickFade);

        dashboardBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tab click clears history mode first so changeCurrentPage applies toggles,
                // theme and refresh for the new page. The true argument jumps without a scroll
                // animation.
                rideHistoryMode = false;
                changeCurrentPage(DASHBOARD_ID, true);
            }
        });
        rideListBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rideHistoryMode = false;
                changeCurrentPage(RIDE_LIST_ID, true);
            }
        });

        rideMapBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                rideHistoryMode = false;
                // The map tab goes through showMapNewRide, which also centres the map on the
                // user's current position.
                showMapNewRide();
            }
        });

        settingsBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                rideHistoryMode = false;
                changeCurrentPage(APP_SETTINGS_ID, true);
            }
        });

        log.info("Main activity created");

    } // end onCreate

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, not just the first one. A voice launch always lands on the map, and
        // otherwise settings is chosen once.
        if (openedByGoogleAssistant) {
            rideMapBtn.callOnClick();
        } else if (clickSettingsOnce) {
            settingsBtn.callOnClick();
            clickSettingsOnce = false;
        }

        // These four actions are exactly the ones bcastReceiver tests for; a new action needs
        // adding in both places.
        IntentFilter filter = new IntentFilter();
        filter.addAction("BLE_EW_EVENT");
        filter.addAction("PROMPT_TO_UPDATE_FIRMWARE");
        filter.addAction("PROMPT_TO_ACTIVATE_WHEEL");
        filter.addAction("NOTIFY_ACTIVATION_FAILED");
        // Only broadcasts from senders holding AppManager.APP_EVENT_PERMISSION are delivered. No
        // handler is given, so onReceive runs on the main thread.
        registerReceiver(bcastReceiver, filter, AppManager.APP_EVENT_PERMISSION, null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // The receiver is unregistered while stopped, so connection events can be missed; icons
        // are recomputed from AppManager each time the screen comes back.
        updateConnectionStatus();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onPause()
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
        // Paired with the registration in onStart, so a restarted screen handles each event once.
        try {
            unregisterReceiver(bcastReceiver);
        } catch (IllegalArgumentException e) {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; that case is only logged.
            Log.d(TAG, "Service not registered.", e);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onDestroy()
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy()");
        if (mAppMgr != null) {
            // Tears down the shared AppManager together with this activity; mAppMgr is null only
            // if onCreate did not reach getInstance.
            mAppMgr.onDestroy();
        }
        log.info("Main activity destroyed");
    }//end onDestroy

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {

        // Back from a saved-ride map returns to the ride list with a smooth scroll (false means
        // animate). Clearing the flag first lets changeCurrentPage reset toggles and theme.
        if (rideHistoryMode) {
            rideHistoryMode = false;
            changeCurrentPage(RIDE_LIST_ID, false);

        } else {
            // Any other back press ends the session: it drops the wheel connection, stops the BLE
            // service and finishes every activity in the task.
            mAppMgr.disconnectFromCurrentWheel();

            Intent stopBleServiceIntent = new Intent(this, EwMgrSvc.class);
            stopService(stopBleServiceIntent);
            finishAffinity();

            super.onBackPressed();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(outState);

        // Save the current display mode and tab
        outState.putBoolean(DISPLAY_MODE, rideHistoryMode);
        outState.putInt(CURRENT_TAB, currentPagePosition);
    }//end onSaveInstanceState

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);

        // Restore state members from saved instance
        rideHistoryMode = savedInstanceState.getBoolean(DISPLAY_MODE);
        // rideHistoryMode is restored before the page change, so a restored saved-ride map keeps
        // its toggles and theme untouched. For example, true with page 2 only moves the pager.
        int lastPage = savedInstanceState.getInt(CURRENT_TAB);
        changeCurrentPage(lastPage, true);
        // Battery bar state is not part of the saved state, so it is rebuilt from the connected
        // wheel.
        updateStatusBar();
    }// end onRestoreInstanceState

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Flush the temporary log file when the tech support request was cancelled
        if (requestCode == getResources().getInteger(R.integer.activity_result_tech_support)
                && resultCode == RESULT_CANCELED) {
            // Any other request code or result is ignored.
            AppEventLogger.flushTempAppLogsFile();
        }
    }

    /**
     * Dispatches each registered broadcast action to its handler on the main thread.
     */
    private BroadcastReceiver bcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Starting from an empty string lets a null intent or null action fall through every
            // branch instead of failing in equals.
            String intentAction = "";
            if (intent != null && intent.getAction() != null) {
                intentAction = intent.getAction();
            }

            if (intentAction.equals("BLE_EW_EVENT")) {
                onEwBleEvent(intent);

            } else if (intentAction.equals("PROMPT_TO_UPDATE_FIRMWARE")) {
                log.warn("Request to update firmware");
                showUpgradeFirmwarePrompt();

            } else if (intentAction.equals("PROMPT_TO_ACTIVATE_WHEEL")) {
                showWheelActivationPromptDialog();

            } else if (intentAction.equals("NOTIFY_ACTIVATION_FAILED")) {
                // Whatever text the sender put under "error" becomes the body of the failure
                // dialog.
                String errorMessage = intent.getStringExtra("error");
                showAutomaticActivationFailedDialog(errorMessage);
            }
        }
    };

    /**
     * Copies the connected wheel's battery level into the top progress bar. Levels of 20 or below
     * swap in the alternate drawable, so 20 uses progress_bar_alt and 21 uses progress_battery.
     * With no wheel the bar drops to 0 and keeps its last drawable.
     */
    void updateStatusBar() {

        ElectronWheel eWheel = mAppMgr.getWheelConnectedTo();

        if (eWheel != null) {
            int batteryLevel = eWheel.getBatteryLevel();
            batteryLevelBar.setProgress(batteryLevel);

            if (batteryLevel <= 20) {
                batteryLevelBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_bar_alt));
            } else { // > 20%
                batteryLevelBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_battery));
            }
        } else {
            batteryLevelBar.setProgress(0);
        }
    }//end updateStatusBar

    /**
     * Picks one of four icon pairs from two inputs: whether a wheel is connected and whether the
     * dark theme is active. It is called after every theme switch and connection-related event.
     */
    private void updateConnectionStatus() {
        // Tolerates a missing AppManager, which then counts as not connected.
        ElectronWheel eWheel = null;
        if (mAppMgr != null) {
            eWheel = mAppMgr.getWheelConnectedTo();
        }

        if (eWheel != null) {
            if (usingDarkTheme) {
                batteryBtn.setImageResource(R.drawable.dark_status_bar_battery_level_on);
                connStatusBtn.setImageResource(R.drawable.dark_status_bar_connected_true);

            } else {
                batteryBtn.setImageResource(R.drawable.status_bar_battery_level_on);
                connStatusBtn.setImageResource(R.drawable.status_bar_connected_true);
            }

        } else {
            if (usingDarkTheme) {
                batteryBtn.setImageResource(R.drawable.dark_status_bar_battery_level_off);
                connStatusBtn.setImageResource(R.drawable.dark_status_bar_connected_false);

            } else {
                batteryBtn.setImageResource(R.drawable.status_bar_battery_level_off);
                connStatusBtn.setImageResource(R.drawable.status_bar_connected_false);
            }
        }

    }//end updateConnectionStatus

    /**
     * Update the current page on the main screen
     *
     * @param pageIdx
     */
    private void changeCurrentPage(int pageIdx, boolean fastTransition) {
        // fastTransition is inverted into setCurrentItem's smoothScroll argument. true jumps
        // straight to the page, while false (back key, showRideMapFor) animates the scroll.
        log.debug("Changed page to " + String.valueOf(pageIdx));
        mViewPager.setCurrentItem(pageIdx, !fastTransition);
        // Recorded even in history mode, so a saved instance state restores the map page too.
        currentPagePosition = pageIdx;

        // Each branch below unchecks the three other toggles and leaves the target's own toggle as
        // the click left it.
        if (!rideHistoryMode) {
            if (pageIdx == RIDE_LIST_ID) {
                rideMapBtn.setChecked(false);
                settingsBtn.setChecked(false);
                dashboardBtn.setChecked(false);
                // The ride list is reloaded each time it is shown, so segments recorded meanwhile
                // appear.
                mSectionsPagerAdapter.getHistoryFragment().refresh();
                // set theme
                switchTheme(false);

            } else if (pageIdx == RIDE_MAP_ID) {
                rideListBtn.setChecked(false);
                settingsBtn.setChecked(false);
                dashboardBtn.setChecked(false);
                mSectionsPagerAdapter.getMapFragment().refresh();
                // set theme
                switchTheme(false);

            } else if (pageIdx == DASHBOARD_ID) {
                rideListBtn.setChecked(false);
                rideMapBtn.setChecked(false);
                settingsBtn.setChecked(false);
                // set theme
                switchTheme(true);
                mSectionsPagerAdapter.getDashboardFragment().refreshSettingsValues();

            } else { //settings
                rideListBtn.setChecked(false);
                rideMapBtn.setChecked(false);
                dashboardBtn.setChecked(false);
                // set theme
                switchTheme(false);
            }
        }
    }

    /**
     * The flag must be stored before updateConnectionStatus runs, because that method reads it to
     * choose dark or light icons.
     */
    private void switchTheme(boolean darkTheme) {
        usingDarkTheme = darkTheme;
        if (darkTheme) {
            topContainer.setBackgroundColor(getResources().getColor(R.color.black));
            bottomContrainer.setBackgroundColor(getResources().getColor(R.color.black));
        } else {
            topContainer.setBackgroundColor(getResources().getColor(R.color.grayLight));
            bottomContrainer.setBackgroundColor(getResources().getColor(R.color.grayLight));
        }
        // update status bar icons
        updateConnectionStatus();
    }

    /**
     * Fades the title in over one second showing the battery level, then fades it out over one
     * second and puts the app title back. The level is read when the fade-in starts, e.g. 57
     * becomes "57%"; with no wheel it shows the not-connected text.
     */
    View.OnClickListener batteryStatusTextClickFade = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        log.debug("Click battery status");
        Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setDuration(1000);

        Animation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setDuration(1000);

        appTitleText.startAnimation(fadeIn);
        fadeIn.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                ElectronWheel eWheel = mAppMgr.getWheelConnectedTo();
                if (eWheel != null) {
                    String batteryLevel = eWheel.getBatteryLevel() + "%";
                    appTitleText.setText(batteryLevel);
                } else {
                    appTitleText.setText(R.string.not_connected);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Chaining through onAnimationEnd makes the fade-out start only once the fade-in
                // has finished.
                appTitleText.startAnimation(fadeOut);
            }

        });

        fadeOut.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Restores the normal title once the status text has faded away.
                appTitleText.setText(R.string.app_title);
            }
        });

        }
    };

    /**
     * Same fade-in/fade-out sequence as the battery listener, but the title shows whether a wheel
     * is connected.
     */
    View.OnClickListener conectionStatusTextClickFade = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            log.debug("Click connection status");
            Animation fadeIn = new AlphaAnimation(0, 1);
            fadeIn.setDuration(1000);

            Animation fadeOut = new AlphaAnimation(1, 0);
            fadeOut.setDuration(1000);

            appTitleText.startAnimation(fadeIn);
            fadeIn.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    ElectronWheel eWheel = mAppMgr.getWheelConnectedTo();
                    if (eWheel != null) {
                        appTitleText.setText(R.string.connected);
                    } else {
                        appTitleText.setText(R.string.not_connected);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    appTitleText.startAnimation(fadeOut);
                }

            });

            fadeOut.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    appTitleText.setText(R.string.app_title);
                }
            });
        }
    };


    /**
     * Opens a saved segment on the map. History mode is set first, so the page change skips
     * toggles, theme and the map refresh, and the scroll is animated.
     */
    public void showRideMapFor(Segment segment) {
        rideHistoryMode = true;
        changeCurrentPage(RIDE_MAP_ID, false);

        // The map fragment is found by its pager tag and then switched to its saved-ride layout
        // for this segment.
        DialogRideMapFragment mapFragment = ((DialogRideMapFragment) getFragment(RIDE_MAP_ID));
        mapFragment.showSavedRideLayout(segment);
    }

    /**
     * Leaves rideHistoryMode as the caller set it; the map tab click clears it before calling
     * this. The page change uses a direct jump.
     */
    public void showMapNewRide() {
        changeCurrentPage(RIDE_MAP_ID, true);
        DialogRideMapFragment mapFragment = ((DialogRideMapFragment) getFragment(RIDE_MAP_ID));
        // Without the fragment the map cannot be centred, so the case is only logged.
        if (mapFragment != null) {
            mapFragment.showCurrentUserLocation();
        } else {
            log.error("Map fragment was null!");
        }
    }

    /**
     * @return segmentId
     */
    public long startNewSegment() {
        // Returns -1 unless a new segment is started. The ride list fragment creates it only when
        // there is no AppManager or the manager reports a connected wheel; otherwise no segment is
        // created.
        long segmentId = -1;
        if (mAppMgr == null || mAppMgr.getConnectedWheel() != null) {
            RideListFragment rideListFragment = ((RideListFragment) getFragment(RIDE_LIST_ID));
            segmentId = rideListFragment.startNewSegment();
        }
        return segmentId;
    }

    private Fragment getFragment(int fragmentPosition) {
        // Rebuilds the tag FragmentPagerAdapter gives each fragment it adds, made from the pager's
        // view id and the page position. findFragmentByTag returns null when no fragment carries
        // it.
        String tag = "android:switcher:" + R.id.viewPager + ":" + fragmentPosition;
        return getFragmentManager().findFragmentByTag(tag);
    }

    private void onEwBleEvent(Intent intent) {

        ElectronWheel eWheel;
        // Senders put an AppManager.EW_EVENT value under "BLE_EVENT_CODE".
        AppManager.EW_EVENT eventCode = (AppManager.EW_EVENT) intent.getSerializableExtra("BLE_EVENT_CODE");

        Log.v(TAG, "Got BLE event: " + eventCode.toString());

        switch (eventCode) {
            // A connection error is handled exactly like a disconnect: a toast and the icons
            // switched to the not-connected set.
            case CONN_ERROR:
            case DISCONNECTED:
                Toast.makeText(this, "Device Disconnected", Toast.LENGTH_LONG).show();
                updateConnectionStatus();
                break;
            // Connecting only shows a toast. The status icons switch to connected on INIT_DONE,
            // once the wheel has finished initialising.
            case CONNECTED:
                Toast.makeText(this, "Connected", Toast.LENGTH_LONG).show();
                break;

            case BATTERY_UPDATE:
                updateStatusBar();
                break;

            case INIT_DONE:
                updateConnectionStatus();
                eWheel = mAppMgr.getWheelConnectedTo();
                if (eWheel != null) {
                    // Trip recording starts only after initialisation completes and only if a
                    // wheel is still connected.
                    eWheel.beginTripRecording();
                }
                break;

            // Progress is read from the wheel object, not from the intent.
            case FIRMWARE_PROGRESS_UPDATE:
                updateFirmwareProgressDialog();
                break;

            case FIRMWARE_PROGRESS_FAILED:
                log.warn("Firmware progress failed");
                // Both firmware outcomes close the progress dialog, then redraw icons and battery
                // bar because the wheel state may have changed during the upgrade.
                cancelFirmwareProgessDialog(false);
                updateConnectionStatus();
                updateStatusBar();
                break;

            case FIRMWARE_PROGRESS_SUCCESS:
                log.warn("Firmware progress success");
                cancelFirmwareProgessDialog(true);
                updateConnectionStatus();
                updateStatusBar();
                break;

            case PEDAL_SENSOR_DETECT_BIT_HIGH:
                // The second argument carries the detect bit: true for the HIGH event, false for
                // the LOW event.
                mSectionsPagerAdapter.getSettingsFragment().updatePedalSensorLED(true, true);
                break;

            case PEDAL_SENSOR_DETECT_BIT_LOW:
                mSectionsPagerAdapter.getSettingsFragment().updatePedalSensorLED(true, false);
                break;

            default:
                break;

        }//end switch(eventCode)

        // Runs after every event, including unlisted ones, so the battery bar always reflects the
        // current wheel.
        updateStatusBar();
    }//end onEwBleEvent

    /*
     * Shows firmware upgrade prompt
     */
    private void showUpgradeFirmwarePrompt() {

        // Asks whether to upgrade the wheel firmware. The back key cannot dismiss it, the close
        // and No buttons just dismiss it, and Yes starts the update and opens the progress dialog.
        View dialoglayout = getLayoutInflater().inflate(R.layout.dialog_generic_two_choice, null);
        final Dialog dialog = new Dialog(this);
        dialog.setCancelable(false);
        dialog.setContentView(dialoglayout);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        ImageView closeBtn = (ImageView) dialoglayout.findViewById(R.id.b_close);
        closeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        TextView title = (TextView) dialoglayout.findViewById(R.id.t_title);
        title.setText(R.string.firmware_upgrade_prompt_title);

        TextView message = (TextView) dialoglayout.findViewById(R.id.t_msg);
        message.setText(R.string.firmware_upgrade_prompt_message);

        TextView noBtn = (TextView) dialoglayout.findViewById(R.id.b_left);
        noBtn.setText(R.string.btn_no);
        noBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        TextView yesBtn = (TextView) dialoglayout.findViewById(R.id.b_right);
        yesBtn.setText(R.string.btn_yes);
        yesBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The prompt is closed first, then the update is requested, then the progress
                // dialog opens to receive FIRMWARE_PROGRESS_UPDATE events.
                dialog.cancel();
                mAppMgr.startWheelFirmwareUpdate();
                showFirmwareProgressDialog();
            }
        });

        dialog.show();

    }//end showUpgradeFirmwarePrompt

    /**
     * Stores the dialog and its bar in fields so later broadcast events can update and close them.
     * It cannot be cancelled, so it stays up until cancelFirmwareProgessDialog closes it on a
     * success or failure event.
     */
    private void showFirmwareProgressDialog() {

        View dialoglayout = getLayoutInflater().inflate(R.layout.dialog_fimware_upgrade_progress, null);

        firmwareUpgradeProgressDialog = new Dialog(this);
        firmwareUpgradeProgressDialog.setContentView(dialoglayout);

        if (firmwareUpgradeProgressDialog.getWindow() != null) {
            firmwareUpgradeProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        firmwareUpgradeProgressDialog.setCancelable(false);

        firmwareProgressBar = (ProgressBar) dialoglayout.findViewById(R.id.progress_bar);
        // Starts at 0 until the first progress event reports the wheel's value.
        firmwareProgressBar.setProgress(0);

        firmwareUpgradeProgressDialog.show();
    }//end showFirmwareProgressDialog

    /**
     * Moves the progress bar to the wheel's reported upgrade progress. It does nothing when no
     * wheel is connected or no progress dialog is open.
     */
    private void updateFirmwareProgressDialog() {

        ElectronWheel eWheel = mAppMgr.getWheelConnectedTo();
        if (eWheel != null && firmwareUpgradeProgressDialog != null) {
            int progress = eWheel.getFirmwareUpgradeProgress();
            firmwareProgressBar.setProgress(progress);

            log.debug("Firmware update progress: " + String.valueOf(progress));
        }
    }//end updateFirmwareProgressDialog

    /**
     * Closes the progress dialog if one is open, then shows either a retry-later error message or
     * the success dialog, depending on success.
     */
    private void cancelFirmwareProgessDialog(boolean success) {

        log.warn("cancelFirmwareProgessDialog, success=" + success);
        if (firmwareUpgradeProgressDialog != null) {
            firmwareUpgradeProgressDialog.cancel();
            // A later result must not find this finished dialog.
            firmwareUpgradeProgressDialog = null;
        }

        if (!success) {

            View dialoglayout = getLayoutInflater().inflate(R.layout.dialog_generic_message, null);
            final Dialog dialog = new Dialog(this);
            dialog.setContentView(dialoglayout);

            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }

            ImageView closeBtn = (ImageView) dialoglayout.findViewById(R.id.b_close);
            closeBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }
            });

            TextView title = (TextView) dialoglayout.findViewById(R.id.t_title);
            title.setText("error");

            TextView message = (TextView) dialoglayout.findViewById(R.id.t_message);
            message.setText("There was a problem during the firmware upgrade process, please try again.");

            dialog.show();
        } else {

            // Only display success dialog
            log.warn("Showing firmware update success dialog.");
            showFirmwareUpdateSuccessfulDialog();
        }
    }//end cancelFirmwareProgessDialog

    /**
     * Tells the user the firmware was sent and that the wheel must be power-cycled. Unlike the
     * progress dialog, it can be dismissed with the back key.
     */
    private void showFirmwareUpdateSuccessfulDialog() {
        log.info("upgrade complete");
        View dialoglayout = getLayoutInflater().inflate(R.layout.dialog_generic_message, null);
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(dialoglayout);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        ImageView closeBtn = (ImageView) dialoglayout.findViewById(R.id.b_close);
        closeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        TextView title = (TextView) dialoglayout.findViewById(R.id.t_title);
        title.setText("upgrade complete");

        TextView message = (TextView) dialoglayout.findViewById(R.id.t_message);
        message.setText("The new firmware data has been sent to the wheel, please power the wheel off and back on for the changes to take effect.");

        dialog.setCancelable(true);
        dialog.show();
    }//end showFirmwareUpdateSuccessfulDialog

    /**
     * First step of activation, shown on PROMPT_TO_ACTIVATE_WHEEL: "activate" leads to the method
     * prompt, and "demo" leads to the demo-mode notice.
     */
    private void showWheelActivationPromptDialog() {
        final Dialog activateDialog;

        View dialoglayout = getLayoutInflater().inflate(R.layout.dialog_generic_two_choice, null);
        activateDialog = new Dialog(this);
        activateDialog.setContentView(dialoglayout);
        if (activateDialog.getWindow() != null) {
            activateDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        TextView title = (TextView) dialoglayout.findViewById(R.id.t_title);
        title.setText("activation");

        TextView message = (TextView) dialoglayout.findViewById(R.id.t_msg);
        message.setText(R.string.activate_dialog_message);

        ImageView closeBtn = (ImageView) dialoglayout.findViewById(R.id.b_close);
        closeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                activateDialog.cancel();
            }
        });

        // Activate now button
        TextView activateNow = (TextView) dialoglayout.findViewById(R.id.b_right);
        activateNow.setText(R.string.activate_dialog_activate);
        activateNow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The next dialog is shown before this one is cancelled; the same order is used in
                // the demo and enter-code buttons.
                showActivationMethodPrompt();
                activateDialog.cancel();
            }
        });

        // Demo mode button
        TextView demoBtn = (TextView) dialoglayout.findViewById(R.id.b_left);
        demoBtn.setText(R.string.activate_dialog_demo);
        demoBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showStayInDemoModeDialog();
                activateDialog.cancel();
            }
        });

        activateDialog.show();
    }//end showWheelActivationPromptDialog

    /**
     * Informational dialog only; staying in demo mode triggers no call to AppManager here.
     */
    private void showStayInDemoModeDialog() {

        View dialoglayout = getLayoutInflater().inflate(R.layout.dialog_generic_message, null);
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(dialoglayout);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        ImageView closeBtn = (ImageView) dialoglayout.findViewById(R.id.b_close);
        closeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        TextView title = (TextView) dialoglayout.findViewById(R.id.t_title);
        title.setText(R.string.demo_dialog_title);

        TextView message = (TextView) dialoglayout.findViewById(R.id.t_message);
        message.setText(R.string.demo_dialog_message);

        dialog.show();
    }//end showStayInDemoModeDialog

    /**
     * Second activation step, offering automatic activation through the server or manual entry of
     * an unlock code.
     */
    private void showActivationMethodPrompt() {
        View dialoglayout = getLayoutInflater().inflate(R.layout.dialog_generic_two_choice, null);
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(dialoglayout);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        ImageView closeBtn = (ImageView) dialoglayout.findViewById(R.id.b_close);
        closeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        TextView title = (TextView) dialoglayout.findViewById(R.id.t_title);
        title.setText(R.string.activate_method_dialog_title);

        TextView message = (TextView) dialoglayout.findViewById(R.id.t_msg);
        message.setText(R.string.activate_method_message);

        // Get automatic activation code
        TextView purchaseBtn = (TextView) dialoglayout.findViewById(R.id.b_right);
        purchaseBtn.setText(R.string.activate_method_automatic);
        purchaseBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Automatic activation sends the connected wheel's serial number to the server.
                // With no wheel nothing is sent and the dialog still closes; a failure reported by
                // NOTIFY_ACTIVATION_FAILED opens showAutomaticActivationFailedDialog.
                ElectronWheel eWheel = mAppMgr.getWheelConnectedTo();
                if (eWheel != null) {
                    String wheelSerialCode = eWheel.getSerialNumber();
                    AwsServerApi.sendWheelActivationRequest(getApplicationContext(), wheelSerialCode);
                }

                dialog.cancel();
            }
        });

        // Enter activation code
        TextView enterCodeBtn = (TextView) dialoglayout.findViewById(R.id.b_left);
        enterCodeBtn.setText(R.string.activate_method_enter);
        enterCodeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showEnterUnlockCodeDialog();
                dialog.cancel();
            }
        });

        dialog.show();
    }//end showActivationMethodPrompt

    /**
     * Reuses the serial-confirmation layout to collect an unlock code. Its b_demo button is
     * relabelled as the submit button.
     */
    private void showEnterUnlockCodeDialog() {

        View dialoglayout = getLayoutInflater().inflate(R.layout.dialog_confirm_serial, null);
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(dialoglayout);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        TextView title = (TextView) dialoglayout.findViewById(R.id.t_title);
        title.setText(R.string.enter_code_dialog_title);

        TextView textHelpMessage = (TextView) dialoglayout.findViewById(R.id.t_helpMsg);
        textHelpMessage.setText(R.string.enter_code_dialog_message);

        final EditText wheelUnlockField = (EditText) dialoglayout.findViewById(R.id.e_serialNumber);
        wheelUnlockField.setHint(R.string.enter_code_dialog_hint);

        TextView activateBtn = (TextView) dialoglayout.findViewById(R.id.b_demo);
        activateBtn.setText(R.string.enter_code_dialog_btn);
        activateBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The text is passed to AppManager exactly as typed, with no trimming or empty
                // check at this point.
                String unlockCode = wheelUnlockField.getText().toString();
                mAppMgr.submitWheelActivationCode(unlockCode);
                dialog.cancel();
            }
        });

        dialog.show();
    }//end showEnterUnlockCodeDialog

    /**
     * Shows the server-side activation failure, using the intent's "error" extra as the message
     * body.
     */
    private void showAutomaticActivationFailedDialog(String errorMessage) {

        View dialoglayout = getLayoutInflater().inflate(R.layout.dialog_generic_message, null);
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(dialoglayout);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        ImageView closeBtn = (ImageView) dialoglayout.findViewById(R.id.b_close);
        closeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        TextView title = (TextView) dialoglayout.findViewById(R.id.t_title);
        title.setText("wheel activation error");

        TextView message = (TextView) dialoglayout.findViewById(R.id.t_message);
        message.setText(errorMessage);

        dialog.show();
    }//end showAutomaticActivationFailedDialog

}//end class
