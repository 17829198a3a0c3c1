/*
 * Shows a one-button alert dialog. Its message, button text and cancelability are kept in the
 * fragment's arguments Bundle so they survive re-creation. The factory methods build that Bundle
 * and onCreateDialog reads it back. onAttach takes the hosting context as the listener that the
 * button click reports to, so the host must implement ErrorDialogListener or attaching throws.
 */
package com.renvinix.myradar;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class ErrorDialogFragment extends DialogFragment {

    /**
     * The host implements this callback and receives this fragment when the positive button is
     * pressed; what happens next is up to the host.
     */
    public interface ErrorDialogListener {
        public void onErrorDialogClosed(DialogFragment dialog);
    }

    private ErrorDialogListener listener;

    /**
     * This is the non-cancelable variant, so back press or a touch outside won't dismiss it and
     * the user must press the button.
     */
    public static ErrorDialogFragment newInstance(String errorMessage, String positiveButtonText) {
        return ErrorDialogFragment.newInstanceCancelable(errorMessage, positiveButtonText, false);
    }

    /**
     * The values go through setArguments rather than fields because the framework re-creates
     * fragments from their arguments. The three keys must match the ones read in onCreateDialog.
     */
    public static ErrorDialogFragment newInstanceCancelable(String errorMessage, String positiveButtonText, boolean cancelable) {
        ErrorDialogFragment dialog = new ErrorDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("cancelable", cancelable);
        bundle.putString("error_message", errorMessage);
        bundle.putString("positive_button_text", positiveButtonText);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (getArguments() != null) {
            // Cancelability is set on the fragment, not the builder, because DialogFragment
            // applies its own flag to the dialog it shows.
            setCancelable(getArguments().getBoolean("cancelable"));
        }

        builder.setMessage(getArguments().getString("error_message"))
                .setPositiveButton(getArguments().getString("positive_button_text"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onErrorDialogClosed(ErrorDialogFragment.this);
                    }
                });

        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host that doesn't implement the interface fails here at attach time rather than later
        // at the click.
        if (context instanceof ErrorDialogListener) {
            listener = (ErrorDialogListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement ErrorDialogListener");
        }
    }
}
