// Stand-in for Google Play services' SettingsApi (no Play services app here): it checks the
// request against the device's own location providers.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class SettingsApi {
    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected");
        }
        LocationManager lm = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        boolean gps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean any = gps || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        int code = LocationSettingsStatusCodes.SUCCESS;
        for (LocationRequest r : request.requests) {
            // Decides from providers alone, unlike Play services. High accuracy needs GPS, and
            // other priorities need GPS or network, so with GPS off and network on, priority 100
            // gives RESOLUTION_REQUIRED.
            if (!(r.priority == LocationRequest.PRIORITY_HIGH_ACCURACY ? gps : any)) {
                code = LocationSettingsStatusCodes.RESOLUTION_REQUIRED;
            }
        }
        return new PendingResult<>(new LocationSettingsResult(new Status(code)));
    }
}
