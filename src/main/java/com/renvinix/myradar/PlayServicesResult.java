/*
 * Holds the outcome of a Play services check and, for errors the user can't resolve, the dialog
 * the caller should show.
 */
package com.renvinix.myradar;

public class PlayServicesResult {
    private ErrorDialogFragment dialog = null;
    private boolean success = false;


    public PlayServicesResult(ErrorDialogFragment dialog, boolean success) {
        this.dialog = dialog;
        this.success = success;
    }

    public ErrorDialogFragment getDialog() {
        return dialog;
    }

    public boolean isSuccess() {
        return success;
    }
}
