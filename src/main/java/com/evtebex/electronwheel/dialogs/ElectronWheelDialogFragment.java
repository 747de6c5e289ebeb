package com.evtebex.electronwheel.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evtebex.electronwheel.R;

/**
 * This is a class created to wrap common dialog creation boilerplate.
 * In order to proper template a dialog for e-wheel there are a number of options to take into account.
 * <p>
 * Along with adding any new parameters to EWParams you will need to reconcile this
 * to a public method on the Builder class. See the example in setProgressIndicator().
 */
public class ElectronWheelDialogFragment extends DialogFragment
{
    static final String TAG = ElectronWheelDialogFragment.class.getSimpleName();
    /**
     * Used as the fragment tag, for example with findFragmentByTag.
     */
    public static final String ID = TAG;

    private EWParams params;
    private ProgressBar progressBar;

    /**
     * Only Builder.build() sets params.
     */
    private void setParams(EWParams params)
    {
        this.params = params;
    }

    public ElectronWheelDialogFragment()
    {
        // Public no-arg constructor required for fragment instantiation.
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        View v;

        if (params == null)
        {
            // Re-created by the system through the no-arg constructor: the builder's texts and
            // listeners are gone, so the dialog closes without being shown.
            setShowsDialog(false);
            dismiss();
            return null;
        }

        // Each element whose text is null is set to GONE, so a dialog built with no settings shows
        // an empty alert layout.
        if(params.mProgressIndicator)
        {
            Log.d(TAG,"Creating a progress-dialog.");
            // Inflated with attachToRoot false; DialogFragment installs the returned view itself.
            v = inflater.inflate(R.layout.dialogfragment_progress, container, false);
            progressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
            progressBar.setProgress(0);
        }
        else
        {
            // There is no progress bar in this style dialog.
            v = inflater.inflate(R.layout.dialogfragment_alert, container, false);
        }

        TextView titleView = (TextView) v.findViewById(R.id.dialog_title);
        TextView messageView = (TextView) v.findViewById(R.id.dialog_message);

        if (params.title != null)
            titleView.setText(params.title);
        else
            titleView.setVisibility(View.GONE);

        if (params.message != null)
            messageView.setText(params.message);
        else
            messageView.setVisibility(View.GONE);

        AppCompatButton positiveBtn = (AppCompatButton) v.findViewById(R.id.positive_button);

        if (params.mPositiveButtonText != null)
        {
            positiveBtn.setText(params.mPositiveButtonText);
            // A null listener is allowed; the button then only closes the dialog.
            positiveBtn.setOnClickListener(dismissingListener(params.mPositiveButtonListener));
        }
        else
            positiveBtn.setVisibility(View.GONE);

        AppCompatButton negativeBtn = (AppCompatButton) v.findViewById(R.id.negative_button);

        if (params.mNegaitveButtonText != null)
        {
            negativeBtn.setText(params.mNegaitveButtonText);
            negativeBtn.setOnClickListener(dismissingListener(params.mNegativeButtonListener));
        }
        else
            negativeBtn.setVisibility(View.GONE);

        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCancelable(params.mCancelable);

        return v;
    }

    /**
     * Closes the dialog, then runs the caller's listener, as the buttons of a platform alert
     * dialog do.
     */
    private OnClickListener dismissingListener(final OnClickListener listener)
    {
        return new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
                if (listener != null)
                    listener.onClick(v);
            }
        };
    }

    public void setProgressPercent(int value)
    {
        // Calls on an alert-style dialog are logged and ignored.
        if(progressBar==null)
        {
            Log.e(TAG,"This isn't a progress dialog fragment!");
        }
        else
        {
            //Sanity check to ensure forward progress.
            if (progressBar.getProgress() > value)
            {
                //This violates the assumption that progress is moving forward.
                Log.e(TAG, "Progress value is going backwards!");
                // Clamped to the progress shown, so it never moves back: with progress at 40,
                // passing 30 keeps 40, and a negative value keeps the current progress too.
                value = progressBar.getProgress();
            }

            //Cap it at 0<=progress<=100
            if (value<0) value = 0;
            // Example: 150 is stored as 100.
            if (value>100) value = 100;

            progressBar.setProgress(value);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Must be requested before content is set, which is why it is done here and not in
        // onCreateView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);



        return dialog;
    }


    /**
     * Plain holder read by onCreateView; a null text means that element is hidden.
     */
    public static class EWParams
    {
        public CharSequence title;
        public CharSequence message;
        public CharSequence mPositiveButtonText;
        public OnClickListener mPositiveButtonListener;
        public CharSequence mNegaitveButtonText;
        public OnClickListener mNegativeButtonListener;
        // Cancelable unless the builder says otherwise, as a platform dialog is.
        public boolean mCancelable = true;
        public boolean mProgressIndicator;
    }



    public static class Builder
    {
        /**
         * Handed by reference to every fragment built from it. Setters called after build() change
         * that fragment too, and two builds share one EWParams.
         */
        private final EWParams P;

        public Builder(Context context)
        {
            P = new EWParams();
        }

        /**
         * Each setter returns this for chaining.
         */
        public Builder setTitle(String title)
        {
            P.title = title;
            return this;
        }

        public Builder setMessage(String message)
        {
            P.message = message;
            return this;
        }

        public Builder setPositiveButton(String text, OnClickListener listener)
        {
            P.mPositiveButtonText = text;
            P.mPositiveButtonListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text, OnClickListener listener)
        {
            P.mNegaitveButtonText = text;
            P.mNegativeButtonListener = listener;
            return this;
        }

        public Builder setCancelable(boolean cancelable)
        {
            P.mCancelable = cancelable;
            return this;
        }

        public Builder setProgressIndicator(boolean progressDialog)
        {
            P.mProgressIndicator = progressDialog;
            return this;
        }

        public ElectronWheelDialogFragment build()
        {
            ElectronWheelDialogFragment fragment = new ElectronWheelDialogFragment();
            fragment.setParams(P);
            return fragment;
        }

    }

}
