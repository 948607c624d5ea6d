/*
 * start stores the listener and the message in static fields, then launches this activity.
 * onCreate asks for the permissions carried in its intent, and the result callback sorts out the
 * denied ones, closes the screen and tells the listener. Because the fields are static, a second
 * start before the first answer replaces the first listener.
 */
package com.obvelio.realplayer.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * A window-less screen that asks for the permissions a PermissionRequester is missing, reports
 * the answer to its listener and closes.
 */
public class PermissionActivity extends Activity {

    private static final String EXTRA_PERMISSIONS = "permissions";
    private static final int REQUEST_CODE = 1;

    private static PermissionListener listener;
    private static String deniedMessage;

    static void start(Context context, ArrayList<String> permissions, String deniedMessage, PermissionListener listener) {
        PermissionActivity.listener = listener;
        PermissionActivity.deniedMessage = deniedMessage;
        Intent intent = new Intent(context, PermissionActivity.class);
        intent.putExtra(EXTRA_PERMISSIONS, permissions.toArray(new String[0]));
        // Needed because the caller's context may not be an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestPermissions(getIntent().getStringArrayExtra(EXTRA_PERMISSIONS), REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        ArrayList<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            // A permission with no matching grant result counts as denied, so short or empty
            // result arrays deny instead of throwing.
            if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
            }
        }
        // Finishing first closes the screen whatever the listener then does.
        finish();
        if (denied.isEmpty()) {
            listener.onPermissionGranted();
        } else {
            if (deniedMessage != null) {
                Toast.makeText(this, deniedMessage, Toast.LENGTH_LONG).show();
            }
            listener.onPermissionDenied(denied);
        }
    }
}
