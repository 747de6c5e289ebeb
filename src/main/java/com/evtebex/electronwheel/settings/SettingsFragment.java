/*
 * Runs the settings screen for an electric wheel reached over Bluetooth LE: connecting and
 * disconnecting, calibration, assist level, pedal side, the pedal-sensor switch, the tutorial
 * video and the support email. Views are bound in onCreateView, and each button carries a SETTING
 * tag that one of two click listeners switches on: one acts on the wheel or opens a dialog, the
 * other shows help text. onStart fetches the AppManager singleton and registers a broadcast
 * receiver, and onResume relies on that having already happened. Scan results and wheel events
 * arrive as broadcasts while the fragment is started, and they drive the device list,
 * updateConnectionState and refreshSettingsValues.
 */
package com.evtebex.electronwheel.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evtebex.electronwheel.AppManager;
import com.evtebex.electronwheel.AppManager.EW_EVENT;
import com.evtebex.electronwheel.ElectronWheel;
import com.evtebex.electronwheel.ElectronWheel.ASSIST_LEVEL;
import com.evtebex.electronwheel.ElectronWheel.PEDAL_LOCATION;
import com.evtebex.electronwheel.R;
import com.evtebex.electronwheel.TutorialVideoPlayer;
import com.evtebex.electronwheel.bluetooth.EwBleDevice;
import com.evtebex.electronwheel.dialogs.CalibrationDialogFragment;
import com.evtebex.electronwheel.util.AppEventLogger;
import com.evtebex.electronwheel.util.IntentUtils;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class SettingsFragment extends Fragment {

    /**
     * Button tags that both click listeners switch on. Several buttons share one value, such as
     * the four assist buttons, so handlers compare the view itself to tell them apart. Only the
     * help listener has an ITEM_LOCK branch.
     */
    private enum SETTING { ITEM_CONNECT, ITEM_CALIBRATE, ITEM_ASSIST, ITEM_PEDAL, ITEM_LOCK, ITEM_TUTORIAL}

    private static final String TAG = SettingsFragment.class.getSimpleName();
	/**
	 * Most events go through this logger. A few lines use android.util.Log with the same TAG
	 * instead.
	 */
	private static final Logger log = AppEventLogger.getLogger(TAG);
    
	/**
	 * Creates the fragment with no arguments Bundle, so no state is passed in at creation.
	 */
	public static SettingsFragment newInstance() {
        SettingsFragment fragment = new SettingsFragment();
        return fragment;
    }
	
	/**
	 * Android recreates fragments through a public no-argument constructor, so this constructor
	 * must stay.
	 */
	public SettingsFragment() {
		
	}

    /**
     * Both are opened in onCreateView from the app's named private preferences file.
     */
    SharedPreferences sharedpreferences;
    SharedPreferences.Editor prefsEditor;

    SwitchCompat pedalDetectSwitch;
	TextView t_connectedTitle;
	TextView t_calibratedTitle;
	TextView t_assistTitle;
    TextView t_pedalTitle;
    TextView pedalDetectSwitchTitle;
    ImageView pedalSensorLED;
	
	ImageButton connectBtn;
	ImageButton connectHelpBtn;
	ImageButton calibrateBtn;
	ImageButton calibrateHelpBtn;		
	ImageButton assistHelpBtn;	
	ImageButton pedalInsideBtn;
	ImageButton pedalOutsideBtn;
	ImageButton pedalHelpBtn;
    ImageButton assistOffBtn;
    ImageButton assistLowBtn;
    ImageButton assistNormalBtn;
    ImageButton assistHighBtn;
    ImageButton tutorialHelpBtn;
    ImageButton tutorialPlayBtn;
	ImageButton techSupportBtn;
	
	/**
	 * Assigned in onStart, not in onCreateView. It stays null until then, which is why the pedal
	 * switch listener checks it before use.
	 */
	private AppManager mAppMgr;
    /**
     * Created in onCreateView on the UI thread, and used only to delay closing the wheel picker
     * after a tap.
     */
    private Handler mHandler;
	
	// Temp list of found BLE devices
	ArrayList<String> visibleWheelNames;
	/**
	 * Backs the picker's ListView. clear() and add() on the adapter change visibleWheelNames, the
	 * list it wraps.
	 */
	ArrayAdapter<String> wheelListAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {    	
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        sharedpreferences = getActivity().getSharedPreferences(getString(R.string.shared_preferences), Context.MODE_PRIVATE);
        prefsEditor = sharedpreferences.edit();

        pedalDetectSwitchTitle = (TextView) rootView.findViewById(R.id.pedal_sensor_detect_label);
        pedalDetectSwitch = (SwitchCompat) rootView.findViewById(R.id.pedal_sensor_detect_switch);

        t_connectedTitle = (TextView) rootView.findViewById(R.id.t_connectTitle);
    	t_calibratedTitle = (TextView) rootView.findViewById(R.id.t_calibrateTitle);
    	t_assistTitle = (TextView) rootView.findViewById(R.id.t_assistTitle);
    	t_pedalTitle = (TextView) rootView.findViewById(R.id.t_pedalTitle);
    	
    	connectBtn = (ImageButton) rootView.findViewById(R.id.b_connect);
        // The tag tells the shared action listener which setting row was tapped.
        connectBtn.setTag(SETTING.ITEM_CONNECT);
        connectBtn.setOnClickListener(onSettingActionClickListener);

        calibrateBtn = (ImageButton) rootView.findViewById(R.id.b_calibrate);
        calibrateBtn.setTag(SETTING.ITEM_CALIBRATE);
        calibrateBtn.setOnClickListener(onSettingActionClickListener);

        assistOffBtn = (ImageButton) rootView.findViewById(R.id.b_assistOff);
        // All four assist buttons get the same tag. The action listener then picks the level by
        // comparing which button instance was clicked.
        assistOffBtn.setTag(SETTING.ITEM_ASSIST);
        assistOffBtn.setOnClickListener(onSettingActionClickListener);

        assistLowBtn = (ImageButton) rootView.findViewById(R.id.b_assistLow);
        assistLowBtn.setTag(SETTING.ITEM_ASSIST);
        assistLowBtn.setOnClickListener(onSettingActionClickListener);

        assistNormalBtn = (ImageButton) rootView.findViewById(R.id.b_assistNormal);
        assistNormalBtn.setTag(SETTING.ITEM_ASSIST);
        assistNormalBtn.setOnClickListener(onSettingActionClickListener);

        assistHighBtn = (ImageButton) rootView.findViewById(R.id.b_assistHigh);
        assistHighBtn.setTag(SETTING.ITEM_ASSIST);
        assistHighBtn.setOnClickListener(onSettingActionClickListener);

        pedalInsideBtn = (ImageButton) rootView.findViewById(R.id.b_pedalInside);
        pedalInsideBtn.setTag(SETTING.ITEM_PEDAL);
        pedalInsideBtn.setOnClickListener(onSettingActionClickListener);


        pedalOutsideBtn = (ImageButton) rootView.findViewById(R.id.b_pedalOutside);
        pedalOutsideBtn.setTag(SETTING.ITEM_PEDAL);
        pedalOutsideBtn.setOnClickListener(onSettingActionClickListener);

        // Help buttons reuse the row tags but use the help listener, so the same tag value selects
        // help text here instead of an action.
        connectHelpBtn = (ImageButton) rootView.findViewById(R.id.b_connectHelp);
        connectHelpBtn.setTag(SETTING.ITEM_CONNECT);
        connectHelpBtn.setOnClickListener(onHelpBtnClickListener);

        calibrateHelpBtn = (ImageButton) rootView.findViewById(R.id.b_calibrateHelp);
        calibrateHelpBtn.setTag(SETTING.ITEM_CALIBRATE);
        calibrateHelpBtn.setOnClickListener(onHelpBtnClickListener);

        assistHelpBtn = (ImageButton) rootView.findViewById(R.id.b_assistHelp);
        assistHelpBtn.setTag(SETTING.ITEM_ASSIST);
        assistHelpBtn.setOnClickListener(onHelpBtnClickListener);

        pedalHelpBtn = (ImageButton) rootView.findViewById(R.id.b_pedalHelp);
        pedalHelpBtn.setTag(SETTING.ITEM_PEDAL);
        pedalHelpBtn.setOnClickListener(onHelpBtnClickListener);

        tutorialHelpBtn = (ImageButton) rootView.findViewById(R.id.b_tutorialHelp);
        tutorialHelpBtn.setTag(SETTING.ITEM_TUTORIAL);
        tutorialHelpBtn.setOnClickListener(onHelpBtnClickListener);

        tutorialPlayBtn = (ImageButton) rootView.findViewById(R.id.b_playTutorial);
        tutorialPlayBtn.setTag(SETTING.ITEM_TUTORIAL);
        // The play button goes through the action listener, whose ITEM_TUTORIAL branch opens the
        // video activity. The help button with the same tag shows text instead.
        tutorialPlayBtn.setOnClickListener(onSettingActionClickListener);

        techSupportBtn = (ImageButton) rootView.findViewById(R.id.b_techSupport);
        // This button has no tag because its listener never reads one.
        techSupportBtn.setOnClickListener(onEmailSupportClick);

        pedalSensorLED = (ImageView) rootView.findViewById(R.id.pedal_sensor_led);
        // Sets the LED's first visibility from the switch's state as inflated.
        // updateConnectionState sets it again later from the connection state.
        pedalSensorLED.setVisibility(pedalDetectSwitch.isChecked() ? View.VISIBLE : View.INVISIBLE);
    	
    	// Init ArrayAdapter and ListView for available BLE devices
    	mHandler = new Handler();
    	visibleWheelNames = new ArrayList<String>();
    	// android.R.id.text1 names the TextView inside list_item_wheel that the adapter fills with
    	// each device name.
    	wheelListAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.list_item_wheel,
                android.R.id.text1, visibleWheelNames);
    	
    	// Make sure the correct button borders are marked 
    	setAssistBtnBorder(null);
        // With null, the pedal row falls into the clearing branch, so both pedal images start in
        // their "off" state.
        setPedalBtnBorder(null);

        // A toggle reaches the wheel only when one is connected. Without a connection it shows a
        // toast, and the switch keeps its new checked state while the LED stays as it was.
        pedalDetectSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
                // Guards against toggles arriving before onStart has assigned mAppMgr.
                if(mAppMgr != null){
                    EwBleDevice wheel = mAppMgr.getConnectedWheel();
                    if(wheel == null){
                        Toast.makeText(getActivity(), "Not connected", Toast.LENGTH_LONG).show();
                    }else{
                        if(isChecked){
                            log.info("User enabled pedal detect sensor.");
                            pedalSensorLED.setVisibility(View.VISIBLE);
                        }else{
                            log.info("User disabled pedal detect sensor.");
                            pedalSensorLED.setVisibility(View.INVISIBLE);
                        }
                        // The LED is updated before the wheel is told, so the screen reflects the
                        // choice even if the wheel call does something slow.
                        wheel.setPedalSensorDetectEnabled(isChecked);
                    }
                }
            }
        });

        return rootView;
    }	
    
    @Override
    public void onResume() { 	
    	super.onResume();
        // Highlights the wheel's current values first. updateConnectionState then clears those
        // highlights again unless the wheel is both connected and operational.
        refreshSettingsValues();
        // "Connected" here means getWheelConnectedTo() is non-null. Whether the wheel is
        // operational is checked separately inside updateConnectionState through
        // getConnectedWheel().
        updateConnectionState(mAppMgr.getWheelConnectedTo() != null);
    }
    
   @Override
    public void onStart(){
    	super.onStart();
    	// Fetched here rather than in onCreateView. onResume and every listener depend on onStart
    	// having run first.
    	mAppMgr = AppManager.getInstance();    	
    	
    	// Listen for when bluetooth device list is received 
    	IntentFilter filter = new IntentFilter();
    	// onReceive acts only on the scan device-list and wheel-event actions. Other actions
    	// matching this filter pass through without effect.
    	filter.addAction("BLE_EW_EVENT");
        filter.addAction("BLE_SCAN_DEVICE_LIST");
        filter.addAction("BLE_SCAN_COMPLETE");
    	filter.addAction(getString(R.string.location_update));
    	// Only broadcasters holding APP_EVENT_PERMISSION are delivered. The null scheduler means
    	// onReceive runs on the main thread, so it may touch views directly.
    	getActivity().registerReceiver(bcastReceiver, filter, AppManager.APP_EVENT_PERMISSION, null);
    }
   
    @Override
    public void onStop(){
    	super.onStop();   		
    	// Pairs with the registration in onStart. Events sent while stopped are missed, and the
    	// refresh in onResume catches the screen up afterwards.
    	getActivity().unregisterReceiver(bcastReceiver); 
    }   
    
    /**
     * Maps the wheel's stored values to highlighted buttons. Any pedal location other than INSIDE
     * highlights the outside button.
     */
    private void refreshSettingsValues(){
    	ElectronWheel eWheel = mAppMgr.getWheelConnectedTo();
    	if(eWheel != null){    		
    		ASSIST_LEVEL aLevel = eWheel.getAssistLevel();
    		// An assist level outside these four leaves the assist images unchanged.
    		if(aLevel == ASSIST_LEVEL.HIGH){
    			setAssistBtnBorder(assistHighBtn);
    		}else if(aLevel == ASSIST_LEVEL.NORMAL){
    			setAssistBtnBorder(assistNormalBtn);
    		}else if(aLevel == ASSIST_LEVEL.LOW){
    			setAssistBtnBorder(assistLowBtn);
    		}else if(aLevel == ASSIST_LEVEL.OFF){
    			setAssistBtnBorder(assistOffBtn);
    		}
    		
    		PEDAL_LOCATION location = eWheel.getPedalPosition();
    		if(location == PEDAL_LOCATION.INSIDE){
    			setPedalBtnBorder(pedalInsideBtn);
    		}else{
    			setPedalBtnBorder(pedalOutsideBtn);
    		}
    	}else{
    		// With no wheel the current images are left as they are, and updateConnectionState
    		// decides whether to clear them.
    		log.debug("Can't refresh values, no connected wheel");
    	}
    }
    
    /**
     * Changes clickability and opacity together for the calibrate, assist and pedal buttons.
     * Connect, help, tutorial and support buttons are never disabled here, so connecting stays
     * possible while the others are greyed out.
     */
    private void toggleSettingBtnEnabled(float alpha, boolean enabled){
        log.info("Toggle setting button enabled: " + enabled);
    	calibrateBtn.setClickable(enabled);
    	calibrateBtn.setAlpha(alpha);
    	assistHighBtn.setClickable(enabled);
    	assistHighBtn.setAlpha(alpha);
    	assistNormalBtn.setClickable(enabled);
    	assistNormalBtn.setAlpha(alpha);
    	assistLowBtn.setClickable(enabled);
    	assistLowBtn.setAlpha(alpha);
        assistOffBtn.setClickable(enabled);
        assistOffBtn.setAlpha(alpha);
    	pedalInsideBtn.setClickable(enabled);
    	pedalInsideBtn.setAlpha(alpha);
    	pedalOutsideBtn.setClickable(enabled);
        pedalOutsideBtn.setAlpha(alpha);
    }
    
    /**
     * Combines the caller's connected flag with the wheel's operational state into three UI
     * states. For example, connected=true with a wheel that is not yet operational gives a
     * spinning connect button with the closed-link image, the default title, the other buttons at
     * 0.25 alpha and unclickable, and both highlight rows cleared.
     */
    public void updateConnectionState(boolean connected){
        ElectronWheel wheel = mAppMgr.getConnectedWheel();
        // A missing wheel counts as not operational.
        final boolean isOperational = wheel != null ? wheel.isOperational() : false;

    	// Only the connected-but-not-operational case leaves the spinner running. Both other
    	// outcomes restore the static background.
    	if(connected && isOperational){
    		// Stop button animation when connection is confirmed 
    		stopImageButtonAnimation(connectBtn);
    	}else if(connected){
    		// Animate button while waiting for operational state
    		startImageButtonAnimation(connectBtn);    		
    	}else{
    		// Stop animation if not connected
    		stopImageButtonAnimation(connectBtn);
    	}
    	
    	// Set link open/closed drawables depending on connection state 
    	connectBtn.setImageResource(connected ? R.drawable.settings_link_closed : R.drawable.settings_link_open);
    	
    	// Change text in setting when connected state/disconnected
    	if(connected && isOperational){
    		// Only a connected, operational wheel gets the alternate title and fully enabled
    		// buttons.
    		t_connectedTitle.setText(R.string.setting_connect_title_alt);
    		toggleSettingBtnEnabled(1f, true);
            // Sets the LED to the connected image. The "detected" state is always false here
            // because this method has no sensor reading to pass.
            updatePedalSensorLED(true, false);
    	}else{
    		t_connectedTitle.setText(R.string.setting_connect_title);
			toggleSettingBtnEnabled(0.25f, false);
            updatePedalSensorLED(false, false);
            // Clears highlights that refreshSettingsValues may already have set, so a wheel that
            // is not ready shows no selected value.
            setPedalBtnBorder(null);
            setAssistBtnBorder(null);
    	}

        // The switch is enabled on connection alone, even before the wheel is operational.
        pedalDetectSwitch.setEnabled(connected);
        // Runs last, so this visibility overrides anything set earlier in the method: the LED
        // shows only when connected and the switch is checked.
        if(connected && pedalDetectSwitch.isChecked()){
            pedalSensorLED.setVisibility(View.VISIBLE);
        }else{
            pedalSensorLED.setVisibility(View.INVISIBLE);
        }
    }
    
    /**
     * Makes exactly one of the four assist images "on" when btn is one of the four buttons. Any
     * other argument, including null, matches no branch and leaves all four images unchanged.
     */
    private void setAssistBtnBorder(ImageButton btn){
    	if(btn == assistLowBtn){
            assistOffBtn.setImageResource(R.drawable.off_off);
            assistLowBtn.setImageResource(R.drawable.low_on);
    		assistNormalBtn.setImageResource(R.drawable.normal_off);
    		assistHighBtn.setImageResource(R.drawable.high_off);
    	}else if(btn == assistNormalBtn){
            assistOffBtn.setImageResource(R.drawable.off_off);
            assistLowBtn.setImageResource(R.drawable.low_off);
    		assistNormalBtn.setImageResource(R.drawable.normal_on);
    		assistHighBtn.setImageResource(R.drawable.high_off);
    	}else if (btn == assistHighBtn){   		
            assistOffBtn.setImageResource(R.drawable.off_off);
            assistLowBtn.setImageResource(R.drawable.low_off);
    		assistNormalBtn.setImageResource(R.drawable.normal_off);
    		assistHighBtn.setImageResource(R.drawable.high_on);
    	}else if(btn == assistOffBtn){
            assistOffBtn.setImageResource(R.drawable.off_on);
            assistLowBtn.setImageResource(R.drawable.low_off);
            assistNormalBtn.setImageResource(R.drawable.normal_off);
            assistHighBtn.setImageResource(R.drawable.high_off);
        }
    }
    
    /**
     * Unlike the assist version, an unmatched argument such as null turns both pedal images "off".
     */
    private void setPedalBtnBorder(ImageButton btn){
    	if(btn == pedalInsideBtn){
    		pedalInsideBtn.setImageResource(R.drawable.inside_on);
    		pedalOutsideBtn.setImageResource(R.drawable.outside_off);
    	}else if (btn == pedalOutsideBtn){   		
    		pedalOutsideBtn.setImageResource(R.drawable.outside_on);
    		pedalInsideBtn.setImageResource(R.drawable.inside_off);
    	}else{
    		// Alternate is null, clear all borders
    		pedalInsideBtn.setImageResource(R.drawable.inside_off);
    		pedalOutsideBtn.setImageResource(R.drawable.outside_off);
    	}
    }
    
    /**
     * Replaces the button background with btn_spin and starts it. The cast requires that drawable
     * to be an AnimationDrawable, or the cast fails.
     */
    private void startImageButtonAnimation(ImageButton btn){
         // Set the spin animation drawable as btn background
         btn.setBackgroundResource(R.drawable.btn_spin);
         // Start animation
         AnimationDrawable spinAnimation = (AnimationDrawable) btn.getBackground();
         spinAnimation.start();
    }
    
    private void stopImageButtonAnimation(ImageButton btn){
    	 // Replace the animated background with the static one, which stops animation
   	     btn.setBackgroundResource(R.drawable.btn_back_0);
    }
    
	/**
	 * Handles the action buttons. The branch is chosen by the SETTING tag set in onCreateView.
	 */
	private final View.OnClickListener onSettingActionClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Every view using this listener was given a SETTING tag, so the cast always has an
			// enum value to switch on.
			SETTING tag = (SETTING) view.getTag();			
        	
        	// May be null. Only the connect branch checks it. The assist and pedal buttons it is
        	// called for are made unclickable by toggleSettingBtnEnabled unless the wheel is
        	// connected and operational.
        	ElectronWheel eWheel = mAppMgr.getWheelConnectedTo();
        	
            switch (tag) {
            case ITEM_CONNECT:            	
            	// A wheel object that reports itself disconnected is treated the same as having
            	// none, so tapping starts a new scan.
            	if(eWheel == null || eWheel.isDisconnected()){
            		// If none connected, start scanning for bluetooth devices and show dialog
            		Log.i(TAG, "Scanning for devices.");
                    // The scan call is chosen by platform level. Both variants get the same
                    // duration argument and no filter.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                        mAppMgr.startScanForDevices21(60000, null);
                    }else{
                        mAppMgr.startScanForDevices18(60000, null);
                    }
                    // Show wheels visible to Electron Wheel app
                    showSelectWheelDialog();
            		// The connect button spins until the picker is cancelled or a connection event
            		// stops it.
            		startImageButtonAnimation(connectBtn);
            	}else{
            		// Disconnecting is offered only when the wheel is operational. A busy wheel
            		// gets a toast and the connection is left alone.
            		if(eWheel.isOperational()){            		
                        log.info("User requesting to disconnect from wheel.");
                        showConfirmDisconnectDialog();
            		}else{
            			Toast.makeText(getActivity(), "Busy, Try Again Later", Toast.LENGTH_LONG).show();
                        log.warn("User wants to disconnect from busy wheel. Try again later.");
            		}
            	}
                break;
            case ITEM_CALIBRATE:
                DialogFragment calibrationDialog = CalibrationDialogFragment.createInstance();
                // This tag must match the lookup in onEwBleEvent, which finds the dialog by it to
                // forward calibration progress, completion and disconnects.
                calibrationDialog.show(getFragmentManager(), "calibration_error_dialog");
                break;
            case ITEM_ASSIST:
            	ImageButton btn = (ImageButton) view;
            	// The button instance picks the level, since all four buttons share ITEM_ASSIST.
            	if(btn.equals(assistHighBtn)){            		
            		eWheel.setAssistlevel(ASSIST_LEVEL.HIGH);   
            	}else if(btn.equals(assistNormalBtn)){            		
            		eWheel.setAssistlevel(ASSIST_LEVEL.NORMAL);
            	}else if(btn.equals(assistLowBtn)){            		
            		eWheel.setAssistlevel(ASSIST_LEVEL.LOW);
                } else if (btn.equals(assistOffBtn)) {
                    eWheel.setAssistlevel(ASSIST_LEVEL.OFF);
                }
                break;
            case ITEM_PEDAL:
            	ImageButton pBtn = (ImageButton) view;
            	if(pBtn.equals(pedalInsideBtn)){            		
            		eWheel.setPedalLocation(PEDAL_LOCATION.INSIDE);
            	}else if(pBtn.equals(pedalOutsideBtn)){  
            		eWheel.setPedalLocation(PEDAL_LOCATION.OUTSIDE);
            	}
                break;
            case ITEM_TUTORIAL:
                log.info("Starting tutorial video activity");
                Intent i = new Intent(getActivity(), TutorialVideoPlayer.class);
                startActivity(i);
                break;
	        }
		}
	};
	
	/**
	 * Builds a custom help dialog whose title and text depend on the tapped row's tag, and for the
	 * connect row also on whether a wheel exists.
	 */
	private final View.OnClickListener onHelpBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            SETTING tag = (SETTING) view.getTag();
            // 0 is only a starting value. Each SETTING constant has a case below that replaces it
            // before setText.
            int strResTitle = 0;
            int strResHelp = 0;

            View dialoglayout = getActivity().getLayoutInflater().inflate(R.layout.dialog_help, null);
            TextView seeStepsBtn = (TextView) dialoglayout.findViewById(R.id.b_see_steps);
            // The "see steps" button is hidden before the switch, so it stays hidden for every
            // row.
            seeStepsBtn.setVisibility(View.GONE);

            ElectronWheel eWheel;

            switch (tag) {
                case ITEM_CONNECT:
                    eWheel = mAppMgr.getWheelConnectedTo();
                    // Any wheel object, even a disconnected one, selects the disconnect help text.
                    if(eWheel == null){
                        strResTitle = R.string.setting_connect_title;
                        strResHelp = R.string.setting_connect_help;
                    }else{
                        strResTitle = R.string.setting_connect_title_alt;
                        strResHelp = R.string.setting_disconnect_help;
                    }
                    break;
                case ITEM_CALIBRATE:
                    strResTitle = R.string.setting_calibrate;
                    strResHelp = R.string.setting_calibrate_help;
                    break;
                case ITEM_ASSIST:
                    strResTitle = R.string.setting_assist_title;
                    strResHelp = R.string.setting_assist_help;
                    seeStepsBtn.setVisibility(View.GONE);
                    break;
                case ITEM_PEDAL:
                    strResTitle = R.string.setting_pedal_title;
                    strResHelp = R.string.setting_pedal_help;
                    break;
                case ITEM_TUTORIAL:
                    strResTitle = R.string.setting_tutorial_help_title;
                    strResHelp = R.string.setting_tutorial_help;
                    seeStepsBtn.setVisibility(View.GONE);
                    break;
                case ITEM_LOCK:
                    strResTitle = R.string.setting_lock_title;
                    strResHelp = R.string.setting_lock_help;
                    break;
            }

            TextView titleMsg = (TextView) dialoglayout.findViewById(R.id.t_title);
            titleMsg.setText(strResTitle);
            TextView helpMsg = (TextView) dialoglayout.findViewById(R.id.t_helpMsg);
            helpMsg.setText(strResHelp);

            // A plain Dialog holds the custom layout. The transparent window background lets the
            // layout's own background shape show.
            final Dialog dialog = new Dialog(getActivity());
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
                @Override
                public void onCancel(DialogInterface dialog){
                    dialog.dismiss();
                }
            });

            ImageView closeBtn = (ImageView) dialoglayout.findViewById(R.id.b_close);
            closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Cancelling rather than dismissing runs the cancel listener set above.
                    dialog.cancel();
                }
            });

            dialog.setContentView(dialoglayout);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.show();
        }
    };

    View.OnClickListener onEmailSupportClick = new View.OnClickListener(){
        @Override
        public void onClick(View view){
            // A false result means no intent could be made for an email client, and the user is
            // told so.
            boolean result = IntentUtils.sendTechSupportEmail(getActivity());
            if(!result){
                log.error("Unable to create tech email support intent.");
                Toast.makeText(getActivity(), "No email client is configured.", Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Builds an AlertDialog with one button that just dismisses it. It is returned unshown, so the
     * caller must call show().
     */
    @NonNull
    private AlertDialog createErrorDialog(@NonNull final String title, @NonNull final String message,
            @NonNull final String dismissButtonText) {

        return new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(message)
                .setPositiveButton(dismissButtonText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }).create();
    }
	
	/**
	 * Opens the wheel picker that the scan results fill. Picking a wheel stops the scan, starts a
	 * connection and closes the dialog after a delay; cancelling stops the scan and the spinner.
	 */
	private void showSelectWheelDialog(){        
        // Custom dialog layout
        View dialoglayout = getActivity().getLayoutInflater().inflate(R.layout.dialog_select_wheel, null);
        
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(dialoglayout);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Set a click listener to close dialog when button is pressed
        ImageView closeBtn = (ImageView) dialoglayout.findViewById(R.id.b_close);
        closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                log.debug("SelectWheel close btn clicked");
				// Cancelling also triggers the cancel listener below, which stops the scan and
				// resets the same background again.
				stopImageButtonAnimation(connectBtn);
				dialog.cancel();
			}
		});

        // Setup wheel list
        final ListView listView = (ListView) dialog.findViewById(R.id.list);
        
        // Clear devices from previous scan
        wheelListAdapter.clear();
        
        // Listener for when device from list is clicked
        listView.setAdapter(wheelListAdapter);
        // The flag belongs to this listener instance, and a new one is made each time the dialog
        // opens. Only the first tap per dialog connects; later taps are ignored.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	
        	boolean alreadyClicked = false;

        	@Override
        	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        	    if(!alreadyClicked){
                    alreadyClicked = true;
                    // Stop scan when device has been picked
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                        // Stops scanning first so the device list no longer changes under the
                        // tapped row.
                        mAppMgr.stopLeScan21();
                    }else{
                        mAppMgr.stopLeScan18();
                    }

                    // Mark view as picked
                    ImageView i_checked = (ImageView)view.findViewById(R.id.i_checked);
                    i_checked.setVisibility(View.VISIBLE);

                    // Connect to wheel name
                    String deviceName = (String) listView.getItemAtPosition(position);
                    Log.i(TAG, "Picked to connect: " + deviceName);
                    // Connects by the displayed name string, so the list holds names rather than
                    // device objects.
                    mAppMgr.connectToWheel(deviceName);

                    // The delay comes from an integer resource, which keeps the checkmark visible
                    // for that long before the dialog closes.
                    int dismissDelay = getActivity().getResources().getInteger(R.integer.settings_item_wheel_click_delay);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Dismiss rather than cancel, so the cancel listener does not run. The
                            // scan is already stopped, and the connect spinner keeps going until a
                            // connection event stops it.
                            dialog.dismiss();
                        }
                    }, dismissDelay);
                }
            }
        });

        // Runs on back press, an outside touch or the close button. It covers every way of leaving
        // without a pick, so the scan is always stopped.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
            @Override
            public void onCancel(DialogInterface dialogInterface){
                log.debug("SelectWheel dialog canceled");
                stopImageButtonAnimation(connectBtn);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    mAppMgr.stopLeScan21();
                }else{
                    mAppMgr.stopLeScan18();
                }
            }
        });

        dialog.show();
	}
	
	/**
	 * Asks before disconnecting. Yes disconnects and forgets the wheel; no and close just close
	 * the dialog.
	 */
	private void showConfirmDisconnectDialog(){
        View dialoglayout = getActivity().getLayoutInflater().inflate(R.layout.dialog_confirm_disconnect, null);
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(dialoglayout);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Set a click listener to close dialog when button is pressed
        ImageView closeBtn = (ImageView) dialoglayout.findViewById(R.id.b_close);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "User dismissed disconnect dialog.");
                dialog.dismiss();
            }
        });
        
        TextView yesBtn = (TextView) dialoglayout.findViewById(R.id.b_yes);
        yesBtn.setOnClickListener(new View.OnClickListener(){
        	@Override
            public void onClick(View view){
                log.info("Explicit request to disconnect and forget electron wheel.");
        		// The UI is switched to disconnected before the manager calls, so the screen
        		// changes at once instead of waiting for the DISCONNECTED broadcast.
        		updateConnectionState(false);
        		mAppMgr.disconnectFromCurrentWheel();
                // Clears the remembered wheel as well as disconnecting, so the next connect has to
                // go through the picker.
                mAppMgr.forgetLastKnownWheel();
        		dialog.dismiss();
        	}
        });
        
        TextView noBtn = (TextView) dialoglayout.findViewById(R.id.b_no);
        noBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                dialog.cancel();
            }
        });

        dialog.show();
	}
	
    private BroadcastReceiver bcastReceiver = new BroadcastReceiver(){
    	
        @Override
		public void onReceive(Context context, Intent intent) {	   
        	 // The helper returns a non-null action, so calling equals on it cannot throw for an
        	 // intent with no action.
        	 String intentAction = IntentUtils.getNonNullAction(intent);

             if (intentAction.equals("BLE_SCAN_DEVICE_LIST")) {
            	 // New bluetooth devices visible
            	 onBleDeviceFound(intent);
            	 
             }else if(intentAction.equals("BLE_EW_EVENT")){
            	 onEwBleEvent(intent);
             }
		}
    };

    /**
     * Each broadcast holds the full current list, so the adapter is cleared and refilled instead
     * of adding to it.
     */
    private void onBleDeviceFound(Intent intent){
        ArrayList<String> devList = intent.getStringArrayListExtra("DEVICE_LIST");

        wheelListAdapter.clear();
        for(String deviceName : devList){
            wheelListAdapter.add(deviceName);
            wheelListAdapter.notifyDataSetChanged();
        }
    }

     private void onEwBleEvent(Intent intent){
        // The event code is sent as a Serializable extra and cast back to EW_EVENT for the switch.
        EW_EVENT ew_event = (EW_EVENT) intent.getSerializableExtra("BLE_EVENT_CODE");

        // Caution! dialog lifecycle is different from the fragment lifecycle,
        // the instance "dialog" is still alive even if the fragment is detached from the activity.
        // Note that dialog can be null here
        Fragment dialog = null;
        // The calibration dialog is looked up only for the four events that act on it. For all
        // others, dialog stays null.
        if(ew_event == EW_EVENT.DISCONNECTED ||
                ew_event == EW_EVENT.CALIBRATION_REACHED_MIN_DISTANCE ||
                ew_event == EW_EVENT.CALIBRATION_COMPLETED ||
                ew_event == EW_EVENT.TRIP_METRICS_UPDATED) {

            // Returns null when no calibration dialog is showing, so every use below checks for
            // null.
            dialog = getFragmentManager().findFragmentByTag("calibration_error_dialog");
        }

        switch(ew_event){
        case CONNECTED:
            updateConnectionState(true);
        	break;
        case DISCONNECTED:
            updateConnectionState(false);
            // The calibrate button's animation is reset along with the connect button's when the
            // link drops.
            stopImageButtonAnimation(calibrateBtn);
        	stopImageButtonAnimation(connectBtn);
            // Close the calibration dialog on disconnect
            if(dialog != null && dialog instanceof DialogFragment){
                DialogFragment df = (DialogFragment)dialog;
                // Closing on disconnect accepts any DialogFragment found under the tag. The
                // progress and completion cases require the CalibrationDialogFragment type.
                df.dismiss();
            }
            break;
        case SETTINGS_UPDATED:
            // Sent after the wheel's settings change, so the highlighted assist and pedal buttons
            // follow the wheel.
            refreshSettingsValues();
            break;
        case CONN_ERROR:
            Toast.makeText(getActivity(), "Could not connect...\nPlease try again", Toast.LENGTH_LONG).show();
            stopImageButtonAnimation(connectBtn);
            // Called after the spinner is stopped. With connected false, updateConnectionState
            // also greys out the buttons and clears the highlights.
            updateConnectionState(false);
            break;
        case CALIBRATION_REACHED_MIN_DISTANCE:
            log.info("Calibration min distance reached!");
            if(dialog != null && dialog instanceof CalibrationDialogFragment){
                CalibrationDialogFragment df = (CalibrationDialogFragment)dialog;
                df.onCalibrationReahedMinDistance();
            }
            break;
        case CALIBRATION_COMPLETED:
            log.info("Calibration completed.");
            Toast.makeText(getActivity(), "Calibration success", Toast.LENGTH_LONG).show();
            if(dialog != null && dialog instanceof CalibrationDialogFragment){
                CalibrationDialogFragment df = (CalibrationDialogFragment)dialog;
                df.dismiss();
            }
            break;
        case INIT_DONE:
            // Initialisation marks the wheel connected and loads its values in one step, so the
            // controls become usable without waiting for a separate settings event.
            updateConnectionState(true);
            refreshSettingsValues();
            break;
        case TRIP_METRICS_UPDATED:
            if(dialog != null && dialog instanceof CalibrationDialogFragment){
                CalibrationDialogFragment df = (CalibrationDialogFragment)dialog;
                // Trip-metric updates are passed to the open calibration dialog as progress.
                df.updateCalibrationProgress();
            }
            break;
        default:
            break;
        }
    }

    /**
     * Picks among three drawables: disconnected, connected, or connected with the sensor detected.
     * Disconnected is the default and also dims the LED to 0.1 alpha.
     */
    public void updatePedalSensorLED(boolean connected, boolean pedalSensorDetected){
        Drawable src = getResources().getDrawable(R.drawable.pedal_led_disconnected);

        if(connected){
            if(pedalSensorDetected) {
                src = getResources().getDrawable(R.drawable.pedal_led_connected_active);
            } else {
                src = getResources().getDrawable(R.drawable.pedal_led_connected);
            }
        }

        pedalSensorLED.setAlpha(connected ? 1f : 0.1f);
        pedalSensorLED.setImageDrawable(src);
    }
}
