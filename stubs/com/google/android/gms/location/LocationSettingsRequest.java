// Stand-in for Google Play services' LocationSettingsRequest (no Play services app here).
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public class LocationSettingsRequest {
    final List<LocationRequest> requests = new ArrayList<>();

    public static class Builder {
        private final LocationSettingsRequest request = new LocationSettingsRequest();

        public Builder addLocationRequest(LocationRequest r) {
            request.requests.add(r);
            return this;
        }

        /** Only changes how the resolution dialog looks; the settings screen has no "never". */
        public Builder setAlwaysShow(boolean show) {
            return this;
        }

        public LocationSettingsRequest build() {
            return request;
        }
    }
}
