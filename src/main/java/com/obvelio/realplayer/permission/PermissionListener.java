/*
 * Each check() gets one of these calls, either at once from check itself or later from
 * PermissionActivity.
 */
package com.obvelio.realplayer.permission;

import java.util.ArrayList;

/**
 * Told whether the permissions a PermissionRequester asked for were granted.
 */
public interface PermissionListener {

    void onPermissionGranted();

    void onPermissionDenied(ArrayList<String> deniedPermissions);
}
