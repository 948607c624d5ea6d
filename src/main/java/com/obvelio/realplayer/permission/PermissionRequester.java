/*
 * Only the permissions not yet held are passed on to the activity, so the user is never asked
 * again for ones already granted.
 */
package com.obvelio.realplayer.permission;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/**
 * Asks the user for permissions from any context: the listener hears at once when all are held,
 * otherwise PermissionActivity asks for the missing ones and reports the answer.
 */
public class PermissionRequester {

    private final Context context;
    private PermissionListener listener;
    private String deniedMessage;
    /**
     * Starts empty, so check() with no permissions set reports granted at once.
     */
    private String[] permissions = new String[0];

    public PermissionRequester(Context context) {
        this.context = context;
    }

    public void setPermissionListener(PermissionListener listener) {
        this.listener = listener;
    }

    /** Shown to the user when a permission is denied. */
    public void setDeniedMessage(String deniedMessage) {
        this.deniedMessage = deniedMessage;
    }

    public void setPermissions(String... permissions) {
        this.permissions = permissions;
    }

    /**
     * A listener must be set first, because both paths call it without a null check.
     */
    public void check() {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            // Each permission is checked on its own, so with one held and one missing only the
            // missing one is asked for.
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            listener.onPermissionGranted();
        } else {
            PermissionActivity.start(context, missing, deniedMessage, listener);
        }
    }
}
