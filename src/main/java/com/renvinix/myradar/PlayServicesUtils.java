/*
 * Checks whether Google Play services is usable and sends a failure down one of two UI paths. A
 * user-resolvable error shows the library's own dialog at once and finishes the activity if it is
 * cancelled. Any other error produces an ErrorDialogFragment that the caller must show, returned
 * with success false. The activity passed in must implement
 * ErrorDialogFragment.ErrorDialogListener for that fragment to attach.
 */
package com.renvinix.myradar;

import android.app.Activity;
import android.content.DialogInterface;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class PlayServicesUtils {

    private static ErrorDialogFragment errorDialogFor(int errorCode, final Activity activity) {
        String message = activity.getString(R.string.play_services_error);
        // Starts from a generic message; each check below replaces it for one known code, and
        // unlisted codes keep the generic text.
        if (errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
            message = activity.getString(R.string.play_services_service_version_update_required);
        }
        if (errorCode == ConnectionResult.SERVICE_MISSING) {
            message = activity.getString(R.string.play_services_service_missing);
        }
        if (errorCode == ConnectionResult.SERVICE_DISABLED) {
            message = activity.getString(R.string.play_services_service_disabled);
        }
        if (errorCode == ConnectionResult.SERVICE_INVALID) {
            message = activity.getString(R.string.play_services_service_invalid);
        }
        if (errorCode == ConnectionResult.SERVICE_UPDATING) {
            message = activity.getString(R.string.play_services_service_updating);
        }
        // The dialog is not cancelable, so only the close-application button dismisses it.
        return ErrorDialogFragment.newInstance(message, activity.getString(R.string.close_application));
    }

    public static PlayServicesResult checkPlayServices(final Activity activity) {

        // Check that Google Play services are available
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int result = availability.isGooglePlayServicesAvailable(activity);

        if (result != ConnectionResult.SUCCESS) {
            // The non-success code is logged to Crashlytics before either path is taken.
            FirebaseCrashlytics.getInstance().log("PlayServicesUtils: Play services non-success result: " + result);
            if (availability.isUserResolvableError(result)) {
                // The resolution result returns to the activity's onActivityResult under the
                // request code shared from LocationUtils.
                availability.getErrorDialog(activity, result,
                        LocationUtils.CONNECTION_FAILURE_RESOLUTION_REQUEST,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                activity.finish();
                            }
                        }).show();

                // A null dialog with success false tells the caller that the library dialog is
                // already showing.
                return new PlayServicesResult(null, false);

            } else {
                ErrorDialogFragment dialog = errorDialogFor(result, activity);
                return new PlayServicesResult(dialog, false);
            }
        }
        return new PlayServicesResult(null, true);
    }
}
