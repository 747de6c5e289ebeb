/*
 * Hands out preconfigured ElectronWheelDialogFragment instances and builders; it keeps no state,
 * and the Context it takes is passed on to the Builder. The firmware-update, activation and demo
 * methods build straight from an empty Builder. createCalibrationErrorDialog and
 * simpleAlertDialogBuilder instead return a Builder that already holds a title, message and
 * positive button, leaving the caller to adjust it and call build().
 */
package com.evtebex.electronwheel.dialogs;

import android.content.Context;
import android.view.View;

public class DialogFactory
{
    public DialogFactory()
    {

    }

    /**
     * With nothing set on the Builder, the fragment hides its title, message and both buttons and
     * stays cancelable, so it closes only when cancelled or dismissed by code; the six other
     * creators through createConfirmActivationAlertDialog build the same way.
     */
    public ElectronWheelDialogFragment createFirmwareUpdateRequestAlertDialog(Context c)
    {

        ElectronWheelDialogFragment.Builder builder = new ElectronWheelDialogFragment.Builder(c);

        ElectronWheelDialogFragment dialog = builder.build();

        return dialog;
    }

    public ElectronWheelDialogFragment createFirmwareUpdateErrorAlertDialog(Context c)
    {

        ElectronWheelDialogFragment.Builder builder = new ElectronWheelDialogFragment.Builder(c);

        ElectronWheelDialogFragment dialog = builder.build();

        return dialog;
    }

    public ElectronWheelDialogFragment createFirmwareUpdateSuccessAlertDialog(Context c)
    {
        ElectronWheelDialogFragment.Builder builder = new ElectronWheelDialogFragment.Builder(c);

        ElectronWheelDialogFragment dialog = builder.build();

        return dialog;
    }

    public ElectronWheelDialogFragment createFirmwareUpdateProgressDialog(Context c)
    {
        ElectronWheelDialogFragment.Builder builder = new ElectronWheelDialogFragment.Builder(c);

        ElectronWheelDialogFragment dialog = builder.build();

        return dialog;
    }

    public ElectronWheelDialogFragment createActivationRequestAlertDialog(Context c)
    {
        ElectronWheelDialogFragment.Builder builder = new ElectronWheelDialogFragment.Builder(c);

        ElectronWheelDialogFragment dialog = builder.build();

        return dialog;
    }


    public ElectronWheelDialogFragment createConfirmDemoAlertDialog(Context c)
    {
        ElectronWheelDialogFragment.Builder builder = new ElectronWheelDialogFragment.Builder(c);

        ElectronWheelDialogFragment dialog = builder.build();

        return dialog;
    }

    public ElectronWheelDialogFragment createConfirmActivationAlertDialog(Context c)
    {
        ElectronWheelDialogFragment.Builder builder= new ElectronWheelDialogFragment.Builder(c);

        ElectronWheelDialogFragment dialog = builder.build();

        return dialog;
    }

    /**
     * Returns the Builder unbuilt so the caller can add options such as a negative button before
     * build().
     */
    public ElectronWheelDialogFragment.Builder createCalibrationErrorDialog(Context c)
    {
        ElectronWheelDialogFragment.Builder builder= new ElectronWheelDialogFragment.Builder(c)
                .setTitle("Calibration Failed")
                .setMessage("We encountered an error while trying to calibrate your wheel. Please power cycle your electron wheel and try again.")
                .setPositiveButton("Ok", new View.OnClickListener()
                {
                    // ElectronWheelDialogFragment closes the dialog, then runs this listener.
                    @Override
                    public void onClick(View v)
                    {
                        // Nothing to do
                    }
                });

        return builder;
    }


    /**
     * A null argument hides that part: a null title or message hides its view, and a null
     * dismissButtonText hides the button entirely.
     */
    public ElectronWheelDialogFragment.Builder simpleAlertDialogBuilder(Context c, String title, String message, String dismissButtonText)
    {
        ElectronWheelDialogFragment.Builder builder = new ElectronWheelDialogFragment.Builder(c)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(dismissButtonText, new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Nothing to do
                    }
                });

        return builder;
    }
}
