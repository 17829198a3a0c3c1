/*
 * Stand-in for play-services-base's GoogleApiAvailability: the Play services app on a device (a host)
 * can't be had here. It answers from the device's packages: com.google.android.gms absent gives
 * SERVICE_MISSING, disabled gives SERVICE_DISABLED, else SUCCESS. An error is user-resolvable only
 * where the Play Store is installed, and the error dialog is a plain one.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    /**
     * isUserResolvableError takes no context, so it asks the device that was last checked.
     */
    private Context checkedContext;

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        checkedContext = context.getApplicationContext();
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_PACKAGE, 0);
            // Version and signature go unchecked, so SERVICE_VERSION_UPDATE_REQUIRED and
            // SERVICE_INVALID never come back here, unlike the library.
            return info.enabled ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_DISABLED;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }

    public boolean isUserResolvableError(int errorCode) {
        if (errorCode != ConnectionResult.SERVICE_MISSING
                && errorCode != ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                && errorCode != ConnectionResult.SERVICE_DISABLED
                && errorCode != ConnectionResult.SERVICE_INVALID) {
            return false;
        }
        try {
            checkedContext.getPackageManager()
                    .getPackageInfo(GoogleApiAvailabilityLight.GOOGLE_PLAY_STORE_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * requestCode is unused here; the library's dialog button uses it to start the resolution for
     * a result.
     */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode,
                                 DialogInterface.OnCancelListener cancelListener) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services error " + errorCode)
                .setOnCancelListener(cancelListener)
                .create();
    }
}
