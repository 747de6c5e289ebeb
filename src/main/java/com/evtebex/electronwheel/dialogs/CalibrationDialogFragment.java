/*
 * Drives the wheel's distance calibration as a dialog. Creation pauses trip recording, and each
 * onStart resets the distance counter and sends a start-calibration command to the connected
 * wheel. The public updateCalibrationProgress and onCalibrationReahedMinDistance let other code
 * refresh the distance and unlock the 'back at starting point' button. Pressing that button sends
 * a stop command and, once the write succeeds, arms a 1.5 s timeout that dismisses the dialog.
 * Cancelling sends cancelCalibration, a failed command swaps this dialog for an error dialog, and
 * destruction clears the timeout, exits calibration and resumes trip recording.
 */
package com.evtebex.electronwheel.dialogs;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evtebex.electronwheel.AppManager;
import com.evtebex.electronwheel.ElectronWheel;
import com.evtebex.electronwheel.R;
import com.evtebex.electronwheel.bluetooth.EWBleCommand;
import com.evtebex.electronwheel.settings.SettingsFragment;
import com.evtebex.electronwheel.util.AppEventLogger;

import org.apache.log4j.Logger;

public class CalibrationDialogFragment extends DialogFragment
{
    private static final String TAG = SettingsFragment.class.getSimpleName();
    private static final Logger log = AppEventLogger.getLogger(TAG);

    private TextView distanceTraveledTextView;
    private TextView backAtStartingPointTextView;
    private ProgressBar stopCalibrationSequenceSpinner;

    public final static String ID = "calibration_error_dialog";

    /**
     * Bound to the main looper, so every runnable posted here (progress updates, the timeout,
     * error dialogs) touches views on the UI thread; onDestroy removes a pending timeout from it.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Grace period after the stop command is written before the dialog is dismissed anyway.
     */
    private final long writeEventTimeoutMillis = 1500;

    /**
     * Event codes that onCalibrationEvent maps to startCalibration and stopCalibration; any other
     * value sends nothing.
     */
    private static final int DIALOG_EVENT_STARTED = 0;
    private static final int DIALOG_EVENT_DONE_BUTTON_CLICKED = 1;

    public static CalibrationDialogFragment createInstance()
    {
        CalibrationDialogFragment f = new CalibrationDialogFragment();
        return f;
    }


    @Override
    public void dismiss()
    {
        super.dismiss();
    }

    @Override
    public boolean isCancelable()
    {
        return super.isCancelable();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Trip recording stays paused for the dialog's lifetime and is restarted in onDestroy; if
        // there is no wheel or the call throws, the exception is only logged and the dialog still
        // opens.
        try
        {
            log.info("Calibration dialog created, pausing trip recording.");
            AppManager.getInstance().getConnectedWheel().stopTripRecording();
        } catch (Exception e)
        {
            log.error("Trouble resuming trip metrics on calibration dialog dismiss event.", e);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Removed first so a timeout armed by the done button cannot fire into a destroyed
        // fragment.
        handler.removeCallbacks(dismissOnTimeout);

        try
        {
            log.info("Calibration dialog destroyed, resuming trip metrics.");
            // Runs however the fragment ends (close button, back, timeout or error), so the wheel
            // always leaves calibration and trip recording restarts.
            AppManager.getInstance().getConnectedWheel().exitCalibration();
            AppManager.getInstance().getConnectedWheel().beginTripRecording();
        } catch (Exception e)
        {
            log.error("Trouble resuming trip metrics on calibration dialog dismiss event.", e);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.dialog_complex_calibration, container);
    }




    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // The layout draws its own frame, and outside touches are ignored so a stray tap cannot
        // cancel a running calibration, though back still cancels through onCancel.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().setCanceledOnTouchOutside(false);

        TextView distanceUnit = (TextView) view.findViewById(R.id.t_distance_unit);
        TextView instructions = (TextView) view.findViewById(R.id.t_helpMsg);
        AppManager manager = AppManager.getInstance();
        // The unit label and instructions follow the same setting that updateCalibrationProgress
        // uses to convert the distance shown.
        if (manager.displayImperialUnits())
        {
            distanceUnit.setText("yards");
            instructions.setText(R.string.complex_calibrate_instructions_us);
        }
        else
        {
            distanceUnit.setText("meters");
            instructions.setText(R.string.complex_calibrate_instructions_int);
        }

        distanceTraveledTextView = (TextView) view.findViewById(R.id.t_distance);
        distanceTraveledTextView.setText("0");


        // Set listeners for close button and done button
        ImageView closeBtn = (ImageView) view.findViewById(R.id.b_close);
        closeBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // User navigated away from dialog
                log.info("Calibration dialog explicitly closed by user via 'x' button.");
                // Dismiss rather than cancel: onCancel is skipped, so no cancelCalibration is sent
                // on this path, and onDestroy's exitCalibration is what ends calibration.
                getDialog().dismiss();
            }
        });

        stopCalibrationSequenceSpinner = (ProgressBar) view.findViewById(R.id.stop_sequence_spinner);
        stopCalibrationSequenceSpinner.setVisibility(View.INVISIBLE);

        backAtStartingPointTextView = (TextView) view.findViewById(R.id.b_calibrate_done);
        backAtStartingPointTextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // User pressed the done button
                // TODO: call method on activity instead? This fragment shouldn't need to know about the parent
                log.info("User pressed 'back at starting point'");

                // Disabled and hidden together so a second tap cannot send another stop command;
                // the spinner takes its place while waiting.
                backAtStartingPointTextView.setEnabled(false);

                backAtStartingPointTextView.setVisibility(View.INVISIBLE);
                stopCalibrationSequenceSpinner.setVisibility(View.VISIBLE);

                onCalibrationEvent(DIALOG_EVENT_DONE_BUTTON_CLICKED, new EWBleCommand.EwCommandWriteListener()
                {
                    @Override
                    public void onSuccess()
                    {
                        log.info("Sent calibration done event. Waiting for confirmation or until timeout" + writeEventTimeoutMillis);
                        // A successful write only starts the timer; if nothing else closes the
                        // dialog within 1500 ms, dismissOnTimeout shows 'Calibration incomplete'
                        // and closes it.
                        handler.postDelayed(dismissOnTimeout, writeEventTimeoutMillis);
                    }

                    @Override
                    public void onError(int errorType, @NonNull String description)
                    {
                        // A failed stop write takes the same route as a failed start: this dialog
                        // is cancelled and the error dialog shown.
                        showCommandFailedError();
                    }
                });
            }
        });

        // Starts locked; only onCalibrationReahedMinDistance enables it, through
        // toggleCalibrationButtonFinished.
        backAtStartingPointTextView.setEnabled(false);
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        super.onCancel(dialog);

        log.info("Calibration dialog onCancel called..");
        ElectronWheel eWheel = AppManager.getInstance().getWheelConnectedTo();
        if(eWheel == null)
        {
            //There is no wheel currently connected.
            log.error("Trying to send calibration command when no wheel is connected.");
        }
        else
        {
            // Reached on back press and also when showCommandFailedError cancels the dialog, so a
            // failed command ends with a cancel sent to the wheel.
            eWheel.cancelCalibration(null);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // onStart runs each time the dialog becomes visible again, so the counter resets and a
        // fresh start command is sent each time.
        distanceTraveledTextView.setText("0");

        try
        {
            log.info("Calibration dialog displayed, stopping trip metrics.");

            onCalibrationEvent(DIALOG_EVENT_STARTED, onCalibrationWriteEventListener);
        }
        catch (Exception e)
        {
            log.error("Trouble resuming trip metrics on calibration dialog dismiss event.", e);
        }
    }



    /**
     * Looks up the wheel on every call rather than caching it; with none connected it only logs,
     * and the listener is never called.
     */
    private void onCalibrationEvent(int dialogEvent, @Nullable EWBleCommand.EwCommandWriteListener listener)
    {
        log.info("Sending calibration command");
        ElectronWheel eWheel = AppManager.getInstance().getWheelConnectedTo();
        if(eWheel == null)
        {
            //There is no wheel currently connected.
            log.error("Trying to send calibration command when no wheel is connected.");
        }
        else
        {
            switch (dialogEvent)
            {
                case DIALOG_EVENT_STARTED:
                    eWheel.startCalibration(listener);
                    break;
                case DIALOG_EVENT_DONE_BUTTON_CLICKED:
                    eWheel.stopCalibration(listener);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Used only for the start command sent from onStart.
     */
    private final EWBleCommand.EwCommandWriteListener onCalibrationWriteEventListener = new EWBleCommand.EwCommandWriteListener()
    {
        @Override
        public void onSuccess()
        {
            // Nothing to do yet
        }

        @Override
        public void onError(int errorType, String description)
        {
            log.error("Error starting calibration from settings fragment: " + errorType);
            log.error("Reason: " + description);
            showCommandFailedError();
        }
    };


    public void updateCalibrationProgress()
    {
        // Posted to the main handler so callers may use any thread; the wheel and the unit setting
        // are read when the runnable runs, not when it is posted.
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // TODO: maybe we should keep track of the distance traveled and update the global model object here?
                ElectronWheel eWheel = AppManager.getInstance().getWheelConnectedTo();
                // Stays 0 when no wheel is connected, so the counter then shows 0.
                double distance = 0;
                if (eWheel != null)
                    // Meters, or yards when the label says yards: 1 m is 1.0936 yards.
                    distance = eWheel.getTripDistance() * (AppManager.getInstance().displayImperialUnits() ? 1.0936133 : 1);
                // Null before onViewCreated; '%.0f' rounds to a whole number, so 100 converted to
                // yards, 109.36133, shows as 109.
                if (distanceTraveledTextView != null)
                    distanceTraveledTextView.setText(String.format("%.0f", distance));
            }
        });

    }

    /**
     * Only unlocks the done button; the distance view is checked as a sign that the views exist
     * yet.
     */
    public void onCalibrationReahedMinDistance()
    {
        if (distanceTraveledTextView == null)
        {
            log.error("Distance traveled was nil!");
        }
        else
        {
            log.info("Marking calibration progress as completed.");
            toggleCalibrationButtonFinished(true);
        }
    }


    /**
     * Skipped while the fragment has no activity or the activity is finishing. An off-main-thread
     * call re-posts itself, and the check runs again on the main thread.
     */
    private void toggleCalibrationButtonFinished(final boolean enabled)
    {
        // Make sure the activity is there and not in the middle of a destroy sequence
        if (getActivity() != null && !getActivity().isFinishing())
        {
            // Make sure we are updating on the main thread
            if (Looper.myLooper() != Looper.getMainLooper())
            {
                log.warn("Toggle calibration button not on the main thread.");

                new Handler(Looper.getMainLooper()).post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        toggleCalibrationButtonFinished(enabled);
                    }
                });

            }
            else
            {
                log.info("Marking calibration button as finished: " + enabled);

                // Clickable and enabled move together; the enabled look adds a border and 10 px of
                // bottom padding, which the disabled look takes away.
                backAtStartingPointTextView.setClickable(enabled);
                backAtStartingPointTextView.setEnabled(enabled);
                if (enabled)
                {
                    backAtStartingPointTextView.setTextColor(getResources().getColor(R.color.settings_suboption));
                    backAtStartingPointTextView.setBackgroundResource(R.drawable.blue_border);
                    backAtStartingPointTextView.setPadding(50, 0, 50, 10);
                } else
                {
                    backAtStartingPointTextView.setTextColor(getResources().getColor(R.color.setting_subtitle));
                    backAtStartingPointTextView.setBackgroundResource(R.drawable.no_border);
                    backAtStartingPointTextView.setPadding(50, 0, 50, 0);
                }
            }
        }
    }


    // MARK: -
    // MARK: Private Handlers


    /**
     * This call back handler fires a specified timeout after sending
     * the calibration done command to the wheel.
     * If it runs, no confirmation was received from the wheel about
     * calibration being complete, so the dialog is dismissed.
     */
    private final Runnable dismissOnTimeout = new Runnable()
    {
        @Override
        public void run()
        {
            if (getActivity() != null)
            {
                log.warn("Calibration timed out waiting for stop sequence to complete.");
                Toast.makeText(getActivity(), "Calibration incomplete", Toast.LENGTH_LONG).show();
            }

            // Make sure we don't leave the dialog on screen.
            if (getDialog() != null && (getActivity() != null && !getActivity().isFinishing()))
            {
                getDialog().dismiss();
            }
        }
    };

    private void showCommandFailedError()
    {
        // If the handler is null than we are not in a state of being able to communicate with the wheel.
        // Skip trying to display error dialogs to prevent crashing
        if (getActivity() != null && !getActivity().isFinishing() && handler != null)
        {
            // Posted to the main handler, so the fragment and dialog calls below run on the UI
            // thread whichever thread the write callback used.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // If the fragment manager is null, we are not in an active fragment
                    // state were we can display dialogs.
                    if (getFragmentManager() != null && getDialog() != null)
                    {
                        // This dialog is cancelled before the error dialog is shown, which runs
                        // onCancel and so sends cancelCalibration; the later onDestroy exits
                        // calibration and resumes trip recording.
                        FragmentManager fragmentManager = getFragmentManager();
                        ElectronWheelDialogFragment dialog = new ElectronWheelDialogFragment.Builder(getActivity())
                                .setTitle("Calibration Failed")
                                .setMessage(
                                        "We encountered an error while trying to calibrate your wheel. Please try again.\n\n"
                                                + "If the problem persists, please turn your electron wheel off and on then try again.")
                                .setPositiveButton("Ok", new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        // Finds the error dialog again by the same tag it is shown
                                        // with, ElectronWheelDialogFragment.ID, instead of keeping
                                        // a reference to it.
                                        Fragment prev = fragmentManager.findFragmentByTag(ElectronWheelDialogFragment.ID);

                                        if (prev != null)
                                        {
                                            DialogFragment df = (DialogFragment) prev;
                                            df.dismiss();
                                        }
                                    }
                                })
                                .build();

                        //We won't make any direct commands.
                        getDialog().cancel();

                        dialog.show(fragmentManager, ElectronWheelDialogFragment.ID);
                    } else
                    {
                        // If the fragment manager is null we are not in an active fragment state were can
                        // display dialogs.
                        Toast.makeText(getActivity(), "Calibration Error", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }
}
