// Stand-in for Google Maps (not served by any registry here; no map is rendered).
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean zoomControls;
    private boolean compass;
    private boolean myLocationButton;

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButton = enabled;
    }

    public boolean isMyLocationButtonEnabled() {
        return myLocationButton;
    }
}
