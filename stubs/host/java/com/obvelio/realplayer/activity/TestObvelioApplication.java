/*
 * Part of the host stand-in (stubs/host): the app as the host installs it. A device installs an
 * app with the certificate it was signed with; the copy built here is signed by nobody, so the
 * host gives it a certificate of its own making (a few bytes, not the maker's). Robolectric picks
 * this class by its name (Test + the manifest's application class, in the same package).
 */
package com.obvelio.realplayer.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;

import java.nio.charset.StandardCharsets;

public class TestObvelioApplication extends ObvelioApplication {

    /** The host's own signing certificate for the copy built here. */
    private static final byte[] HOST_CERTIFICATE = "built here, signed by the host".getBytes(StandardCharsets.US_ASCII);

    @Override
    public void onCreate() {
        shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).signatures =
                new Signature[] {new Signature(HOST_CERTIFICATE)};
        super.onCreate();
    }
}
