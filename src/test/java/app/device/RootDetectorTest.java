/*
 * Checks RootDetector against Robolectric's package manager. The host is not rooted at first, and
 * it counts as rooted once a package named stericson.busybox is installed, so installed packages
 * are among what the detector checks.
 */
package app.device;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RootDetectorTest {

    @Test
    public void answersOnThisHostAndSeesARootPackage() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        // The test host must not look rooted, or the second assertion proves nothing.
        assertFalse(RootDetector.isDeviceRooted(activity));

        PackageInfo busybox = new PackageInfo();
        busybox.packageName = "stericson.busybox";
        shadowOf(activity.getPackageManager()).installPackage(busybox);
        assertTrue(RootDetector.isDeviceRooted(activity));
    }
}
