// Stand-in for Google Play services' LocationRequest (no Play services app here). Only the
// priority counts: this stand-in delivers no location updates, so intervals are not kept.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    int priority;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * Ignored here, whereas the real LocationRequest stores the interval.
     */
    public void setInterval(long millis) {
    }

    public void setFastestInterval(long millis) {
    }
}
