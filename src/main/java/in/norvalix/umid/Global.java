/*
 * Answers two device-state questions through system services: whether an active network exists and
 * is connected, and whether the GPS location provider is enabled. Both are static and keep no
 * state.
 */
package in.norvalix.umid;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Device state checks shared by the activities.
 */
public class Global {
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network gives a null NetworkInfo, which counts as offline.
        return info != null && info.isConnected();
    }

    public static boolean checkGPS(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
}
