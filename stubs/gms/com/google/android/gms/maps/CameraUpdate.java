// Stand-in for Google Maps (not served by any registry here; no map is rendered).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    private final LatLng target;
    private final Float zoom;

    CameraUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    CameraPosition applyTo(CameraPosition camera) {
        return new CameraPosition.Builder().target(target)
                .zoom(zoom == null ? camera.zoom : zoom).tilt(camera.tilt).build();
    }
}
