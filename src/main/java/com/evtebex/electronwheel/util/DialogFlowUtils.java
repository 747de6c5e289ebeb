/*
 * Holds string tokens in groups for modules, actions, states and assist levels. Each group has an
 * array listing its constants, and a last set of strings names the intents.
 */
package com.evtebex.electronwheel.util;

public class DialogFlowUtils {
    //XXX MODULES:
    public static final String MODULE_ASSIST="assist";
    public static final String MODULE_BLUETOOTH="bluetooth";
    public static final String MODULE_ELECTRON="electron";
    public static final String MODULE_GPS="gps";

    /**
     * Lists all four module constants.
     */
    public static final String[] modules={MODULE_ASSIST,MODULE_BLUETOOTH,MODULE_ELECTRON,MODULE_GPS};

    //XXX ACTIONS:
    public static final String ACTION_ON="on";
    public static final String ACTION_OFF="off";
    public static final String ACTION_TOGGLE="toggle";
    public static final String ACTION_RIDING="riding";

    /**
     * The array order differs from the declaration order: ACTION_OFF comes first.
     */
    public static final String[] actions={ACTION_OFF,ACTION_ON,ACTION_RIDING,ACTION_TOGGLE};

    //XXX STATE:
    public static final String STATE_DISTANCE="distance";
    public static final String STATE_TIME="time";
    public static final String STATE_SPEED="speed";

    /**
     * Lists all three state constants.
     */
    public static final String[] states ={STATE_DISTANCE,STATE_TIME,STATE_SPEED};

    //XXX ASSIST LEVELS:
    public static final String ASSIST_LOW="low";
    public static final String ASSIST_NORMAL="normal";
    public static final String ASSIST_HIGH="high";
    public static final String ASSIST_INCREASE="increase";
    public static final String ASSIST_DECREASE="decrease";

    /**
     * Lists all five assist-level constants, including the relative "increase" and "decrease"
     * steps.
     */
    public static final String[] asssistLevels={ASSIST_LOW,ASSIST_NORMAL,ASSIST_HIGH,ASSIST_INCREASE,ASSIST_DECREASE};

    //XXX Intents for DialogFlow:

    public static final String IntentExitVoice="electron.voice.exit"; //Exit Ewheel Voice Application

    /**
     * Every intent name follows the "electron.<subject>.<verb>" pattern, except IntentExitVoice,
     * which uses "electron.voice.exit" as shown above.
     */
    public static final String IntentSettingsCheck="electron.settings.check";

    public static final String IntentSettingsOn="electron.settings.on";

    public static final String IntentSettingsOff="electron.settings.off";

    public static final String IntentBatteryCheck="electron.battery.check";

    public static final String IntentCommandRecord="electron.command.recrod";

    public static final String IntentStatusCheck="electron.status.check";
}
