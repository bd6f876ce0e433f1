// Stand-in for Google Play Services (not served by any registry here): answers SUCCESS unless a
// caller sets another status with setAvailability.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public class GooglePlayServicesUtil {
    private static int status = ConnectionResult.SUCCESS;
    private static boolean recoverable = true;

    /** Sets what this device reports, for a test or a run that plays a device without Play Services. */
    public static void setAvailability(int code, boolean userRecoverable) {
        status = code;
        recoverable = userRecoverable;
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return status;
    }

    public static boolean isUserRecoverableError(int code) {
        return code != ConnectionResult.SUCCESS && recoverable;
    }

    /**
     * Its one button opens the store's page for Google Play services, for the caller's result;
     * null when the user can't resolve the error.
     */
    public static Dialog getErrorDialog(int code, final Activity activity, final int requestCode) {
        if (!isUserRecoverableError(code)) {
            return null;
        }
        return new AlertDialog.Builder(activity)
                .setTitle("Google Play services")
                .setMessage("Google Play services is not available on this device (status " + code + ").")
                .setPositiveButton("Get Google Play services", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivityForResult(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=com.google.android.gms")), requestCode);
                    }
                })
                .create();
    }
}
