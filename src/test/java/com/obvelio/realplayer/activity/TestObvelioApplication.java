package com.obvelio.realplayer.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;

/**
 * The application as the host runs it in tests (Robolectric picks it by name): the host installs
 * the app with no signing certificate, where a device always lists the app's signatures.
 */
public class TestObvelioApplication extends ObvelioApplication {

    @Override
    public void onCreate() {
        shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).signatures = new Signature[0];
        super.onCreate();
    }
}
