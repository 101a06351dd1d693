/*
 * Explains in a dialog why call log and contacts access is wanted. Allow passes both permissions
 * to the system request with this class's request code, and Cancel only dismisses. The system
 * reports the outcome to the given Activity's onRequestPermissionsResult under that code.
 */
package com.briravio.callnote.utils;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;

/**
 * Asks for the call log and contacts permissions that picking from the call log needs.
 */
public class CustomAlertDialog {

    /**
     * Tags this request in the permission result callback; ActivityCompat needs it to fit in the
     * lower 16 bits, which 1205 does.
     */
    private static final int REQUEST_PERMISSION_CODE = 1205;
    private Activity mActivity;

    public CustomAlertDialog(Activity activity) {
        this.mActivity = activity;
    }

    public void showPermissionRequestAlert() {
        AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
        alert.setMessage("Please allow Call Notes to read your call log and contacts, to pick a number from the call log");
        alert.setPositiveButton("Allow", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Both permissions are asked in one call, so the user may grant one and deny the
                // other; results come back per permission.
                ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.READ_CALL_LOG,
                        Manifest.permission.READ_CONTACTS}, REQUEST_PERMISSION_CODE);
            }
        });
        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            // The empty listener still gives a Cancel button, and AlertDialog dismisses itself
            // after any button click.
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alert.create().show();
    }
}
