/*
 * isConnected asks the system connectivity service about the active network. showAlert builds a
 * one-button dialog from two string resources.
 */
package app.util;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connectivity check and the alert shown when there is no network.
 */
public class NetworkUtil {

    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // Having no service and having no active network both count as not connected.
        return info != null && info.isConnected();
    }

    public static void showAlert(Context context, int titleRes, int msgRes) {
        // Pressing OK closes the dialog even though its listener is null.
        new AlertDialog.Builder(context)
                .setTitle(titleRes)
                .setMessage(msgRes)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
