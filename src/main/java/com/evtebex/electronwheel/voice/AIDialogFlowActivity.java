/*
 * Runs a voice-command screen: an api.ai AIButton listens for speech, and each recognised response
 * is shown as JSON, spoken back through TTS and mapped by intent name and parameters to a short
 * toast about the connected wheel. Control runs from onCreate (config, button, first battery read)
 * through onStart (start listening) to the listener callbacks, each of which re-arms listening
 * after a delay through a shared Handler. onStop clears those pending restarts, and
 * onPause/onResume forward to the button and dialog when present.
 */
package com.evtebex.electronwheel.voice;

import ai.api.android.AIConfiguration;
import ai.api.android.GsonFactory;
import ai.api.model.AIError;
import ai.api.model.AIResponse;
import ai.api.model.Metadata;
import ai.api.model.Result;
import ai.api.model.Status;
import ai.api.ui.AIButton;
import ai.api.ui.AIDialog;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.evtebex.electronwheel.AppManager;
import com.evtebex.electronwheel.ElectronWheel;
import com.evtebex.electronwheel.R;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.HashMap;
import java.util.Map;

/**
 * Acts as its own results listener; onResult, onError and onCancelled are the entry points for
 * recognition outcomes.
 */
public class AIDialogFlowActivity extends BaseActivity implements AIDialog.AIDialogListener, AIButton.AIButtonListener {
  private static final String TAG = AIDialogFlowActivity.class.getName();

  private static final String MODULE_ASSIST = "assist";
  private static final String MODULE_BLUETOOTH = "bluetooth";
  private static final String MODULE_ELECTRON = "electron";
  private static final String MODULE_GPS = "gps";
  /**
   * Values compared against the "device-module" parameter when handling the settings-check intent.
   */
  private static final String[] modules = new String[] {
      MODULE_ASSIST,
      MODULE_BLUETOOTH,
      MODULE_ELECTRON,
      MODULE_GPS
  };

  private static final String ACTION_OFF = "off";
  private static final String ACTION_ON = "on";
  private static final String ACTION_RIDING = "riding";
  private static final String ACTION_TOGGLE = "toggle";
  /**
   * Of these, only ACTION_RIDING is compared, as the required "device-action" for the status-check
   * intent.
   */
  private static final String[] actions = new String[] { ACTION_OFF, ACTION_ON, ACTION_RIDING, ACTION_TOGGLE };

  private static final String STATE_DISTANCE = "distance";
  private static final String STATE_TIME = "time";
  private static final String STATE_SPEED = "speed";
  /**
   * Values of "device-state" that pick the reply for the status-check intent.
   */
  private static final String[] states = new String[] { STATE_DISTANCE, STATE_TIME, STATE_SPEED };

  private static final String ASSIST_LOW = "low";
  private static final String ASSIST_NORMAL = "normal";
  private static final String ASSIST_HIGH = "high";
  private static final String ASSIST_INCREASE = "increase";
  private static final String ASSIST_DECREASE = "decrease";
  private static final String[] asssistLevels = new String[] { ASSIST_LOW, ASSIST_NORMAL, ASSIST_HIGH, ASSIST_INCREASE, ASSIST_DECREASE };


  /**
   * Compared with the intent name from the response metadata; a name matching none of these gives
   * "Invalid Intent: " plus the name.
   */
  private static final String intentBatteryCheck = "electron.battery.check";
  private static final String intentStatusCheck = "electron.status.check";
  private static final String intentSettingsCheck = "electron.settings.check";
  private static final String intentSettingsOn = "electron.settings.on";
  private static final String intentSettingsOff = "electron.settings.off";

  private AIButton aiButton;
  private AIDialog aiDialog;
  private TextView resultTextView;
  private AppManager mAppMgr;
  private SharedPreferences sharedpreferences;
  private SharedPreferences.Editor prefsEditor;
  private Gson gson = GsonFactory.getGson();
  /**
   * -1 stands for unknown; checkBatteryLevel overwrites it on creation and on each battery
   * request.
   */
  private int lastKnownBatteryLevel = -1;
  /**
   * Created in onCreate on the main thread, so delayed restarts run there too; onStop removes
   * everything queued on it.
   */
  private Handler handler;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_aidialog_flow);

    handler = new Handler();
    // Initialised with the application context before any result can arrive, because onResult
    // calls TTS.speak.
    TTS.init(this.getApplicationContext());
    resultTextView = (TextView) findViewById(R.id.resultTextView);

    final AIConfiguration config = new AIConfiguration(
        "YOUR_DIALOGFLOW_CLIENT_ACCESS_TOKEN",
        ai.api.AIConfiguration.SupportedLanguages.English,
        AIConfiguration.RecognitionEngine.System
    );

    config.setServiceUrl(getString(R.string.voice_service_url));

    // Always true, so the button set-up below always runs.
    final boolean useButton = true;

    if (useButton) {
      // Silences the recognizer start, stop and cancel sounds, so each automatic restart of
      // listening is quiet.
      config.setRecognizerStartSound(null);
      config.setRecognizerStopSound(null);
      config.setRecognizerCancelSound(null);
      aiButton = (AIButton) findViewById(R.id.micButton);
      aiButton.initialize(config);
      aiButton.setResultsListener(this);
      // Listening begins as soon as the screen is created; onStart starts it again each time the
      // activity becomes visible.
      aiButton.getAIService().startListening();
    }

    // initialize the preferences
    sharedpreferences = getSharedPreferences(getString(R.string.shared_preferences), Context.MODE_PRIVATE);
    prefsEditor = sharedpreferences.edit();

    mAppMgr = AppManager.getInstance();
    // Reads the battery level once up front so lastKnownBatteryLevel reflects the wheel before the
    // first spoken request.
    checkBatteryLevel();
  }

  @Override
  public void onStart() {
    super.onStart();
    // The view argument is ignored; the text view is passed only to fit the method's signature.
    buttonListenOnClick(resultTextView);
  }

  @Override
  public void onStop() {
    super.onStop();
    // Drop any pending listening restarts
    handler.removeCallbacksAndMessages(null);
  }

  @Override
  public void onResult(final AIResponse response) {
    // Views and toasts are touched inside runOnUiThread, so the body runs on the UI thread
    // whichever thread delivers the response.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Log.d(TAG, "onResult");
        resultTextView.setText(gson.toJson(response));

        Log.i(TAG, "Received success response");

        // this is example how to get different parts of result object
        final Status status = response.getStatus();
        Log.i(TAG, "Status code: " + status.getCode());
        Log.i(TAG, "Status type: " + status.getErrorType());

        final Result result = response.getResult();
        Log.i(TAG, "Resolved query: " + result.getResolvedQuery());

        final String action = result.getAction();
        Log.i(TAG, "Action: " + action);

        final String speech = result.getFulfillment().getSpeech();
        Log.i(TAG, "Speech: " + speech);
        // Speaks the fulfillment text from the service, independent of the toast text worked out
        // locally below.
        TTS.speak(speech);

        // Kept when metadata is null; with a wheel connected this yields the reply "Invalid
        // Intent: unknown intent name".
        String intentName = "unknown intent name";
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
            // JsonElement.toString prints JSON text, so a string value like gps is logged with
            // quotes as "gps".
            Log.i(TAG, String.format("%s: %s", entry.getKey(), entry.getValue().toString()));
          }
        }

        // The data is valid. Get the resolved action text to respond to, along with any modifer text
        String text = getResolvedActionText(action, intentName, params);

        Toast.makeText(AIDialogFlowActivity.this, text, Toast.LENGTH_SHORT).show();

        // Re-arms listening after every result so the screen keeps taking commands without a tap.
        restartListening();
      }
    });
  } // public void onResult

  /**
   * Returns the default when the map is null or lacks the key; getAsString throws for JSON
   * objects, arrays and JSON null, and that exception is caught so the default is kept. For
   * {"device-module":"gps"} the result is "gps".
   */
  private String getStringParam(HashMap<String, JsonElement> paramsMap, String key, String defaultValue) {
    String retVal = defaultValue;
    if (paramsMap != null && paramsMap.containsKey(key)) {
      try {
        retVal = paramsMap.get(key).getAsString();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    return retVal;
  }

  /**
   * Get the primary action text and return it
   *
   * @param action - the primary action to perform
   * @param intent - the intent received
   * @param paramsMap - the map of parameters received with request
   *
   * @return - the fully resolved action text value, or error text
   */
  private String getResolvedActionText(final String action, final String intent, final HashMap<String, JsonElement> paramsMap) {
    String toastText = "";

    // Get params from the JSON object already parsed into the hashmap
    String deviceModule = getStringParam(paramsMap, "device-module", "");
    // A missing or non-string parameter becomes an empty string, which matches no constant and so
    // falls to the error or empty replies below.
    String deviceAction = getStringParam(paramsMap, "device-action", "");
    String deviceState = getStringParam(paramsMap, "device-state", "");

    // Check if the wheel is currently connected
    ElectronWheel eWheel = mAppMgr.getWheelConnectedTo();
    // Connection is checked first, so with no wheel every intent, even a Bluetooth or GPS query,
    // answers "Not Connected".
    if (eWheel == null) {
      Log.w(TAG, "No wheel connected.");
      toastText = "Not Connected";
    } else if (intent.equals(intentBatteryCheck)) {  // Check the intent being invoked
      Log.i(TAG, "Request to get battery level.");

      // Check the battery level value
      checkBatteryLevel();

      // Any negative stored level is reported as unknown rather than as a percentage.
      if (lastKnownBatteryLevel >= 0) {
        toastText = "Battery level is " + lastKnownBatteryLevel + "%.";
      } else {
        toastText = "Battery Level Unknown. Are you connected?";
      }
    } else if (intent.equals(intentSettingsCheck)) {
      // Declare our variables for module status
      boolean isBLEOn = false;
      boolean isGPSOn = false;

      // Determine if Bluetooth is turned on
      BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
      // getDefaultAdapter returns null on devices without Bluetooth, which is reported as off.
      if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
        isBLEOn = true;
      }

      // Determine if GPS is turned on (if not available, will return false)
      isGPSOn = isGPSEnabled(this);

      // Get the module status
      ElectronWheel.ASSIST_LEVEL level = eWheel.getAssistLevel();
      // Read together with isOperational to pick the Electron reply; being disconnected wins over
      // being operational.
      boolean isDisconnected = eWheel.isDisconnected();
      boolean isOperational = eWheel.isOperational();

      Log.i(TAG, "isDisconnected: " + isDisconnected);
      Log.i(TAG, "isOperational: " + isOperational);
      Log.i(TAG, "isBLEOn: " + isBLEOn);

      // Based on device module, check the power state and if not available, respond as such
      if (deviceModule.equals(MODULE_ASSIST)) {
        toastText = "Assist level: " + level.toString();
      } else if (deviceModule.equals(MODULE_BLUETOOTH)) {
        toastText = "Bluetooth is " + (isBLEOn ? "[ON]" : "[OFF]");
      } else if (deviceModule.equals(MODULE_GPS)) {
        toastText = "GPS is " + (isGPSOn ? "[ON]" : "[OFF]");
      } else if (deviceModule.equals(MODULE_ELECTRON)) {
        // For example, a wheel reporting both disconnected and operational is announced as
        // [DISCONNECTED].
        if (isDisconnected) {
          toastText = "Electron is [DISCONNECTED]";
        } else if (isOperational) {
          toastText = "Electron is [READY]";
        } else {
          toastText = "Electron is [NOT AVAIlABLE]";
        }
      } else if (deviceModule.isEmpty()) {
        Log.e(TAG, "Unknown device module!");
        toastText = "Module UNKNOWN";
      } else {
        Log.e(TAG, "Unknown device module.");
        toastText = "Unhandled module: " + deviceModule;
      }

    } else if (intent.equals(intentStatusCheck)) { // Check the intent received from Api.ai
      // The riding action is required first; with it, a state other than distance, speed or time
      // matches no branch and leaves the toast text empty.
      if (!deviceAction.equals(ACTION_RIDING)) {
        Log.w(TAG, "Mismatch in action. Invalid intent?");
        toastText = "Action Mismatch: " + deviceAction;
      } else if (deviceState.equals(STATE_DISTANCE)) {
        Log.i(TAG, "Check current distance traveled.");
        toastText = "Check distance traveled";
      } else if (deviceState.equals(STATE_SPEED)) {
        Log.i(TAG, "Check current speed (MPH)");
        toastText = "Check currnt MPH";
      } else if (deviceState.equals(STATE_TIME)) {
        Log.i(TAG, "Check current time traveled.");
        toastText = "Check current time riding.";
      }

    } else if (intent.equals(intentSettingsOn)) {
      // Both settings on and off intents are recognised but only answer with a fixed message; no
      // wheel setting is changed.
      toastText = "Settings command: [NOT IMPLEMENTED]";
    } else if (intent.equals(intentSettingsOff)) {
      toastText = "Settings command: [NOT IMPLEMENTED]";
    } else {
      toastText = "Invalid Intent: " + intent;
    }

    return toastText;
  }

  @Override
  public void onError(final AIError error) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        resultTextView.setText(error.toString());
      }
    });
    // Listening is re-armed after an error too, so one failed recognition does not end the voice
    // loop.
    restartListening();
  }

  @Override
  public void onCancelled() {
    Log.i(TAG, "Cancelled");
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        resultTextView.setText("");
      }
    });
    // A cancelled recognition clears the shown text and re-arms listening the same way as a
    // result.
    restartListening();
  }

  @Override
  protected void onPause() {
    // The dialog and button are each null-checked, so only those that were set up get paused.
    if (aiDialog != null) {
      aiDialog.pause();
    }

    if (aiButton != null) {
      aiButton.pause();
    }

    // super.onPause runs after the recognizers are paused, while onResume below resumes them
    // before calling super.
    super.onPause();
  }

  @Override
  protected void onResume() {
    if (aiDialog != null) {
      aiDialog.resume();
    }

    if (aiButton != null) {
      aiButton.resume();
    }

    super.onResume();
  }

  /**
   * If an Electron wheel is connected, get its assist level and return the value to caller
   * @return - the assist level value as an integer, or the UNKNOWN level value if no wheel is connected
   */
  private int checkAssistLevel() {
    ElectronWheel eWheel = mAppMgr.getWheelConnectedTo();
    if (eWheel != null) {
      // Returns the wheel's numeric assist level, or the numeric value of UNKNOWN when no wheel is
      // connected.
      return eWheel.getAssistLevelValue();
    } else {
      return ElectronWheel.ASSIST_LEVEL.UNKNOWN.getValue();
    }
  }

  /**
   * Check if the wheel is currently connected and if so, store battery level in variable
   */
  private void checkBatteryLevel() {
    ElectronWheel eWheel = mAppMgr.getWheelConnectedTo();
    if (eWheel != null) {
      // Stores whatever level the wheel reports; only the no-wheel path sets the -1 sentinel.
      lastKnownBatteryLevel = eWheel.getBatteryLevel();
    } else {
      Log.w(TAG, "No connected wheels.");
      lastKnownBatteryLevel = -1;
    }
  }

  public boolean isGPSEnabled (Context mContext){
    LocationManager locationManager = (LocationManager)
        mContext.getSystemService(Context.LOCATION_SERVICE);
    boolean retVal = false;
    try {
      // If the location service lookup yields null or this call throws, the exception is logged
      // and false is returned, so GPS then reads as off.
      retVal = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    } catch (Exception e) {
      Log.e(TAG, "No location manager.", e);
    }

    return retVal;
  }


  /**
   * Starts the dialog and the button listening, whichever exist; the public View-taking signature
   * suits an XML onClick handler, and onStart calls it directly.
   */
  public void buttonListenOnClick(final View view) {
    if (aiDialog != null) {
      aiDialog.showAndListen();
    }
    if (aiButton != null) {
      aiButton.startListening();
    }
  }

  /**
   * Restart the listening service after a brief delay in the callback if we're not finishing, shutting down, etc.
   */
  private void restartListening() {
    // Restart the audio session after 1,100ms
    if (!isFinishing()) {
      // Skipped when the activity is finishing; otherwise the button and then the dialog start
      // listening again 1100 ms later on the main thread, unless onStop has removed the pending
      // runnable first.
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          Log.i(TAG, "restarting audio session.");
          if (aiButton != null) {
            aiButton.startListening();
          }
          if (aiDialog != null) {
            aiDialog.showAndListen();
          }
        }
      }, 1100);
    }
  }
}
