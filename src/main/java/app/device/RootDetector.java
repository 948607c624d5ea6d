/*
 * Reports whether the device looks rooted. It checks a fixed list of file paths for an su binary
 * and asks the package manager for a fixed list of package names. A match in either list gives
 * true.
 */
package app.device;

import android.app.Activity;

import app.core.AppLog;

import java.io.File;

public class RootDetector {

    /**
     * Used only as the log tag.
     */
    private static final String tag= "a";

    private static Boolean hasSuBinary() {
        String[] pathList = {"/system/bin/su", "/system/xbin/su", "/system/xbin/su", "/system/bin/.ext/.su", "/system/usr/su-backup", "/system/sd/xbin/su", "/system/bin/failsafe/su", "/system/su", "/data/local/su",  "/data/data/com.noshufou.android.su", "/data/local/xbin/su", "/data/local/bin/su", "/sbin/su", "/su/bin/su" };
        for (String pathDir : pathList) {
            if (new File(pathDir).exists()) {
                return true;
            }
        }
        return false;
    }

    private static Boolean hasRootPackage(Activity activity) {
        String[] pkgList = { "com.myapkapp.surootcommand", "stericson.busybox", "com.tegrak.overclock", "com.kingroot.kinguser"  };
        for (String pkgName : pkgList) {
            try {
                // This throws when the package is absent, so control reaches the catch and the
                // loop moves on. The first package found returns true.
                activity.getPackageManager().getApplicationInfo(pkgName, 0);
                return true;
            } catch (Exception e) {
                // package not installed, try the next one
            }
        }
        return false;
    }

    public static Boolean isDeviceRooted(Activity activity) {
        // The log message runs both checks, and the return statement runs them again.
        AppLog.info(tag,"============check Rooting========== : " + (hasRootPackage(activity)||hasSuBinary()));
        return hasRootPackage(activity) || hasSuBinary();
    }

}
